/*
 * Holds the camera configuration used by the text reader: sizes from the host, the fixed preview
 * and picture formats and picture size, the flash, focus and antibanding mode strings, and a
 * brightness step. setParamProgress turns a slider position into a brightness step.
 * getExposureCompensationValue turns such a step into an exposure index for the given
 * Camera.Parameters. setCameraLayout applies the display orientation to the host's camera.
 * initialize should run before the getters, since until then the sizes and formats are zero.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class CameraSettings {

	/**
	 * Maps a slider position to a brightness step: index 0 is the brightest (2) and index 4 the
	 * darkest (-2).
	 */
	public static final int[] BRIGHTNESS_STEPS = { 2, 1, 0, -1, -2 };
	private static final String TAG = "CameraSettings";
	private int mWidth = 0;
	private int mHeight = 0;
	private int mPreviewFormat = 0;
	private int mPictureWidth = 0;
	private int mPictureHeight = 0;
	private int mPictureFormat = 0;
	/**
	 * Current brightness step, one of the values in BRIGHTNESS_STEPS when set through
	 * setParamProgress.
	 */
	private int mParamBrightness = 0;
	private String mFlashMode = "off";
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
	private String mAntiBanding = Camera.Parameters.ANTIBANDING_AUTO;

	public void initialize(TextStateHost host) {
		mWidth = host.getFinderWidth();
		mHeight = host.getFinderHeight();
		mPreviewFormat = ImageFormat.NV21;
		mPictureWidth = 1600;
		mPictureHeight = 1200;
		mPictureFormat = ImageFormat.JPEG;
		// These three assignments read back the fields' current values, so the defaults or any
		// earlier setter values stay in place.
		mFlashMode = getFlashMode();
		mFocusMode = getFocusMode();
		mAntiBanding = getAntiBanding();
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight(){
		return mHeight;
	}
	
	public int getPreviewFormat() {
		return mPreviewFormat;
	}
	
	public int getPictureWidth() {
		return mPictureWidth;
	}
	
	public int getPictureHeight() {
		return mPictureHeight;
	}
	
	public int getPictureFormat() {
		return mPictureFormat;
	}
	
	public String getFlashMode() {
		return mFlashMode;
	}
	
	public void setFlashMode(String flashMode) {
		mFlashMode = flashMode;		
	}

	public String getFocusMode() {
		return mFocusMode;
	}
	
	public void setFocusMode(String focusMode) {
		mFocusMode = focusMode;
	}
	
	public int getParamBrightness() {
		DebugLog.warning(TAG, "getParamBrightness:" + mParamBrightness);
		return mParamBrightness;
	}
	
	public void setParamBrightness2(int brightness) {
        DebugLog.warning(TAG, "setParamBrightness");
		mParamBrightness = brightness;
	}
	
	/**
	 * Out-of-range positions are logged and leave the step unchanged; position 3 gives step -1.
	 */
	public void setParamProgress(int progress) {
        DebugLog.warning(TAG, "setParamProgress");
		if (progress >= 0 && progress < BRIGHTNESS_STEPS.length) {
			int tmpParamBrightness  = BRIGHTNESS_STEPS[progress];
			DebugLog.warning(TAG, "setParamBrightness mParamBrightness=" + tmpParamBrightness);
			if (mParamBrightness != tmpParamBrightness) {
				mParamBrightness = tmpParamBrightness;
			}
		} else {
			DebugLog.verbose(TAG, "setParamBrightness() error");
		}
		DebugLog.warning(TAG, "setParamBrightness mParamBrightness=" + mParamBrightness);
	}
	
    public String getAntiBanding() {
        DebugLog.warning(TAG, "getParamAntiBanding:" + mAntiBanding);
        return mAntiBanding;
    }
    
    public void setAntiBanding(String bandingMode) {
    	mAntiBanding = bandingMode;		
    }

	/**
	 * Despite its name, progress is a brightness step: 2, 1, -1 and -2 map to +1, +0.5, -0.5 and
	 * -1 EV, and any other value gives 0. The EV is divided by the camera's step size and rounded,
	 * so with a step of 0.5 EV a progress of -2 returns -2 and a progress of 1 returns 1.
	 */
	public int getExposureCompensationValue(int progress, Camera.Parameters param) {
		DebugLog.warning(TAG, "getExposureCompensationValue:" + progress);

		if (param == null) {
			DebugLog.verbose(TAG, "getExposureCompensationValue: param = null.");
			return 0;
		}
		if (progress == 0){
			return 0;
		}

		float oneStepEv = param.getExposureCompensationStep();
		// A zero step would make the division infinite, so no compensation is returned instead.
		if (oneStepEv == 0) {
			DebugLog.verbose(TAG, "getExposureCompensationValue: oneStepEv = 0.");
			return 0;
		}
		else{
			float adjustEV = 0.0f; 
			switch(progress){
				case 2:
					adjustEV = 1.0f;
					break;
				case 1:
					adjustEV = 0.5f;
					break;
				case -1:
					adjustEV = -0.5f;
					break;
				case -2:
					adjustEV = -1.0f;
					break;
		
			}
			int value = Math.round(adjustEV / oneStepEv);
			DebugLog.warning(TAG, "getExposureCompensationValue end. value = " + value);
			return value;
		}
	}

	
	/**
	 * Returns true only when both the camera and its parameters were obtained, even if
	 * setParameters then fails, since that failure is only logged.
	 */
	public boolean setCameraLayout(TextStateHost host) {
        boolean applied = false;
        int degree = 0;
		DebugLog.info(TAG, "setCameraLayout : start");
		Camera localCamera = host.getCamera();

		if (localCamera == null) {
			DebugLog.warning(TAG, "setCameraLayout : CameraInstance is null");
		} else {
			Camera.Parameters parameters = localCamera.getParameters();
			if (parameters == null) {
				DebugLog
						.warning(TAG,
								"setCameraLayout : Camera Parameters is null");
			} else {
				int rotation = host.getRotation();

				CameraManager manager = host.getCameraManager();
                if (manager != null) {
                    // Without a manager, the degree stays 0.
                    degree = manager.convertDegree(rotation);
                } else {
                    DebugLog.warning(TAG, "setCameraLayout : CameraManager is null");
                }

                localCamera.setDisplayOrientation(degree);

                // Rotation 0 or 180 is written as portrait in the raw orientation parameter, and
                // anything else as landscape.
                if(rotation == 0 || rotation == 180)
                {
                    parameters.set("orientation", "portrait");
                }
                else
                {
                    parameters.set("orientation", "landscape");
                }
                
				try {
					localCamera.setParameters(parameters);
				} catch (Exception e) {
					DebugLog.verbose(TAG, "initializeCameraSettings : " + e.toString());
				}
				DebugLog.info(TAG, "setCameraLayout : end");
				applied = true;
			}
		}

		return applied;
	}

	
}
