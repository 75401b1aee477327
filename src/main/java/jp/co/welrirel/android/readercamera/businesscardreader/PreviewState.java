/*
 * Drives the business-card reader's preview sub-state from the capture start through picture and
 * recognition results, and either moves the reader to state 1 on success or shows a failure
 * dialog. The user's recognize request (on-screen button, soft key message or key press) and the
 * asynchronous capture and recognition callbacks can arrive in either order. subState records
 * which result has already arrived and recogRequested records whether the user has asked for it,
 * so whichever comes second finishes the flow. The fields blocked and the four dialog references
 * are shared with the lifecycle callbacks, which dismiss dialogs and reset the camera helper and
 * OCR session.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.SoftKeyManager;

//----------------------------------------------------------------------------

/**
 * プレビュー状態処理
 *
 */
public class PreviewState implements ReaderEventListener {

    private static final String TAG = "OCR_StatePreview";

    /** 状態フラグ */
    private final int status = 0;
    /** プレビュー状態 */
    // プレビュー開始処理・通常処理
    private static final int SUBSTATE_NORMAL = 0;
    // 撮影中
    private static final int SUBSTATE_TAKEPIC = 1;
    // 撮影終了
    private static final int SUBSTATE_TAKEPIC_OK = 2;
    // 認識成功
    private static final int SUBSTATE_RECOGNIZED_OK = 3;
    // 認識失敗
    private static final int SUBSTATE_RECOGNIZED_NG = 4;

    /**
     * Owning reader; every view lookup, timer, state change and camera or OCR call goes through
     * it, so it must be non-null for every callback except onCaptureStart, which checks it.
     */
    private BusinessCardReader reader = null;
    /**
     * One of the SUBSTATE_ constants. The back key and progress-dialog cancel act in every
     * sub-state except SUBSTATE_TAKEPIC, so they are ignored while a picture is being taken.
     */
    private int subState;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this object, which must have one.
     */
    private final Handler messageHandler;

    private FrameLayout softKeyLayout = null;
    private FrameLayout recognButtonFrame = null;
    private ImageButton recognButton = null;

    /** SoftKeyManager */
    private SoftKeyManager softKeys = null;

    /** ダイアログ */
    // 読み取り中ダイアログ
    private ProgressDialog progressDialog = null;
    // SD保存エラー
    private AlertDialog sdErrorDialog = null;
    // 保留中ダイアログ
    private AlertDialog pendingDialog = null;
    // 認識失敗ダイアログ
    private AlertDialog failureDialog = null;

    /**
     * Holds the result of the last softKeys.setVisible call; while true, key presses are first
     * offered to the SoftKeyManager and the on-screen soft key layout stays hidden.
     */
    private boolean softKeyEnabled = false;
    /**
     * Set when the user asks for recognition and cleared on each capture start; results that
     * arrive while it is false are only recorded in subState, not acted on.
     */
    private boolean recogRequested = false;
    /**
     * Set by onResume, onCaptureDone and onReady and cleared only in onPause; while set, the SD
     * error retry closes the reader and onFinish skips rebuilding the soft keys.
     */
    private boolean blocked = false;

    /** コンストラクタ */
    public PreviewState(BusinessCardReader reader) {
        this.reader = reader;
        subState = SUBSTATE_NORMAL;

        // Routes soft key messages from the SoftKeyManager created in setupView to the same click
        // path as the on-screen recognize button.
        messageHandler = new Handler() {
            /**
             * メッセージ取得
             * 
             * @param msg 取得したメッセージの保持オブジェクト
             */
            @Override
            public void handleMessage(final Message msg) {
                DebugLog.warning(TAG, "PreviewHandler handleMessage:" + msg);
                // Only what 0 with arg1 softkey_center does anything; any other message is logged
                // and dropped.
                switch (msg.what) {
                case 0:
                    // ソフトキー押下
                    switch (msg.arg1) {
                    case R.id.softkey_center:
                        softKeyClickListener.onClick(null);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * エラーダイアログの「完了」リスナー
     */
    private final DialogInterface.OnClickListener failPositiveListener = new DialogInterface.OnClickListener() {
        /**
         * @param dialog ダイアログ
         * @param which 選択ボタン
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "mFailReadPositiveListener onClick");
            // Restarts the no-operation timer, then returns to state 0 through dismissFailView and
            // drops the dialog reference so a later failure can build a new one.
            reader.startNoOperationTimer();
            dismissFailView();
            failureDialog = null;
        }
    };

    /**
     * エラーダイアログの「キャンセル」リスナー
     */
    private final DialogInterface.OnCancelListener failCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * @param dialog ダイアログ
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "mFailReadCancelListener");
            // Cancelling skips the explicit timer restart here, but dismissFailView restarts the
            // timer itself, so both paths end the same way.
            dismissFailView();
            failureDialog = null;
        }
    };

    /**
     * ダイアログ表示中のキー入力処理
     */
    public DialogInterface.OnKeyListener popupKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "mPopupOnKeyListener onKey");
            boolean ret = false;

            // Any key-down while a dialog is showing counts as user activity and restarts the
            // no-operation timer; the search key is consumed only on key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                reader.startNoOperationTimer();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    // レーダーキー
                    DebugLog.warning(TAG, "KEYCODE_SEARCH");
                    ret = true;
                    break;
                default:
                    break;
                }
            }

            // Volume, camera and menu keys fall through to one case and are consumed for every
            // action, so they never reach the screen behind the dialog.
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Vol
            case KeyEvent.KEYCODE_CAMERA:
                // カメラキー
            case KeyEvent.KEYCODE_MENU:
                // メニュー
                ret = true;
                break;
            default:
                break;
            }
            DebugLog.warning(TAG, "KEYCODE_" + keyCode);

            return ret;
        }
    };

    /** 撮影(認識処理)キャンセル処理 */
    private DialogInterface.OnCancelListener recogCancelListener =

    new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "onCancel");

            reader.startNoOperationTimer();

            // Cancelling the reading dialog while SUBSTATE_TAKEPIC is set only restarts the timer;
            // in any other sub-state the capture is stopped and the reader returns to state 0.
            switch (subState) {
            case SUBSTATE_NORMAL:
            case SUBSTATE_TAKEPIC_OK:
            case SUBSTATE_RECOGNIZED_OK:
            case SUBSTATE_RECOGNIZED_NG:
                cancelRecognition();
                break;
            default:
                break;
            }
        }
    };

    /** SD保存エラーダイアログ Positive リスナー */
    private DialogInterface.OnClickListener sdRetryListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Closes the reader only when a blocking event has already happened; otherwise the
            // retry click has no effect here.
            if (blocked) {
                reader.closeReader();
            }
        }
    };

    /** ソフトキーメッセージ取得リスナー */

    private View.OnClickListener softKeyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DebugLog.warning(TAG, "mSoftGuideKey1OnClickListener");
            reader.startNoOperationTimer();
            reader.resetKeyState();
            // Marks the request first so that onReadingSuccess or onReadingFailure, called below
            // or later from a callback, act on the result instead of only recording it.
            recogRequested = true;
            reader.getFinderState().clearSoftGuideKeys(true);
            // The null check makes repeated presses harmless: once the reading dialog exists,
            // further presses only restart the timer and reset key state.
            if (progressDialog == null) {
                progressDialog = DialogHelper.showProgressDialog2(reader, //
                        reader.getString(R.string.reader_msg_reading), //
                        true, //
                        popupKeyListener, recogCancelListener);

                // If a result arrived before the press it is applied now. Example:
                // onRecognized(false) came first, so subState is SUBSTATE_RECOGNIZED_NG and no
                // dialog was shown; this press shows the reading dialog, and onReadingFailure at
                // once replaces it with the failure dialog.
                switch (subState) {
                // ・すでにキャプチャ完了メッセージを受信済み。
                case SUBSTATE_RECOGNIZED_OK:
                    onReadingSuccess();
                    break;
                // ・キャプチャでエラーなどが発生して、エラー
                // メッセージ表示中。
                case SUBSTATE_RECOGNIZED_NG:
                    changeSubState(SUBSTATE_RECOGNIZED_NG);
                    onReadingFailure();
                    break;
                default:
                    // ・キャプチャ完了メッセージの受信待ち
                    break;
                }
            }
        }
    };

    /**
     * 画面構築
     */
    private void setupView() {
        DebugLog.warning(TAG, "setView");
        // Looks up the views that updateSoftGuideKey later shows or hides, so this must run before
        // it.
        softKeyLayout = (FrameLayout) reader.findViewById(R.id.finder_softkeylayout);

        /** プレビューのアイコンを非表示する */
        reader.findViewById(R.id.focus_type).setVisibility(View.GONE);
        reader.findViewById(R.id.picture_light).setVisibility(View.GONE);
        reader.findViewById(R.id.exposure_setting).setVisibility(View.GONE);

        // The button frame starts invisible and not focusable; updateSoftGuideKey makes it visible
        // only when the softKeys soft keys are not in use.
        recognButtonFrame = (FrameLayout) reader.findViewById(R.id.recogn_button_frm);
        if (recognButtonFrame != null) {
            recognButtonFrame.setVisibility(View.INVISIBLE);
        }
        recognButton = (ImageButton) reader.findViewById(R.id.recogn_button);
        if (recognButton != null) {
            recognButton.setFocusable(false);
            recognButton.setOnClickListener(softKeyClickListener);
        }

        // SoftKeyManager 生成
        softKeys = SoftKeyManager.create(messageHandler, 0);
        // A new SoftKeyManager replaces any previous one on each capture start; if creation
        // returns null, every later softKeys call is skipped.
        if (softKeys != null) {
            softKeys.attachToActivity(reader, R.id.ocr_finder);
        }
    }

    /**
     * 撮影中レイアウト消去
     */
    private void hideFinderLayout() {
        RelativeLayout finderLayout = (RelativeLayout) reader.findViewById(R.id.ocr_finder);
        if (finderLayout != null) {
            finderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 撮影キャンセル
     */
    private void cancelRecognition() {
        DebugLog.warning(TAG, "recogCancel");
        // Stops the capture before leaving for state 0 and removes the soft key so the next state
        // starts without the softKeys's keys.
        reader.getCameraController().cancelRecognition();
        hideFinderLayout();
        reader.changeState(0);
        if (softKeys != null) {
            softKeys.removeSoftKey();
        }
    }

    /** 認識NGのダイアログキャンセル */

    private void dismissFailView() {
        DebugLog.warning(TAG, "FailReadCancelView onClick");
        // Drops the captured data and the OCR session before returning to state 0, so the next
        // capture starts from nothing.
        reader.getCameraHelper().releaseMemoryFile();
        reader.getOcrSession().clearResultData();
        reader.startNoOperationTimer();
        reader.changeState(0);

    }

    /**
     * プレビュー画面のソフトキー切り替え
     */
    private void updateSoftGuideKey() {
        DebugLog.warning(TAG, "setPreviewSoftGuideKey");
        // The button can take focus only when the keyboard state is not 2; see isAlternateMode.
        boolean isSerengetiMode = !isAlternateMode();
        ImageButton visibleButton = recognButton;
        reader.getFinderState().clearSoftGuideKeys(false);
        if (softKeys != null) {
            // Finder soft keys are shown only when keyboard state and orientation are both 1; the
            // centre key uses the senior recognize icon on a light background. In every other case
            // the softKeys is hidden and the on-screen button is used instead.
            if (reader.getKeyboardState() == 1
                    && reader.getOrientation() == 1) {
                if (reader.isLightBackground()) {
                    softKeys.setSoftKeyIds( //
                            SoftKeyManager.SoftKeyId.NONE//
                            , SoftKeyManager.SoftKeyId.RECOGNIZE_SENIOR //
                            , SoftKeyManager.SoftKeyId.NONE);
                } else {
                    softKeys.setSoftKeyIds( //
                            SoftKeyManager.SoftKeyId.NONE//
                            , SoftKeyManager.SoftKeyId.RECOGNIZE //
                            , SoftKeyManager.SoftKeyId.NONE);
                }
                // If softKeys is null this block is skipped and softKeyEnabled keeps its earlier
                // value.
                softKeyEnabled = softKeys.setVisible(true);
            } else {
                softKeyEnabled = softKeys.setVisible(false);
            }
        }

        // The soft key layout and the on-screen button are mutually exclusive: softKeys soft keys
        // visible means the layout is hidden, and the other way round.
        if (softKeyLayout != null) {
            if (softKeyEnabled) {
                /** ソフトキーレイアウトを非表示とする */
                softKeyLayout.setVisibility(View.INVISIBLE);
            } else {
                softKeyLayout.setVisibility(View.VISIBLE);

                if (recognButtonFrame != null) {
                    recognButtonFrame.setVisibility(View.VISIBLE);
                }
                if (recognButton != null) {
                    recognButton.setFocusable(isSerengetiMode);
                    recognButton.setFocusableInTouchMode(isSerengetiMode);
                }

            }
            // Focus goes to the recognize button whenever focus is allowed, even if the softKeys
            // soft keys are shown and the button frame is not visible.
            if (isSerengetiMode && visibleButton != null) {
                visibleButton.requestFocus();
            }
        }
    }

    /**
     * ダイアログ消去
     */
    private void dismissAllDialogs() {
        DebugLog.warning(TAG, "dissmisAllDialog");

        // 読み取り中ダイアログ
        if (progressDialog != null) {
            // A dialog that exists but is not showing keeps its reference, so the null checks
            // before showing a dialog will still treat it as present; onPause clears all four
            // fields after calling this.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        // SD保存エラー
        if (sdErrorDialog != null) {
            if (sdErrorDialog.isShowing()) {
                sdErrorDialog.dismiss();
                sdErrorDialog = null;
            }
        }

        // 保留中ダイアログ
        if (pendingDialog != null) {
            if (pendingDialog.isShowing()) {
                pendingDialog.dismiss();
                pendingDialog = null;
            }
        }

        // 認識失敗エラー
        if (failureDialog != null) {
            if (failureDialog.isShowing()) {
                failureDialog.dismiss();
                failureDialog = null;
            }
        }
    }

    /**
     * 読み取り失敗処理
     */
    private void onReadingFailure() {
        DebugLog.warning(TAG, "onReadingFailer");
        // The failure is recorded first, so a recognize request made later finds
        // SUBSTATE_RECOGNIZED_NG and shows the dialog then.
        changeSubState(SUBSTATE_RECOGNIZED_NG);
        // エラーメッセージ
        if (recogRequested) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            if (failureDialog == null) {
                failureDialog =
                        DialogHelper.showErrorDialog2(reader,
                                reader.getString(R.string.reader_msg_reading_failure), true, reader.mPopupOnKeyListener,
                                failPositiveListener, failCancelListener);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 読み取り成功処理
     */
    private void onReadingSuccess() {
        DebugLog.warning(TAG, "onReadingSuccess");
        // If a failure dialog is still open, a late success is discarded: the captured data is
        // cleared and the sub-state stays at failure until the dialog is closed.
        if (failureDialog == null) {

            changeSubState(SUBSTATE_RECOGNIZED_OK);

            // Without a user request the success is only recorded; the click listener later calls
            // this method again and then moves the reader to state 1.
            if (recogRequested) {
                reader.changeState(1);
                if (softKeys != null) {
                    softKeys.removeSoftKey();
                }
            }

        } else {
            reader.getCameraHelper().releaseMemoryFile();
            changeSubState(SUBSTATE_RECOGNIZED_NG);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCaptureStart() {
        if (reader != null) {

            // Removes the previous capture's soft key before setupView creates a new
            // SoftKeyManager.
            if (softKeys != null) {
                softKeys.removeSoftKey();
            }

            // Order matters: setupView fills the view and softKeys fields that updateSoftGuideKey
            // reads, and the sub-state and request flag are reset after the soft keys are set up.
            setupView();
            reader.startNoOperationTimer();
            updateSoftGuideKey();
            changeSubState(SUBSTATE_TAKEPIC);
            recogRequested = false;
        }
    }

    @Override
    public void onErrorCode(int error_code) {
        DebugLog.warning(TAG, "state onSdChangeState : " + error_code);
        switch (error_code) {
        // Error code 1 shows the SD save error only if the reading dialog is showing, replacing
        // it; otherwise the code is only logged.
        case 1:
            // SD保存エラー
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    sdErrorDialog = DialogHelper.showErrorDialog2(reader, //
                            reader.getString(R.string.reader_msg_cannot_save_sd_picture), //
                            true, //
                            reader.mPopupOnKeyListener, sdRetryListener, null);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onPreviewChanged(boolean success) {
        // 何もなし
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.warning(TAG, "onHardKeyDown");
        boolean ret = true;

        // When the softKeys soft keys are visible and the softKeys accepts the key, the key is
        // consumed without going through the switch. Otherwise only centre, back and menu are
        // consumed here, so other keys reach the default handling.
        if (!(softKeyEnabled && softKeys != null && softKeys.checkPressableKey(keyCode, false, event))) {

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                DebugLog.warning(TAG, "KEYCODE_BACK");
                ret = true;
                break;

            case KeyEvent.KEYCODE_MENU:
                DebugLog.warning(TAG, " onHardKeyDown KEYCODE_MENU");
                ret = true;
                break;
            default:
                ret = false;
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // do nothing
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // do nothing
        return false;
    }

    @Override
    public void onPause() {
        blocked = false;
        // ダイアログ（全て）消去
        dismissAllDialogs();
        // Clears every dialog field, including any that dismissAllDialogs left set because they
        // were not showing, so the next show calls build fresh dialogs.
        progressDialog = null;
        pendingDialog = null;
        sdErrorDialog = null;
        failureDialog = null;
        hideFinderLayout();
        // SoftKeyManager破棄
        if (softKeys != null) {
            softKeys.removeSoftKey();
        }

        changeSubState(SUBSTATE_NORMAL);
        reader.stopNoOperationTimer();

    }

    /**
     * サブ状態の遷移処理
     * 
     * @param state ステート
     */
    public void changeSubState(int state) {
        // Accepts any int without checking it; callers pass only the SUBSTATE_ constants.
        DebugLog.warning(TAG, "changeSubState before mSubState = " + subState);
        DebugLog.warning(TAG, "changeSubState after subState = " + state);
        subState = state;
    }

    /**
     * 撮影時処理
     * 
     * @param success 撮影成功
     */
    public void onTakePicture(boolean success) {
        DebugLog.warning(TAG, "onTakePictureOCR");

        // A failed picture leaves the sub-state unchanged; failure is reported through
        // onPictureTaken or onRecognized instead.
        if (success) {
            changeSubState(SUBSTATE_TAKEPIC_OK);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onResume() {
        DebugLog.warning(TAG, "state onLowBattery");
        blocked = true;
        dismissAllDialogs();
        hideFinderLayout();
        // All dialogs are dismissed and the softKeys is hidden before the reader shows its own
        // finishing dialog with the reader's common finish listeners; blocked stays set until the
        // next onPause.
        reader.showLowBatteryDialog(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    public void onPictureTaken(boolean success) {
        DebugLog.warning(TAG, "onPictureTaken");
        if (success) {
            // A successful picture with no memory file counts as a reading failure. With a file,
            // success is applied only once the camera controller reports the capture completed;
            // otherwise nothing changes yet.
            if (reader.getCameraHelper().getMemoryFile() == null) {
                DebugLog.verbose(TAG, "MemoryFile NG on onPictureTaken");
                onReadingFailure();
            } else {
                if (reader.getCameraController().isTakePictureSuccess()) {
                    DebugLog.warning(TAG, "changeState StateResult on onPictureTaken");
                    onReadingSuccess();
                }
            }
        } else {
            DebugLog.warning(TAG, "not success on onRecognized");

            onReadingFailure();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        DebugLog.warning(TAG, "onHardKeyPush");
        boolean isConsumed = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
            // Centre and enter start recognition only when the softKeys soft keys are visible and
            // accept the key; otherwise they are left unconsumed.
            if (softKeyEnabled && softKeys != null && softKeys.checkPressableKey(keyCode, false, event)) {
                softKeyClickListener.onClick(null);
            } else {
                isConsumed = false;
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            DebugLog.warning(TAG, "KEYCODE_ENTER");
            if (softKeyEnabled && softKeys != null && softKeys.checkPressableKey(keyCode, false, event)) {
                softKeyClickListener.onClick(null);
            } else {
                isConsumed = false;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            DebugLog.warning(TAG, "KEYCODE_BACK");
            isConsumed = true;
            // Back is always consumed, but it cancels only outside SUBSTATE_TAKEPIC, the same rule
            // as the reading dialog's cancel listener.
            switch (subState) {
            case SUBSTATE_NORMAL:
            case SUBSTATE_TAKEPIC_OK:
            case SUBSTATE_RECOGNIZED_OK:
            case SUBSTATE_RECOGNIZED_NG:
                cancelRecognition();
                break;
            default:
                break;
            }
            break;
        default:
            DebugLog.warning(TAG, "KEYCODE_OTHER");
            isConsumed = false;
            break;
        }

        return isConsumed;
    }

    @Override
    public void onDestroy() {
        DebugLog.warning(TAG, "state onResume");
        // Returning to the foreground always leaves this state for state 0, hiding the softKeys and
        // removing the soft key, so a new capture start is needed to come back.
        reader.startNoOperationTimer();
        hideFinderLayout();
        reader.changeState(0);
        if (softKeys != null) {
            softKeys.removeSoftKey();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void onRecognized(boolean success) {
        DebugLog.warning(TAG, "onRecognized");
        if (success) {

            // As in onPictureTaken, a successful recognition is applied only after the capture is
            // complete; a failure is reported at once, whether or not the user has asked yet.
            if (reader.getCameraController().isTakePictureSuccess()) {
                onReadingSuccess();
            }
        } else {
            DebugLog.warning(TAG, "not success on onRecognized");
            onReadingFailure();
        }

    }

    @Override
    public boolean onKeyMultiple(int keyCode, KeyEvent event) {
        boolean isConsumed = true;
        DebugLog.warning(TAG, "onHardKeyLongPush");

        // Same key handling as onKeyLongPress: centre and enter go to the recognize click only
        // when the softKeys soft keys accept them, and back cancels outside SUBSTATE_TAKEPIC.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
            if (softKeyEnabled && softKeys != null && softKeys.checkPressableKey(keyCode, false, event)) {
                softKeyClickListener.onClick(null);
            } else {
                isConsumed = false;
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            DebugLog.warning(TAG, "KEYCODE_ENTER");
            if (softKeyEnabled && softKeys != null && softKeys.checkPressableKey(keyCode, false, event)) {
                softKeyClickListener.onClick(null);
            } else {
                isConsumed = false;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            DebugLog.warning(TAG, "KEYCODE_BACK");
            isConsumed = true;
            switch (subState) {
            case SUBSTATE_NORMAL:
            case SUBSTATE_TAKEPIC_OK:
            case SUBSTATE_RECOGNIZED_OK:
            case SUBSTATE_RECOGNIZED_NG:
                cancelRecognition();
                break;
            default:
                break;
            }
            break;
        default:
            DebugLog.warning(TAG, "KEYCODE_OTHER");
            isConsumed = false;
            break;
        }

        return isConsumed;
    }

    @Override
    public void onStart() {
        DebugLog.warning(TAG, "state onPause");
        // Dismisses dialogs and resets the camera helper and OCR session, so no result from an
        // earlier capture is carried over.
        dismissAllDialogs();
        reader.getCameraHelper().releaseMemoryFile();
        reader.getOcrSession().clearResultData();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        DebugLog.warning(TAG, "state onDestroy");
        // Clears the captured data before dismissing dialogs; the OCR session is not reset here.
        reader.getCameraHelper().releaseMemoryFile();
        dismissAllDialogs();
    }

    @Override
    public void onFocus() {
        DebugLog.warning(TAG, "state onFatalError");
        dismissAllDialogs();
    }

    @Override
    public void onCaptureDone() {
        DebugLog.warning(TAG, "state onNoOperation");
        // Marks the state as blocked before closing the reader, so an SD error retry arriving
        // later also closes it.
        blocked = true;
        dismissAllDialogs();
        reader.closeReader();
    }

    @Override
    public void onReady() {
        DebugLog.warning(TAG, "state onElectricity");
        // Same sequence as onResume, but it ends in the reader's fatal error dialog instead
        // of the low battery dialog.
        blocked = true;
        dismissAllDialogs();
        hideFinderLayout();
        reader.showElectricityDialog(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCancel2() {
        DebugLog.warning(TAG, "onOrientationChanged StatePreview");
    }

    @Override
    public void onRetry() {
        // do nothing
    }

    @Override
    public void onBack() {
        DebugLog.warning(TAG, "onMenuSelected");
    }

    @Override
    public void onFinish() {
        DebugLog.warning(TAG, "onHardKeyboardHiddenChanged StatePreview");
        // Rebuilds the soft keys for the current keyboard and orientation unless a blocking event
        // has already hidden the softKeys.
        if (!blocked) {
            updateSoftGuideKey();
        }
    }

    public boolean isAlternateMode() {
        // Keyboard state 2 is the one case where updateSoftGuideKey leaves the recognize button
        // unfocusable.
        return (reader.getKeyboardState() == 2);
    }
}
