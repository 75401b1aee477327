/*
 * Drives the camera for an OCR information reader: it opens the shared camera, applies settings
 * and orientation, runs the preview and autofocus, and captures a JPEG for text recognition
 * through CameraManager. The usual order is prepareCamera (open, then initCamera), then
 * startCameraPreview, then capture, and finally releaseCamera. capture either shoots at once or
 * starts autofocus and sets pendingCapture, so the autofocus callback takes the picture. The JPEG
 * callback hands the image to recognizeOCR and saves it, and informationCallback stores the
 * decoded result that isTakePictureSuccess checks. focusState, pendingCapture and the cached
 * parameters are shared between these public calls and the camera callbacks.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import jp.co.welrirel.android.readercamera.CameraHolder;
import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class CameraController {
  private InformationReader informationReader = null;
  /**
   * Set by setCameraParameters from the display rotation: true for ROTATION_0 and ROTATION_180,
   * false for 90 and 270.
   */
  private boolean portraitOrientation = false;
  private boolean pendingCapture = false;
  /**
   * Parameters last read from the camera. setCameraParameters and getExposureCompensation
   * overwrite this value; the JPEG callback reads the picture size from it and isAntibanding reads
   * it too.
   */
  private Camera.Parameters parameters = null;
  private CameraManager cameraManager = null;
  private Camera camera = null;

  private boolean initialized = false;
  private boolean lightLimitationEnabled = false;
  private boolean mobileLightSupported = true;
  /**
   * Value taken from CameraManager in releaseCamera before the manager is dropped, then passed
   * back to startLightLimitation by the next initCamera.
   */
  private int lightLimitation = 0;
  private int focusState = 0; //0:cancel  1:busy  2:focused  3:unfocused


  public CameraController(InformationReader inf) {
    this.informationReader = inf;
  }

  /**
   * Maps a settings index in the range -2..2 to a number of camera compensation steps: 2 gives +1
   * EV, 1 gives +0.5 EV, -1 gives -0.5 EV and -2 gives -1 EV, each divided by the device step and
   * rounded. For example, with a step of 1/3 EV, index 1 gives round(0.5/0.333) = round(1.5) = 2,
   * and index 2 gives 3. Other indexes leave ev at 0, so they map to 0. The result is also 0 when
   * no parameters are cached or the step is 0.
   */
  private int convertExposureIndex(int index) {
    int value = 0;

    DebugLog.warning("InformationReader_CameraIF", "getExposureCompensationValue:" + index);
    if (parameters == null) {
      DebugLog.verbose("InformationReader_CameraIF", "getExposureCompensationValue: param = null.");
    } else if (index == 0) {
      value = 0;
    } else {
      float oneStepEv = parameters.getExposureCompensationStep();
      float ev = 0;
      if (oneStepEv == 0) {
        DebugLog.verbose("InformationReader_CameraIF", "getExposureCompensationValue: oneStepEv = 0.");
        value = 0;
      } else {
        switch (index) {
          case 2:
            ev = 1;
            break;
          case 1:
            ev = (float) 0.5;
            break;
          case -1:
            ev = (float) -0.5;
            break;
          case -2:
            ev = (float) -1;
            break;
        }
        value = Math.round(ev / oneStepEv);
        DebugLog.warning("InformationReader_CameraIF", "getExposureCompensationValue end. value = " + value);
      }
    }

    return value;
  }

  /**
   * Registers informationCallback with CameraManager before the shot, so the recognition result of
   * this picture is delivered there. Any exception releases the whole camera and shows the OCR
   * error dialog. The preview state is told whether the shot started, but only when the camera and
   * manager exist.
   */
  private boolean takePictureForOcr() {
    boolean isSuccess = false;

    DebugLog.warning("InformationReader_CameraIF", "takePictureOCR");
    if (camera != null && cameraManager != null) {
      isSuccess = false;
      try {
        cameraManager.setRecognizeInformation(informationCallback, 0);
        Camera.Parameters parameter = camera.getParameters();

        parameter.setJpegQuality(69);
        camera.setParameters(parameter);
        camera.takePicture(shutterCallback, null, jpegPictureCallback);
        isSuccess = true;
      } catch (IllegalArgumentException e) {
        DebugLog.verbose("InformationReader_CameraIF", "IllegalArgumentException takePictureOCR");
        releaseCamera();
        informationReader.showInternalErrorDialog("R0", ERR_TYPE_GUI, ERR_OCR_INITIALFAILURE);
      } catch (IllegalStateException e) {
        DebugLog.verbose("InformationReader_CameraIF", "IllegalStateException takePictureOCR");
        releaseCamera();
        informationReader.showInternalErrorDialog("R0", ERR_TYPE_GUI, ERR_OCR_INITIALFAILURE);
      } catch (Exception e) {
        DebugLog.verbose("InformationReader_CameraIF", "Exception : " + e.toString());
        releaseCamera();
        informationReader.showInternalErrorDialog("R0", ERR_TYPE_GUI, ERR_OCR_INITIALFAILURE);
      }
      informationReader.getPreviewState().onTakePictureOCR(isSuccess);
    }
    return isSuccess;
  }

  private void updateLightLimitation() {
    DebugLog.warning("InformationReader_CameraIF", "keepLightingTime");
    if (cameraManager != null) {
      lightLimitation = cameraManager.getLightLimitation();
    }
  }

  /**
   * Returns a Surface.ROTATION_* constant, not degrees.
   */
  private int getDisplayRotation() {
    return informationReader.getWindowManager().getDefaultDisplay().getRotation();
  }

  /**
   * Stops the preview before changing parameters. It maps the display rotation to the JPEG
   * rotation (0 gives 90, 90 gives 0, 180 gives 270, 270 gives 180) and writes the matching
   * orientation into the caller's Configuration. The caller must restart the preview afterwards.
   */
  public void applyOrientation(Configuration configuration) {
    int rotation = getDisplayRotation();
    stopPreview();
    if (camera != null) {
      Camera.Parameters cameraParameters = camera.getParameters();
      switch (rotation) {
        case Surface.ROTATION_90:
          cameraParameters.setRotation(0);
          configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
          cameraParameters.set("orientation", "landscape");
          break;

        case Surface.ROTATION_180:
          cameraParameters.setRotation(270);
          configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
          cameraParameters.set("orientation", "portrait");
          break;

        case Surface.ROTATION_270:
          cameraParameters.setRotation(180);
          configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
          cameraParameters.set("orientation", "landscape");
          break;

        case Surface.ROTATION_0:
        default:
          cameraParameters.setRotation(90);
          configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
          cameraParameters.set("orientation", "portrait");
          break;
      }
      setDisplayDegree(rotation);
      camera.setParameters(cameraParameters);
    }
  }

  public void setLightLimitation(boolean value) {
    DebugLog.warning("InformationReader_CameraIF", "setIsLightLimitation : " + value);
    lightLimitationEnabled = value;
  }

  /**
   * Returns true only when this call opened the camera. If a camera is already held, it returns
   * false but still replaces cameraManager with a new instance. prepareCamera depends on this
   * return value to decide whether to run initCamera.
   */
  public boolean openCamera() {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "openCamera start");
    if (camera == null) {
      camera = CameraHolder.getInstance().open();
      result = (camera != null);
    }

    cameraManager = new CameraManager();

    DebugLog.warning("InformationReader_CameraIF", "openCamera end");
    return result;
  }

  /**
   * category is a bit mask from CameraSettings. A full CAMERA_PARAM_ALL mask sets orientation,
   * picture and preview size and all four modes. Any other mask applies only the selected modes to
   * the cached parameters. Returns false when there is no camera or no parameters.
   */
  public boolean setCameraParameters(int category) {
    boolean result   = false;
    boolean isResult = true;

    DebugLog.warning("InformationReader_CameraIF", "setCameraParameters");
    if (camera == null) {
      isResult = false;
    } else {
      parameters = camera.getParameters();
      if (parameters == null) {
        isResult = false;
      } else {
        // The test passes only when every bit of CAMERA_PARAM_ALL is set, so a mask that combines
        // a few flags takes the partial path below.
        if ((category & CameraSettings.CAMERA_PARAM_ALL) == CameraSettings.CAMERA_PARAM_ALL) {
          int rotation = getDisplayRotation();
          switch (rotation) {
            case Surface.ROTATION_90:
              parameters.setRotation(0);
              parameters.set("orientation", "landscape");
              portraitOrientation = false;
              break;

            case Surface.ROTATION_180:
              parameters.setRotation(270);
              parameters.set("orientation", "portrait");
              portraitOrientation = true;
              break;

            case Surface.ROTATION_270:
              parameters.setRotation(180);
              parameters.set("orientation", "landscape");
              portraitOrientation = false;
              break;

            case Surface.ROTATION_0:
            default:
              parameters.setRotation(90);
              parameters.set("orientation", "portrait");
              portraitOrientation = true;
              break;
          }
          setDisplayDegree(rotation);

          // The preview size comes from the landscape finder dimensions in the resources,
          // truncated to whole pixels.
          parameters.setPictureSize(2048, 1536);
          Resources resources  = informationReader.getResources();
          int       previewW   = (int) resources.getDimension(R.dimen.reader_finder_width_land);
          int       previewH   = (int) resources.getDimension(R.dimen.reader_finder_height_land);
          parameters.setPreviewSize(previewW, previewH);

          // A device with no flash modes is marked as lacking the mobile light. Only this
          // full-setup path updates mobileLightSupported.
          if (parameters.getSupportedFlashModes() != null) {
            String flashMode = informationReader.getCameraParameters().getFlashMode();
            parameters.setFlashMode(flashMode);
            DebugLog.warning("InformationReader_CameraIF", "SetFlashMode = " + flashMode);
          } else {
            mobileLightSupported = false;
            DebugLog.warning("InformationReader_CameraIF", "MobileLight is not supported.");
          }

          String focusMode = informationReader.getCameraParameters().getFocusMode();
          parameters.setFocusMode(focusMode);
          DebugLog.warning("InformationReader_CameraIF", "SetFocusMode = " + focusMode);

          int exposureValue = informationReader.getCameraParameters().getExposureValue();
          int exposure      = convertExposureIndex(exposureValue);

          parameters.setExposureCompensation(exposure);
          DebugLog.warning("InformationReader_CameraIF", "SetExposure = " + exposure);

          String antibanding = informationReader.getCameraParameters().getAntibanding();
          parameters.setAntibanding(antibanding);
          DebugLog.warning("InformationReader_CameraIF", "SetAntibanding = " + antibanding);
        } else {
          // The flash is applied only when the device reports flash modes, so on a device without
          // them the flash bit alone does not make result true.
          if ((category & CameraSettings.CAMERA_PARAM_FLASH) == CameraSettings.CAMERA_PARAM_FLASH) {
            if (parameters.getSupportedFlashModes() != null) {
              String flashMode = informationReader.getCameraParameters().getFlashMode();
              parameters.setFlashMode(flashMode);
              DebugLog.warning("InformationReader_CameraIF", "SetFlashMode = " + flashMode);
              result = true;
            }
          }

          if ((category & CameraSettings.CAMERA_PARAM_FOCUS) == CameraSettings.CAMERA_PARAM_FOCUS) {
            String focusMode = informationReader.getCameraParameters().getFocusMode();
            parameters.setFocusMode(focusMode);
            DebugLog.warning("InformationReader_CameraIF", "SetFocusMode = " + focusMode);
            result = true;
          }

          if ((category & CameraSettings.CAMERA_PARAM_EXPOSURE) == CameraSettings.CAMERA_PARAM_EXPOSURE) {
            int exposureValue = informationReader.getCameraParameters().getExposureValue();
            int exposure      = convertExposureIndex(exposureValue);
            parameters.setExposureCompensation(exposure);
            DebugLog.warning("InformationReader_CameraIF", "SetExposure = " + exposure);
            result = true;
          }

          // The result depends on the mask: if the antibanding bit is set, the method returns
          // true; otherwise it returns whether flash, focus or exposure was applied. For example,
          // a FOCUS-only mask returns true, and a FLASH-only mask on a device without flash
          // returns false.
          if ((category & CameraSettings.CAMERA_PARAM_ANTIBAND) == CameraSettings.CAMERA_PARAM_ANTIBAND) {
            String antibanding = informationReader.getCameraParameters().getAntibanding();
            parameters.setAntibanding(antibanding);
            DebugLog.warning("InformationReader_CameraIF", "SetAntibanding = " + antibanding);
          } else {
            isResult = result;
          }
        }

        // The parameters are written back even on the partial path when nothing matched.
        camera.setParameters(parameters);
        DebugLog.warning("InformationReader_CameraIF", "setCameraParameters end");
      }
    }

    return isResult;
  }

  /**
   * Initialises only when openCamera opened a new camera and init has not already completed. If a
   * camera is already open, the result is false.
   */
  public boolean prepareCamera(SurfaceHolder surfaceHolder) {
    boolean result = false;

    if (openCamera()) {
      if (!isInitialized()) {
        result = initCamera(surfaceHolder);
      }
    }

    return result;
  }

  /**
   * Cancels any running recognition, then finishes it. It saves the light limitation before
   * cameraManager is cleared and stops the preview before the holder releases the camera. All
   * state is reset so that a later prepareCamera starts fresh.
   */
  public void releaseCamera() {
    DebugLog.warning("InformationReader_CameraIF", "releaseCamera");
    if (camera != null) {
      if (cameraManager.isRecognitionExecute()) {
        cancelRecognition();
      }
      finishRecognition();
      updateLightLimitation();
      stopPreview();
      CameraHolder.getInstance().release();
      camera = null;
      parameters = null;
      cameraManager = null;
      initialized = false;
      focusState = 0;
    }
  }

  public void setFocusState(int state) {
    DebugLog.warning("InformationReader_CameraIF", "setFocusState");
    focusState = state;
  }

  /**
   * Runs once per open camera, because initialized blocks repeats until releaseCamera clears it.
   * On success it sets zoom to 0, applies every parameter, and then starts recognizer init, whose
   * outcome arrives in recognitionInitCallback.
   */
  public boolean initCamera(SurfaceHolder surfaceHolder) {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "initCamera ");
    if (!initialized) {
      if (camera != null) {
        camera.setErrorCallback(errorCallback);
        if (cameraManager != null) {
          cameraManager.startLightLimitation(lightLimitation, cbLightLimitationListener);
        }

          setZoom(0);
          result = setCameraParameters(CameraSettings.CAMERA_PARAM_ALL);

          if (result) {
            initRecognition();

            initialized = true;
            DebugLog.warning("InformationReader_CameraIF", "initCamera compleate");
          }

      }
    }

    return result;
  }

  public void keepCamera() {
    DebugLog.warning("InformationReader_CameraIF", "keepCamera");
    if (camera != null) {
        CameraHolder.getInstance().keep();
    }
  }

  /**
   * Converts a Surface.ROTATION_* constant to degrees (ROTATION_90 gives 90, and so on, with
   * unknown values giving 0). The degrees pass through cameraManager.convertDegree before they
   * reach setDisplayOrientation. Nothing happens without both a camera and a manager.
   */
  public void setDisplayDegree(int degree) {
    DebugLog.warning("InformationReader_CameraIF", "setDegreeChange:" + String.valueOf(degree));
    int displayDegree = 0;

    switch (degree) {
      case Surface.ROTATION_90:
        displayDegree = 90;
        break;

      case Surface.ROTATION_180:
        displayDegree = 180;
        break;

      case Surface.ROTATION_270:
        displayDegree = 270;
        break;

      case Surface.ROTATION_0:
      default:
        displayDegree = 0;
        break;
    }

    if (camera != null) {
      if (cameraManager != null) {
        camera.setDisplayOrientation(cameraManager.convertDegree(displayDegree));
        DebugLog.info("InformationReader_CameraIF",
            "setDegreeChange rotation:" + String.valueOf(cameraManager.convertDegree(displayDegree)));
      }
    }
  }

  /**
   * Returns true only if the preview started without an exception. On failure it sends message 5
   * to the reader instead of throwing. The preview flags in CameraManager and CameraHolder are set
   * only when a manager exists.
   */
  public boolean startCameraPreview(SurfaceHolder holder) {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "startCameraPreview");
    if (camera == null) {
      DebugLog.verbose("InformationReader_CameraIF", "startCameraPreview no mCameraInstance");
    } else if (holder == null) {
      DebugLog.verbose("InformationReader_CameraIF", "startCameraPreview no holder");
    } else {
      result = true;
      try {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        if (cameraManager != null) {
          cameraManager.setPreviewEnabled(true);
          CameraHolder.getInstance().setPreviewing(true);
        }
        informationReader.getFinderState().onPreviewStarted(true);
      } catch (IOException e) {
        DebugLog.verbose("InformationReader_CameraIF", "NG Camera_SetPreviewDisplay : " + e.toString());
        informationReader.sendCameraMessage(5);
        result = false;
      } catch (Exception e) {
        DebugLog.verbose("InformationReader_CameraIF", "Exception : " + e.toString());
        informationReader.sendCameraMessage(5);
        result = false;
      }
      DebugLog.warning("InformationReader_CameraIF", "startCameraPreview end");
    }

    return result;
  }

  public void setZoom(int zoom) {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      parameters.setZoom(zoom);
      camera.setParameters(parameters);
    }
  }

  public boolean isCameraOpened() {
    return camera != null;
  }

  /**
   * Reads a fresh copy of the parameters and replaces the cached one. The value is in camera
   * compensation steps, not the -2..2 settings index. It is 0 when no camera is open.
   */
  public int getExposureCompensation() {
    int index = 0;

    if (camera != null) {
      parameters = camera.getParameters();
      if (parameters != null) {
        index = parameters.getExposureCompensation();
      }
    }

    return index;
  }

  public boolean isMobileLightSupported() {
    DebugLog.warning("InformationReader_CameraIF", "isMobileLight");

    return mobileLightSupported;
  }

  public boolean isAntibanding() {
    DebugLog.warning("InformationReader_CameraIF", "isAntiband");

    return DeviceFeatures.supportsAntibanding(parameters);
  }

  /**
   * If autofocus is running (focusState 1), the reader's preview is disabled first. A
   * RuntimeException from stopPreview is swallowed so that the preview flags are still cleared.
   * Returns true only when both the camera and the manager exist.
   */
  public boolean stopPreview() {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "Camera_stopPreview");

    if (focusState == 1) {
      informationReader.setPreviewEnabled(false);
    }

    if (camera != null) {
      if (cameraManager != null) {
        try {
          camera.stopPreview();
        } catch (RuntimeException e) {
          e.printStackTrace();
        }

        if (cameraManager.previewEnabled()) {
          cameraManager.setPreviewEnabled(false);
        }

        CameraHolder.getInstance().setPreviewing(false);
        result = true;
      }
    }
    return result;
  }

  /**
   * Starts autofocus only while the preview is running, and marks focusState busy before the call
   * so that stopPreview and capture see it. The result is delivered to autoFocusCallback, which
   * may fire a pending capture.
   */
  public boolean autoFocus() {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "autoFocus");
    if (camera != null) {
      if (cameraManager != null) {
        if (cameraManager.previewEnabled()) {
          result = true;
          focusState = 1;
          camera.autoFocus(autoFocusCallback);
          DebugLog.warning("InformationReader_CameraIF", "autoFocus start");
        }
      }
    }
    return result;
  }

  /**
   * Unlike autoFocus, it refuses to start while a focus is already busy, returning false. Its
   * callback only records the outcome and never takes a picture.
   */
  public boolean autoFocusStandalone() {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "autoFocusStandalone");
    if (camera != null) {
      if (cameraManager != null) {
        if (cameraManager.previewEnabled()) {
          result = true;
          if (focusState != 1) {
            focusState = 1;
            camera.autoFocus(mAutoFocusStandaloneCallback);
            DebugLog.warning("InformationReader_CameraIF", "autoFocus start");
          } else {
            result = false;
          }
        }
      }
    }
    return result;
  }

  public int getFocusState() {
    DebugLog.warning("InformationReader_CameraIF", "getFocusState");

    return focusState;
  }

  public void initRecognition() {
    DebugLog.warning("InformationReader_CameraIF", "initRecognition");
    if (cameraManager != null) {
      cameraManager.initializeRecognition(recognitionInitCallback, 2);
    }
  }

  /**
   * Sets focusState back to 0 so that the next capture focuses again. It also clears the reader's
   * helper and session data, but only while a camera is open.
   */
  public void cancelRecognition() {
    DebugLog.warning("InformationReader_CameraIF", "cancalRecognition");
    if (camera != null) {
      focusState = 0;
      if (cameraManager != null) {
        cameraManager.cancelRecognition();
      }
      informationReader.getReaderSystemHelper().releaseMemoryFile();
      informationReader.getCameraSession().clearResultData();
    }
  }

  public void finishRecognition() {
    DebugLog.warning("InformationReader_CameraIF", "finishRecognition");
    if (cameraManager != null) {
      cameraManager.finishRecognition();
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * True only when the recognizer has finished initialising and is not currently processing an
   * image.
   */
  public boolean isReadyForCapture() {
    boolean result = false;
    if (cameraManager != null) {
      if (!cameraManager.isRecognitionExecute() && cameraManager.isRecognitionInitialFinished()) {
        result = true;
        DebugLog.warning("InformationReader_CameraIF", "IsReadyForCapture OK");
      }
    }
    return result;
  }

  public boolean isPreviewEnabled() {
    if (cameraManager == null) {
      return false;
    } else {
      return cameraManager.previewEnabled();
    }
  }

  /**
   * Success needs both halves of the capture: the saved JPEG from jpegPictureCallback and the
   * decoded result stored by informationCallback.
   */
  public boolean isTakePictureSuccess() {
    DebugLog.warning("InformationReader_CameraIF",
    "isTakePictureSuccess getResultDataItem() = " + informationReader.getCameraSession().getRawData());
    return informationReader.getReaderSystemHelper().getMemoryFile() != null
        && informationReader.getCameraSession().getRawData() != null;
  }

  /**
   * Only auto and macro focus modes can capture; any other mode returns false. With focusState 0
   * (not yet focused), it starts autofocus and defers the shot to autoFocusCallback through
   * pendingCapture. Any other state, including busy or unfocused, takes the picture at once.
   */
  public boolean capture() {
    boolean result = false;

    DebugLog.warning("InformationReader_CameraIF", "capture");
    pendingCapture = false;
    if (camera != null) {
      String focusMode = informationReader.getCameraParameters().getFocusMode();

      if (focusMode.equals("auto") || focusMode.equals("macro")) {
        if (focusState == 0) {
          result = autoFocus();
          pendingCapture = true;
        } else {
          result = takePictureForOcr();
        }
      }
    }

    return result;
  }

  public boolean isLightLimitation() {
    DebugLog.warning("InformationReader_CameraIF", "isLightLimitation : " + lightLimitationEnabled);
    return lightLimitationEnabled;
  }

  public Camera.Parameters getParameters() {
    return parameters;
  }


  private final Camera.PictureCallback        rawPictureCallback        = new Camera.PictureCallback() {
      public void onPictureTaken(byte[] data, Camera camera) {
        DebugLog.warning("InformationReader_CameraIF", "RawPictureCallback");
      }
  };

  /**
   * In portrait, the width and height of the picture size are swapped before recognition. For
   * example, a 2048x1536 picture is passed as 1536 wide and 2048 high. The image is saved with a
   * name built from the current date and time, and the preview state learns whether JPEG data
   * arrived.
   */
  private final Camera.PictureCallback        jpegPictureCallback       = new Camera.PictureCallback() {
      public void onPictureTaken(byte[] data, Camera camera) {
        DebugLog.warning("InformationReader_CameraIF", "JpegPictureCallback");
        boolean result = true;

        if (CameraController.this.camera == null) {
          DebugLog.warning("InformationReader_CameraIF", "PictureCallback mCameraInstance null");
        } else if (camera != null) {
          if (data != null) {
            DebugLog.warning("InformationReader_CameraIF", "JpegPictureCallback success");
            // Recognition is skipped when the manager or the cached parameters are gone, but the
            // image is still saved.
            if (cameraManager != null && parameters != null) {
              int viewType = informationReader.getResources().getConfiguration().orientation;

              if (viewType == Configuration.ORIENTATION_PORTRAIT) {
                cameraManager.recognizeOCR(data, parameters.getPictureSize().height, parameters.getPictureSize().width);
              } else {
                cameraManager.recognizeOCR(data, parameters.getPictureSize().width, parameters.getPictureSize().height);
              }
            }

            String fileName = DateFormat.format("yyMMdd_kkmmss", System.currentTimeMillis()).toString() + "_info.jpg";
            informationReader.getReaderSystemHelper().setMemoryFile(data, fileName);
          } else {
            result = false;
          }

          informationReader.getPreviewState().onPictureTaken(result);
        }
      }
  };

  /**
   * Receives the OCR result requested by takePictureForOcr. A non-null result is stored in the
   * camera session, and the preview state is always told whether one arrived while the camera is
   * open.
   */
  private final CameraManager.InformationCallback informationCallback         = new CameraManager.InformationCallback() {
    @Override
    public void onInformation(CameraManager.DecodedResult decodedResult) {
      DebugLog.warning("InformationReader_CameraIF", "InformationCallback");
      boolean result = false;

      if (camera == null) {
        DebugLog.warning("InformationReader_CameraIF", "InformationCallback mCameraInstance null");
      } else {
        if (decodedResult != null) {
          DebugLog.warning("InformationReader_CameraIF", "InformationCallback success");
          result = true;
          informationReader.getCameraSession().setResultData(decodedResult);
        }
        informationReader.getPreviewState().onRecognized(result);
      }
    }
  };

  /**
   * Records the focus outcome as 2 or 3. If capture deferred a shot, it takes the picture
   * regardless of whether focus succeeded, then clears the flag so that later focus events do not
   * shoot.
   */
  private final Camera.AutoFocusCallback autoFocusCallback             = new Camera.AutoFocusCallback() {
      public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.warning("InformationReader_CameraIF", "AutoFocusCallback:" + success);
        if (CameraController.this.camera == null) {
          DebugLog.warning("InformationReader_CameraIF", "AutoFocusCallback mCameraInstance null");
        } else {
          if (camera != null) {
            informationReader.getFinderState().onAutoFocus(success);
            if (success) {
              focusState = 2;
            } else {
              focusState = 3;
            }

            if (pendingCapture) {
              takePictureForOcr();
            }
            pendingCapture = false;
          }
        }
      }
  };

  private final Camera.AutoFocusCallback mAutoFocusStandaloneCallback  = new Camera.AutoFocusCallback() {
      public void onAutoFocus(boolean success, Camera camera) {
        DebugLog.warning("InformationReader_CameraIF", "mAutoFocusStandaloneCallback");
        if (CameraController.this.camera == null) {
          DebugLog.warning("InformationReader_CameraIF", "AutoFocusCallback mCameraInstance null");
        } else {
          if (camera != null) {
            informationReader.getFinderState().onAutoFocus(success);
            if (success) {
              focusState = 2;
            } else {
              focusState = 3;
            }
          }
        }
      }
  };

  private final Camera.ShutterCallback        shutterCallback           = new Camera.ShutterCallback() {
      public void onShutter() {
        DebugLog.warning("InformationReader_CameraIF", "ShutterCallback");
        if (camera == null) {
          DebugLog.warning("InformationReader_CameraIF", "ShutterCallback mCameraInstance null");
        } else {
          focusState = 0;
        }
      }
  };

  /**
   * Error 101 is routed to the reader's onElectricity. Every other code shows the camera error
   * dialog with that code.
   */
  private final Camera.ErrorCallback          errorCallback             = new Camera.ErrorCallback() {
      public void onError(int error, Camera camera) {
        DebugLog.verbose("InformationReader_CameraIF", "onError error = " + error);
        switch (error) {
          case 101:
            informationReader.onElectricity();
            break;

          default:
            informationReader.showInternalErrorDialog("C0", ERR_TYPE_CAMERA, error);
            break;
        }
      }
  };

  private final CameraManager.RecognitionInitListener recognitionInitCallback   = new CameraManager.RecognitionInitListener() {
      // A result_code of 0 is treated as a failed recognizer init and shows the recognition error
      // dialog.
      public void onInitialized(int result_code) {
        DebugLog.warning("InformationReader_CameraIF", "onRecognitionInitialize");
        if (camera == null) {
          DebugLog.warning("InformationReader_CameraIF", "RecogInitialCallback mCameraInstance null");
        } else {
          if (result_code == 0) {
            informationReader.showInternalErrorDialog("R0", ERR_TYPE_RECOG, ERR_OCR_INITIALFAILURE);
          }
        }
      }
  };

  private final CameraManager.LightLimitationListener cbLightLimitationListener = new CameraManager.LightLimitationListener() {
  };


  /**
   * Error type codes passed to showInternalErrorDialog with the "R0" and "C0" prefixes.
   */
  public static final int ERR_TYPE_RECOG      = 0;
  public static final int ERR_TYPE_GUI        = 1;
  public static final int ERR_TYPE_CAMERA     = 4;

  public static final int ERR_OCR_INITIALFAILURE              = 0;


}
