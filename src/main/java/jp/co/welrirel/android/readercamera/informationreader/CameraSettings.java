/*
 * Holds the user's camera settings (flash, focus, exposure step and antibanding) and validates
 * each new value before pushing it to the CameraController. Each setter stores the value first and
 * then calls setCameraParameters with a single category flag. The controller reads the value back
 * through the reader's getCameraParameters getters, so storage must come before the call.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import jp.co.welrirel.android.readercamera.DebugLog;

public class CameraSettings {
    private CameraController controller = null;

    private String flashMode = null;
    private String focusMode = null;
    private int exposureCompensation = 0;
    private String antibanding = null;

	/**
	 * Bit flags for setCameraParameters. CAMERA_PARAM_ALL sets all 31 low bits, so it also
	 * contains every single flag.
	 */
	static public final int CAMERA_PARAM_FLASH	    = 0x00000001;
	static public final int CAMERA_PARAM_FOCUS    	= 0x00000002;
	static public final int CAMERA_PARAM_EXPOSURE	= 0x00000004;
	static public final int CAMERA_PARAM_ANTIBAND	= 0x00000010;
	static public final int CAMERA_PARAM_ALL	    = 0x7FFFFFFF;

	/**
	 * Exposure choices from brightest to darkest; exposureIndex returns a position in this array.
	 */
	public static final int EXPOSURE_VALUES[] = {
		+2, +1, 0, -1, -2
	};

    public CameraSettings(CameraController controller) {
    	this.controller = controller;
    	resetDefaults();
    }

	public void resetDefaults() {
	    flashMode = "off";
	    focusMode = "macro";
	    exposureCompensation = 0;
	    antibanding = "auto";
	}

	/**
	 * Only -2..2 are accepted; out-of-range values leave the setting unchanged and return false.
	 */
	public boolean setExposureCompensation (int value) {
		boolean result = false;
		if ((value <= +2)
		 && (value >= -2)) {
			exposureCompensation = value;
			result = controller.setCameraParameters(CAMERA_PARAM_EXPOSURE);
		}
	 	return result;
	}

	public boolean setFlashMode(String value) {
		boolean result = false;

		if (value != null) {
		    // Only these four flash modes are accepted; any other string or null returns false.
		    if (value.equals("torch")
		     || value.equals("on")
		     || value.equals("off")
		     || value.equals("auto")) {
		    	flashMode = value;
		        result = controller.setCameraParameters(CAMERA_PARAM_FLASH);
		    }
		}

		return result;
	}

	/**
	 * Returns the array position of value, for example -1 gives 3. When no entry matches, it falls
	 * back to the stored exposureCompensation value itself.
	 */
	public int exposureIndex(int value) {
		int result = exposureCompensation;
		for (int i = 0; i < EXPOSURE_VALUES.length; i++) {
		    if (EXPOSURE_VALUES[i] == value) {
			    result = i;
			    break;
		    }
	    }
	    return result;
	}

	public String getFlashMode() {
	    return flashMode;
	}

	public boolean setFocusMode(String mode) {
		boolean result = false;

		if (mode != null) {
		    if (mode.equals("macro") || mode.equals("auto")) {
		    	focusMode = mode;
		        result = controller.setCameraParameters(CAMERA_PARAM_FOCUS);
		    }
	    }
	    return result;
	}

	public String getFocusMode() {
	    return focusMode;
	}

	public boolean setAntibanding(String value) {
		boolean result = false;

		if (value != null) {
		    if (value.equals("auto")
		     || value.equals("50hz")
		     || value.equals("60hz")) {
			    antibanding = value;
			    result = controller.setCameraParameters(CAMERA_PARAM_ANTIBAND);
		    }
		}

		return result;
	}

	public int getExposureValue() {
	    return exposureCompensation;
	}

	public String getAntibanding() {
	    return antibanding;
	}

	/**
	 * Starts from the camera's current compensation, not from the stored setting, and stops at 2.
	 * For example, 1 becomes 2 and is applied, while 2 returns false.
	 */
	public boolean increaseExposure() {
		boolean result = false;
	    int  exposure  = controller.getExposureCompensation();

	    if (exposure < 2) {
		    exposure ++;
	    	result = setExposureCompensation(exposure);
	    }

	    DebugLog.info("InformationReader_CameraSettings", "exposure = " + exposure);
		return result;
	}

	/**
	 * Mirrors increaseExposure downwards and stops at -2.
	 */
	public boolean decreaseExposure() {
		boolean result = false;
	    int  exposure  = controller.getExposureCompensation();

	    if (exposure > -2) {
		    exposure --;
	    	result = setExposureCompensation(exposure);
	    }

	    DebugLog.info("InformationReader_CameraSettings", "exposure = " + exposure);
		return result;
	}
}
