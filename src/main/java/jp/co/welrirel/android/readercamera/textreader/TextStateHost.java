/*
 * Defines the surface through which the reader states reach the object that hosts them. That
 * surface covers the camera, its parameters and the camera manager; recognition cancel; view
 * lookup and visibility; the timeout timer; key listeners for dialogs; resources; and state
 * changes. The states cast the host to Context when they build dialogs, so any implementation must
 * also be a Context.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import java.io.File;

import jp.co.welrirel.android.readercamera.hardware.CameraManager;

/**
 * インタフェースを提供する
 */
public interface TextStateHost {

    CameraSettings getCameraSettings();

    ReadOutData getTextData();

    boolean getAutoFocusFlag();

    DialogInterface.OnKeyListener getDialogOnKeyListener();

    DialogInterface.OnKeyListener getTextExtractingProgressDialogOnKeyListener();

    /**
     * TextExtractingState maps the values 0 to 7 from this method onto vertical or horizontal
     * arrow icons.
     */
    int getMoveDirection();

    void setNoOperationTimeout();

    int getFocusState();

    void setFocusState(int focusState);

    void setReadOutMode(int readOutMode);

    int getReadOutMode();

    /**
     * 各表示部品の表示状態(View.VISIBLE等)を設定する
     */
    void layoutSetVisibility(int visibility0, int visibility1, int visibility2, int visibility3, int visibility4,
            int visibility5);

    /**
     * エラーコードを表示し状態を遷移する
     */
    void showInternalErrorDialog(String type, int errCode, int errCode2);

    /**
     * Set to true before autoFocus is called, and set back to false in the autofocus callback.
     */
    void setAutoFocusFlag(boolean autoFocusing);

    /**
     * Takes the next state and the point that asked for the change. The states shown here ignore
     * the returned boolean.
     */
    boolean changeState(int nextState, int currentState);

    Bitmap getCapturedBitmap();

    void setCapturedBitmap(Bitmap bitmap);

    void releaseCamera2();

    boolean startPreview();

    boolean stopPreview();

    /**
     * Receives a value from 0 to 7 derived from the image rotation and the line direction.
     */
    void setMoveDirection(int rotation);

    /**
     * Results are cast to ImageView or TextView, so the ids upIcon, downIcon and preview_title
     * must resolve to those types.
     */
    <T extends View> T findViewById(int id);

    ContentResolver getContentResolver();

    Resources getResources();

    String getString(int resId);

    /**
     * Called with Context.WINDOW_SERVICE, and the result is cast to WindowManager.
     */
    Object getSystemService(String name);

    FinderScreenState getFinderState();

    PreviewScreenState getPreviewState();

    /**
     * Receives 0 with the up/down arrows and 1 with the right/left arrows.
     */
    void setPreviewMode(int type);

    int getPreviewMode();

    Camera getCamera();

    CameraManager getCameraManager();

    /**
     * Its picture size supplies the dimensions passed to recognizeOCR.
     */
    Camera.Parameters getCameraParameters();

    /**
     * 認識モード(0～4)。recognizeTextに回転種別として渡される
     */
    void setRecognizeMode(int mode);

    int getRecognizeMode();

    /**
     * This value and getRecognitionLineNum feed the lineDir computation in TextRecognizingState.
     */
    void setRecognitionLineIndex(int index);

    int getRecognitionLineIndex();

    void setRecognitionLineNum(int num);

    int getRecognitionLineNum();

    void setRecognitionSequence(int sequence);

    int getRecognitionSequence();

    void setContentView(int layoutResId);

    /**
     * Called on user cancel, on pause, and from the error-dialog and low-battery handlers.
     */
    void cancelRecognition();

    /**
     * Compared with 0 before the recognizing text is flushed.
     */
    int getDeleteMode();

    void setDeleteMode(int deleteMode);

    boolean isCaptureEnabled();

    void setCaptureEnabled(boolean enabled);

    boolean isBlackBackground();

    void finishTextReader();

    void startAnotherActivity(Intent intent);

    boolean isReadyForCapture();

    void keepCamera();

    void setSurface();

    void setCameraLayout();

    void deleteReadOutData();

    void deleteDirectory(File dir);

    void setPhotoUri(Uri uri);

    void finishWithResult(String text);

    boolean isInterceptMode();

    int getFinderWidth();

    int getFinderHeight();

    int getPreviewWidth();

    int getPreviewHeight();

    int getRotation();

    boolean getFlashSupport();

    boolean isMobileLight();

    boolean isLightLimited();

    boolean isShowingTextData();

    void cleanDisplay();

    void setOrientationListenerState(boolean enable);

    int getHardKeyboardHidden();

    boolean isInMultiWindowMode();

    boolean isCameraInitialized();

    boolean isPreviewTitleHidden();

    void resetKeyState();

    void setFullScreenWindow();

    void showMessage(int mode, int state);

    int getBrightnessLevel();

    void setBrightnessLevel(int level);

    void setLightMode(int lightMode);

    void setFlickerMode(int flickerMode);
}
