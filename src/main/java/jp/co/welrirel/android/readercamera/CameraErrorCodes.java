/*
 * Turns a camera failure into a small int code by matching the throwable's message exactly against
 * six known texts. A null throwable, a null message or any other text yields -1. The codes used
 * are 0 to 3, 7 and 8.
 */
package jp.co.welrirel.android.readercamera;

public class CameraErrorCodes {
    private static final int NONE = -1;
    private static final int CONNECT = 0;
    private static final int OPEN = 1;
    private static final int INIT = 2;
    private static final int CLASS = 3;
    private static final int TMM = 7;
    private static final int OVER_TEMP = 8;

    private static final String ERROR_FAIL_TO_CONNECT = "Fail to connect to camera service";
    private static final String ERROR_DEVICE_COMPETITION =
        "Device cannot be used because of the competition";
    /**
     * Compared verbatim, so this exact spelling and spacing must match the thrown message.
     */
    private static final String ERROR_DEVICE_TMM =
        "Devicecannot be used because of the TMM";
    private static final String ERROR_CAMERA_INIT = "Camera initialization failed";
    private static final String ERROR_CAN_NOT_FIND_CLASS = "Can't find android/hardware/Camera";
    private static final String ERROR_CAMERA_INIT_OVERTEMPERATURE =
        "Camera initialization failed (OVER TEMPERATURE)";

    /**
     * Matching uses equals, so case and every character count, and any extra text gives NONE.
     * Example: "Camera initialization failed" gives 2, while "Camera initialization failed (OVER
     * TEMPERATURE)" gives 8 even though it shares that prefix.
     */
    public static final int toErrorCode(Throwable e) {
        int code = NONE;
        if (e == null) {
            code = NONE;
        } else {
            String mes = e.getMessage();
            if (mes == null) {
                code = NONE;
            } else {
                if (mes.equals(ERROR_FAIL_TO_CONNECT)) {
                    code = CONNECT;
                } else if (mes.equals(ERROR_DEVICE_COMPETITION)) {
                    code = OPEN;
                } else if (mes.equals(ERROR_DEVICE_TMM)) {
                    code = TMM;
                } else if (mes.equals(ERROR_CAMERA_INIT)) {
                    code = INIT;
                } else if (mes.equals(ERROR_CAN_NOT_FIND_CLASS)) {
                    code = CLASS;
                } else if (mes.equals(ERROR_CAMERA_INIT_OVERTEMPERATURE)) {
                    code = OVER_TEMP;
                } else {
                    code = NONE;
                }
            }
        }
        return code;
    }
}
