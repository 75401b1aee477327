/*
 * Answers camera-UI capability questions through static methods: some return fixed values, some
 * inspect Camera.Parameters or a TelephonyManager, and getCarrier classifies a system property.
 * Most log their result through DebugLog.info before returning. DEVICE_NAME is filled by
 * getDeviceName when the class initializes, and each guide array holds a single one-space string.
 */
package jp.co.welrirel.android.readercamera;

import android.hardware.Camera;
import android.telephony.TelephonyManager;

import jp.co.welrirel.android.util.SystemPropertyAccessor;

/**
 * This class provides the function/API to access to device 
 * specific resources
 * 
 *
 */
public class DeviceFeatures {

	/**
	 * Device name (always empty)
	 */
	private static final String DEVICE_NAME = getDeviceName();
	
	/**
	 * The IDL mode user manual data object 
	 */
	private static final String[] IDL_MODE_USER_MANUAL_DATA = new String[] {" "};
	
	/**
	 * Support key control guide data object
	 */
	private static final String[] SUPPORT_KEY_CONTROL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Switch key help user manual guide data object
	 */
	private static final String[] SWITCH_KEY_HELP_USER_MANUAL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Back key control guide data object
	 */
	private static final String[] BACK_KEY_CONTROL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Keep illumination control guide data object
	 */
	private static final String[] KEEP_ILLUMINATION_CONTROL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Camera zoom control guide data object
	 */
	private static final String[] CAMERA_ZOOM_CONTROL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Support data communication guide data object
	 */
	private static final String[] SUPPORT_DATA_COMMUNICATION_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Support mail scroll guide data object
	 */
	private static final String[] SUPPORT_MAIL_SCROLL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Call end key control guide data object
	 */
	private static final String[] CALL_END_KEY_CONTROL_GUIDE_DATA = new String[] {" "};
	
	/**
	 * Apply zoom magnification but not enlargement data object
	 */
	private static final String[] APPLY_ZOOM_MAGNIFICATION_BUT_NOT_ENLARGEMENT_DATA = new String[] {" "};
	
	/**
	 * @return always <code>true<code>
	 */
	public static boolean isSwitchKeyboardHelpGuide() {
		// Fixed at true; nothing about the device is checked.
		boolean isShowUserManualOfIDLmode = true;
        DebugLog.info("ModelName","isSwitchKeyboardHelpGuide : ret[" + isShowUserManualOfIDLmode + "]");
        return isShowUserManualOfIDLmode;
	}
	
	/**
	 * @return <code>true<code> if params is null or antibanding is supported , <code>false<code> otherwise
	 */
	public static boolean supportsAntibanding(Camera.Parameters params) {
		boolean isSupportsAntibanding = true;
		// A null params counts as supported; otherwise support means getSupportedAntibanding
		// returned a list, even an empty one.
		isSupportsAntibanding = (params == null || 
				(params.getSupportedAntibanding() != null)) ?  true : false;
		
		return isSupportsAntibanding;
	}
	
	/**
	 * @return <code>true<code> if the device has no phone radio , <code>false<code> otherwise
	 */
	public static boolean isNoPhoneCall(TelephonyManager telephonyManager) {
		// True exactly when getPhoneType reports PHONE_TYPE_NONE, as on a device without a phone
		// radio; telephonyManager must not be null.
		boolean makePhoneCall = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? 
				true : false;
		DebugLog.info("ModelName","isNoPhoneCall : ret[" + makePhoneCall + "]");
		return makePhoneCall;
	}
    /**
     * @return always <code>false<code>
     */
    public static boolean shouldShowSoftKey(){
    	boolean result = false;
        DebugLog.info("ModelName","shouldShowSoftKey : ret[" + result + "]");
        return result;
	}
	
	/**
	 * @return <code>true<code> if exposure menu is displayed , <code>false<code> otherwise
	 */
	public static boolean isSwitchExposure(Camera.Parameters params) {
		boolean showCamerExposureCompensation = true;
		// Example: compensation bounds of -2 and 2 give true, bounds of 0 and 0 give false because
		// the device offers no range, and a null params gives true.
		showCamerExposureCompensation = (params == null || 
				(params.getMinExposureCompensation() != 0) 
				|| (params.getMaxExposureCompensation() != 0));
		DebugLog.info("ModelName","isSwitchExposure : ret[" + showCamerExposureCompensation + "]");
		return showCamerExposureCompensation;
	} 
	
	/**
	 * @return ShowLimitBatteryNotify default value
	 */
	public static int getLimitBatteryLevel() {
		// A fixed value of 10, not read from the device.
		int SHOW_BATTERY_LEVEL = 10;
        DebugLog.info("ModelName","getLimitBatteryLevel : ret[" + SHOW_BATTERY_LEVEL + "]");
		return SHOW_BATTERY_LEVEL;
	}
    /**
     * @return always <code>false<code>
     */
    public static boolean isSenior(){
        boolean result = false;
        DebugLog.info("ModelName","isSenior : ret[" + result + "]");
        return result;
    }
    
    /**
     * @return always <code>true<code>
     */
    public static boolean isActionBar(){
        // Fixed value; no device check is made.
        boolean result = true;
        DebugLog.info("ModelName","isActionBar : ret[" + result + "]");
        return result;
    }
	
	public static String getCarrier() {
		// "OTHER" is the fallback handed to the reader. Each label accepts a short code or the
		// same code with a trailing d, so "sb" and "sbd" both give "SG"; any other value gives
		// "OTHER".
		String props = SystemPropertyAccessor.get("ro.sh.devb_c", "OTHER");
		String carrier = "OTHER";
	    if (props.equals("do") || props.equals("dod")) {
	    	carrier = "DOCOMO";
	    } else if (props.equals("kd") || props.equals("kdd")) {
	    	carrier = "KDDI";
	    } else if (props.equals("sb") || props.equals("sbd")) {
	    	carrier = "SG";
	    } else {
	    	carrier = "OTHER";
	    }
	    return carrier;
	}
	/**
	 * Runs during class initialization because DEVICE_NAME calls it, so its log call happens on
	 * first use of the class.
	 */
	private static String getDeviceName() {
        String deviceName = "";   
        DebugLog.info("ModelName","Device Name:" + deviceName);
        return deviceName;
    }
	
}
