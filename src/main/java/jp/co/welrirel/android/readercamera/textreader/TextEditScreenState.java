/*
 * Lets the user edit the recognized text in an EditText and leave by discarding or by finishing.
 * initializeState copies the text from ReadOutData into savedText and finds the edit field, and
 * showScreen then puts savedText into the field. savedText is later compared with the field to
 * tell whether anything changed: BACK leaves at once with state (3, 8) when nothing changed, and
 * otherwise a question dialog asks before discarding. The finish button leaves with (3, 4), and
 * reloadResources carries typed text over when the layout is inflated again.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * テキストリーダー 編集画面処理クラス.
 * 
 */
public class TextEditScreenState implements ReaderState {
    private TextStateHost screen = null;
    private ReadOutData result = null;
    private EditText editArea = null;
    /**
     * Text at entry to the screen; BACK compares it with the field, and showScreen uses it as the
     * starting text.
     */
    private StringBuffer savedText = new StringBuffer(256);
    private Button finishButton = null;
    private AlertDialog cancelDialog = null;
    /**
     * Set by onSleep and onLowBattery; blocks restoreScreen and onFontScaleChanged until
     * initializeState clears it.
     */
    private boolean interrupted = false;
    

    /**
     * コンストラクタ.
     * 
     * @param screen ホストクラス.
     */
    public TextEditScreenState(TextStateHost screen) {
        this.screen = screen;
    }
    
    /**
     * 拡張機能 絵文字入力機能を有効化.
     * 
     * @param textview TextView.
     */
    private void setAllowEmoji(TextView textview) {
        DebugLog.warning("TextEditScreenState", "setAllowEmoji");
        // getInputExtras(true) creates the extras bundle if needed, and the allowEmoji flag goes
        // there for input methods that read it; a null view is ignored.
        if (textview != null) {
            final String columnAllowEmoji = "allowEmoji";
            Bundle bundle = textview.getInputExtras(true);
            if (bundle != null) {
                /* 入力拡張 絵文字を有効化 */
                bundle.putBoolean(columnAllowEmoji, true);
            }
        }
    }

    /** 編集取消ダイアログ表示. */
    private void showQuestionDialog() {
        DebugLog.warning("TextEditScreenState", "showQuestionDialog");
        // Any open dialog is dismissed first, so cancelDialog holds at most one.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
        // メッセージ作成
        final String editCancelMessage = screen.getString(R.string.reader_msg_cancel_edit);

        // cancelClickListener discards the edit and leaves; dismissListener and cancelListener
        // only close the dialog.
        cancelDialog = DialogHelper.showQuestionDialog2((Context) screen, editCancelMessage,
                true, screen.getDialogOnKeyListener(),
                cancelClickListener, null, dismissListener, cancelListener,
                DialogInterface.BUTTON_NEGATIVE);
    }

    /** 編集取消ダイアログを閉じます. */
    private void dismissQuestionDialog() {
        DebugLog.warning("TextEditScreenState",
                "dismissQuestionDialog");
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }
    
    /** ソフトキーガイド設定. */
    private void setEditSoftGuideKey() {
        DebugLog.warning("TextEditScreenState", "setEditSoftGuideKey");
        // Looks up finish_button on every call, since the layout may have been inflated again, and
        // makes the edit soft-key area visible.
        if (screen != null) {
            /* 完了ボタン リスナー設定 */
            finishButton = (Button) screen.findViewById(R.id.finish_button);
            finishButton.setOnClickListener(finishClickListener);

            // ソフトキーガイドリソース設定
            View softkeyguide = screen
                    .findViewById(R.id.edit_softkeylayout);
            softkeyguide.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * リソース再読み込み処理.
     */
    private void reloadResources() {
        DebugLog.warning("TextEditScreenState", "reloadResources");
        // Inflating the layout again creates a new EditText, so the old reference is kept in
        // oldEditView and its text copied over; without this, edits would be lost on a restore or
        // a font change. editArea must already be set, so initializeState must have run.
        screen.setContentView(R.layout.text_reader_main);
        if (screen.isBlackBackground()) {
            /* タイトルの文字色を変更(青→黒) */
            TextView textView = (TextView) screen.findViewById(R.id.TextEditTitle);
            textView.setTextColor(screen.getResources().getColor(R.color.reader_black));
        }
        EditText oldEditView = editArea;
        editArea = (EditText) screen.findViewById(R.id.TextEditArea);
        setAllowEmoji(editArea);
        editArea.setFocusable(true);
        editArea.requestFocus();
        editArea.setText(oldEditView.getText().toString());
        screen.layoutSetVisibility(View.GONE, View.GONE, View.GONE,
                View.GONE, View.VISIBLE, View.GONE);
        setEditSoftGuideKey();
    }

    @Override
    public void initializeState() {
        DebugLog.warning("TextEditScreenState",
                "initializeState() start");
        if (screen != null) {
            result = screen.getTextData();
            /* タイトルの文字色を変更(青→黒) */
            if (screen.isBlackBackground()) {
                TextView textView = (TextView) screen.findViewById(R.id.TextEditTitle);
                textView.setTextColor(screen.getResources().getColor(R.color.reader_black));
            }

            /* 編集面クリアバッファ クリア */
            if (savedText.length() != 0) {
                savedText.delete(0, savedText.length());
            }
            savedText.append("");
            savedText.append(result.getRecognizingText());

            editArea = (EditText) screen.findViewById(R.id.TextEditArea);
            setAllowEmoji(editArea);

            /* ダイアログ クリア */
            cancelDialog = null;

            /* 動的変更用 フラグ クリア */
            interrupted = false;
            DebugLog.warning("TextEditScreenState",
                    "initializeState() end");
        }
    }

    @Override
    public boolean onHardKeyDown(int keyCode, KeyEvent event, int pushKind) {

        // This local boolean shadows the ReadOutData field; true means the key is consumed.
        boolean result = true;
        DebugLog.warning("TextEditScreenState", "onHardKeyDown() start");
        switch (pushKind) {
        case 0:
            result = false;
            break;
        case 1:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Unchanged text leaves with (3, 8) directly, and changed text asks first;
                // pushKind 4 below does the same.
                if (savedText.toString().equals(editArea.getText().toString())) {
                    this.screen.changeState(3, 8);
                } else {
                    showQuestionDialog();
                }
                break;
            default:

                result = false;
                break;
            }
            break;
        case 2:
            result = false;
            break;
        // For pushKind 3, BACK is consumed with no action; pushKind 2 never consumes a key.
        case 3:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                result = false;
                break;
            }
            break;
        case 4:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (savedText.toString().equals(editArea.getText().toString())) {
                    this.screen.changeState(3, 8);
                } else {
                    showQuestionDialog();
                }
                break;
            default:
                result = false;
                break;
            }
            break;
        default:
            DebugLog.warning("TextEditScreenState",
                    "onHardKeyDown() push Nothing");
            result = false;
            break;
        }

        DebugLog.warning("TextEditScreenState", "onHardKeyDown() end");

        return result;
    }

    /**
     * Nulls the references, listeners and savedText, so the object cannot be used again;
     * clearStateParts still works because it touches only cancelDialog.
     */
    public void releaseState() {
        DebugLog.warning("TextEditScreenState", "releaseState");
        screen = null;
        result = null;
        editArea = null;
        cancelClickListener = null;
        dismissListener = null;
        cancelListener = null;
        finishClickListener = null;
        if (savedText != null) {
            if (savedText.length() != 0) {
                savedText.delete(0, savedText.length());
            }
            savedText = null;
        }
        cancelClickListener = null;
        clearStateParts();
    }

    @Override
    public void showScreen() {
        DebugLog.warning("TextEditScreenState",
                "showScreen() start");

        /* 組み込みエディットボックス セットアップ */
        editArea.setFocusable(true);
        editArea.requestFocus();
        editArea.setText(savedText);

        screen.layoutSetVisibility(View.GONE, View.GONE, View.GONE,
                View.GONE, View.VISIBLE, View.GONE);

        setEditSoftGuideKey();

        DebugLog.warning("TextEditScreenState",
                "showScreen() end");
    }

    @Override
    public void onResume() {
        DebugLog.warning("TextEditScreenState", "onResume");

        /* 編集用画面ソフトキーのセットアップ */
        setEditSoftGuideKey();

        // A dialog still referenced on resume is shown again; showQuestionDialog dismisses the old
        // one first.
        if (cancelDialog != null) {
            showQuestionDialog();
        }

        DebugLog.warning("TextEditScreenState", "onResume()");

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        clearStateParts();
    }

    @Override
    public void onSleep() {
        // The flag is set before the read-out data for sequence 0 is deleted, so later restores
        // leave the screen alone.
        interrupted = true;
        // ダイアログを閉じ、読み取りデータを削除する
        dismissQuestionDialog();
        screen.cancelRecognition();
        result.deleteReadOutData(0);
    }

    @Override
    public void onLowBattery() {
        DebugLog.warning("TextEditScreenState", "onLowBattery() start");
        interrupted = true;
        // ダイアログを閉じ、読み取りデータを削除する
        dismissQuestionDialog();
        screen.cancelRecognition();
        result.deleteReadOutData(0);
        DebugLog.warning("TextEditScreenState", "onLowBattery() end");
    }

    @Override
    public void clearStateParts() {
        DebugLog.warning("TextEditScreenState", "clearStateParts");
        dismissQuestionDialog();
    }

    @Override
    public void restoreScreen() {
        if (!interrupted) {
            reloadResources();
        }
    }

    @Override
    public void refreshSoftGuideKey() {
    }

    @Override
    public void onFontScaleChanged() {
        DebugLog.warning("TextEditScreenState", "onFontScaleChanged");
        if (!interrupted) {
            reloadResources();
        }
    }

    /** サブ画面：編集取消ダイアログ キャンセルクリックリスナー */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning("TextEditScreenState",
                    "mCancelEditTextEvent");
            // 自動復帰イベントをリセット
            screen.setNoOperationTimeout();
            // ダイアログの破棄
            dismissQuestionDialog();
            // Leaves with (3, 8), the same as BACK with unchanged text; the field's text is not
            // passed anywhere.
            screen.changeState(3, 8);
        }
    };

    /** サブ画面：編集取消ダイアログ ダイアログを閉じるリスナー */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning("TextEditScreenState",
                    "dismissQuestionDialogEvent");
            // 自動復帰イベントをリセット
            screen.setNoOperationTimeout();
            // ダイアログの破棄
            dismissQuestionDialog();
        }
    };

    /** サブ画面：編集取消ダイアログ キャンセルリスナー */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // 自動復帰イベントをリセット
            screen.setNoOperationTimeout();
            // ダイアログの破棄
            dismissQuestionDialog();
        }
    };

    /** ソフトキーガイド完了ボタンクリック時の動作. */
    private View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // タイマーリセット
            screen.setNoOperationTimeout();
            // タイマをリスタート
            screen.setNoOperationTimeout();
            // Finishing leaves with (3, 4), and this listener passes no text itself.
            screen.changeState(3, 4);

        }
    };

    @Override
    public void showMainMenu() {
        DebugLog.warning("TextEditScreenState", "createMainMenuList");
        // 何も行わない
    }
}
