/*
 * Declares the callbacks a business-card reader screen receives: error codes, capture start and
 * end, retry, focus and cancel, preview changes, activity lifecycle steps, and back navigation. It
 * also covers raw key, touch and generic motion events. Those event methods return a boolean to
 * their caller, as the matching Android callbacks do.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface ReaderEventListener {
    public void onErrorCode(final int errorcode);

    public void onCaptureStart();

    public void onCaptureDone();

    public void onFinish();

    public void onRetry();

    public void onFocus();

    public void onCancel2();

    public void onPreviewChanged(boolean isResume);

    public void onStart();

    public void onResume();

    public void onReady();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onBack();

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean onKeyLongPress(int keyCode, KeyEvent event);

    public boolean onKeyMultiple(int keyCode, KeyEvent event);

    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onKeyEvent(KeyEvent event);

    public boolean onGenericMotionEvent(MotionEvent event);

    public boolean onTouchEvent(MotionEvent event);
}
