/*
 * Declares the events BarcodeReader forwards to its current screen state (finder, result, saved-data
 * list): entering and leaving the state, activity lifecycle steps, window focus, keys by press stage,
 * touches, the options menu, configuration changes, low battery and camera failures.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * バーコードリーダーの画面状態
 */
public interface ReaderState {
    /** 状態に入る */
    public void enter();

    /** 状態から抜ける */
    public void exit();

    /** onResume時の処理 */
    public void onResume();

    /** onPause時の処理 */
    public void onPause();

    /** onDestroy時の処理 */
    public void onDestroy();

    /** ウィンドウフォーカス変更 */
    public void onWindowFocusChanged(boolean hasFocus);

    /** キー押下（リピート0回目） */
    public boolean onKeyPressed(int keyCode, KeyEvent event);

    /** キー長押し（リピート1回目） */
    public boolean onKeyLongPressed(int keyCode, KeyEvent event);

    /** キーダウン */
    public boolean onKeyDown(int keyCode, KeyEvent event);

    /** キーアップ */
    public boolean onKeyUp(int keyCode, KeyEvent event);

    /** タッチイベント */
    public boolean onTouchEvent(MotionEvent event);

    /** メニュー選択 */
    public void onMenuSelected();

    /** 画面回転 */
    public void onOrientationChanged();

    /** フォントスケール変更 */
    public void onFontScaleChanged();

    /** ハードキーボード変更 */
    public void onKeyboardChanged();

    /** 電池残量低下 */
    public void onLowBattery();

    /** カメラ停止 */
    public void onCameraStopped();

    /** カメラエラー */
    public void onCameraError();
}
