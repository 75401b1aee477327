/*
 * Hosts a camera reader screen that switches among finder, result and preview state objects. Each
 * of these is a KeyHandler, and key, touch, focus, rotation and SD-card events are forwarded to
 * whichever one is current. The camera is opened on a worker thread after a short delayed message.
 * The main-thread Handler then starts the preview on the SurfaceView's holder, and surfaceChanged
 * may also start it. Battery, over-temperature and media broadcasts, an inactivity timer and a
 * crash handler can each end the session through one shared dialog slot whose buttons close the
 * activity. Lifecycle cleanup runs at most once per resume cycle, guarded by mIsFinished, which
 * onResume clears.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import jp.co.welrirel.android.readercamera.CameraErrorCodes;
import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.HalfWidthKanaConverter;
import jp.co.welrirel.android.readercamera.OcrFileManager;
import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.ReaderService;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

public class InformationReader extends Activity implements SurfaceHolder.Callback {
    /**
     * Codes handled by MessageHandler. All of them are posted to mHandler, so the work they
     * trigger runs on the thread that built the activity.
     */
    private static final int MSG_CAMERA_FATAL_ERROR = 0;
    private static final int MSG_CAMERA_START_FINISHED = 1;
    private static final int MSG_NO_OPERATION = 2;
    private static final int MSG_START_CAMERA = 3;
    private static final int MSG_OVER_LIMITTEMP_ALARM = 4;

    /**
     * Values accepted by changeState to pick the finder, result or preview state object.
     */
    private static final int STATE_FINDER = 0;
    private static final int STATE_RESULT = 1;
    private static final int STATE_PREVIEW = 2;

    private final String tag = "InformationReader";

    /**
     * Battery percentage that the level must exceed, unless the device is charging, for
     * isBatteryOk to pass.
     */
    private final int mLimitBatteryLevel = DeviceFeatures.getLimitBatteryLevel();

    private final boolean mUseLightTheme = DeviceFeatures.isSenior();

    private final boolean mUseActionBar = DeviceFeatures.isActionBar();

    /**
     * When true, onResume also registers the media mount receiver so SD changes reach the current
     * state object.
     */
    public final boolean featureEnabled = OcrFileManager.isExternalSdRemovable();

    /**
     * SD-card states kept in mCurrentSdState and passed to the current handler's setMode. They
     * share numbers with the screen-state codes above but are a separate set and must not be
     * passed to changeState.
     */
    private final int STATE_UNKNOWN = 0;
    private final int STATE_REMOVED = 1;
    private final int STATE_MOUNTED = 2;
    private final int STATE_SHARED = 3;
    private final int STATE_CHECK = 4;

    /**
     * Inactivity limit in milliseconds, three minutes. Each first key-down or touch-down while a
     * state object exists restarts it.
     */
    private final int NO_OPERATION_TIMEOUT = 180000;

    /**
     * Milliseconds between receiving the over-temperature broadcast and showing the closing
     * dialog.
     */
    private final int OVER_LIMITTEMP_DELAY = 60000;

    /**
     * Delay in milliseconds before the MSG_START_CAMERA posted by onResume is handled.
     */
    private final int START_CAMERA_DELAY = 100;

    private final CameraController mCameraController = new CameraController(this);

    private final CameraSettings mCameraSettings = new CameraSettings(mCameraController);

    private final ResultData mResultData = new ResultData(this);

    private final OcrFileManager mFileManager = new OcrFileManager(this);

    private final Context mContext = this;

    /**
     * Built during activity construction, so it binds to the main thread's Looper. Worker threads
     * and the crash handler post to it to get work back onto that thread.
     */
    private final Handler mHandler = new MessageHandler();

    /**
     * Permissions that checkPermissions requires. If any one is missing, the screen hands off to
     * PermissionsActivity and closes.
     */
    private final String[] mPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS};

    /**
     * State object that currently receives forwarded events. It is null before the first
     * changeState and after a fatal error, and most input and lifecycle handlers skip their work
     * while it is null.
     */
    private KeyHandler mCurrentHandler = null;

    private StateFinder mStateFinder = null;

    private ResultStateController mStateResult = null;

    private StatePreview mStatePreview = null;

    private SurfaceHolder mSurfaceHolder = null;

    private SurfaceView mCameraMonitor = null;

    /**
     * Single dialog slot shared by every closing dialog. The show methods create a dialog only
     * while the slot is null, so the first dialog shown wins until a listener dismisses it and
     * clears the slot.
     */
    private DialogInterface mDialog = null;

    /**
     * Positive button of every closing dialog. It dismisses the shared dialog if it is still
     * showing, clears the slot, then releases resources and finishes.
     */
    public DialogInterface.OnClickListener mCommonFinishPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(tag, "mCommonFinishPositiveListener onClick");
            if(mDialog != null && ((Dialog) mDialog).isShowing()){
                mDialog.dismiss();
                mDialog = null;
            }
            closeReader3();
        }
    };

    /**
     * Cancel counterpart of the positive listener. It ends the activity the same way when the
     * dialog is backed out of.
     */
    public DialogInterface.OnCancelListener mCommonFinishCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(tag, "mCommonFinishCancelListener onCancel");
            if(mDialog != null && ((Dialog) mDialog).isShowing()){
                mDialog.dismiss();
                mDialog = null;
            }
            closeReader3();
        }
    };

    /**
     * Non-null while a camera start is in progress, and startCameraThread refuses to start a
     * second one. It is cleared when the start finishes, when cleanup runs, or when any thread
     * dies through CrashHandler.
     */
    private Thread mStartCameraThread = null;

    /**
     * Popup to be shown again the next time the window gains focus. onWindowFocusChanged shows it
     * once and then clears it.
     */
    private Dialog mPopupDialog = null;

    private OrientationEventListener mOrientationListener = null;

    private Menu mMenu = null;

    /**
     * Track receiver registration so cleanup only unregisters what was registered and onResume
     * only registers what is missing.
     */
    private boolean mIsReceiverRegistered = false;

    private boolean mIsReceiverRegisteredSd = false;

    /**
     * Set by every closing-dialog path and by the crash handler. It blocks configuration and
     * rotation reactions, stops a finished camera start from being reported, and makes onResume
     * re-show the kept dialog instead of restarting the camera.
     */
    private boolean mIsFatalError = false;

    /**
     * Menu-key-held flag. While it is set, a KEYCODE_H press is recorded in mIsSearchKeyPressed.
     */
    private boolean mIsMenuKeyDown = false;

    private boolean mIsSearchKeyPressed = false;

    /**
     * True once clearAppCondition has run, and onResume resets it. While it is true, the
     * inactivity and temperature timers are not started and the orientation listener is not
     * enabled.
     */
    private boolean mIsFinished = false;

    /**
     * Read when the camera start finishes: if the activity paused in the meantime, the camera is
     * released instead of previewed.
     */
    private boolean mIsPaused = false;

    private boolean mPreviewEnabled = false;

    private boolean mIsReady = false;

    private boolean mIsOrientationFixed = false;

    private boolean mIsCleanupDone = false;

    /**
     * Id of the thread that ran onCreate. The crash handler kills the process when that thread
     * dies and only posts an error for any other thread.
     */
    private long mMainThreadId = 0;

    private int mViewFinderWidth = 0;

    private int mViewFinderHeight = 0;

    private int mOrientation = 0;

    /**
     * The key being tracked for short/long press detection, or -1 when none. mKeyRepeatCount holds
     * the last repeat count accepted for that key, and is -1 before its first down event.
     */
    private int mLastKeyCode = -1;

    private int mKeyRepeatCount = -1;

    private int mBatteryLevel = 0;

    /**
     * Display rotation last seen. The orientation listener compares against it so that only real
     * display rotations reach the state object.
     */
    private int mRotation = 0;

    private int mCurrentSdState = STATE_UNKNOWN;

    /**
     * Hard-keyboard state and font scale from the last configuration. onConfigurationChanged
     * compares against them to detect which part changed.
     */
    private int mHardKeyboardHidden = 0;

    private float mFontScale = 0.0F;

    /**
     * Set after the camera is prepared, from DeviceFeatures.isSwitchExposure applied to the camera
     * parameters.
     */
    private boolean mRotationAllowed;

    public boolean getPreviewEnabled() {
        return mPreviewEnabled;
    }
    public CameraController getCameraController() {
        return mCameraController;
    }

    public void setCleanupDone(boolean cleanupDone) {
        mIsCleanupDone = cleanupDone;
    }
    
    public CameraSettings getCameraParameters() {
        return mCameraSettings;
    }
    
    /**
     * Only logs; any Throwable from the superclass finalizer is swallowed.
     */
    @Override
    protected void finalize() {
        DebugLog.debug(tag, "finalize()");
        try {
            super.finalize();
        } catch(Throwable t){}
    }

    public ResultData getCameraSession(){
        return mResultData;
    }
    
    public OcrFileManager getReaderSystemHelper(){
        return mFileManager;
    }
    
    /**
     * Releases the memory file and, if it is open, the camera, then finishes. Receiver and window
     * cleanup happen later through onPause and onDestroy.
     */
    public void closeReader3(){
        DebugLog.warning(tag, "closeReader()");
        mFileManager.releaseMemoryFile();
        if (mCameraController.isCameraOpened()){
            mCameraController.releaseCamera();
        }
        finish();
    }
    /**
     * Unlike closeReader3, this also runs clearAppCondition before ending the process outright,
     * since no lifecycle callbacks will follow.
     */
    public void killProcess3() {
        DebugLog.warning(tag, "killProcess()");
        mFileManager.releaseMemoryFile();     
        clearAppCondition();
        Process.killProcess(Process.myPid());
    }
    
    /**
     * Registers the battery and over-temperature receiver. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the return value is the latest battery intent, which onCreate hands to
     * isBatteryOk. The result is null when nothing was registered.
     */
    public Intent installIntentFilter(){
        DebugLog.warning(tag, "installIntentFilter");
        Intent ret = null;
        if(mBatteryEvent != null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM");
            ret = registerReceiver(mBatteryEvent, intentFilter);
            mIsReceiverRegistered = true;
        }
        return ret;
    }
    /**
     * Callers check mIsReceiverRegistered first, because unregistering a receiver that is not
     * registered throws.
     */
    public void uninstallIntentFilter(){
        DebugLog.warning(tag, "uninstallIntentFilter");
        if(mBatteryEvent != null) {
            unregisterReceiver(mBatteryEvent);
            mIsReceiverRegistered = false;
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }
    
    /**
     * An OK or canceled result from a launched activity returns to the finder. Any other result
     * code is treated as an internal error and ends the session through the "A0" dialog.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.warning(tag, "onActivityResult() start");
        DebugLog.warning(tag, "resultCode = " + resultCode);
        DebugLog.warning(tag, "reqesutCode = " + requestCode);
        
        if(resultCode == RESULT_OK){
            DebugLog.warning(tag, "RESULT_OK");
            changeState(STATE_FINDER);
        }else if(resultCode == RESULT_CANCELED){
            DebugLog.warning(tag, "RESULT_CANCELED");
            changeState(STATE_FINDER);
        }else{
            DebugLog.verbose(tag, "RESULT_ERROR");
            showInternalErrorDialog("A0", 0, 0);
        }
    }
    
    /**
     * Reacts only while a state object exists and no fatal error has been raised. Each field is
     * compared to its stored value so that only real changes trigger a callback.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.warning(tag, "onConfigurationChanged = " + newConfig);
        super.onConfigurationChanged(newConfig);
        if (mCurrentHandler != null && !mIsFatalError) {
            boolean orientationChanged = false;
            boolean keyboardChanged = false;
            boolean fontScaleChanged = false;
            
            // Any orientation other than landscape, including undefined or square, is stored as
            // portrait. The new display rotation is recorded too, so the orientation listener does
            // not report the same change a second time.
            if (mOrientation != newConfig.orientation) {
                mRotation = getWindowManager().getDefaultDisplay().getRotation();
                mOrientation = newConfig.orientation;
                if(mOrientation != Configuration.ORIENTATION_LANDSCAPE){
                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                }
                DebugLog.warning(tag, "  +-- mRotation: " + mRotation + " mOrientation:" + mOrientation);
                orientationChanged = true;
            }
            if (mHardKeyboardHidden != newConfig.hardKeyboardHidden) {
                mHardKeyboardHidden = newConfig.hardKeyboardHidden;
                keyboardChanged = true;
            }
            if(mFontScale != newConfig.fontScale){
                mFontScale = newConfig.fontScale;
                fontScaleChanged = true;
            }
            // The rotation callback and timer restart run first, the keyboard change goes to
            // onMenuPressed, and a font-scale change goes to onFocusLost last.
            if(orientationChanged){
                mCurrentHandler.onFocusGained();
                startNoOperationTimer();
            }
            if(keyboardChanged){
                mCurrentHandler.onMenuPressed();
            }
            if(fontScaleChanged){
                mCurrentHandler.onFocusLost();
            }
        }
    }
    
    /**
     * Records the main thread id before installing the crash handler, which needs it to tell the
     * main thread from workers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.warning(tag, "onCreate() start");
        super.onCreate(savedInstanceState);
        ReaderService.sendActivityToService(this);
        mMainThreadId = Thread.currentThread().getId();
        DebugLog.warning(tag, "Thread.currentThread() ="+mMainThreadId);        

        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;
        mHardKeyboardHidden = config.hardKeyboardHidden;
        mFontScale = config.fontScale;
        Resources r = getResources();
        // Initial finder size taken from the landscape dimensions. setSurface and surfaceChanged
        // later overwrite it with the real sizes.
        mViewFinderWidth = (int)r.getDimension(R.dimen.reader_finder_width_land);
        mViewFinderHeight = (int)r.getDimension(R.dimen.reader_finder_height_land);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // The battery check must come before building the finder. Example: with a sticky intent
        // showing level 10 against a limit of 15 and not charging, isBatteryOk fails, so no
        // listener or state object is created and only the low-battery dialog appears.
        Intent intent = installIntentFilter();
        if (isBatteryOk(intent)) {
            // The orientation listener must exist before changeState, because entering the finder
            // enables it.
            mOrientationListener = createOrientationListener();
            changeState(STATE_FINDER);
            mStateFinder.fadeOutCamera();
            if (mUseActionBar) {
                changeActionBar(true);
            } else {
                changeActionBar(false);
            }
        } else {
            showLowBatteryDialog3(mCommonFinishPositiveListener, mCommonFinishCancelListener);
        }
        DebugLog.warning(tag, "onCreate() end");
    }
    
    /**
     * Keeps the menu so changeActionBarMenu can rebuild it on later state changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DebugLog.warning(tag, "onCreateOptionsMenu");
        mMenu = menu;
        changeActionBarMenu(true);
        return true;
    }
    
    /**
     * After the state object's onResume hook, the shared dialog is dismissed and cleanup runs if
     * onPause has not already done it. The state objects are dropped last.
     */
    @Override
    protected void onDestroy() {
        DebugLog.warning(tag, "onDestroy()");
        super.onDestroy();
        
        if(mCurrentHandler != null){
            mCurrentHandler.onResume();
        }
        if(mDialog != null && ((Dialog) mDialog).isShowing()){
            DebugLog.warning(tag, "onDestroy() Dialog.dismiss()");
            mDialog.dismiss();
            mDialog = null;
        }        
        clearAppCondition();
        mStateFinder = null;
        mStateResult = null;
        mStatePreview = null;
        mOrientationListener = null;
    }
    
    /**
     * Tracks one key at a time to tell short presses from long ones. Example: a first camera-key
     * down with repeat count 0 sets mLastKeyCode and moves mKeyRepeatCount from -1 to 0, calling
     * onKeyCode. Repeats 1, 2 and so on each equal the previous count plus one and go to
     * onKeyDownCode. Other keys pressed meanwhile are not forwarded.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.warning(tag, "onKeyDown");
        boolean isDontCallSuper = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_H:
            if(mIsMenuKeyDown){
                mIsSearchKeyPressed = true;
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            mIsMenuKeyDown = true;
            break;
        }
        
        // A camera key that follows a held focus key takes over tracking and restarts the repeat
        // count, so its own first down event is delivered as a fresh press.
        if (mLastKeyCode == -1) {
            mLastKeyCode = keyCode;
        } else if (mLastKeyCode == KeyEvent.KEYCODE_FOCUS && keyCode == KeyEvent.KEYCODE_CAMERA) {
            mLastKeyCode = keyCode;
            mKeyRepeatCount = -1;
        }
        
        if (mCurrentHandler != null && keyCode == mLastKeyCode) {
            int count = event.getRepeatCount();
            // Only the next expected count advances the stored value. A down event that skips a
            // count leaves the previous value, which then decides the callback.
            if (count == mKeyRepeatCount + 1){
                mKeyRepeatCount = count;
            }
            if(mKeyRepeatCount == 0){
                isDontCallSuper = mCurrentHandler.onKeyCode(keyCode, event);
            }else if (mKeyRepeatCount > 0){
                isDontCallSuper = mCurrentHandler.onKeyDownCode(keyCode, event);
            }
        }
        
        // Camera and menu keys are always reported as handled, whatever the state object returned.
        switch (keyCode) {
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_MENU:
            isDontCallSuper = true;
            break;
        default:
            break;
        }
        
        return isDontCallSuper;
    }
    
    /**
     * A tracked key, or KEYCODE_H pressed while the menu key was held, ends in onKeyUpCode if it
     * never repeated and in onLongKeyCode if it did. An up event flagged as canceled reaches
     * neither.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugLog.warning(tag, "onKeyUp");
        boolean isDontCallSuper = false;
        if (mCurrentHandler != null) {
            boolean isKey = false;
            boolean fKey = false;
            if (keyCode == KeyEvent.KEYCODE_H && mIsSearchKeyPressed) {
                isKey = true;
            }
            if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
                fKey = true;
            }
            
            if((keyCode == mLastKeyCode || isKey) && !fKey) {
                if (mKeyRepeatCount == 0){
                    isDontCallSuper = mCurrentHandler.onKeyUpCode(keyCode, event);
                }else if (mKeyRepeatCount > 0){
                    isDontCallSuper = mCurrentHandler.onLongKeyCode(keyCode, event);
                }
            }
        }
        
        // Releasing the menu key clears both the menu-held and the search-pressed flags.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            mIsMenuKeyDown = false;
            mIsSearchKeyPressed = false;
            break;
        }
        
        // Clearing the tracked key after its release lets the next key-down start a new press.
        if (keyCode == mLastKeyCode) {
            resetKeyState();
        }
        
        return isDontCallSuper;
    }
    
    public void onLowMemory() {
        DebugLog.debug(tag, "onLowMemory()");
        super.onLowMemory();
    }
    
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DebugLog.warning(tag, "onMultiWindowModeChanged = "+isInMultiWindowMode);
        // Re-applies the camera parameters and resizes the surface for the new window size, the
        // same pair that onResume runs.
        mCameraController.setCameraParameters(CameraSettings.CAMERA_PARAM_ALL);
        setSurface();
    }

    /**
     * Every options item, including the single action-bar entry, is sent to the current state's
     * onBackPressed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.warning(tag, "onOptionsItemSelected");
        mCurrentHandler.onBackPressed();
        return true;
    }
    
    /**
     * mIsPaused lets a camera start that finishes after pausing release the camera. A fatal dialog
     * is dismissed here but stays in mDialog, so onResume can show it again.
     */
    protected void onPause() {
        DebugLog.warning(tag, "onPause()");
        super.onPause();
        mIsPaused = true;
        if(mIsFatalError && mDialog != null){
            mDialog.dismiss();
        }
        if (mCurrentHandler != null) {
            mCurrentHandler.onPause();
        }
        stopNoOperationTimer();
        stopOverLimitTempAlarm();
        
        // Releases the camera and receivers and turns off keep-screen-on, so onResume has to redo
        // each of these.
        clearAppCondition();
        updateResultState(false);
        DebugLog.warning(tag, "onPause()   end");            
    }

    protected void onRestart() {
        DebugLog.warning(tag, "onRestart()");
        super.onRestart();
    }
    
    /**
     * Restores what onSaveInstanceState stored. When light limitation is on, the saved flash mode
     * is replaced by "off".
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.warning(tag, " onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        mCameraSettings.setExposureCompensation(savedInstanceState.getInt("exposure"));
        String flashvalue = savedInstanceState.getString("flash");
        mCameraSettings.setFocusMode(savedInstanceState.getString("focus"));
        getCameraController().setLightLimitation(savedInstanceState.getBoolean("lightLimitation"));
        if (getCameraController().isLightLimitation()){
            mCameraSettings.setFlashMode("off");
        }else{
            mCameraSettings.setFlashMode(flashvalue);
        }
        mCameraSettings.setAntibanding(savedInstanceState.getString("flicker"));
    }
    
    /**
     * If permissions are missing, the screen closes at once after PermissionsActivity has been
     * started. Otherwise the resume cycle is reopened by clearing mIsFinished before any timer or
     * listener is started.
     */
    protected void onResume() {
        DebugLog.warning(tag, "onResume()");
        super.onResume();

        if (!checkPermissions()) {
            DebugLog.error(tag, "onResume: Missing critical permissions.");
            closeReader3();
        } else {
            mIsFinished = false;
            mIsPaused = false;
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startNoOperationTimer();
            mHardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
            mFontScale = getResources().getConfiguration().fontScale;
            // After a fatal error, only the kept dialog is shown again. With no state object,
            // nothing more is done. With the screen off, the camera is not restarted.
            if (mIsFatalError) {
                DebugLog.verbose(tag, "return onResume() mIsFatalError!!");
                if(mDialog != null){
                    ((Dialog) mDialog).show();
                }
            } else if (mCurrentHandler == null) {
                DebugLog.verbose(tag, "return onResume()");
            } else if (isScreenOn3()) {
                if (!mCameraController.isCameraOpened()) {
                    DebugLog.warning(tag, "resume startCamera ");
                    // The camera is opened 100 ms later through MSG_START_CAMERA, which
                    // MessageHandler turns into a startCameraThread call.
                    mHandler.sendEmptyMessageDelayed(MSG_START_CAMERA, START_CAMERA_DELAY);
                }
                
                // onPause's cleanup unregistered the receivers, so they are registered again here;
                // the SD receiver only when featureEnabled is true.
                if(!mIsReceiverRegistered){
                    installIntentFilter();
                }
                if(featureEnabled && !mIsReceiverRegisteredSd){
                    installIntentFilterSd();
                }
                mCurrentHandler.onRelease();
                if(mCurrentHandler == mStateResult){
                    updateResultState(true);
                }
                mCameraController.setCameraParameters(CameraSettings.CAMERA_PARAM_ALL);
                setSurface();
                DebugLog.warning(tag, "onResume() end");
            }
        }
    }
    
    /**
     * Saves the camera settings that onRestoreInstanceState reads back, then runs cleanup, which
     * does nothing if onPause already did it.
     */
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.warning(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        
        outState.putInt("exposure", mCameraSettings.getExposureValue());
        outState.putString("flash", mCameraSettings.getFlashMode());
        outState.putString("focus", mCameraSettings.getFocusMode());
        outState.putBoolean("lightLimitation", getCameraController().isLightLimitation());
        outState.putString("flicker", mCameraSettings.getAntibanding());
        
        clearAppCondition();
        DebugLog.warning(tag, "onSaveInstanceState end");
    }
    
    public boolean onSearchRequested() {
        DebugLog.warning(tag, "onSearchRequested");
        return super.onSearchRequested();
    }
    
    protected void onStart() {
        DebugLog.warning(tag, "onStart()");
        super.onStart();
    }

    protected void onStop() {
        DebugLog.warning(tag, "onStop()");
        super.onStop();
    }
    
    /**
     * The state object sees every touch first, and the framework's result is returned. With no
     * state object, the event is reported as unhandled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        DebugLog.warning(tag,"onTouchEvent");
        boolean isDontCallSuper = false;
        if(mCurrentHandler == null){
            isDontCallSuper = false;
        }else {
            mCurrentHandler.onMotionEvent(event);
            isDontCallSuper = super.onTouchEvent(event);
        }
        return isDontCallSuper;
    }
    
    /**
     * Focus enables or disables the state object. A stored popup is shown once on regaining focus
     * and then cleared. Key tracking is reset so that a press begun before the focus change cannot
     * complete afterwards.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugLog.warning(tag,"onWindowFocusChanged = "+hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if(mCurrentHandler != null){
            mCurrentHandler.setEnabled(hasFocus);
        }
        if(hasFocus && getPopupDialog() != null){
            DebugLog.warning(tag,"restore Popup");
            getPopupDialog().show();
            setPopupDialog(null);
        }
        mIsMenuKeyDown = false;
        mIsSearchKeyPressed = false;
        resetKeyState();
    }
    
    /**
     * Sizes the camera SurfaceView for the current orientation and records its layout size as the
     * finder size. It also registers this activity for surface callbacks, which later start or
     * stop the preview.
     */
    public void setSurface() {
        DebugLog.warning(tag,"setSurface");
        mCameraMonitor =(SurfaceView) findViewById(R.id.camera_monitor);
        ReaderCamera.adjustSurfaceViewSize(mCameraMonitor, mOrientation, this);
        mViewFinderWidth = mCameraMonitor.getLayoutParams().width;
        mViewFinderHeight = mCameraMonitor.getLayoutParams().height;
        DebugLog.warning(tag,"mViewFinderWidth = "+mViewFinderWidth);
        DebugLog.warning(tag,"mViewFinderHeight = "+mViewFinderHeight);
        
        SurfaceHolder holder= mCameraMonitor.getHolder();
        if (holder != null) {
            holder.addCallback(this);
            DebugLog.warning(tag,"holder = "+holder);
        }
    }
    
    public boolean getUseLightTheme(){
        return mUseLightTheme;
    }
    
    // true when the device reports a navigation device (d-pad, trackball, wheel)
    private boolean hasNavigation(){
        boolean hasNavigation = false;
        switch(getResources().getConfiguration().navigation) {
        case Configuration.NAVIGATION_UNDEFINED: 
        case Configuration.NAVIGATION_NONAV:
            break;
        default:
            hasNavigation = true;
            break;
        }
        return hasNavigation;
    }

    /**
     * True on API 23 or later, or on a preview build whose codename is "MNC".
     */
    private boolean isRuntimePermissionSupported() {
        boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean isDevelopment = "MNC".equals(Build.VERSION.CODENAME);
        return isMarshmallowOrLater || isDevelopment;
    }

    /**
     * Counts ungranted permissions. If any are missing, this activity's own intent is redirected
     * to PermissionsActivity with extra "CallActivity" = "Information" and started, and false is
     * returned so onResume closes. Before runtime permissions, everything counts as granted.
     */
    private boolean checkPermissions() {
        if (isRuntimePermissionSupported()) {
            int count = 0;
            for (int i = 0; i < mPermissions.length; i++) {
                if(checkSelfPermission(mPermissions[i])!= PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            if (count == 0){
                return true;
            }else {
                Intent intent = getIntent();
                intent.setClass(this, PermissionsActivity.class);
                intent.putExtra("CallActivity", "Information");
                startActivity(intent);
                return false;
            }
        }else{
            DebugLog.error(tag, "not running on M, skipping permission checks");
            return true;
        }
    }

    /**
     * A full battery counts as charging, so a full battery on the charger always passes.
     */
    private boolean isCharging(Intent batteryChanged) {
        int state = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        DebugLog.warning(tag, "status = " + state);
        return (state == BatteryManager.BATTERY_STATUS_CHARGING) || 
                (state == BatteryManager.BATTERY_STATUS_FULL);
    }
    /**
     * Passes when the level is above mLimitBatteryLevel or the device is charging; a null intent
     * fails. Example with a limit of 15: level 16 passes, level 15 on battery fails, and level 5
     * while charging passes. The level is also stored in mBatteryLevel.
     */
    public boolean isBatteryOk(Intent batteryChanged){
        boolean ret = true;
        if (batteryChanged != null){
            mBatteryLevel =batteryChanged.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
            DebugLog.warning(tag, "BatteryLevel = " + mBatteryLevel);
            if((mBatteryLevel > mLimitBatteryLevel) || isCharging(batteryChanged)) {
                return ret;
            }else{
                ret = false;
                return ret;
            }
        }
        else {
            ret =false;
            return ret;
        }
    }
    
    /**
     * Forwards to the state object's onDestroy hook and does nothing without one.
     */
    public void onElectricity(){
        DebugLog.warning(tag, "onElectricity");

        if (mCurrentHandler != null) {
            mCurrentHandler.onDestroy();
        }
    }
    
    /**
     * Can be called from any thread. The error is shown on the handler's thread as a "C0" internal
     * error with the given code.
     */
    public void sendCameraMessage(int errorCode) {
        Message msg = new Message();
        msg.what = MSG_CAMERA_FATAL_ERROR;
        msg.arg1 = errorCode;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Marks the session fatal even when another dialog already holds the slot, in which case no
     * new dialog appears.
     */
    public void showElectricityDialog(DialogInterface.OnClickListener listener ,
            DialogInterface.OnCancelListener onCancelListener) {
        DebugLog.warning(tag, "showElectrycityDialog()");
        mIsFatalError = true;
        if (mDialog == null){
            mDialog = DialogHelper.showNoteDialog2(mContext, R.string.reader_msg_camera_end_use_it_after_a_while,
                    true, mPopupOnKeyListener, listener, onCancelListener);
        }
    }
    
    public void setPopupDialog(Dialog dialog){
        mPopupDialog = dialog;
    }

    /**
     * Runs once per resume cycle. mIsFinished makes repeated calls from onPause,
     * onSaveInstanceState, onDestroy and killProcess3 do nothing until onResume clears it.
     * Dropping the thread reference lets the next startCameraThread start a new thread.
     */
    private void clearAppCondition(){
        DebugLog.warning(tag, "clearAppCondition");
        if (!mIsFinished) {
            DebugLog.warning(tag, "clearAppCondition exec");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setOrientationListenerState(false);
            if(mCameraController.isCameraOpened()){
                mCameraController.releaseCamera();
            }
            mStartCameraThread = null;
            if(mIsReceiverRegistered){
                uninstallIntentFilter();
            }
            if(mIsReceiverRegisteredSd){
                uninstallIntentFilterSd();
            }
            // Marks the memory file purgeable instead of releasing it, unlike closeReader3 and
            // killProcess3.
            mFileManager.setMemoryFilePurgeable(true);
            mIsMenuKeyDown = false;
            mIsSearchKeyPressed = false;
            resetKeyState();
            mIsCleanupDone = false;
            mIsFinished = true;
        }
    }
    
    /**
     * Uses PowerManager.isScreenOn; onResume skips the camera restart when this returns false.
     */
    private boolean isScreenOn3(){
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        boolean ret = pm.isScreenOn();
        DebugLog.warning(tag, "isScreenOn ret=" + ret);
        return ret;
    }

    /**
     * Runs on the main thread, so camera start results, fatal errors, the inactivity timeout and
     * the temperature alarm are handled in order with UI work.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.warning(tag, "handleMessage():msg[" + msg.what + "]");
            switch (msg.what) {
            case MSG_CAMERA_FATAL_ERROR:
                DebugLog.warning(tag, "MSG_CAMERA_FATAL_ERROR");
                // Shows the error dialog first, then gives the state object its onStart hook and
                // drops it, which turns off further input forwarding.
                showInternalErrorDialog("C0", msg.arg1, 0);
                if(mCurrentHandler != null){
                    mCurrentHandler.onStart();
                    mCurrentHandler = null;
                }
                break;

            case MSG_CAMERA_START_FINISHED:
                DebugLog.warning(tag, "MSG_CAMERA_START_FINISHED");
                // The start thread is done, so its reference is cleared to allow a later start.
                mStartCameraThread = null;
                if(mIsPaused) {
                    DebugLog.warning(tag,"MSG_CAMERA_START_FINISHED startCamera is inturrupted");
                    mCameraController.releaseCamera();
                }else {
                    // Uses the holder saved by surfaceChanged; surfaceDestroyed sets it back to
                    // null.
                    mCameraController.startCameraPreview(mSurfaceHolder);
                }
                break;
            case MSG_OVER_LIMITTEMP_ALARM:
                DebugLog.warning(tag, "MSG_OVER_LIMITTEMP_ALARM");
                showOverLimitTempAlarmDialog(mCommonFinishPositiveListener, mCommonFinishCancelListener);
                if(mCurrentHandler != null){
                    mCurrentHandler.onStart();
                    mCurrentHandler = null;
                }
                break;
            case MSG_NO_OPERATION:
                DebugLog.warning(tag, "MSG_NO_OPERATON");
                // With a state object, the timeout goes to its onStop hook; without one, the
                // activity closes directly.
                if(mCurrentHandler != null){
                    mCurrentHandler.onStop();
                }else{
                    closeReader3();
                }
                break;
            case MSG_START_CAMERA:
                startCameraThread();
                break;
            }
        }
    }

    /**
     * Prepares the camera on a new thread and then waits for it with join, so the caller continues
     * only after preparation ends. On failure, the thread releases the camera and throws; the
     * exception reaches CrashHandler as the default handler, which posts MSG_CAMERA_FATAL_ERROR.
     * On success, the finder's exposure UI is set up and MSG_CAMERA_START_FINISHED is posted
     * unless a fatal error was raised meanwhile.
     */
    public void startCameraThread(){
        DebugLog.warning(tag, "startCameraThread");
        if(mStartCameraThread == null) {
            mStartCameraThread =  new Thread(new Runnable(){
                public void run(){
                    DebugLog.info(tag, "mStartCameraThread ID = "+mStartCameraThread.getId());
                    if(!mCameraController.prepareCamera(mSurfaceHolder)){
                        DebugLog.verbose(tag, "startCameraThread error");
                        mCameraController.releaseCamera();
                        throw new RuntimeException("startCameraThread error");
                    }
                    DebugLog.info(tag, "startCameraThread comp");
                    updateRotationAllowed();
                    mStateFinder.showExposureIcon();
                    mStateFinder.createExposureHelpGuide();
                    if(!mIsFatalError) {
                        mHandler.sendEmptyMessage(MSG_CAMERA_START_FINISHED);
                    } else {
                        DebugLog.verbose(tag, "startCameraThread main thread is died");
                        mCameraController.releaseCamera();
                    }
                }
            });
            mStartCameraThread.start();
            try{
                // An interrupted wait ends the session with an "A0" internal error dialog,
                // releases the camera and drops the state object.
                if(mStartCameraThread != null){
                    mStartCameraThread.join();                    
                    DebugLog.warning(tag, "startCameraThread on join");                    
                }
            }catch(InterruptedException ie){
                DebugLog.verbose(tag, "mStartCameraThread : " + ie.toString());
                showInternalErrorDialog("A0", 0, 0);
                if(mCameraController != null){
                    mCameraController.releaseCamera();
                }
                mCurrentHandler = null;                       
            }catch(Exception e){
                DebugLog.verbose(tag, "Exception : " + e.toString());
                showInternalErrorDialog("A0", 0, 0);
                if(mCameraController != null){
                    mCameraController.releaseCamera();
                }
                mCurrentHandler = null;                       
            }
        }else {
            DebugLog.warning(tag, "startCameraThread already started");
        }
    }
    /**
     * Follows the same single-slot rule as the other closing dialogs, and sets the fatal flag
     * regardless.
     */
    public void showLowBatteryDialog3(DialogInterface.OnClickListener listener ,
            DialogInterface.OnCancelListener onCancelListener) {
        DebugLog.warning(tag, "showLowBatteryDialog()");
        mIsFatalError = true;
        if (mDialog == null) {
            mDialog = DialogHelper.showNoteDialog2(mContext, R.string.reader_msg_low_battery_information_reader,
                    true, mPopupOnKeyListener, listener, onCancelListener);
        }
    }
    
    /**
     * Installed as the process-wide default handler in onCreate and onResume. A dying main thread
     * leads to cleanup and a process kill. Any other thread's death is converted to an error code
     * by CameraErrorCodes and posted as MSG_CAMERA_FATAL_ERROR.
     */
    private class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            HalfWidthKanaConverter.logStackTrace(tag, ex);
            DebugLog.verbose(tag,"Thread.currentThread() ="+Thread.currentThread().getId());
            DebugLog.verbose(tag, "camera fatal error uncaughtException ="+ex.getMessage());
            DebugLog.verbose(tag, "thread ID = "+thread.getId());
            mIsFatalError =true;
            if(thread.getId() == mMainThreadId){
                DebugLog.verbose(tag, "MainThread Die!!");
                killProcess3();
            }else{
                DebugLog.verbose(tag, "worker thread Die!!");
                Message msg = new Message();
                msg.what = MSG_CAMERA_FATAL_ERROR;
                msg.arg1 = CameraErrorCodes.toErrorCode(ex);
                mHandler.sendMessage(msg);
            }
            mStartCameraThread = null;
        }
    }
    
    /**
     * Picks the message and dialog type from the label and codes, shows it only when the slot is
     * empty, then drops the state object. The fatal flag is set even when nothing is shown or the
     * label is null, and the orientation listener is stopped before the dialog appears.
     */
    public void showInternalErrorDialog(String label , int errorCode, int camErrorCode){
        DebugLog.warning(tag, "internalErrorDialog()");
        mIsFatalError = true;
        // Default message, kept for codes that set no message of their own, such as errorCode 8 or
        // camErrorCode 103.
        int errorMsgId = R.string.reader_msg_finish_camera_because_of_high_temperature_on_start;
        if(label != null){
            if(mDialog == null){
                int errorDialog =0;
                String errorLabel = "";
                setOrientationListenerState(false);
                // Example: label "C0", errorCode 4 and camErrorCode 104 give the 3D-on-start
                // message in a note dialog. errorCode 4 with camErrorCode 102 releases the camera
                // and switches to the high-temperature message only while a state object exists.
                // An unlisted camErrorCode gives the generic fatal message in an error dialog.
                if(label.equals("C0")){
                    errorLabel = "C0";
                    switch (errorCode) {
                    case 0:
                        errorMsgId = R.string.reader_msg_initialize_camera_failure;
                        break;
                    case 1:
                        errorMsgId = R.string.reader_msg_using_another_application;
                        errorDialog =1;
                        break;
                    case 2:
                        errorMsgId = R.string.reader_msg_initialize_camera_failure;
                        break;
                    case 3:
                        errorMsgId = R.string.reader_msg_initialize_camera_failure;
                        break;
                    case 4:
                        if(camErrorCode == 102){
                            mCameraController.releaseCamera();
                            if(mCurrentHandler != null){
                                errorMsgId = R.string.reader_msg_finish_camera_because_of_high_temperature;
                                errorDialog =1;
                            }else{
                                errorDialog =1;
                            }
                        }
                        else if(camErrorCode == 103){
                            mCameraController.releaseCamera();
                            errorDialog =1;
                        }
                        else if(camErrorCode == 104){
                            errorMsgId = R.string.reader_msg_finish_camera_because_of_3D_on_start;
                            errorDialog =1;
                        }
                        else if(camErrorCode == 108){
                            errorMsgId = R.string.reader_msg_wireless_charger_exclusive_on_start;
                            errorDialog =1;
                        }
                        else if(camErrorCode == 107){
                            errorMsgId = R.string.reader_msg_wireless_charger_exclusive;
                            errorDialog =1;
                        }
                        else if(camErrorCode == 109){
                            errorMsgId = R.string.reader_msg_phone_incall_exclusive;
                            errorDialog =1;
                        }
                        else if(camErrorCode == 110){
                            errorMsgId = R.string.reader_msg_phone_incall_exclusive_on_start;
                            errorDialog =1;
                        }
                        else{
                            errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
                        }
                        break;
                    case 7:
                        errorMsgId = R.string.reader_msg_using_another_application_tmmdl;
                        errorDialog =1;
                        break;
                   case 8:
                        errorDialog =1;
                        break;
                    default:
                        errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
                        break;
                    }
                }else if(label.equals("R0")){
                    errorLabel = "C0";
                    errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
                }
                else{
                    errorLabel = "A0";
                    errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
                }
                DebugLog.warning(tag, "errorLabel =" + errorLabel +", errorCode = " + errorCode + 
                        ", CameraErrorCode = " + camErrorCode + ", errorMsgId = " + errorMsgId);
                // errorDialog 0 shows an error dialog built from the message string, while 1 shows
                // a note dialog from the resource id. Both close the activity through the common
                // listeners.
                if(errorDialog == 0){
                    mDialog = DialogHelper.showErrorDialog2(mContext, getString(errorMsgId), 
                                true,mPopupOnKeyListener, 
                                mCommonFinishPositiveListener, mCommonFinishCancelListener);
                    
                }else{
                    mDialog = DialogHelper.showNoteDialog2(mContext, errorMsgId,
                            true,mPopupOnKeyListener,
                            mCommonFinishPositiveListener,mCommonFinishCancelListener);
                }                                                                
                if(mCurrentHandler != null){
                    mCurrentHandler.onStart();
                    mCurrentHandler = null;
                }
            }
        }
    }
    
    /**
     * Locks the requested orientation to the current display rotation: 90 becomes landscape, 180
     * reverse portrait, 270 reverse landscape, and anything else portrait. Passing false releases
     * the lock to unspecified.
     */
    public void controlOrientationFix(boolean isFix) {
        DebugLog.warning(tag, "controlOrientationFix = " + isFix);
        setOrientationFixed(isFix);
        if (isFix) {
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    /**
     * Switches the event target, or returns false and changes nothing for an unknown state. State
     * objects are created lazily and reused, so each keeps its own data across switches. Only the
     * finder listens for orientation changes.
     */
    public boolean changeState(int state) {
        DebugLog.warning(tag, "changeState");
        boolean ret = false;
        KeyHandler stateHandler = null;
        switch (state) {
        case STATE_FINDER:
            // Entering the finder records the current display rotation so the orientation listener
            // starts from it.
            mRotation = getWindowManager().getDefaultDisplay().getRotation();
            break;
        default:
            break;
        }
        
        switch (state) {
        case STATE_FINDER:
            if (mStateFinder == null) {
                DebugLog.warning(tag, "changeState New STATE_FINDER");
                mStateFinder = new StateFinder(this);
            }
            stateHandler = mStateFinder;
            setOrientationListenerState(true);
            DebugLog.warning(tag, "changeState STATE_FINDER");
            break;
        case STATE_RESULT:
            if(mStateResult == null){
                DebugLog.warning(tag, "changeState New STATE_RESULT");
                mStateResult = new ResultStateController(this);
            }
            stateHandler = mStateResult;
            setOrientationListenerState(false);
            DebugLog.warning(tag, "changeState STATE_RESULT");
            break;
        case STATE_PREVIEW:
            if(mStatePreview ==null){
                DebugLog.warning(tag, "changeState New STATE_PREVIEW");
                mStatePreview = new StatePreview(this);
            }
            stateHandler = mStatePreview;
            setOrientationListenerState(false);
            DebugLog.warning(tag, "changeState STATE_PREVIEW");
            break;
        default:
            break;
        }
        
        // The old state is hidden before the new one becomes current and is shown. Window flags
        // and the menu then follow the new state.
        if (stateHandler != null) {
            if (mCurrentHandler != null) {
                mCurrentHandler.onHide();
                if(mCurrentHandler == mStateResult){
                    updateResultState(false);
                }
            }
            mCurrentHandler = stateHandler;
            if (mCurrentHandler == mStateResult) {
                updateResultState(true);
            }
            mCurrentHandler.onShow();
            
            // The result state is shown with the status bar and a titled action bar, while finder
            // and preview are fullscreen without the action bar. The menu entry exists in the
            // finder and result states only.
            switch (state) {
            case STATE_FINDER:
            case STATE_PREVIEW:
                changeWindowFlags(false);
                break;
            case STATE_RESULT:
                changeWindowFlags(true);
                break;
            default:
                break;
            }
            switch (state) {
            case STATE_FINDER:
            case STATE_RESULT:
                changeActionBarMenu(true);
                break;
            default:
                changeActionBarMenu(false);
                break;
            }
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Reads the camera's parameters, so it is meaningful only after prepareCamera has succeeded.
     */
    private void updateRotationAllowed(){
        if(mCameraController != null){
            mRotationAllowed = DeviceFeatures.isSwitchExposure(mCameraController.getParameters());
        }
    }

    private void updateResultState(boolean isShow){
        
    }
    public boolean getRotationAllowed(){
        return mRotationAllowed;
    }
    
    private void changeActionBar(boolean visible) {
        DebugLog.warning(tag, "changeActionBar : " + visible);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!mUseActionBar) {
                actionBar.hide();
            } else {
                if (visible) {
                    actionBar.hide();
                } else {
                    actionBar.hide();
                }
            }
        }
    }
    
    /**
     * Rebuilds only once onCreateOptionsMenu has supplied the menu and the action bar is in use.
     * The menu is cleared and, when visible is true, given one always-shown overflow-style entry.
     */
    private void changeActionBarMenu(boolean visible) {
        DebugLog.warning(tag, "changeActionBarMenu : " + visible);
        if (getActionBar() != null && mUseActionBar) {
            if (mMenu != null) {
                MenuItem mItem;
                mMenu.clear();
                if (visible) {
                    mItem = mMenu.add(R.string.reader_label_menu_title);
                    mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mItem.setIcon(R.drawable.ic_menu_moreoverflow_material);
                }
            }
        }
    }
    
    /**
     * For the result view: drops fullscreen, forces the status bar, uses the light background
     * under the light theme, and shows the action bar with the result title. Otherwise it applies
     * the opposite flags and the dark background and hides the action bar.
     */
    private void changeWindowFlags(boolean isResult) {
        Window window = getWindow();
        if (window != null) {
            if (isResult) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (mUseLightTheme) {
                    window.setBackgroundDrawableResource(R.drawable.reader_light_bg);
                }
                getActionBar().setTitle(R.string.reader_label_result);
                getActionBar().setDisplayShowHomeEnabled(false);
                getActionBar().show();
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (mUseLightTheme) {
                    window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
                }
                getActionBar().hide();
            }
        }
    }
    
    public void setOrientationFixed(boolean isOrientationFixed) {
        mIsOrientationFixed = isOrientationFixed;
    }
    public StateFinder getFinderState(){
        return mStateFinder;
    }
    /**
     * Enabling is skipped after cleanup (mIsFinished), while disabling always proceeds. A null
     * listener, as when the battery check failed in onCreate, is only logged.
     */
    public void setOrientationListenerState(boolean isOn) {
        if (mOrientationListener == null){
            DebugLog.warning(tag, "setOrientationListenerState : OrientationListener is null!!");
        } else if(isOn) {
            if (!mIsFinished) {
                DebugLog.warning(tag, "setOrientationListenerState : State = " + isOn);
                mOrientationListener.enable();
            }
        } else {
            DebugLog.warning(tag, "setOrientationListenerState : State = " + isOn);
            mOrientationListener.disable();
        }
    }
    
    /**
     * Fires on sensor angle changes but acts only when the display rotation itself changed and no
     * fatal error has been raised, then notifies the state object through onFocusGained.
     * ORIENTATION_UNKNOWN readings, such as a device lying flat, are ignored.
     */
    private OrientationEventListener createOrientationListener() {
        return new OrientationEventListener(this, 4) {
            @Override
            public void onOrientationChanged(int orientation) {
                DebugLog.warning(tag, "onOrientationChanged : " + orientation);
                if(!mIsFatalError) {
                    if (!(orientation == OrientationEventListener.ORIENTATION_UNKNOWN)) {
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        if (rotation != mRotation) {
                            DebugLog.warning(tag, "  +-- mRotation: " + mRotation + " -> " + rotation);
                            mRotation = rotation;
                            if (mCurrentHandler != null) {
                                mCurrentHandler.onFocusGained();
                            }
                        }
                    }
                }
            }
        };
    }

    public StatePreview getPreviewState() {
        return mStatePreview;
    }

    /**
     * Disabling the preview also resets the controller's focus state to 0.
     */
    public void setPreviewEnabled(boolean enabled) {
        mPreviewEnabled = enabled;
        if(!mPreviewEnabled){
            mCameraController.setFocusState(0);
        }
    }

    /**
     * Restarts the inactivity timer on each first key-down, and swallows the volume keys. Other
     * keys go to the state object first and reach onKeyDown and onKeyUp through super only when it
     * declines. Without a state object, super is not called, so onKeyDown and onKeyUp do not run.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        DebugLog.warning(tag,"dispatchKeyEvent");
        boolean isDontCallSuper = false;
        if  (mCurrentHandler == null) {
            isDontCallSuper = false;
        } else {
            if(event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN){
                startNoOperationTimer();
            }
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                isDontCallSuper = true;
                break;
            default:
                isDontCallSuper = mCurrentHandler.onKeyEvent(event);
                if(!isDontCallSuper) {
                    isDontCallSuper = super.dispatchKeyEvent(event); 
                }
                break;
            }
        }
        return isDontCallSuper;
    }
    
    /**
     * Each touch-down restarts the inactivity timer, and the state object sees the event before
     * normal dispatch. Without a state object, touches are not dispatched to views.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        DebugLog.warning(tag,"dispatchTouchEvent");
        boolean isDontCallSuper = false;
        if(mCurrentHandler == null){
            isDontCallSuper = false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                startNoOperationTimer();
            }
            mCurrentHandler.onTouchMotion(event);
            isDontCallSuper = super.dispatchTouchEvent(event);
        }
        return isDontCallSuper;
    }


    /**
     * Key listener for every closing dialog. Key-downs keep the inactivity timer alive and record
     * the repeat count, and key-ups reset it to -1. A search key-up and all volume, camera and
     * menu key events are reported as consumed.
     */
    public DialogInterface.OnKeyListener mPopupOnKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(tag,"mPopupOnKeyListener onKey");
            boolean isDontCallSuper = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.warning(tag, "onKey ACTION_DOWN updae timer");
                startNoOperationTimer();
                mKeyRepeatCount = event.getRepeatCount();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                DebugLog.warning(tag, "onKey keyCode up");
                switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    isDontCallSuper = true;
                    break;
                default:
                    break;
                }
                mKeyRepeatCount = -1;
            }
            
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_MENU:
                isDontCallSuper = true;
            default:
                break;
            }
            DebugLog.warning(tag, "KEYCODE_"+keyCode);
            return isDontCallSuper;
        }
    };

    /**
     * Replaces any pending timeout, so the 180000 ms count restarts from now. It is not started
     * after cleanup.
     */
    public void startNoOperationTimer() {
        DebugLog.warning(tag,"@@@  startNoOperationTimer  @@@");
        if(! mIsFinished){
            mHandler.removeMessages(MSG_NO_OPERATION);
            mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION, NO_OPERATION_TIMEOUT);
        }
    }
    
    public void stopNoOperationTimer() {
        DebugLog.warning(tag, "stopNoOperationTimer");
        mHandler.removeMessages(MSG_NO_OPERATION);
    }

    /**
     * Listens for media mount and unmount on file-scheme data. The return value is the last
     * matching sticky intent, if any.
     */
    public Intent installIntentFilterSd() {
        DebugLog.warning(tag, "installIntentFilterSd");
        Intent ret = null;
        if(mSdEvent != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addDataScheme("file");
            ret = registerReceiver(mSdEvent, intentFilter);
            mIsReceiverRegisteredSd = true;
        }
        return ret;
    }

    public void uninstallIntentFilterSd() {
        DebugLog.warning(tag, "uninstallIntentFilterSd");
        if(mSdEvent != null) {
            unregisterReceiver(mSdEvent);
            mIsReceiverRegisteredSd = false;
        }
    }

    /**
     * Drops repeated states and a removal that follows a shared state; any other change is stored
     * and passed to the state object's setMode. Example: MOUNTED then REMOVED calls setMode twice,
     * and a second REMOVED calls nothing.
     */
    private void changeSdState(int state) {

        DebugLog.warning(tag, "sdChangeState mCurrentSdState=" + mCurrentSdState + " sdState=" + state);

        if (mCurrentSdState == state) {
            return;
        }
        if (mCurrentSdState == STATE_SHARED && state == STATE_REMOVED) {
            return;
        }
        mCurrentSdState = state;
        if(mCurrentHandler != null) {
            mCurrentHandler.setMode(state);
        }
    }
    /**
     * A battery level that fails isBatteryOk shows the low-battery dialog when no state object
     * exists, and otherwise calls its onReset hook. The over-temperature broadcast schedules the
     * closing dialog.
     */
    private final BroadcastReceiver mBatteryEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.warning(tag, "onReceive");
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    DebugLog.warning(tag, "BroadcastReceiver ACTION_BATTERY_CHANGED");
                    if(!isBatteryOk(intent)){
                        if (mCurrentHandler == null){
                            showLowBatteryDialog3(mCommonFinishPositiveListener, mCommonFinishCancelListener);
                        } else {
                            mCurrentHandler.onReset();
                        }
                    }
                }
                else if (action.equals("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM")) {
                    DebugLog.warning(tag, "BroadcastReceiver ACTION_OVER_LIMITTEMP_ALARM");
                    startOverLimitTempAlarm();
                }
            }
        }
    };

    /**
     * Reacts only while a state object exists. Mounts and unmounts become STATE_MOUNTED and
     * STATE_REMOVED.
     */
    private final BroadcastReceiver mSdEvent = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.warning(tag, "onReceive mSdEvent");
            if(mCurrentHandler != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    DebugLog.warning(tag, "BroadcastReceiver ACTION_MEDIA_MOUNTED");
                    changeSdState(STATE_MOUNTED);

                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    DebugLog.warning(tag, "BroadcastReceiver ACTION_MEDIA_UNMOUNTED");
                    changeSdState(STATE_REMOVED);
                }
            }
        }
    };
    /**
     * Each broadcast replaces the pending alarm, so alarms at 0 s and 30 s show the dialog at 90
     * s. It is not scheduled after cleanup, and onPause cancels it.
     */
    public void startOverLimitTempAlarm(){
        DebugLog.warning(tag,"@@@  startOverLimittempAlarm  @@@");
        if(! mIsFinished){
            mHandler.removeMessages(MSG_OVER_LIMITTEMP_ALARM);
            mHandler.sendEmptyMessageDelayed(MSG_OVER_LIMITTEMP_ALARM, OVER_LIMITTEMP_DELAY);
        }
    }
    public void stopOverLimitTempAlarm(){
        DebugLog.warning(tag, "stopOverLimittempAlarm");
        mHandler.removeMessages(MSG_OVER_LIMITTEMP_ALARM);
    }
    private void showOverLimitTempAlarmDialog(DialogInterface.OnClickListener listener ,
            DialogInterface.OnCancelListener onCancelListener){
        DebugLog.warning(tag, "showOverLimittempAlarmDialog()");
        mIsFatalError = true;
        if (mDialog == null) {
            mDialog = DialogHelper.showNoteDialog2(mContext, R.string.reader_msg_finish_camera_because_of_high_temperature,
                    true, mPopupOnKeyListener, listener, onCancelListener);
        }
    }
    public int getOrientation() {
        return mOrientation;
    }
    /**
     * Without a navigation device, the keyboard is always reported as hidden.
     */
    public int getKeyboardHiddenState(){
        return hasNavigation() ? mHardKeyboardHidden : Configuration.HARDKEYBOARDHIDDEN_YES;
    }
    public boolean getSearchKeyPressed() {
        return mIsSearchKeyPressed;
    }
    public Dialog getPopupDialog(){
        return mPopupDialog;
    }
    /**
     * -1 is the "nothing tracked" value that onKeyDown checks for.
     */
    public void resetKeyState(){
        mLastKeyCode = -1;
        mKeyRepeatCount = -1;
    }

    /**
     * Saves the holder and the real size, then waits for any running camera start so the camera is
     * prepared. It then starts the preview unless the finder is taking a picture. An interrupted
     * wait ends the session the same way as in startCameraThread.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        DebugLog.warning(tag,"surfaceChanged start");
        if (holder != null) {
            mSurfaceHolder = holder;
            mViewFinderWidth = width;
            mViewFinderHeight = height;

            if(mStartCameraThread != null && mStartCameraThread.isAlive()){
                try{
                    mStartCameraThread.join();
                    DebugLog.warning(tag, "startPreview on join");
                }catch(InterruptedException ie){
                    DebugLog.verbose(tag, "mStartCameraThread : " + ie.toString());
                    showInternalErrorDialog("A0", 0, 0);
                    if(mCameraController != null){
                        mCameraController.releaseCamera();
                    }
                    mCurrentHandler = null;
                    return;
                }catch(Exception e){
                    DebugLog.verbose(tag, "Exception : " + e.toString());
                    showInternalErrorDialog("A0", 0, 0);
                    if(mCameraController != null){
                        mCameraController.releaseCamera();
                    }
                    mCurrentHandler = null;
                    return;
                }
            }
            if(mStateFinder != null &&  !mStateFinder.isTakingPicture()){
                mCameraController.startCameraPreview(holder);            
                DebugLog.warning(tag, "startPreview on surfaceChanged");
            }
        }
        DebugLog.warning(tag,"surfaceChanged end");
    }

    /**
     * Refreshes the finder's icons when the surface appears; no preview is started here.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        DebugLog.warning(tag,"surfaceCreated start");
        if (mStateFinder != null) {
            mStateFinder.updateAllIcons();
        }else{
            DebugLog.warning(tag, "setOnSurfaceView mStateFinder is null");
        }
    }

    /**
     * Stops the preview and forgets the holder and view, so the next setSurface and surfaceChanged
     * must supply them again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        DebugLog.warning(tag,"surfaceDestroyed start");
        mCameraController.stopPreview();
        mSurfaceHolder = null;
        mCameraMonitor = null;
    }
}
