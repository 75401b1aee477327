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

    ReadOutData getReadOutData();

    void showScanScreen();

    boolean isExtracting();

    DialogInterface.OnKeyListener getErrorDialogKeyListener();

    DialogInterface.OnKeyListener getProgressDialogKeyListener();

    /**
     * TextExtractingState maps the values 0 to 7 from this method onto vertical or horizontal
     * arrow icons.
     */
    int getMoveDirection();

    void changeToPreviewState();

    void stopTimeoutTimer();

    void restartTimeoutTimer();

    boolean isFocused();

    int getVerticalMoveDistance();

    int getHorizontalMoveDistance();

    int getDragState();

    int getVerticalDistanceType();

    int getHorizontalDistanceType();

    int getCameraTimeout();

    boolean isVerticalMove();

    void updateScreen();

    void setPreviousState(int state);

    /**
     * 各表示部品の表示状態(View.VISIBLE等)を設定する
     */
    void setViewVisibilities(int visibility0, int visibility1, int visibility2, int visibility3, int visibility4,
            int visibility5);

    void updateBattery(Intent intent);

    void setBitmap(Bitmap bitmap);

    void openHistory(Uri uri);

    void saveScreenCapture(File file);

    void setLastReadTextId(String textId);

    /**
     * エラーコードを表示し状態を遷移する
     */
    void showError(String errorCode, int nextState, int currentState);

    /**
     * Set to true before autoFocus is called, and set back to false in the autofocus callback.
     */
    void setAutoFocusing(boolean autoFocusing);

    boolean isInitialized();

    /**
     * Takes the next state and the point that asked for the change. The states shown here ignore
     * the returned boolean.
     */
    boolean changeState(int nextState, int currentState);

    Bitmap getBitmap();

    boolean isDeployed();

    boolean canMoveToCameraLaunch();

    boolean canLaunchCamera();

    boolean isPhoneScreen();

    void resetZoom();

    boolean isDrawableEnabled();

    void releaseCamera();

    void setDragState(int state);

    void startPreview();

    void setMoveType(int type);

    void setFrameHidden(boolean hidden);

    void setShutterKeyState(int state);

    void setFocused(boolean focused);

    boolean isFocusAreaShown();

    void setLongPressState(int state);

    /**
     * Receives a value from 0 to 7 derived from the image rotation and the line direction.
     */
    void setTextRotation(int rotation);

    boolean isHomeKeyPressed();

    /**
     * Results are cast to ImageView or TextView, so the ids upIcon, downIcon and preview_title
     * must resolve to those types.
     */
    View findViewById(int id);

    boolean isPreviousPreviewState();

    ContentResolver getContentResolver();

    Resources getResources();

    String getString(int resId);

    /**
     * Called with Context.WINDOW_SERVICE, and the result is cast to WindowManager.
     */
    Object getSystemService(String name);

    FinderScreenState getFinderScreenState();

    void startTimeoutTimer(int timeout);

    PreviewScreenState getPreviewScreenState();

    /**
     * Receives 0 with the up/down arrows and 1 with the right/left arrows.
     */
    void setArrowDirectionType(int type);

    Camera getCamera();

    CameraManager getCameraManager();

    /**
     * Its picture size supplies the dimensions passed to recognizeOCR.
     */
    Camera.Parameters getCameraParameters();

    int getRotationType();

    /**
     * This value and getMaxZoomLevel feed the lineDir computation in TextRecognizingState.
     */
    int getZoomLevel();

    void setContentView(int layoutResId);

    int getMaxZoomLevel();

    void refreshView();

    /**
     * Called on user cancel, on pause, and from the error-dialog and low-battery handlers.
     */
    void cancelRecognition();

    int getPreviousState();

    /**
     * Compared with 0 before the recognizing text is flushed.
     */
    int getCurrentState();
}
