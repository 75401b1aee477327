/*
 * One screen of the text reader. TextReader keeps one object per screen and forwards its
 * lifecycle, key, menu, configuration and error events to the current one; a screen that has
 * nothing to do for an event keeps the empty default.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.view.KeyEvent;

/**
 * テキストリーダーの画面状態
 */
public interface ReaderState {

    /**
     * 状態を初期化する
     */
    void initializeState();

    /**
     * 画面を表示する
     */
    void showScreen();

    /**
     * ハードキー押下時の処理を行う
     *
     * @param keyCode キーコード
     * @param event キーイベント
     * @param kind 0:最初のリピート 1:短押し解放 2:押下中 3:最初の押下 4:長押し解放
     * @return 処理した場合true
     */
    boolean onHardKeyDown(int keyCode, KeyEvent event, int kind);

    /**
     * メインメニューを表示する
     */
    void showMainMenu();

    void onResume();

    void onPause();

    void onLowBattery();

    void clearStateParts();

    default void onStop() {
    }

    default void onSleep() {
    }

    default void onDestroy() {
    }

    default void onFatalError() {
    }

    default void onElectricity() {
    }

    default void onNoOperationTimeout() {
    }

    default void onOrientationChanged() {
    }

    default void onHardKeyboardHiddenChanged() {
    }

    default void onFontScaleChanged() {
    }

    default void onStartState() {
    }

    default void onViewSet() {
    }

    default void onReturnFromBackground() {
    }

    default void handleIntent() {
    }

    default void handleString() {
    }

    default void restoreScreen() {
    }

    default void refreshSoftGuideKey() {
    }

    default void refreshViewState() {
    }
}
