/*
 * Holds the user's camera choices for the reader: flash, focus mode, an exposure level from -2 to
 * 2, and antibanding. It pushes each accepted change to the device. Each setter checks the value
 * against an allowed list, stores it, then calls CameraInterface.setCameraParameters with that
 * setting's flag bit and returns the result. A value is kept even when that call returns false
 * because the camera is closed, so the full setup in initCamera applies it later.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.hardware.Camera;

import jp.co.welrirel.android.readercamera.DebugLog;

public class CameraSettings {
    /**
     * Exposure levels from brightest to darkest; indexOfExposureValue reports positions in this
     * order.
     */
    public static final int[] EXPOSURE_VALUES = {
            2, 1, 0, -1, -2
    };
    private CameraInterface cameraInterface = null;

    private String flashMode = null;
    private String focusMode = null;
    private int exposureCompensation = 0;
    private String antibanding = null;

    public CameraSettings(final CameraInterface cameraInterface) {
        this.cameraInterface = cameraInterface;
        resetDefaults();
    }

    public void resetDefaults() {
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        focusMode = "continuous-picture";
        exposureCompensation = 0;
        antibanding = Camera.Parameters.ANTIBANDING_AUTO;
    }

    /**
     * Values outside -2 to 2 are dropped and return false.
     */
    public boolean setExposureCompensation(final int value) {
        boolean applied = false;
        if (value <= 2 && value >= -2) {
            this.exposureCompensation = value;
            applied = cameraInterface.setCameraParameters(4);
        }
        return applied;
    }

    public boolean setFlashMode(final String value) {
        boolean applied = false;
        if (value != null) {
            if (value.equals(Camera.Parameters.FLASH_MODE_TORCH)
                    || value.equals(Camera.Parameters.FLASH_MODE_OFF)
                    || value.equals(Camera.Parameters.FLASH_MODE_ON)
                    || value.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                this.flashMode = value;
                applied = cameraInterface.setCameraParameters(1);
            }
        }
        return applied;
    }

    /**
     * Position of value in EXPOSURE_VALUES, so -1 gives 3. An unlisted value falls back to the
     * stored exposure level itself.
     */
    public int indexOfExposureValue(final int value) {
        int index = exposureCompensation;
        for (int i = 0; i < EXPOSURE_VALUES.length; i++) {
            if (EXPOSURE_VALUES[i] == value) {
                index = i;
                break;
            }
        }
        return index;
    }

    public String getFlashMode() {
        return this.flashMode;
    }

    public boolean setFocusMode(final String value) {
        boolean applied = false;
        if (value != null) {
            if (value.equals("macro") || value.equals("auto")
                    || value.equals("continuous-picture")) {
                this.focusMode = value;
                applied = cameraInterface.setCameraParameters(2);
            }
        }
        return applied;
    }

    public String getFocusMode() {
        return this.focusMode;
    }

    public boolean setAntibanding(final String value) {
        boolean applied = false;
        if (value != null) {
            if (value.equals(Camera.Parameters.ANTIBANDING_AUTO)
                    || value.equals(Camera.Parameters.ANTIBANDING_50HZ)
                    || value.equals(Camera.Parameters.ANTIBANDING_60HZ)) {
                this.antibanding = value;
                applied = cameraInterface.setCameraParameters(16);
            }
        }
        return applied;
    }

    public int getExposureValue() {
        return this.exposureCompensation;
    }

    public String getAntibanding() {
        return this.antibanding;
    }

    /**
     * Starts from the camera's current compensation, read through getExposureCompensation, and
     * stores the next value through setExposureCompensation. At 2 or above nothing changes and
     * false is returned. decreaseExposure mirrors this down to -2.
     */
    public boolean increaseExposure() {
        boolean applied = false;
        int curValue = cameraInterface.getExposureCompensation();
        if (curValue < 2) {
            curValue++;
            applied = setExposureCompensation(curValue);
        }
        DebugLog.info("OCR_CameraSettings", "exposure = " + curValue);
        return applied;
    }

    public boolean decreaseExposure() {
        boolean applied = false;
        int curValue = cameraInterface.getExposureCompensation();
        if (curValue > -2) {
            curValue--;
            applied = setExposureCompensation(curValue);
        }
        DebugLog.info("OCR_CameraSettings", "exposure = " + curValue);
        return applied;
    }
}
