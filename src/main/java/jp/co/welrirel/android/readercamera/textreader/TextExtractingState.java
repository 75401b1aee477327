/*
 * Runs one capture-and-extract pass. When the screen is shown, it either starts extraction at once
 * or runs camera autofocus first. It then registers a text-line listener with the camera manager
 * and takes a JPEG at full quality. The JPEG and the extracted lines arrive through two separate
 * callbacks, and each one sets its own arrival flag. Whichever callback arrives second sees both
 * flags set and both results stored in the ReadOutData, and then calls host.changeState(1, 5). A
 * failure in either callback, or an empty result once both have arrived, closes the progress
 * dialog and shows an error dialog. Pressing OK or cancelling that dialog restarts the preview and
 * calls host.changeState(0, 5). Each dialog field is created only while it is null and is set back
 * to null on dismissal, so at most one of each is open at a time.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * TextReaderの画面抽出中状態を処理します。
 */
public class TextExtractingState implements ReaderState {

    /**
     * ログ用タグ
     */
    private static final String TAG = "TextExtractingState";

    /**
     * Acitivtyインタフェース
     */
    private TextStateHost host = null;

    /**
     * 読み上げデータ
     */
    private ReadOutData textData = null;

    /**
     * 抽出中ダイアログ
     */
    private ProgressDialog extractingDialog = null;

    /**
     * エラー表示画面
     */
    private AlertDialog failDialog = null;

    /**
     * テキスト抽出フラグ
     */
    private boolean lineExtracted = false;

    /**
     * 画像取得フラグ
     */
    private boolean jpegTaken = false;

    /**
     * 停止フラグ
     */
    private boolean stopped = false;

    /**
     * 方向アイコンを表示する領域
     */
    private ImageView upArrowIcon = null;

    /**
     * 方向アイコンを表示する領域
     */
    private ImageView downArrowIcon = null;

    /**
     * 方向アイコンを表示する領域
     */
    private TextView previewTitle = null;

    /**
     * エラー画面のOKボタン押下時のリスナ
     */
    private OnClickListener failOkListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            DebugLog.warning(TAG, "mChangeStateToMonitorEvent");
            // Restarts the timeout timer and the preview first, then closes the error dialog, then
            // clears both arrival flags and changes state inside changeToFinder.
            // failCancelListener calls this same method, so a back-cancel of the error dialog
            // follows the same path.
            host.setNoOperationTimeout();

            host.startPreview();

            // エラー画面を閉じる
            dismissFailExtractDialog();

            // 1画面へ遷移
            changeToFinder();
        }
    };

    /**
     * エラー画面のキャンセル時のリスナ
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
     * 抽出中ダイアログのキャンセル時のリスナ
     */
    private OnCancelListener extractingCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "mRecogCancelListener");

            // Every cancel of the progress dialog restarts the timer. Extraction is aborted and
            // the state changed only while the camera manager exists and reports that recognition
            // is running. Otherwise this state is kept.
            host.setNoOperationTimeout();
            if (null != host.getCameraManager() && host.getCameraManager().isRecognitionExecute()) {
                // 抽出を中止
                cancelExtracting();
                // 1画面に移る
                changeToFinder();
            }
        }
    };

    /**
     * オートフォーカス時のコールバック実装
     * CHECKSTYLE:OFF
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
    // CHECKSTYLE:ON
        @Override
        public void onAutoFocus(boolean arg0, Camera arg1) {
            // The focus result argument is never read, so extraction goes ahead whether or not
            // focusing succeeded.
            DebugLog.warning(TAG, "mAutoFocusCallbackEvent");

            // オートフォーカス中フラグオフ
            host.setAutoFocusFlag(false);

            // テキスト抽出
            startExtractText();
        }
    };

    /**
     * テキスト抽出中ダイアログ用キーリスナ
     */
    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "mTextExtractingDialogOnKeyListener onKey");
            // Returning true consumes the key so the error dialog does not act on it. MENU is
            // consumed on key-down, SEARCH on key-up, and the volume and camera keys on both.
            // Every key-down also restarts the timeout timer, and all other keys return false.
            boolean ret = false;

            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                    // タイマーの再起動
                    host.setNoOperationTimeout();

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                            ret = true;
                    }
                    break;

                case KeyEvent.ACTION_UP:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SEARCH:
                            ret = true;
                    }
                    break;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // 音量キー
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    // カメラキー
                    ret = true;
                    break;
            }

            return ret;
        }
    };

    /**
     * 静止画像取得時のコールバック実装
     * CHECKSTYLE:OFF
     */
    public PictureCallback jpegCallback = new PictureCallback() {
        // CHECKSTYLE:ON

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            DebugLog.warning(TAG, "mJpegPictureCallbackEvent start");

            // The flag is set before the data is checked, so even a null JPEG counts as arrived
            // for the two-flag check in textLineCallback.
            jpegTaken = true;

            if (null == camera) {
                DebugLog.warning(TAG, "Jpeg onPictureTaken camera is null");
            }
            if (null != data) {
                DebugLog.warning(TAG, "Jpeg onPictureTaken");

                final CameraManager camMan = host.getCameraManager();
                final Parameters param = host.getCameraParameters();

                //OCR処理
                final WindowManager wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);

                if (null != camMan && null != param) {
                    // Records the display rotation at the moment of capture. TextRecognizingState
                    // later reads it back through getScreenDirAtTextTakepicture to choose how it
                    // computes lineDir.
                    camMan.setScreenDirAtTextTakepicture(wm.getDefaultDisplay().getRotation());
                    // In portrait the picture-size dimensions are passed swapped. For a 1600x1200
                    // picture size, portrait calls recognizeOCR(data, 1200, 1600) and landscape
                    // calls recognizeOCR(data, 1600, 1200).
                    if (host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        camMan.recognizeOCR(data, param.getPictureSize().height, param.getPictureSize().width);
                    } else {
                        camMan.recognizeOCR(data, param.getPictureSize().width, param.getPictureSize().height);
                    }
                }
                // If the JPEG cannot be stored, this is a failure no matter whether the lines have
                // arrived.
                if (textData.setJpegPictureData(data)) {
                    // If the lines have not arrived yet, lineExtracted is false, so neither branch
                    // acts. The decision is then left to textLineCallback when it runs.
                    if (isPreviewChangeEnabled()) {
                        // 次の状態へ遷移:プレビュー
                        changeStateToPreview();
                    } else {
                        // 抽出に成功したがデータが存在しない場合
                        if (lineExtracted && jpegTaken) {
                            DebugLog.warning(TAG, "checkEnableChangePreviewState is false");
                            // チェックNGなのでエラー画面に遷移させる。
                            handleExtractionFailure();
                        }
                    }
                } else {
                    // エラー処理
                    handleExtractionFailure();
                }
            } else {
                DebugLog.warning(TAG, "Jpeg onPictureTaken data is null");

                // エラー処理
                handleExtractionFailure();
            }

            DebugLog.warning(TAG, "mJpegPictureCallbackEvent end");
        }
    };

    /**
     * テキスト抽出結果のコールバック実装
     * CHECKSTYLE:OFF
     */
    public CameraManager.TextLineListener textLineCallback = new CameraManager.TextLineListener() {
     // CHECKSTYLE:ON

        @Override
        public void onTextExtracted(int textlineNum, int imgRot, int lineDir, CameraManager.TextLine[] lines) {
            DebugLog.warning(TAG, "mTextLineCallbackEvent start");

            // Set before validation, so a rejected result still counts as arrived.
            lineExtracted = true;

            // A result is accepted only with at least one line, imgRot from 1 to 4, lineDir 1 or
            // 2, and a non-null array. Anything else fails at once, even if the JPEG has not
            // arrived yet.
            if ((textlineNum > 0)
                    && (imgRot >= 1)
                    && (imgRot <= 4)
                    && (lineDir >= 1)
                    && (lineDir <= 2)
                    && null != lines) {
                DebugLog.warning(TAG, "onTextExtracted is success");

                // 読み上げ設定
                applyRotationAndLineDirection(imgRot, lineDir);

                // 抽出されたテキストデータの退避
                textData.setExtractedTextData(textlineNum, lines);

                // This is the same two-flag check as in jpegCallback. Only the callback that
                // arrives second can move on, or report that the stored data is missing.
                if (isPreviewChangeEnabled()) {
                    // 次の状態へ遷移:プレビュー
                    changeStateToPreview();
                } else {
                    // 抽出に成功したがデータが存在しない場合
                    if (lineExtracted && jpegTaken) {
                        DebugLog.warning(TAG, "checkEnableChangePreviewState is false");
                        // チェックNGなのでエラー画面に遷移させる。
                        handleExtractionFailure();
                    }
                }
            } else {
                DebugLog.warning(TAG, "onTextExtracted:textlineNum" + textlineNum);

                // エラー処理
                handleExtractionFailure();
            }

            DebugLog.warning(TAG, "mTextLineCallbackEvent end");
        }
    };

    /**
     * Constructor.
     * @param hst TextReaderインタフェース
     */
    public TextExtractingState(final TextStateHost hst) {
        // Only the host is stored here. The result holder and views are looked up in
        // initializeState, which must run before any callback fires.
        host = hst;
    }

    /*
     *********************************************************************
     *     Private Method
     *********************************************************************
     */

    /**
     * アイコンを変更する
     * @param type Activityから受け取る方向
     */
    private void changeIconForDirection(final int type) {
        DebugLog.warning(TAG, "changeIconResource moveDirection:" + type);

        // Move direction 0, 3, 5 or 6 selects the up/down arrows, and 1, 2, 4 or 7 selects the
        // right/left arrows. Any other value leaves the icons, the title and the host arrow type
        // unchanged.
        switch (type) {
            case 0 :
            case 3 :
            case 5 :
            case 6 :
                showVerticalArrows();
                break;
            case 1 :
            case 2 :
            case 4 :
            case 7 :
                showHorizontalArrows();
                break;
            default :
                break;
        }
    }

    /**
     * 読み上げのパラメータを設定する
     * @param imgRot 画像回転種別
     * @param lineDir 縦書き横書き種別
     */
    private void applyRotationAndLineDirection(final int imgRot, final int lineDir) {
        DebugLog.warning(TAG, "setImgRotAndLineDir imgRot:" + imgRot + " lineDir;" + lineDir);

        // Produces a text rotation from 0 to 7, equal to 2 times an index plus (lineDir - 1). In
        // landscape the index is imgRot - 1. In portrait imgRot 1, 2, 3, 4 map to index 2, 0, 3,
        // 1. For example, imgRot 1 with lineDir 2 gives 5 in portrait and 1 in landscape.
        if (host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            switch (imgRot) {
                case 1 :
                    if (1 == lineDir) {
                        host.setMoveDirection(4);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(5);
                    }
                    break;
                case 2 :
                    if (1 == lineDir) {
                        host.setMoveDirection(0);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(1);
                    }
                    break;
                case 3 :
                    if (1 == lineDir) {
                        host.setMoveDirection(6);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(7);
                    }
                    break;
                case 4 :
                    if (1 == lineDir) {
                        host.setMoveDirection(2);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(3);
                    }
                    break;
                default :
                	break;
            }
        } else {
            // 画像回転種別ごとに、読み上げのパラメータを設定する
            switch (imgRot) {
                case 1 :
                    if (1 == lineDir) {
                        host.setMoveDirection(0);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(1);
                    }
                    break;
                case 2 :
                    if (1 == lineDir) {
                        host.setMoveDirection(2);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(3);
                    }
                    break;
                case 3 :
                    if (1 == lineDir) {
                        host.setMoveDirection(4);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(5);
                    }
                    break;
                case 4 :
                    if (1 == lineDir) {
                        host.setMoveDirection(6);
                    } else if (2 == lineDir) {
                        host.setMoveDirection(7);
                    }
                    break;
                default :
                	break;
            }
        }
    }

    /**
     * テキスト抽出を中断する。
     */
    private void cancelExtracting() {
        DebugLog.warning(TAG, "cancelExtracting");

        // テキスト抽出を中断
        host.cancelRecognition();

        host.startPreview();

        // 抽出中ダイアログを閉じる
        dismissExtractingDialog();
    }

    /**
     * 1画面へ遷移する
     */
    private void changeToFinder() {
        // Clears both arrival flags so the next pass starts with neither result marked as arrived.
        DebugLog.warning(TAG, "changeToFinder");

        // フラグ初期化
        lineExtracted = false;
        jpegTaken = false;

        // 1画面へ遷移
        host.changeState(0, 5);
    }

    /**
     * テキスト抽出中ダイアログを表示する
     */
    private void showExtractingDialog() {
        DebugLog.warning(TAG, "showExtractingDialog");

        // テキスト抽出中ダイアログ
        if (null == extractingDialog) {
            extractingDialog = DialogHelper.showProgressDialog2(
                    (Context) host,
                    host.getString(R.string.reader_msg_processsing),
                    true,
                    host.getTextExtractingProgressDialogOnKeyListener(),
                    extractingCancelListener);
        }
    }

    /**
     * テキスト抽出中ダイアログを非表示する
     */
    private void dismissExtractingDialog() {
        DebugLog.warning(TAG, "dismissExtractingDialog:" + extractingDialog);

        // Setting the field back to null lets showExtractingDialog create a fresh dialog next
        // time.
        if (null != extractingDialog) {
            extractingDialog.dismiss();
            extractingDialog = null;
        }
    }

    /**
     * プレビュー画面に遷移できるかを確認する。
     * @return true 可、false 不可
     */
    private boolean isPreviewChangeEnabled() {
        boolean ret = true;

        // Returns true only when both flags are set and the ReadOutData holds both the text and
        // the JPEG. As a side effect on success, it updates the arrow icons and the host arrow
        // type before the caller changes state.
        if (lineExtracted && jpegTaken && null != textData.getExtractedTextData()
                && null != textData.getJpegPictureData()) {
            // 矢印の変化
            changeIconForDirection(host.getMoveDirection());
        } else {
            // データが存在しない場合
            ret = false;
        }

        DebugLog.warning(TAG, "checkEnableChangePreviewState:" + ret);

        return ret;
    }

    /**
     * 上下方向のアイコンを表示する
     */
    private void showVerticalArrows() {
        // The three views must already have been looked up in initializeState or
        // onReturnFromBackground. The host arrow type is set to 0 here and to 1 for the horizontal
        // arrows.
        upArrowIcon.setImageResource(R.drawable.ocr_reader_gudekey_preview_up);
        downArrowIcon.setImageResource(R.drawable.ocr_reader_gudekey_preview_down);
        previewTitle.setText(R.string.reader_label_preview_title_arrow_updown);

        host.setPreviewMode(0);
    }

    /**
     * 左右方向のアイコンを表示する
     */
    private void showHorizontalArrows() {
        upArrowIcon.setImageResource(R.drawable.ocr_reader_gudekey_preview_right);
        downArrowIcon.setImageResource(R.drawable.ocr_reader_gudekey_preview_left);
        previewTitle.setText(R.string.reader_label_preview_title_arrow_rightleft);

        host.setPreviewMode(1);
    }

    /**
     * テキスト抽出を開始する。
     */
    private void startExtractText() {
        DebugLog.warning(TAG, "startExtractText start");

        // Hides the first five host views and shows only the sixth for the duration of the
        // extraction.
        host.layoutSetVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

        // テキスト抽出
        try {
            // テキスト抽出実行
            if (null != host.getCameraManager()) {
                // The line listener is registered with argument 0 before the picture is taken, so
                // it is in place when jpegCallback passes the image to recognizeOCR.
                host.getCameraManager().setExtractText(textLineCallback, 0);
            }
            Camera cmr = host.getCamera();
            if (null != cmr) {
                // 静止画像の取得
                Parameters params = cmr.getParameters();

                // 画像ファイルの品質を設定
                params.setJpegQuality(100);

                cmr.setParameters(params);
                // Only a JPEG callback is given; the shutter and raw callbacks are passed as null.
                cmr.takePicture(null, null, jpegCallback);
            }
            DebugLog.warning(TAG, "extractText() OK");

            // 抽出中ダイアログの表示
            showExtractingDialog();

        } catch (IllegalStateException e) {
            // All three handlers do the same thing. The two specific exception types get the same
            // treatment as any other Exception: close the dialog and call
            // showInternalErrorDialog("R0", 1, 0).
            DebugLog.verbose(TAG, e.toString());

            // 抽出中ダイアログを閉じる
            dismissExtractingDialog();

            // エラーコード"R0"を表示しプレビューを開始する
            host.showInternalErrorDialog("R0", 1, 0);
        // CHECKSTYLE:OFF
        } catch (IllegalArgumentException e) {
        // CHECKSTYLE:ON
            DebugLog.verbose(TAG, e.toString());

            // 抽出中ダイアログを閉じる
            dismissExtractingDialog();

            // エラーコード"R0"を表示しプレビューを開始する
            host.showInternalErrorDialog("R0", 1, 0);

        } catch (Exception e) {
            DebugLog.verbose(TAG, e.toString());

            // 抽出中ダイアログを閉じる
            dismissExtractingDialog();

            // エラーコード"R0"を表示しプレビューを開始する
            host.showInternalErrorDialog("R0", 1, 0);
        }


        DebugLog.warning(TAG, "startExtractText end");
    }

    /**
     * エラー画面を表示する
     */
    private void showFailExtractDialog() {
        DebugLog.warning(TAG, "showFailExtractDialog");

        // エラー画面の表示
        if (null == failDialog) {
            // This dialog uses this class's own keyListener, not the host's error-dialog listener.
            // Because of the null check, a second failure does not open a second dialog.
            failDialog = DialogHelper.showErrorDialog2(
                    (Context) host,
                    host.getString(R.string.reader_msg_reading_failure),
                    true,
                    keyListener,
                    failOkListener,
                    failCancelListener);
        }
    }

    /**
     * エラー画面を非表示する
     */
    private void dismissFailExtractDialog() {
        DebugLog.warning(TAG, "dismissFailExtractDialog:" + failDialog);

        if (null != failDialog) {
            failDialog.dismiss();
            failDialog = null;
        }
    }

    /**
     * プレビュー画面に遷移します。
     */
    private void changeStateToPreview() {
        // Closes the progress dialog and clears both flags before handing over, so a later pass
        // starts clean.
        DebugLog.warning(TAG, "changeStateToPreview");

        // 抽出中ダイアログを閉じる
        dismissExtractingDialog();

        // フラグ初期化
        lineExtracted = false;
        jpegTaken = false;

        // 次の状態へ遷移:プレビュー
        host.changeState(1, 5);
    }

    /**
     * エラー処理します。
     */
    private void handleExtractionFailure() {
        // Both callbacks can reach this method. The null checks in the dismiss and show methods
        // keep repeated calls harmless.
        DebugLog.warning(TAG, "failedExtraction");

        // 抽出中ダイアログを閉じる
        dismissExtractingDialog();
        // エラー画面を表示
        showFailExtractDialog();
    }


    /**
     * 状態を初期化します。
     */
    @Override
    public void initializeState() {
        DebugLog.warning(TAG, "initializeState start");

        // Nothing happens when the host is null. The dialog fields are reset to null without being
        // dismissed, so this assumes no dialog from an earlier pass is still open.
        if (null != host) {
            // 結果格納オブジェクトを取得する
            textData = host.getTextData();

            // 方向アイコンを描画する領域を設定する
            upArrowIcon = (ImageView) host.findViewById(R.id.upIcon);
            downArrowIcon = (ImageView) host.findViewById(R.id.downIcon);
            previewTitle = (TextView) host.findViewById(R.id.preview_title);

            extractingDialog = null;
            failDialog = null;

            // フラグ初期化
            lineExtracted = false;
            jpegTaken = false;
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
        DebugLog.warning(TAG, "onHardKeyDown");
        boolean ret = false;

        // Only MENU is consumed; every other key returns false so the caller handles it.
        switch (kc) {
            case KeyEvent.KEYCODE_MENU:
                DebugLog.warning(TAG, "onHardKeyDown KEYCODE_MENU");
                ret = true;
        }
        return ret;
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

        // Drops the references to the host, views, result holder and callbacks. clearStateParts
        // still works after this, because dismissing touches only the dialog fields.
        upArrowIcon = null;
        downArrowIcon = null;
        host = null;
        textData = null;

        shutterCallback = null;
        jpegCallback = null;
        textLineCallback = null;

        failOkListener = null;
        autoFocusCallback = null;
        previewTitle = null;

        failCancelListener = null;
        failOkListener = null;
        extractingCancelListener = null;

        clearStateParts();

        lineExtracted = false;
        jpegTaken = false;
    }

    /**
     * 画面を表示します。
     */
    @Override
    public void showScreen() {
        DebugLog.warning(TAG, "showScreen");

        // Does nothing while the host reports an extraction in progress. If the host is already
        // focused, the focus flag is cleared and extraction starts directly. Otherwise the host is
        // marked as autofocusing, and autoFocusCallback continues the pass.
        if (!host.getAutoFocusFlag()) {
            if ((host.getFocusState() == 1)) {
                host.setFocusState(0);

                // テキスト抽出
                startExtractText();
            } else {
                // オートフォーカス中
                host.setAutoFocusFlag(true);
                host.getCamera().autoFocus(autoFocusCallback);
            }
        }
    }

    /**
     * onResumeが呼び出された時の状態処理を行います。
     */
    @Override
    public void onResume() {
        DebugLog.warning(TAG, "onResume");

        // 1画面へ遷移する
        if (0 == host.getDeleteMode()) {
            textData.deleteRecognizingText();
        }
        changeToFinder();
    }

    /**
     * onPauseが呼び出された時の状態処理を行います。
     */
    @Override
    public void onPause() {
        DebugLog.warning(TAG, "onPause");

        // カメラの解放
        host.releaseCamera2();

        // テキスト抽出中の場合は停止する
        cancelExtracting();

        // エラーダイアログを閉じる
        dismissFailExtractDialog();

    }

    /**
     * view設定後の状態処理を行います。
     */
    @Override
    public void onViewSet() {
        // Any dialog still open when the view is replaced is closed.
        clearStateParts();
    }

    /**
     * エラーダイアログが表示された時の状態処理を行います。
     */
    @Override
    public void onFatalError() {
        // Setting stopped makes a later onReturnFromBackground skip rebinding. Unlike onPause,
        // this does not restart the preview; it clears the result buffer with 0 and closes both
        // dialogs.
        stopped = true;
        host.releaseCamera2();
        host.cancelRecognition();
        DebugLog.warning(TAG, "cancelRecognition()");

        // 返却バッファの消去
        textData.deleteReadOutData(0);
        dismissFailExtractDialog();
        dismissExtractingDialog();
    }

    /**
     * 低バッテリー確認ダイアログが表示された時の状態処理を行います。
     */
    @Override
    public void onLowBattery() {
        DebugLog.warning(TAG, "onLowBattery start");
        // Does the same work as onFatalError, starting with the log line.
        stopped = true;
        host.releaseCamera2();
        host.cancelRecognition();
        DebugLog.warning(TAG, "cancelRecognition()");

        // 返却バッファの消去
        textData.deleteReadOutData(0);
        dismissFailExtractDialog();
        dismissExtractingDialog();
    }

    /**
     * 画面状態を削除する状態処理を行います。
     */
    @Override
    public void clearStateParts() {
        DebugLog.warning(TAG, "clearStateParts");

        dismissExtractingDialog();
        dismissFailExtractDialog();
    }

    /**
     * テキスト抽出中(バックグランド復帰)の状態処理を行います。
     */
    @Override
    public void onReturnFromBackground() {
        // Unless stopped, re-fetches the result holder and the three views by id, then repeats the
        // visibility setup from startExtractText. Extraction is not started again.
        if (!stopped) {
            textData = host.getTextData();

            // 方向表示用のアイコンを設定する
            upArrowIcon = (ImageView) host.findViewById(R.id.upIcon);
            downArrowIcon = (ImageView) host.findViewById(R.id.downIcon);
            previewTitle = (TextView) host.findViewById(R.id.preview_title);

            host.layoutSetVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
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

    /**
     * シャッター音のコールバック実装
     * CHECKSTYLE:OFF
     */
    public ShutterCallback shutterCallback = new ShutterCallback() {
        // CHECKSTYLE:ON
        @Override
        public void onShutter() {
            // Only writes a log entry.
            DebugLog.warning(TAG, "mShutterCallbackEvent");
        }
    };

    /**
     * RAW画像のコールバック実装
     * CHECKSTYLE:OFF
     */
    private PictureCallback rawPictureCallback = new PictureCallback() {
    // CHECKSTYLE:ON
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // Only writes a log entry; the image bytes are ignored.
            DebugLog.warning(TAG, "RawPictureCallback");
        }
    };
}
