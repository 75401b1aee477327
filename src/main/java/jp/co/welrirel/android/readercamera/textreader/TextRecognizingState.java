/*
 * Runs the recognition step. When shown, it hides all host views, derives a rotation type and a
 * lineDir value, starts asynchronous text recognition through the camera manager, and shows a
 * progress dialog. A null result opens an error dialog. A non-null result is stored in the
 * ReadOutData and the state moves on with changeState(2, 6). When the user cancels the progress
 * dialog, recognitionCancelled is set, so a result that arrives later is stored but triggers no
 * dialog or state change. Both that cancel path and the error dialog go through moveToNextState,
 * which picks the target from the host's previous state.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.KeyEvent;
import android.view.View;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * TextReaderの画面認識中状態を処理します。
 */
public class TextRecognizingState implements ReaderState {

    /**
     * ログ用タグ
     */
    private static final String TAG = "TextRecognizingState";

    /**
     * Acitivtyインタフェース
     */
    private TextStateHost host = null;

    /**
     * 読み上げデータ
     */
    private ReadOutData textData = null;

    /**
     * 認識中ダイアログ
     */
    private ProgressDialog recognizingDialog = null;

    /**
     * エラー表示画面
     */
    private AlertDialog failDialog = null;

    /**
     * 文字列認識をキャンセルしたかの判断に使う変数
     */
    private boolean recognitionCancelled = false;

    /**
     * 停止フラグ
     */
    private boolean stopped = false;

    /**
     * 認識中ダイアログのキャンセル時の処理
     */
    private OnCancelListener recognizingCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
            DebugLog.warning(TAG, "mRecogCancelListener");

            // The flag is set only while recognition is running, so a result that arrives after
            // recognition has stopped still triggers the state change.
            host.setNoOperationTimeout();
            if (null != host.getCameraManager() && host.getCameraManager().isRecognitionExecute()) {
                recognitionCancelled = true;
                // 文字列認識を中断
                cancelRecognizing();
                // 次の状態へ遷移する
                moveToNextState();
            }
        }
    };

    /**
     * エラーダイアログのOKボタン押下時のリスナ
     */
    private OnClickListener failOkListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            DebugLog.warning(TAG, "mChangeStateEvent");
            // Unlike the extracting state, this does not restart the preview here. It closes the
            // dialog and lets moveToNextState pick the target.
            host.setNoOperationTimeout();

            // ダイアログを閉じる
            dismissFailRecognizeDialog();
            // 次の状態へ遷移する
            moveToNextState();
        }
    };

    /**
     * エラーダイアログのキャンセル時処理
     */
    private OnCancelListener failCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
            DebugLog.warning(TAG, "mCancelErrorDialogEvent");
            // OKボタン押下時と同じ処理とするため、failOkListenerを利用する
            failOkListener.onClick(arg0, 0);
        }
    };

    /**
     * テキスト認識結果のコールバック実装
     * CHECKSTYLE:OFF
     */
    public CameraManager.TextListener textCallback = new CameraManager.TextListener() {
    // CHECKSTYLE:ON
        @Override
        public void onTextRecognized(final CameraManager.TextItem textItem) {
            // 認識結果を格納
            DebugLog.warning(TAG, "mTextCallbackEvent textItem:" + textItem);

            // 認識に失敗したらエラー画面を表示する。
            if (null == textItem) {
                // After a cancel, a null result produces no error dialog; the cancel path has
                // already decided what happens next.
                if (recognitionCancelled) {
                    DebugLog.warning(TAG, "mRecogCancelListenerEvent == true");
                } else {
                    // 認識中ダイアログを閉じる
                    dismissRecognizingDialog();

                    // 認識失敗のダイアログを表示する。
                    showFailRecognizeDialog();
                }
            } else {
                 // 認識結果を退避
                textData.setRecognizedTextData(textItem);
                // The result is stored even after a cancel; only the dialog dismissal and the
                // state change are skipped.
                if (recognitionCancelled) {
                    DebugLog.warning(TAG, "mRecogCancelListenerEvent == true");
                } else {
                    // 認識中ダイアログを閉じる
                    dismissRecognizingDialog();

                    // 次の状態へ遷移する。
                    changeState(2, 6);
                }
            }
        }
    };

    /**
     * Only the host is stored. initializeState must run before showScreen so that the result
     * holder is available.
     */
    public TextRecognizingState(final TextStateHost hst) {
        host = hst;
    }

    /*
     *********************************************************************
     *     Private Method
     *********************************************************************
     */
    /**
     * 状態を変更する。
     * @param nextState 次の状態
     * @param curState 状態遷移を要求したタイミング
     */
    private void changeState(final int nextState, final int curState) {
        // recognitionCancelled is reset on every call, even for an unknown next state. A next
        // state of 0 flushes recognizing text only when the host's delete mode is 0. States 1
        // and 2 are passed through unchanged, and any other value changes nothing.
        DebugLog.warning(TAG, "nextState:" + nextState + "currentState:" + curState);

        // フラグ初期化
        recognitionCancelled = false;

        //ステートの変化
        switch (nextState) {
            case 0 :
                if (0 == host.getDeleteMode()) {
                    textData.deleteRecognizingText();
                }
                host.changeState(0, curState);
                break;

            case 1 :
                host.changeState(1, curState);
                break;

            case 2 :
                host.changeState(2, curState);
                break;

            default :
                break;

        }
    }

    /**
     * 文字列認識を中断する。
     */
    private void cancelRecognizing() {
        DebugLog.warning(TAG, "cancelRecognizing");
        // Besides stopping recognition, this closes the progress dialog. Unlike the extracting
        // state, it does not restart the preview.
        host.cancelRecognition();
        DebugLog.warning(TAG, "cancelRecognition() OK");

        // 認識中ダイアログを閉じる
        dismissRecognizingDialog();

    }
    /**
     * エラー画面を表示する
     */
    private void showFailRecognizeDialog() {
        DebugLog.warning(TAG, "showFailRecognizeDialog");

        // エラー画面の表示
        if (null == failDialog) {
            // Uses the host's error-dialog key listener. It is created only while the field is
            // null, so repeated failures do not stack dialogs.
            failDialog = DialogHelper.showErrorDialog2(
                    (Context) host,
                    host.getString(R.string.reader_msg_reading_failure),
                    true,
                    host.getDialogOnKeyListener(),
                    failOkListener,
                    failCancelListener);
        }
    }

    /**
     * エラー画面を非表示する
     */
    private void dismissFailRecognizeDialog() {
        DebugLog.warning(TAG, "dismissFailRecognizeDialog:" + failDialog);

        if (null != failDialog) {
            failDialog.dismiss();
            failDialog = null;
        }
    }

    /**
     * 認識中ダイアログを表示する
     */
    private void showRecognizingDialog() {
        DebugLog.warning(TAG, "showRecognizingDialog");

        // Created only while null. Cancelling it goes to recognizingCancelListener.
        if (null == recognizingDialog) {
            recognizingDialog = DialogHelper.showProgressDialog2(
                    (Context) host,
                    host.getString(R.string.reader_msg_reading),
                    true,
                    host.getTextExtractingProgressDialogOnKeyListener(),
                    recognizingCancelListener);
        }
    }

    /**
     * 認識中ダイアログを非表示する
     */
    private void dismissRecognizingDialog() {
        DebugLog.warning(TAG, "dismissRecognizingDialog:" + recognizingDialog);

        if (null != recognizingDialog) {
            recognizingDialog.dismiss();
            recognizingDialog = null;
        }
    }

    /**
     * 次画面へ遷移する
     */
    private void moveToNextState() {
        // A previous state of 2 leads to changeState(2, 7). Any other value, for example 1, leads
        // to changeState(1, 6).
        int pastState = host.getReadOutMode();
        DebugLog.warning(TAG, "changeState previousState:" + pastState);

        if (2 == pastState) {
            changeState(2, 7);
        } else {
            changeState(1, 6);
        }
    }

    /**
     * 状態を初期化します。
     */
    @Override
    public void initializeState() {
        DebugLog.warning(TAG, "initializeState");

        // Nothing happens when the host is null. The dialog fields are cleared without being
        // dismissed.
        if (null != host) {
            //  結果格納オブジェクトを取得する
            textData = host.getTextData();

            recognizingDialog = null;
            failDialog = null;
            recognitionCancelled = false;
            stopped = false;
        }
    }

    /**
     * ハードキーを押された時の処理します。
     * @param kc キーコード
     * @param km キーイベント
     * @param kind どのイベントかの判別用番号
     * @return true:処理済み、false:未処理
     */
    @Override
    public boolean onHardKeyDown(final int kc, final KeyEvent km, final int kind) {
        // 何もしない
        return false;
    }

    /**
     * メインメニュー、サブメニューの設定を初期化します。
     */
    @Override
    public void showMainMenu() {
        DebugLog.warning(TAG, "createMainMenuList");

    }


    /**
     * 状態を開放します。
     */
    public void releaseState() {
        DebugLog.warning(TAG, "releaseState");

        // Drops the references; clearStateParts still works afterward because it uses only the
        // dialog fields.
        recognitionCancelled = false;

        host = null;
        textData = null;

        failOkListener = null;
        recognizingCancelListener = null;

        failCancelListener = null;
        failOkListener = null;

        clearStateParts();
    }

    /**
     * 画面を表示します。
     */
    @Override
    public void showScreen() {
        DebugLog.warning(TAG, "showScreen");

        // プレビュー画像の表示設定
        host.layoutSetVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        // 回転種別を取得
        int rot = host.getRecognizeMode();

        // テキストの方向
        int lineDir;

        // If the screen direction recorded at capture is anything but 1, lineDir is the line
        // count minus the line index; otherwise it is the line index plus 1. With a count of
        // 10 and an index of 3, that gives 7 or 4.
        if (null != host.getCameraManager() && host.getCameraManager().getScreenDirAtTextTakepicture() != 1) {
            lineDir = host.getRecognitionLineNum() - host.getRecognitionLineIndex();
        } else {
            lineDir = host.getRecognitionLineIndex() + 1;
        }

        // 文字列認識開始
        try {
            // ＯＣＲ，文字列認識の実行（非同期）
            if(null != host.getCameraManager()) {
                // Recognition is asynchronous, and its result comes back through textCallback. The
                // dialog is shown only if this call does not throw; any exception closes it and
                // calls showInternalErrorDialog("R0", 1, 0).
                host.getCameraManager().recognizeText(textCallback, rot, lineDir);
            }

            // 認識中ダイアログの表示
           showRecognizingDialog();

        } catch (Exception e) {
            DebugLog.warning(TAG, e.toString());

       // 認識中ダイアログを閉じる
            dismissRecognizingDialog();

            // エラーコード"R0"を表示しプレビューを開始する
            host.showInternalErrorDialog("R0", 1, 0);
        }
    }

    /**
     * onResumeが呼び出された時の状態処理を行います。
     */
    @Override
    public void onResume() {
        DebugLog.warning(TAG, "onResume");
        // Every resume leads to state 0 through changeState, flushing recognizing text first when
        // the delete mode is 0.
        changeState(0, 6);
    }

    /**
     * onPauseが呼び出された時の状態処理を行います。
     */
    @Override
    public void onPause() {
        // カメラの解放
        host.releaseCamera2();

        // 文字列認識中の場合は停止する
        cancelRecognizing();

        // エラーダイアログを閉じる
        dismissFailRecognizeDialog();

        // The preview is restarted last, after the camera has been released, recognition cancelled
        // and both dialogs closed.
        host.startPreview();
    }

    /**
     * view設定後の状態処理を行います。
     */
    @Override
    public void onViewSet() {
        clearStateParts();
    }

    /**
     * エラーダイアログが表示された時の状態処理を行います。
     */
    @Override
    public void onFatalError() {
        // Setting stopped makes onReturnFromBackground do nothing afterward. cancelRecognizing
        // also closes the progress dialog before the result buffer is cleared with 0.
        stopped = true;

        dismissFailRecognizeDialog();
        host.releaseCamera2();
        cancelRecognizing();

        // 返却バッファの消去
        textData.deleteReadOutData(0);

    }

    /**
     * 低バッテリー確認ダイアログが表示された時の状態処理を行います。
     */
    @Override
    public void onLowBattery() {
        // Does the same work as onFatalError.
        stopped = true;
        dismissFailRecognizeDialog();
        host.releaseCamera2();
        cancelRecognizing();

        // 返却バッファの消去
        textData.deleteReadOutData(0);
    }

    /**
     * 画面状態を削除する状態処理を行います。
     */
    @Override
    public void clearStateParts() {
        DebugLog.warning(TAG, "clearStateParts");

        dismissRecognizingDialog();
        dismissFailRecognizeDialog();
    }

    /**
     * テキスト認識中(バックグランド復帰)の状態処理を行います。
     */
    @Override
    public void onReturnFromBackground() {

        // Unless stopped, this only re-hides all six views; recognition is not started again.
        if (!stopped) {

            host.layoutSetVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * This state does nothing for the intent and string hooks of ReaderState.
     */
    @Override
    public void handleIntent() {
        // 何もしない
    }

    @Override
    public void handleString() {
        // 何もしない
    }

    // ここまでインタフェースの実装
}
