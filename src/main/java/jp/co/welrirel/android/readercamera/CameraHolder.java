/*
 * Shares one android.hardware.Camera across the process through a lazily built singleton, allowing
 * one user at a time. open either opens the device or reconnects to one still held, release drops
 * the user count and tries to close the device, and keep pushes that close back by four seconds.
 * If the hold has not expired, closing is retried later by a delayed message handled on the
 * holder's own HandlerThread, and open cancels those pending messages. All state changes run under
 * the instance lock, so the handler thread and callers never interleave.
 */
package jp.co.welrirel.android.readercamera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

public class CameraHolder {
    /**
     * Either 0 or 1: open requires 0 and release requires 1, so the two calls must strictly
     * alternate.
     */
    private int mUsers = 0;
    private Camera mCameraDevice;

    private static final int RELEASE_CAMERA = 1;
    private static final int RELEASE_CAMERA_IF_IDLE = 2;
    private static final int RELEASE_CAMERA_DELAY_MS = 4000;
    /**
     * Wall-clock millisecond deadline before which the device must stay open; keep sets it, and
     * open resets it to 0, which means no hold.
     */
    private long mKeepBeforeTime = 0;

    private static CameraHolder sHolder;

    /**
     * Lets releaseCameraIfIdle return quietly once the device has already been closed.
     */
    private boolean mbCameraOpen = false;
        
    /**
     * Set through setPreviewing; both closing paths stop the preview first when it is true, then
     * clear it.
     */
    private boolean bPreviewing = false;
        
    private Handler mHandler;
    /**
     * Runs deferred closes on the holder's thread; both close methods are synchronized, so they
     * wait for any caller holding the lock.
     */
    private class CameraHandler extends Handler {
        CameraHandler(Looper looper) {
            super(looper);
        }
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            case RELEASE_CAMERA:
                releaseCamera();
                break;
            case RELEASE_CAMERA_IF_IDLE:
                releaseCameraIfIdle();
                break;
            }
        }
    }
    
    public static synchronized CameraHolder getInstance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }
    
    private CameraHolder() {
        // The thread is started before getLooper, which waits until the looper exists.
        HandlerThread ht = new HandlerThread("CameraHolder");
        ht.start();
        mHandler = new CameraHandler(ht.getLooper());
    }
    
    /**
     * Stops the preview even when it then defers the close. Example: keep at t=1000 sets the
     * deadline to 5000; release at t=2000 posts RELEASE_CAMERA for 3000 ms, and at 5000 the
     * handler re-enters here, passes the time check and releases the device.
     */
    private synchronized void releaseCamera() {
        if (mUsers != 0) {
            DebugLog.verbose("CameraHolder", "Camera#releaseCamera mUsers = " + mUsers);
            throw new RuntimeException("Camera#releaseCamera mUsers = " + mUsers);
        }
        if (mCameraDevice == null) {
            DebugLog.verbose("CameraHolder", "Camera#releaseCamera mCameraDevice == null");
            throw new RuntimeException("Camera#releaseCamera mCameraDevice == null");
        }
        if (bPreviewing) {
            mCameraDevice.stopPreview();
            bPreviewing = false;
        }
        long now = System.currentTimeMillis();
        if (now < mKeepBeforeTime) {
            mHandler.sendEmptyMessageDelayed(RELEASE_CAMERA, mKeepBeforeTime - now);
            return;
        }
        mCameraDevice.release();
        mCameraDevice = null;
        mbCameraOpen = false;
    }
    private synchronized void releaseCameraIfIdle() {
        if (!mbCameraOpen) {
            DebugLog.verbose("CameraHolder", "Camera releaseCamera2 return");
        	return;
        }
        if (mCameraDevice == null) {
            DebugLog.verbose("CameraHolder", "Camera releaseCamera2 mCameraDevice == null return");
            return;
        }
        if (bPreviewing) {
            mCameraDevice.stopPreview();
            bPreviewing = false;
        }
        long now = System.currentTimeMillis();
        if (now < mKeepBeforeTime) {
            mHandler.sendEmptyMessageDelayed(RELEASE_CAMERA_IF_IDLE, mKeepBeforeTime - now);
            return;
        }
        mCameraDevice.release();
        mCameraDevice = null;
        mbCameraOpen = false;
    }
    /**
     * The argument is passed to Camera.open as the camera id. If reconnect throws an IOException,
     * the held device is released and the camera is opened again.
     */
    public synchronized Camera open(int i) {
        if (mUsers != 0) {
            DebugLog.verbose("CameraHolder", "Camera#open mUsers = " + mUsers);
            throw new RuntimeException("Camera#open mUsers = " + mUsers);
        }

        // Drops pending deferred closes so they cannot close the device handed out here.
        mHandler.removeMessages(RELEASE_CAMERA);
        mHandler.removeMessages(RELEASE_CAMERA_IF_IDLE);
        if (mCameraDevice == null) {
            mCameraDevice = Camera.open(i);
        } else {
            try {
                mCameraDevice.reconnect();
            } catch (IOException e) {
                DebugLog.verbose("CameraHolder", "reconnect failed.");
                mCameraDevice.release();
                mCameraDevice = null;
                mCameraDevice = Camera.open(i);
            }
        }
        mUsers++;
        mKeepBeforeTime = 0;
        mbCameraOpen = true;
        return mCameraDevice;
    }
    
    public void setPreviewing(boolean previewing) {
        bPreviewing = previewing;
    }
    
    public Camera open() {
        return open(0);
    }
    
    public synchronized void release() {
        // The count drops before releaseCamera is called, because that method's own check requires
        // 0 users.
        if (mUsers != 1) {
            DebugLog.verbose("CameraHolder", "Camera#release mUsers = " + mUsers);
            throw new RuntimeException("Camera#release mUsers = " + mUsers);
        }
        mUsers--;
        releaseCamera();
    }
    
    /**
     * Call this between open and release to make that release defer. open clears the deadline, so
     * a keep made before open has no effect.
     */
    public synchronized void keep() {
        if (mUsers != 1 && mUsers != 0) {
            DebugLog.verbose("CameraHolder", "Camera#keep mUsers = " + mUsers);
            throw new RuntimeException("Camera#keep mUsers = " + mUsers);
        }
        mKeepBeforeTime = System.currentTimeMillis() + RELEASE_CAMERA_DELAY_MS;
    }
}
