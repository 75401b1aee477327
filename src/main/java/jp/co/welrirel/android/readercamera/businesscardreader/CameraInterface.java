/*
 * Owns the single camera for the business-card reader and drives it from opening, through preview,
 * focus, capture and OCR recognition, to release. startCamera opens the device through
 * CameraHolder and creates a fresh CameraManager, then initCamera applies every setting once.
 * startCameraPreview must follow before autoFocus or capture will act, since both need the
 * manager's preview flag. A capture either focuses first and lets the autofocus callback take the
 * picture, or takes it at once. The JPEG callback passes the image to CameraManager for
 * recognition and saves a copy, and the recognition callback stores the result in the reader's OCR
 * session. The camera, manager and cached parameters are nulled together on release, and every
 * callback returns early once camera is null.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.welrirel.android.readercamera.CameraHolder;
import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class CameraInterface {

    /**
     * Preview : AutoFocus callback
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        // Runs after each focus request started by autoFocus and is ignored once the camera has
        // been released. Otherwise it reports the outcome to the finder state and records
        // FOCUS_SUCCESS or FOCUS_FAIL. A first failure switches the stored focus mode to "auto"
        // and starts one more focus pass, whose result comes back here. After the last pass the
        // mode is set back to continuous-picture, and a
        // picture is taken only if capture asked for one. The request is then cleared so later
        // focus passes do not shoot.
        @Override
        public void onAutoFocus(final boolean success, final Camera theCamera) {
            DebugLog.warning("OCR_CameraIF", "AutoFocusCallback:" + success);
            if (camera == null) {
                DebugLog.warning("OCR_CameraIF",
                        "AutoFocusCallback mCameraInstance null");
                return;
            }

            if (theCamera != null) {
                reader.getFinderState().onAutoFocus(success);
                if (success) {
                    focusState = FOCUS_SUCCESS;
                } else {
                    focusState = FOCUS_FAIL;
                    // changeFocusMode goes through CameraSettings.setFocusMode, which applies the
                    // mode to the device with setCameraParameters(2) before the retry starts.
                    if (!focusRetrying) {
                        focusRetrying = true;
                        changeFocusMode(false);
                        if (autoFocus()) {
                            return;
                        }
                    }
                }
                focusRetrying = false;
                changeFocusMode(true);

                if (takePictureAfterFocus) {
                    takePictureOcr();
                }
                takePictureAfterFocus = false;
            }
        }
    };

    /**
     * Preview : BusinessCard callback
     */
    private final CameraManager.BusinessCardCallback businessCardCallback = new CameraManager.BusinessCardCallback() {
        // Delivers the OCR outcome for a picture registered in takePictureOcr. A null result
        // counts as failure. A non-null one is stored in the OCR session before the preview state
        // is told, so the result is already in place when the state reacts.
        @Override
        public void onBusinessCardRecognized(final CameraManager.OcrResult result) {
            DebugLog.warning("OCR_CameraIF", "BusinessCardCallback");
            if (camera == null) {
                DebugLog.warning("OCR_CameraIF",
                        "BusinessCardCallback mCameraInstance null");
                return;
            }
            boolean isSuccess = false;
            if (result != null) {
                DebugLog.warning("OCR_CameraIF", "BusinessCardCallback success");
                isSuccess = true;
                reader.getOcrSession().setResultData(result);
            }
            reader.getPreviewState().onRecognized(isSuccess);
        }
    };

    /**
     * Preview : PictureCallback(JPEG)
     */
    private final Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        // Receives the JPEG requested by takePictureOcr. With image data it starts recognition and
        // saves a copy. The preview state is told success only when data arrived, and is not told
        // anything when theCamera is null.
        @Override
        public void onPictureTaken(final byte[] data, final Camera theCamera) {
            DebugLog.warning("OCR_CameraIF", "JpegPictureCallback");
            if (camera == null) {
                DebugLog.warning("OCR_CameraIF", "PictureCallback mCameraInstance null");
                return;
            }
            boolean isSuccess = false;
            if (theCamera != null) {
                if (data != null) {
                    DebugLog.warning("OCR_CameraIF", "JpegPictureCallback success");
                    isSuccess = true;
                    if (cameraManager != null && parameters != null) {
                        // The picture size is fixed at 1600x1200 in setCameraParameters, so in
                        // portrait width and height are swapped for recognition, giving
                        // recognizeOCR(data, 1200, 1600).
                        if (reader.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            cameraManager.recognizeOCR(data, parameters.getPictureSize().height,
                                    parameters.getPictureSize().width);
                        } else {
                            cameraManager.recognizeOCR(data, parameters.getPictureSize().width,
                                    parameters.getPictureSize().height);
                        }
                    }
                    // The name comes from the current time formatted as yyMMdd_kkmmss plus
                    // "_meishi.jpg". Two shots within the same second therefore get the same name.
                    String filename = (DateFormat
                    .format("yyMMdd_kkmmss", System.currentTimeMillis()).toString())
                            + "_meishi.jpg";
                    // Data over 921600 bytes is decoded and re-encoded as JPEG with a quality that
                    // falls as the data grows. For example, 1,843,200 bytes gives 9.216E07 /
                    // 1,843,200 = 50, and 9,216,000 bytes gives 10. Just above the threshold the
                    // quality is close to 100.
                    if (data.length > 921600) {
                        final double saveRate = 9.216E07 / data.length;
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                                data.length);
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (saveRate), bos);
                        byte[] resizedData = bos.toByteArray();
                        reader.getCameraHelper().setMemoryFile(resizedData, filename);
                    } else {
                        reader.getCameraHelper().setMemoryFile(data, filename);
                    }
                }
                reader.getPreviewState().onPictureTaken(isSuccess);
            }
            return;
        }
    };

    /**
     * Preview : Error callback
     */
    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        // Error code 101 is passed to reader.onElectricity. Any other code opens the internal
        // error dialog with "C0", 4 and the code itself.
        @Override
        public void onError(int errorCode, Camera cam) {
            DebugLog.verbose("OCR_CameraIF", "onError error = " + errorCode);
            switch (errorCode) {
            case 101:
                reader.onElectricity();
                break;
            default:
                reader.showInternalErrorDialog("C0", 4, errorCode);
            }
        }
    };

    /**
     * Preview : LightLimitation callback
     */
    private final CameraManager.LightLimitationListener lightLimitationCallback = new CameraManager.LightLimitationListener() {
    };

    /**
     * Preview : RawPictureCallback
     */
    private final Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            DebugLog.warning("OCR_CameraIF", "RawPictureCallback");
        }
    };

    /**
     * Preview : RecognitionInit callback
     */
    private final CameraManager.RecognitionInitListener recognitionInitCallback = new CameraManager.RecognitionInitListener() {
        // Result of the initializeRecognition call made in initRecognition, ignored after release.
        // A result of 0 opens the internal error dialog with "R0", 0, 0; any other value is
        // accepted without action.
        @Override
        public void onInitialized(final int result) {
            DebugLog.warning("OCR_CameraIF", "onRecognitionInitialize");
            if (camera == null) {
                DebugLog.warning("OCR_CameraIF", "RecogInitialCallback mCameraInstance null");
                return;
            }

            if (result == 0) {
                reader.showInternalErrorDialog("R0", 0, 0);
                return;
            }

            return;
        }
    };

    /**
     * Preview : Shutter callback
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        // Resets the focus state to FOCUS_STANDBY, so the next capture focuses again before
        // shooting.
        @Override
        public void onShutter() {
            DebugLog.warning("OCR_CameraIF", "ShutterCallback");
            if (camera == null) {
                DebugLog.warning("OCR_CameraIF", "ShutterCallback mCameraInstance null");
                return;
            }
            focusState = FOCUS_STANDBY;
        }
    };

    /**
     * Set by openCamera and nulled by releaseCamera. Every callback checks it so that events
     * arriving after release are ignored.
     */
    private Camera camera = null;
    /**
     * Replaced whenever openCamera opens the device and dropped on release. Recognition, the preview flag and light
     * limitation all go through it.
     */
    private CameraManager cameraManager = null;
    /**
     * True only after initCamera fully succeeded. It blocks a second initialisation until
     * releaseCamera clears it.
     */
    private boolean cameraInitialized = false;

    /**
     * Converts a UI exposure level from -2 to 2 into the device's compensation index. The level
     * maps to EV -1.0, -0.5, 0.5 or 1.0, which is divided by the device step and rounded. With a
     * step of 0.5, level 2 gives 1.0 / 0.5 = 2 and level -1 gives -0.5 / 0.5 = -1. Level 0, a
     * level outside the range, a zero step or missing cached parameters all give 0.
     */
    private int exposureCompensationValue(final int value) {
        DebugLog.warning("OCR_CameraIF", "getExposureCompensationValue:" + value);
        int ret = 0;
        // Reads the cached parameters, so setCameraParameters must have fetched them before this
        // is called.
        if (parameters == null) {
            DebugLog.verbose("OCR_CameraIF", "getExposureCompensationValue: param = null.");
            return ret;
        }

        if (value == 0) {
            return ret;
        }

        float oneStepEv = parameters.getExposureCompensationStep();

        // A step of 0 would make the division below meaningless, so no compensation is applied.
        if (oneStepEv == 0) {
            DebugLog.verbose("OCR_CameraIF", "getExposureCompensationValue: oneStepEv = 0.");
            return ret;
        }
        float targetEv = 0.0f;
        switch (value) {
        case -2:
            targetEv = -1.0f;
            break;
        case -1:
            targetEv = -0.5f;
            break;
        case 1:
            targetEv = 0.5f;
            break;
        case 2:
            targetEv = 1.0f;
            break;
        default:
            break;
        }
        ret = Math.round(targetEv / oneStepEv);

        DebugLog.warning("OCR_CameraIF", "getExposureCompensationValue end. value = " + ret);
        return ret;
    }

    /**
     * Cleared by the full setup in setCameraParameters when the device lists no flash modes, and
     * never set back to true in this class.
     */
    private boolean mobileLightSupported = true;

    /**
     * Focus states held in focusState: idle, a focus request pending, and the last focus result.
     */
    private static final int FOCUS_STANDBY = 0;

    private static final int FOCUS_PROGRESS = 1;

    private static final int FOCUS_SUCCESS = 2;

    private static final int FOCUS_FAIL = 3;;

    /**
     * Decides in capture whether to focus first. It is written by autoFocus, the focus and shutter
     * callbacks, setFocusState, cancelRecognition and releaseCamera.
     */
    private int focusState = FOCUS_STANDBY;

    private BusinessCardReader reader = null;

    /**
     * The reader supplies settings, states, the image helper, resources and error dialogs. It is
     * dereferenced without checks throughout, so it must not be null.
     */
    public CameraInterface(final BusinessCardReader parent) {
        this.reader = parent;
    };

    /**
     * Preview : Take picture(OCR)
     * @return result(true : succeeded, false : failed)
     */
    private boolean takePictureOcr() {
        // Registers the business-card callback with the manager, forces JPEG quality 100 and
        // shoots with only a JPEG callback, so the image arrives in jpegPictureCallback. Any
        // exception releases the whole camera and shows error "R0", 1. The preview state hears the
        // outcome in both cases, but not when the camera or manager is missing.
        boolean isSuccess = true;
        DebugLog.warning("OCR_CameraIF", "takePictureOCR");
        if (camera == null) {
            return false;
        }

        if (cameraManager == null) {
            return false;
        }

        try {
            cameraManager.setRecognizeBusinessCard(businessCardCallback, 15790320);
            final Camera.Parameters tempParam = camera.getParameters();
            tempParam.setJpegQuality(100);
            camera.setParameters(tempParam);
            camera.takePicture(shutterCallback, null, jpegPictureCallback);
        } catch (final IllegalArgumentException e) {
            DebugLog.verbose("OCR_CameraIF", "IllegalArgumentException takePictureOCR");
            releaseCamera();
            reader.showInternalErrorDialog("R0", 1, 0);
            isSuccess = false;
        } catch (final IllegalStateException e) {
            DebugLog.verbose("OCR_CameraIF", "IllegalStateException takePictureOCR");
            releaseCamera();
            reader.showInternalErrorDialog("R0", 1, 0);
            isSuccess = false;
        } catch (final Exception e) {
            DebugLog.verbose("OCR_CameraIF", "Exception : " + e.toString());
            releaseCamera();
            reader.showInternalErrorDialog("R0", 1, 0);
            isSuccess = false;
        }
        reader.getPreviewState().onTakePicture(isSuccess);
        return isSuccess;
    };

    /**
     * Saves the manager's light limitation before releaseCamera drops the manager, so initCamera
     * can hand the saved value to the next manager.
     */
    private void updateLightLimitation() {
        DebugLog.warning("OCR_CameraIF", "keepLightingTime");
        if (cameraManager != null) {
            lightLimitation = cameraManager.getLightLimitation();
        }
    }

    /**
     * Set by capture when it must focus first. The autofocus callback takes the picture and then
     * clears it.
     */
    private boolean takePictureAfterFocus = false;
    /**
     * True while the single focus retry after a failure is pending.
     */
    private boolean focusRetrying = false;
    /**
     * Carries the light limitation across a release and the next open.
     */
    private int lightLimitation = 0;
    /**
     * Written only through setLightLimitation and read by isLightLimitation.
     */
    private boolean lightLimited = false;

    /**
     * Returns the display's Surface rotation constant, from 0 to 3.
     */
    private int getDisplayRotation() {
        int rotation = reader.getWindowManager().getDefaultDisplay().getRotation();
        return rotation;
    }

    /**
     * Adjust the orientation
     * @param configuration configuration
     */
    public void adjustOrientation(final Configuration configuration) {
        // Stops the preview before changing parameters and leaves it stopped, so the caller has to
        // restart it. Display rotation 1 gives JPEG rotation 0 (landscape), 2 gives 270
        // (portrait), 3 gives 180 (landscape) and 0 gives 90 (portrait). The given configuration's
        // orientation is overwritten to match, and the display orientation is set before the
        // parameters are applied.
        final int rotation = getDisplayRotation();
        stopCameraPreview();
        if (camera == null) {
            return;
        }
        Camera.Parameters curParameters = camera.getParameters();

        switch (rotation) {
        case Surface.ROTATION_90:
            curParameters.setRotation(0);
            configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
            curParameters.set("orientation", "landscape");
            break;
        case Surface.ROTATION_180:
            curParameters.setRotation(270);
            configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
            curParameters.set("orientation", "portrait");
            break;
        case Surface.ROTATION_270:
            curParameters.setRotation(180);
            configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
            curParameters.set("orientation", "landscape");
            break;
        default:
            curParameters.setRotation(90);
            configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
            curParameters.set("orientation", "portrait");
            break;
        }
        setDisplayDegree(rotation);
        camera.setParameters(curParameters);
    }

    /**
     * Preview : change FocusMode for FocusingMode
     * @param flag
     *            true : continuous-picture, false : auto
     */
    public void changeFocusMode(boolean flag) {
        // Only stores the mode through CameraSettings, which applies it with
        // setCameraParameters(2) when the camera is open. true selects continuous-picture and
        // false selects auto.
        DebugLog.warning("OCR_CameraIF", "changeCameraFocusMode");
        String curFocusMode;
        if (flag) {
            curFocusMode = "continuous-picture";
        } else {
            curFocusMode = "auto";
        }
        reader.getCameraSettings().setFocusMode(curFocusMode);
        DebugLog.warning("OCR_CameraIF", "changeCameraFocusMode setFocus:" + curFocusMode);
    }

    /**
     * Open the camera
     * @return result(true : succeeded, false : failed)
     */
    public boolean openCamera() {
        // Returns true only when this call opened the camera, and only then creates a new
        // cameraManager. If a camera is already open it returns false and keeps the current one.
        boolean isSuccess = false;
        DebugLog.warning("OCR_CameraIF", "openCamera start");
        /* Camera open */
        if (camera == null) {
            camera = CameraHolder.getInstance().open();
            if (camera != null) {
                isSuccess = true;
                cameraManager = new CameraManager();
            }
        }
        DebugLog.warning("OCR_CameraIF", "openCamera end");
        return isSuccess;
    }

    private boolean portrait = false;

    /**
     * Set camera parameters
     * @param flag
     *            flag
     * @return result(true : succeeded, false : failed)
     */
    public boolean setCameraParameters(final int flag) {
        // Fetches fresh parameters into the shared field, changes them according to flag and
        // writes them back in one setParameters call. Integer.MAX_VALUE, or any value whose low 31
        // bits are all set, runs the full setup. Otherwise bit 1 selects flash, 2 focus, 4
        // exposure and 16 antibanding, each taken from CameraSettings.
        DebugLog.warning("OCR_CameraIF", "setCameraParameters");
        boolean isSuccess = true;
        boolean isChanged = false;
        if (camera == null) {
            return false;
        }

        parameters = camera.getParameters();

        if (parameters == null) {
            return false;
        }

        // Full setup: the rotation mapping used by adjustOrientation, a 1600x1200 picture, a
        // preview size from the landscape finder dimensions, and every stored setting. Once
        // parameters were read, this path always returns true.
        if ((flag & 0x7FFFFFFF) == Integer.MAX_VALUE) {

            int rot = getDisplayRotation();
            switch (rot) {
            case Surface.ROTATION_90: /* landscape */
                parameters.setRotation(0);
                parameters.set("orientation", "landscape");
                portrait = false;
                break;
            case Surface.ROTATION_180:
                parameters.setRotation(270);
                parameters.set("orientation", "portrait");
                portrait = true;
                break;
            case Surface.ROTATION_270:
                parameters.setRotation(180);
                parameters.set("orientation", "landscape");
                portrait = false;
                break;
            default: /* portrait */
                parameters.setRotation(90);
                parameters.set("orientation", "portrait");
                portrait = true;
                break;
            }
            setDisplayDegree(rot);

            // Read back in the JPEG callback to give recognizeOCR the image size.
            parameters.setPictureSize(1600, 1200);
            Resources resources = reader.getResources();
            int width = (int) resources.getDimension(R.dimen.reader_finder_width_land);
            int height = (int) resources.getDimension(R.dimen.reader_finder_height_land);
            // getDimension returns pixels as a float, and the cast drops any fraction.
            parameters.setPreviewSize(width, height);

            // A null list of flash modes means the device offers no flash control. Flash is then
            // skipped and mobileLightSupported is cleared.
            if (parameters.getSupportedFlashModes() != null) {
                String flashMode = reader.getCameraSettings().getFlashMode();
                parameters.setFlashMode(flashMode);
                DebugLog.warning("OCR_CameraIF", "SetFlashMode = " + flashMode);
            } else {
                mobileLightSupported = false;
                DebugLog.warning("OCR_CameraIF", "MobileLight is not supported.");
            }

            String focusMode = reader.getCameraSettings().getFocusMode();
            parameters.setFocusMode(focusMode);
            DebugLog.warning("OCR_CameraIF", "SetFocusMode = " + focusMode);

            int exposureValue = reader.getCameraSettings().getExposureValue();
            exposureValue = exposureCompensationValue(exposureValue);
            parameters.setExposureCompensation(exposureValue);
            DebugLog.warning("OCR_CameraIF", "SetExposure = " + exposureValue);

            String antibanding = reader.getCameraSettings().getAntibanding();
            parameters.setAntibanding(antibanding);
            DebugLog.warning("OCR_CameraIF", "SetAntibanding = " + antibanding);

        } else {
            // The flash bit is ignored when no flash modes are listed, so flag 1 on such a device
            // changes nothing and returns false.
            if ((flag & 1) == 1) {
                if (parameters.getSupportedFlashModes() != null) {
                    String flashMode = reader.getCameraSettings().getFlashMode();
                    parameters.setFlashMode(flashMode);
                    DebugLog.warning("OCR_CameraIF", "SetFlashMode = " + flashMode);
                    isChanged = true;
                }
            }

            if ((flag & 2) == 2) {
                String focusMode = reader.getCameraSettings().getFocusMode();
                parameters.setFocusMode(focusMode);
                DebugLog.warning("OCR_CameraIF", "SetFocusMode = " + focusMode);
                isChanged = true;
            }

            if ((flag & 4) == 4) {

                int exposureValue = reader.getCameraSettings().getExposureValue();
                exposureValue = exposureCompensationValue(exposureValue);

                parameters.setExposureCompensation(exposureValue);
                DebugLog.warning("OCR_CameraIF", "SetExposure = " + exposureValue);
                isChanged = true;
            }

            // Example results: flag 16 returns true, flag 4 returns true through isChanged, and
            // flag 1 on a device without flash modes returns false.
            if ((flag & 16) == 16) {
                String antibanding = reader.getCameraSettings().getAntibanding();
                parameters.setAntibanding(antibanding);
                DebugLog.warning("OCR_CameraIF", "SetAntibanding = " + antibanding);
            } else {
                // without an antibanding request, report whether any other parameter was applied
                isSuccess = isChanged;
            }
        }

        // Reached on every path that read parameters, even when no bit matched. In that case the
        // device receives its own parameters back unchanged.
        camera.setParameters(parameters);
        DebugLog.warning("OCR_CameraIF", "setCameraParameters end");
        return isSuccess;
    }

    /**
     * Cached parameters shared by setCameraParameters, getExposureCompensation, the JPEG callback,
     * isAntibanding and getParameters. They are null before setup and after release.
     */
    private Camera.Parameters parameters = null;

    /**
     * Opens and initialises in one step. It returns false when a camera was already open, since
     * openCamera then reports false, or when it is already initialised, so it succeeds only on a
     * fresh start. The preview must still be started with startCameraPreview.
     */
    public boolean startCamera(final SurfaceHolder holder) {
        boolean isSuccess = openCamera();
        if (isSuccess) {
            isSuccess = !isCameraInitialized();
            if (isSuccess) {
                isSuccess = initCamera(holder);
            }
        }
        return isSuccess;
    }

    /**
     * Order matters here. Recognition is cancelled and finished while the manager still exists,
     * the light limitation is saved from it, and the preview is stopped before CameraHolder
     * releases the device. Only then are the fields cleared, which makes late callbacks return
     * early. It relies on cameraManager being non-null whenever camera is, which openCamera
     * ensures.
     */
    public void releaseCamera() {
        DebugLog.warning("OCR_CameraIF", "releaseCamera");
        if (camera == null) {
            return;
        }
        if (cameraManager.isRecognitionExecute()) {
            cancelRecognition();
        }
        finishRecognition();
        updateLightLimitation();
        stopCameraPreview();
        CameraHolder.getInstance().release();
        camera = null;
        parameters = null;
        cameraManager = null;
        cameraInitialized = false;
        focusState = FOCUS_STANDBY;
    }

    /**
     * Expects one of the FOCUS_ values; the value is not range-checked.
     */
    public void setFocusState(final int state) {
        DebugLog.warning("OCR_CameraIF", "setFocusState");
        focusState = state;
    }

    public void setLightLimitation(final boolean isLighted) {
        DebugLog.warning("OCR_CameraIF", "setIsLightLimitation : " + isLighted);
        lightLimited = isLighted;
    }

    /**
     * Preview : Initialize Camera
     * @param holder
     *            holder
     */
    public boolean initCamera(final SurfaceHolder holder) {
        // Runs once per open. It installs the error callback, starts light limitation with the
        // value saved at the last release, resets zoom to 0 and applies the full parameter set.
        // Recognition is initialised and the instance marked initialised only when that setup
        // succeeds, so a failed setup can be retried.
        boolean isSuccess = false;
        DebugLog.warning("OCR_CameraIF", "initCamera ");
        if (cameraInitialized) {
            return isSuccess;
        }

        if (camera == null) {
            return isSuccess;
        }

        camera.setErrorCallback(errorCallback);

        if (cameraManager != null) {
            cameraManager.startLightLimitation(lightLimitation, lightLimitationCallback);
        }

        setZoom(0);

        isSuccess = setCameraParameters(Integer.MAX_VALUE);

        if (isSuccess) {
            initRecognition();
            cameraInitialized = true;
            DebugLog.warning("OCR_CameraIF", "initCamera compleate");
        }
        return isSuccess;
    }

    public void keepCamera() {
        DebugLog.warning("OCR_CameraIF", "keepCamera");
        if (camera == null) {
            return;
        }
        // Asks CameraHolder to keep the device open instead of releasing it; the fields here are
        // left untouched.
        CameraHolder.getInstance().keep(); //the opened camera remains.
    }

    /**
     * Converts a Surface rotation constant to 0, 90, 180 or 270 degrees, treating an unknown value
     * as 0. The manager then converts that angle into the camera's display orientation. It does
     * nothing when the camera or manager is missing.
     */
    public void setDisplayDegree(final int rotation) {
        DebugLog.warning("OCR_CameraIF", "setDegreeChange:" + String.valueOf(rotation));
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        if (camera == null || cameraManager == null) {
            return;
        }
        camera.setDisplayOrientation(cameraManager.convertDegree(degrees));
        DebugLog.info("OCR_CameraIF", "setDegreeChange rotation:"
                + String.valueOf(cameraManager.convertDegree(degrees)));
    }

    /**
     * Start camera preview
     * @param holder
     *            holder
     * @return result(true : succeeded, false : failed)
     */
    public boolean startCameraPreview(final SurfaceHolder holder) {
        // The surface is attached before startPreview is called. On success the preview flag is
        // set in both the manager and CameraHolder, which autoFocus and stopCameraPreview rely on,
        // and the finder state is notified. Any exception reports fatal error 5 and returns false.
        boolean isSuccess = true;
        DebugLog.warning("OCR_CameraIF", "startCameraPreview");
        if (camera == null) {
            DebugLog.verbose("OCR_CameraIF", "startCameraPreview no mCameraInstance");
            return false;
        }

        if (holder == null) {
            DebugLog.verbose("OCR_CameraIF", "startCameraPreview no holder");
            return false;
        }

        try {

            camera.setPreviewDisplay(holder);
            camera.startPreview();

            if (cameraManager != null) {
                cameraManager.setPreviewEnabled(true);
                CameraHolder.getInstance().setPreviewing(true);
            }
            reader.getFinderState().onPreviewStarted(true);
        } catch (final IOException e) {
            DebugLog.verbose("OCR_CameraIF", "NG Camera_SetPreviewDisplay : "
                    + e.toString());
            reader.sendFatalError(5);
            isSuccess = false;
        } catch (final Exception e) {
            DebugLog.verbose("OCR_CameraIF", "Exception : " + e.toString());
            reader.sendFatalError(5);
            isSuccess = false;
        }
        DebugLog.warning("OCR_CameraIF", "startCameraPreview end");
        return isSuccess;
    }

    /**
     * Set zoom
     * @param zoom
     *            zoom
     */
    public void setZoom(final int zoom) {
        if (camera == null) {
            return;
        }
        // Uses its own parameter copy from the device, not the cached field.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    public boolean isCameraOpened() {
        boolean cameraOpend = (camera != null);
        return cameraOpend;
    }

    /**
     * Returns the device compensation index, not the -2 to 2 level, and refreshes the cached
     * parameters as a side effect. It returns 0 when the camera is closed.
     */
    public int getExposureCompensation() {
        int exposureCompensation = 0;
        if (camera == null) {
            return exposureCompensation;
        }

        parameters = camera.getParameters();
        if (parameters == null) {
            return exposureCompensation;
        }
        exposureCompensation = parameters.getExposureCompensation();

        return exposureCompensation;
    }

    public boolean isMobileLight() {
        DebugLog.warning("OCR_CameraIF", "isMobileLight");
        return mobileLightSupported;
    }

    /**
     * Checks the cached parameters, so the answer reflects the last setCameraParameters or
     * getExposureCompensation call.
     */
    public boolean isAntibanding() {
        DebugLog.warning("OCR_CameraIF", "isAntiband");
        return DeviceFeatures.supportsAntibanding(parameters);
    }

    /**
     * Preview : Stop Preview
     * @return result(true : succeeded, false : failed)
     */
    public boolean stopCameraPreview() {
        // A pending focus request unsuspends the reader, even when the camera is already gone. The
        // preview is stopped only when the manager says it is running, while CameraHolder's flag
        // is always cleared. cancelAutoFocus may throw a RuntimeException, which is printed and
        // ignored so that release can continue. Returns true whenever the camera and manager
        // exist.
        boolean isSuccess = false;
        DebugLog.warning("OCR_CameraIF", "Camera_stopPreview");
        if (focusState == FOCUS_PROGRESS) {
            reader.setSuspended(false);
        }
        if (camera == null || cameraManager == null) {
            return isSuccess;
        }

        if (cameraManager.previewEnabled()) {
            camera.stopPreview();
            cameraManager.setPreviewEnabled(false);
        }
        CameraHolder.getInstance().setPreviewing(false);
        try {
            camera.cancelAutoFocus();
        } catch (final RuntimeException e) {
            e.printStackTrace();
        }
        focusRetrying = false;
        isSuccess = true;
        return isSuccess;

    }

    /**
     * Starts a focus pass only while the preview runs. FOCUS_PROGRESS is set before the request,
     * so stopping during focus knows to unsuspend the reader. The result arrives in
     * autoFocusCallback.
     */
    public boolean autoFocus() {
        boolean isSuccess = false;
        DebugLog.warning("OCR_CameraIF", "autoFocus");
        if (camera != null && cameraManager != null && cameraManager.previewEnabled()) {
            focusState = FOCUS_PROGRESS;
            camera.autoFocus(autoFocusCallback);
            isSuccess = true;
            DebugLog.warning("OCR_CameraIF", "autoFocus start");
        }
        return isSuccess;
    }

    public int getFocusState() {
        DebugLog.warning("OCR_CameraIF", "getFocusState");
        return focusState;
    }

    /**
     * The outcome of initialisation arrives later in recognitionInitCallback.
     */
    public void initRecognition() {
        DebugLog.warning("OCR_CameraIF", "initRecognition");
        if (cameraManager != null) {
            cameraManager.initializeRecognition(recognitionInitCallback, 1);
        }
    }

    /**
     * Besides cancelling in the manager, it resets the focus state and clears the helper and the
     * OCR result data. It does nothing when the camera is closed.
     */
    public void cancelRecognition() {
        DebugLog.warning("OCR_CameraIF", "cancalRecognition");
        if (camera == null) {
            return;
        }
        focusState = FOCUS_STANDBY;
        if (cameraManager != null) {
            cameraManager.cancelRecognition();
        }
        reader.getCameraHelper().releaseMemoryFile();
        reader.getOcrSession().clearResultData();
    }

    public void finishRecognition() {
        DebugLog.warning("OCR_CameraIF", "finishRecognition");
        if (cameraManager != null) {
            cameraManager.finishRecognition();
        }
    }

    public boolean isCameraInitialized() {
        return cameraInitialized;
    }

    /**
     * Ready only when no recognition is running and recognition initialisation has finished.
     */
    public boolean isReadyForCapture() {
        boolean isSuccess = false;
        if (camera != null && cameraManager != null) {
            isSuccess = !cameraManager.isRecognitionExecute();
            isSuccess = isSuccess && cameraManager.isRecognitionInitialFinished();
            if (isSuccess) {
                DebugLog.warning("OCR_CameraIF", "IsReadyForCapture OK");
            }
        }
        return isSuccess;
    }

    public boolean isPreviewEnabled() {
        boolean isEnabled = false;
        isEnabled = cameraManager == null ? false : cameraManager.previewEnabled();
        return isEnabled;
    }

    /**
     * Success needs both a saved image in the helper and a result item in the OCR session.
     */
    public boolean isTakePictureSuccess() {
        DebugLog.warning("OCR_CameraIF", "isTakePictureSuccess getResultDataItem() = "
                + reader.getOcrSession().getResultItem());
        return (reader.getCameraHelper().getMemoryFile() != null && reader.getOcrSession()
                .getResultItem() != null);
    }

    /**
     * Only the auto, macro and continuous-picture focus modes allow a capture; any other mode
     * returns false. In FOCUS_STANDBY it focuses first and leaves the shot to autoFocusCallback.
     * In any other state, including a pending focus or a stored result, it shoots at once. The
     * return value only says whether that first step started.
     */
    public boolean capture() {
        boolean isSuccess = false;
        DebugLog.warning("OCR_CameraIF", "capture");
        takePictureAfterFocus = false;

        if (camera != null) {
            String focusMode = reader.getCameraSettings().getFocusMode();
            if ((focusMode.equals("auto"))
                    || (focusMode.equals("macro"))
                    || (focusMode.equals("continuous-picture"))) {

                if (focusState == FOCUS_STANDBY) {
                    isSuccess = autoFocus();
                    // Set even when autoFocus returned false.
                    takePictureAfterFocus = true;
                } else {
                    isSuccess = takePictureOcr();
                }
            }
        }
        return isSuccess;
    }

    public boolean isLightLimitation() {
        DebugLog.warning("OCR_CameraIF", "isLightLimitation : " + lightLimited);
        return lightLimited;
    }

    public Camera.Parameters getParameters() {
        // Returns the cached object itself, which later setCameraParameters and
        // getExposureCompensation calls replace.
        return parameters;
    }
}
