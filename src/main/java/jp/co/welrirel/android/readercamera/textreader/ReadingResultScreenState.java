/*
 * Shows the result of a recognition pass as a title line plus the recognized text, and handles
 * keys, dialogs and lifecycle events while it is on screen. initializeState must run before
 * showScreen, because it fetches the ReadOutData and the result TextView from the host. showScreen
 * fills StringBuffers that the other methods share: mainBuffer feeds the view, and labelBuffer
 * holds only the recognized text that Enter or the soft key passes on. A mode menu rebuilds the
 * text for another category, and a question dialog releases the result and moves to state 2. Sleep
 * and low battery discard the data and block later restores.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.link.widget.LinkTextView;

/**
 * テキストリーダー 読みだし結果処理クラス.
 * 
 */
public class ReadingResultScreenState implements ReaderState {
    /**
     * Category indexes passed to getCount and getTextArray of the recognized text data.
     */
    private final int TYPE_TEXT = 0;
    private final int TYPE_PHONE = 1;
    private final int TYPE_EMAIL = 2;
    private final int TYPE_URL = 3;
    private TextStateHost screen = null;
    private ReadOutData result = null;
    private TextView resultView = null;
    /**
     * Full text shown in the result view, the title line, a newline and the recognized text;
     * showScreen appends to it without clearing, so it relies on deleteShowTextData having emptied
     * it first.
     */
    private StringBuffer mainBuffer = new StringBuffer(256);
    /**
     * Only the recognized text, without the title; this is what setShowingTextData and
     * finishWithResult receive.
     */
    private StringBuffer labelBuffer = new StringBuffer(256);
    /**
     * Mode title followed by the bracketed category name that buildLabel appends.
     */
    private StringBuffer titleBuffer = new StringBuffer(256);
    /**
     * Copy of the title-and-text string, shown again when showScreen runs after state 7;
     * changeToReadingData empties it, while deleteShowTextData leaves it alone.
     */
    private StringBuffer resultBuffer = new StringBuffer(256);
    /**
     * Copy of labelBuffer that showScreen puts back into labelBuffer after state 7; only
     * showScreen's rebuild path and releaseState change it.
     */
    private StringBuffer savedBuffer = new StringBuffer(256);
    private Button enterButton = null;
    private AlertDialog questionDialog = null;
    private AlertDialog menuDialog = null;
    /**
     * Set by onSleep and onLowBattery once the data is discarded; while set, restoreScreen and
     * refreshSoftGuideKey do nothing, and only initializeState clears it.
     */
    private boolean interrupted = false;

    /**
     * コンストラクタ.
     * 
     * @param screen ホストクラス.
     */
    public ReadingResultScreenState(TextStateHost screen) {
        this.screen = screen;
    }

    /**
     * 解析文字種毎のラベル文字列生成.
     * 
     * @param label ラベル用文字列.
     * @param element サブ番号.
     * @return 生成されたバッファ.
     */
    private StringBuffer buildLabel(int label, int element) {
        // Appends the bracketed category name to titleBuffer as a side effect and returns a new
        // buffer holding only the first entry of that category's text array. For example, with
        // mode title T, phone label P and first phone entry N, showScreen ends with titleBuffer
        // "T[P]" and mainBuffer "T[P]\nN". Index 0 is read without a check, so the category must
        // have an entry; menuItemListener checks getCount before choosing a mode.
        StringBuffer resultText = new StringBuffer(256);
        String title = screen.getString(label);
        titleBuffer.append("[" + title + "]");
        String[] textstr = result.getRecognizedTextData().getTextArray(element);
        resultText.append(textstr[0]);
        return resultText;
    }

    /**
     * 表示用データを削除し、読み取りデータを削除する.
     */
    private void deleteShowAndReadOutData(int deleteMode) {
        // Clears the display buffers, then asks ReadOutData to drop its data for the given
        // deleteMode; onSleep and onLowBattery pass 0.
        deleteShowTextData();
        result.deleteReadOutData(deleteMode);
    }

    /**
     * メニューを閉じます.
     * 
     * @param dialog 閉じるダイアログ(メニューのダイアログ).
     * @return 常に false.
     */
    private boolean dismissMenuListDialog(DialogInterface dialog) {
        // Always returns false, and no caller uses the value. menuDialog is set to null only when
        // a dialog is passed; menuCancelListener passes the dialog it received rather than
        // menuDialog.
        DebugLog.warning("ReadingResultScreenState", "dismissMenuListDialog dialog:" + dialog);
        if (dialog != null) {
            dialog.dismiss();
            menuDialog = null;
        }
        return false;
    }

    /**
     * モード変更メニューダイアログ表示.
     */
    private void showMenuListDialog() {
        DebugLog.warning("ReadingResultScreenState", "showMenuListDialog");
        // Rows come from the reader_menu_mode_change string array; the overridden getView sets
        // every row enabled each time a row view is produced.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>((Context) screen,
                R.layout.simple_list_item_1_ex, screen.getResources().getStringArray(
                        R.array.reader_menu_mode_change)) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setEnabled(true);
                return view;
            }
        };

        // Keeping the dialog in menuDialog is what lets the MENU key toggle it and lets
        // restoreScreen and clearStateParts find it.
        menuDialog = DialogHelper.showListDialog2((Context) screen,
                R.string.reader_label_menu_title_mode, adapter, true,
                menuKeyListener, menuItemListener, menuCancelListener, null);
    }

    /** 解析解除ダイアログ表示. */
    private void showQuestionDialog() {
        DebugLog.warning("ReadingResultScreenState", "showQuestionDialog");
        // Any open question dialog is dismissed first, so questionDialog holds at most one at a
        // time.
        if (questionDialog != null) {
            questionDialog.dismiss();
            questionDialog = null;
        }
        /* 解析解除ダイアログを表示. */
        String message = screen.getString(R.string.reader_msg_data_release);
        // releaseClickListener carries out the release; cancelClickListener and cancelListener
        // only reset the timer and close the dialog.
        questionDialog = DialogHelper.showQuestionDialog2((Context) screen, message,
                true, screen.getDialogOnKeyListener(),
                releaseClickListener, null, cancelClickListener, cancelListener,
                DialogInterface.BUTTON_NEGATIVE);
    }

    /** 解析解除ダイアログを閉じます. */
    private void dismissQuestionDialog() {
        DebugLog.warning("ReadingResultScreenState",
                "dismissQuestionDialog:" + questionDialog);
        if (questionDialog != null) {
            questionDialog.dismiss();
            questionDialog = null;
        }
    }

    /** ソフトキーガイド設定. */
    private void setSoftGuideKey() {
        DebugLog.warning("ReadingResultScreenState", "setReadingResultSoftGuideKey");
        // Looks up enter_button again on every call, so it picks up the button of a freshly
        // inflated layout.
        if (screen != null) {
            enterButton = (Button) screen.findViewById(R.id.enter_button);
            enterButton.setOnClickListener(enterClickListener);
            enterButton.setFocusable(true);
            // Display mode 1 makes the scroll view and the screen unfocusable and focuses the
            // Enter button; any other mode makes the result text focusable and focuses it.
            if (screen.getHardKeyboardHidden() == 1) {
                screen.findViewById(R.id.ScrollView01).setFocusable(false);
                screen.findViewById(R.id.ReadingResultScreen)
                        .setFocusable(false);
                if (enterButton != null) {
                    enterButton.requestFocus();
                    enterButton.requestFocusFromTouch();
                }
            } else {
                // フォーカスを結果テキストに設定
                screen.findViewById(R.id.ScrollView01).setFocusable(true);
                screen.findViewById(R.id.ReadingResultText).setFocusable(true);
                LinkTextView v = (LinkTextView) screen
                        .findViewById(R.id.ReadingResultText);
                if (v != null) {
                    v.setFocusable(true);
                    v.requestFocus();
                }
            }
        }
    }

    /** 読み取りデータ画面に遷移. */
    private void changeToReadingData() {
        DebugLog.warning("ReadingResultScreenState",
                "changeToReadingData");
        // Hands the recognized text to ReadOutData before the buffers are emptied; in the reverse
        // order labelBuffer would already be empty when passed.
        result.setShowingTextData(labelBuffer);
        deleteShowTextData();
        // resultBuffer is emptied here too, while savedBuffer keeps the last text.
        resultBuffer.delete(0, resultBuffer.length());
        screen.changeState(3, 2);
    }

    /** テキスト保持バッファ全破棄. */
    private void deleteShowTextData() {
        DebugLog.warning("ReadingResultScreenState", "deleteShowTextData");
        labelBuffer.delete(0, labelBuffer.length());
        titleBuffer.delete(0, titleBuffer.length());
        mainBuffer.delete(0, mainBuffer.length());
        DebugLog.warning("ReadingResultScreenState", "deleteShowTextData end----");
    }

    @Override
    public void initializeState() {
        DebugLog.warning("ReadingResultScreenState", "initializeState start");
        // Nothing is set up when screen is null, which is the case after releaseState.
        if (screen != null) {
            result = screen.getTextData();
            mainBuffer.append("");
            labelBuffer.append("");
            titleBuffer.append("");
            resultView = (TextView) screen.findViewById(R.id.ReadingResultText);

            // Recolors the title on the current layout; restoreScreen repeats this because it
            // inflates a new layout.
            if (screen.isBlackBackground()) {
                /* タイトルの文字色を変更(青→黒) */
                TextView textView = (TextView) screen.findViewById(R.id.ReadingResultTitle);
                textView.setTextColor(screen.getResources().getColor(R.color.reader_black));
            }

            // Dialog references and the interrupted flag start fresh on every entry into this
            // state.
            questionDialog = null;
            menuDialog = null;
            interrupted = false;
            DebugLog.warning("ReadingResultScreenState", "initializeState end");
        }
    }

    @Override
    public boolean onHardKeyDown(int keyCode, KeyEvent event, int pushKind) {
        // This local boolean shadows the ReadOutData field of the same name inside this method. It
        // reports whether the key is consumed: true unless a branch sets it false, and pushKind 0
        // or an unknown kind is never consumed.
        boolean result = true;
        DebugLog.warning("ReadingResultScreenState", "onHardKeyDown() start");
        switch (pushKind) {
        case 0:
            result = false;
            break;
        case 1:
            // 短押し
            DebugLog.warning("ReadingResultScreenState", "ON_SHORT_PUSH");
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showQuestionDialog();
                break;
            // ENTER moves to the reading-data screen but still returns false, unlike BACK and
            // MENU, which return true.
            case KeyEvent.KEYCODE_ENTER:
                changeToReadingData();
                result = false;
                break;
            // MENU toggles the mode menu, treating a null menuDialog as closed.
            case KeyEvent.KEYCODE_MENU:
                if (menuDialog == null) {
                    showMenuListDialog();
                } else {
                    dismissMenuListDialog(menuDialog);
                }
                break;
            default:
                DebugLog.warning("ReadingResultScreenState",
                        "onHardKeyDown() keyCode Nothing");
                result = false;
                break;
            }
            break;
        // For pushKind 2, MENU is consumed without any action and every other key passes through.
        case 2:
            // 長押しリピート
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                DebugLog.warning("ReadingResultScreenState",
                        "ON_LONG_REPEAT_PUSH KEYCODE_MENU");
                break;
            default:
                result = false;
                break;
            }
            break;
        // For pushKind 3, BACK and MENU are consumed with no action, and DPAD_CENTER acts like
        // ENTER.
        case 3:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                changeToReadingData();
                result = false;
                break;
            default:
                result = false;
                break;
            }
            break;
        // For pushKind 4, only BACK is handled, opening the same release question as a short
        // press.
        case 4:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showQuestionDialog();
                break;
            default:
                result = false;
                break;
            }
            break;
        default:
            DebugLog.warning("ReadingResultScreenState", "onHardKeyDown() push Nothing");
            result = false;
            break;
        }
        DebugLog.warning("ReadingResultScreenState", "onHardKeyDown() end");
        return result;
    }

    /**
     * Drops every reference, listeners included, and nulls the buffers, so the object cannot be
     * shown again; initializeState does nothing afterwards because screen is null. clearStateParts
     * still works at the end because the dismiss helpers touch only the dialog fields.
     */
    public void releaseState() {
        DebugLog.warning("ReadingResultScreenState", "releaseState");
        screen = null;
        result = null;
        resultView = null;
        releaseClickListener = null;
        cancelClickListener = null;
        cancelListener = null;
        enterClickListener = null;
        menuItemListener = null;
        menuCancelListener = null;
        menuKeyListener = null;
        menuKeyListener = null;
        /* バッファ解放 */
        if (mainBuffer != null) {
            if (mainBuffer.length() != 0) {
                mainBuffer.delete(0, mainBuffer.length());
            }
            mainBuffer = null;
        }
        if (labelBuffer != null) {
            if (labelBuffer.length() != 0) {
                labelBuffer.delete(0, labelBuffer.length());
            }
            labelBuffer = null;
        }
        if (titleBuffer != null) {
            if (titleBuffer.length() != 0) {
                titleBuffer.delete(0, titleBuffer.length());
            }
            titleBuffer = null;
        }
        if (resultBuffer != null) {
            if (resultBuffer.length() != 0) {
                resultBuffer.delete(0, resultBuffer.length());
            }
            resultBuffer = null;
        }
        if (savedBuffer != null) {
            if (savedBuffer.length() != 0) {
                savedBuffer.delete(0, savedBuffer.length());
            }
            savedBuffer = null;
        }
        releaseClickListener = null;
        clearStateParts();
    }

    @Override
    public void showScreen() {
        DebugLog.warning("ReadingResultScreenState", "showScreen start");
        // The previous state decides between showing the saved text again and rebuilding it from
        // ReadOutData.
        int previous = screen.getReadOutMode();
        DebugLog.warning("ReadingResultScreenState",
                "previousState:" + previous);
        String titleStr = null;
        // Coming back from state 7, labelBuffer is refilled from savedBuffer, the view gets
        // resultBuffer, and the mode menu opens again. mainBuffer is appended to rather than
        // replaced, so it must already be empty for it to match the view text.
        if (previous == 7) {
            labelBuffer.delete(0, labelBuffer.length());
            labelBuffer.append(savedBuffer);
            resultView.setText(resultBuffer);
            mainBuffer.append(resultBuffer);

            showMenuListDialog();

        } else {
            // Rebuilds the text; titleBuffer is appended to without clearing, so
            // deleteShowTextData must have emptied it as well.
            titleStr = screen.getString(R.string.reader_label_recognizing_mode);
            titleBuffer.append(titleStr);
            // Mode 0 picks the first category with entries in the order phone, email, URL, text,
            // and appends nothing if all are empty, leaving only the title and a newline. Modes 1
            // to 4 pick text, phone, email and URL without checking counts.
            switch (screen.getRecognizeMode()) {
            case 0:

                if (result.getRecognizedTextData().getCount(TYPE_PHONE) != 0) {
                    labelBuffer.append(buildLabel(R.string.reader_label_phone, TYPE_PHONE));
                } else if (result.getRecognizedTextData().getCount(TYPE_EMAIL) != 0) {
                    labelBuffer.append(buildLabel(R.string.reader_label_email, TYPE_EMAIL));
                } else if (result.getRecognizedTextData().getCount(TYPE_URL) != 0) {
                    labelBuffer.append(buildLabel(R.string.reader_label_url, TYPE_URL));
                } else if (result.getRecognizedTextData().getCount(TYPE_TEXT) != 0) {
                    labelBuffer.append(buildLabel(R.string.reader_label_text, TYPE_TEXT));
                }
                break;
            case 1:
                labelBuffer.append(buildLabel(R.string.reader_label_text, TYPE_TEXT));
                break;
            case 2:
                labelBuffer.append(buildLabel(R.string.reader_label_phone, TYPE_PHONE));
                break;
            case 3:
                labelBuffer.append(buildLabel(R.string.reader_label_email, TYPE_EMAIL));
                break;
            case 4:
                labelBuffer.append(buildLabel(R.string.reader_label_url, TYPE_URL));
                break;
            default:
                DebugLog.warning("ReadingResultScreenState", "showScreen recogMode Nothing");
                break;
            }
            // mainBuffer and resultBuffer get the same title-newline-text string and savedBuffer
            // the text alone, so a later return from state 7 can show it again.
            mainBuffer.append(titleBuffer.toString() + "\n" + labelBuffer.toString());
            savedBuffer.delete(0, savedBuffer.length());
            savedBuffer.append(labelBuffer);
            resultBuffer.delete(0, resultBuffer.length());
            resultBuffer.append(titleBuffer.toString() + "\n" + labelBuffer.toString());
            resultView.setText(mainBuffer);
        }

        // Only the third layout group is made visible, and focus is then set by setSoftGuideKey.
        screen.layoutSetVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE,
                View.GONE, View.GONE);
        setSoftGuideKey();
        DebugLog.warning("ReadingResultScreenState", "showScreen end");
    }

    @Override
    public void onResume() {
        DebugLog.warning("ReadingResultScreenState", "onResume");
        // ReadOutData restores its data only when the recognition sequence is 0; the state change
        // with (0, 2) happens either way.
        if (screen.getRecognitionSequence() == 0) {
            result.appendEmptyText();
        }
        screen.changeState(0, 2);
    }

    @Override
    public void onPause() {
        // Stops processing, closes both dialogs and empties the display buffers before the host
        // clears its recognition data.
        screen.cancelRecognition();
        dismissQuestionDialog();
        dismissMenuListDialog(menuDialog);
        deleteShowTextData();
        screen.deleteReadOutData();
    }

    @Override
    public void onStop() {
        clearStateParts();
    }

    @Override
    public void onSleep() {
        // The flag is set first so that later restoreScreen and refreshSoftGuideKey calls do
        // nothing; the data is then discarded through deleteShowAndReadOutData(0). onLowBattery
        // follows the same steps.
        interrupted = true;
        dismissQuestionDialog();
        dismissMenuListDialog(menuDialog);
        screen.cancelRecognition();
        deleteShowAndReadOutData(0);
    }

    @Override
    public void onLowBattery() {
        DebugLog.warning("ReadingResultScreenState", "onLowBattery start");
        interrupted = true;
        dismissQuestionDialog();
        dismissMenuListDialog(menuDialog);
        screen.cancelRecognition();
        deleteShowAndReadOutData(0);
        DebugLog.warning("ReadingResultScreenState", "onLowBattery end");
    }

    @Override
    public void clearStateParts() {
        // Called by onStop and releaseState; each dismiss does nothing when its dialog is not
        // open.
        DebugLog.warning("ReadingResultScreenState", "clearStateParts");
        dismissQuestionDialog();
        dismissMenuListDialog(menuDialog);
    }

    @Override
    public void restoreScreen() {
        // Inflates the layout again and fills it from mainBuffer, restoring the title color, the
        // soft keys and any open menu.
        if (!interrupted) {
            screen.setContentView(R.layout.text_reader_main);
            resultView = (TextView) screen.findViewById(R.id.ReadingResultText);

            if (screen.isBlackBackground()) {
                /* タイトルの文字色を変更(青→黒) */
                TextView textView = (TextView) screen.findViewById(R.id.ReadingResultTitle);
                textView.setTextColor(screen.getResources().getColor(R.color.reader_black));
            }

            if (enterButton != null) {
                enterButton.requestFocus();
                enterButton.requestFocusFromTouch();
            }
            resultView.setText(mainBuffer);
            screen.layoutSetVisibility(View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE);
            setSoftGuideKey();
            // An open menu is dismissed and shown again so it belongs to the new layout;
            // showMenuListDialog replaces the menuDialog reference.
            if (menuDialog != null) {
                menuDialog.dismiss();
                showMenuListDialog();
            }
        }
    }

    @Override
    public void refreshSoftGuideKey() {
        if (!interrupted) {
            setSoftGuideKey();
        }
    }

    @Override
    public void onFontScaleChanged() {
    }

    /** 解析解除ダイアログ 決定クリックリスナー */
    private DialogInterface.OnClickListener releaseClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Release path: reset the timer, clear the display buffers and the host's recognition
            // data, close the dialog, stop the preview, then hide the result layout before moving
            // to state 2.
            DebugLog.warning("ReadingResultScreenState",
                    "mChangenStateToMonitorEvent");

            // タイマーリセット
            screen.setNoOperationTimeout();
            // 表示データを削除
            deleteShowTextData();

            /* 解析用データを初期化 */
            screen.deleteReadOutData();

            // 解析解除ダイアログを削除
            dismissQuestionDialog();

            /* プレビュー停止 */
            screen.stopPreview();

            // The view is cast to RelativeLayout, so ReadingResultScreen must be a RelativeLayout
            // in the layout.
            final View view = screen.findViewById(R.id.ReadingResultScreen);
            RelativeLayout relativeLayout = (RelativeLayout) view;
            relativeLayout.setVisibility (View.INVISIBLE);

            // ステートモニター画面へ遷移
            screen.changeState(0, 2);
        }
    };

    /** サブ画面：解析解除ダイアログ キャンセルクリックリスナー */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // タイマーリセット
            screen.setNoOperationTimeout();
            // ダイアログのdismiss
            dismissQuestionDialog();
        }
    };

    /** サブ画面：解析解除ダイアログ キャンセルリスナー */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // タイマーリセット
            screen.setNoOperationTimeout();
            // ダイアログのdismiss
            dismissQuestionDialog();
        }
    };

    /** ソフトキーガイドEnterボタンクリック時の動作. */
    private View.OnClickListener enterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // タイマーリセット
            screen.setNoOperationTimeout();
            // タイマをリスタート
            screen.setNoOperationTimeout();
            // When the host asked for a result, only labelBuffer, the text without its title line,
            // is returned; otherwise the flow is the same as ENTER.
            if (screen.isInterceptMode()) {
                screen.finishWithResult(labelBuffer.toString());
            } else {
                /* 読み取りデータ画面に遷移 */
                changeToReadingData();
            }
        }
    };
    
    /** menuItemListener キャンセルリスナー */
    private DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.info("ReadingResultScreenState",
                    "DialogInterface.OnCancelListener#onCancelMenuListDialogEvent");
            // モード選択ダイアログを閉じる
            dismissMenuListDialog(dialog);
        }
    };

    /** メニューのKeyListener. */
    private DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning("ReadingResultScreenState", "onKey");
            boolean consume = false;
            // Any key press on the open menu resets the timer. MENU is consumed on down and closes
            // the menu on up; SEARCH is consumed on up only.
            switch(event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                DebugLog.warning("ReadingResultScreenState", "onKey ACTION_DOWN update timer");
                // 自動復帰イベントをリセット
                screen.setNoOperationTimeout();
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    /* MENUキーは消費する */
                    consume = true;
                    break;
                default:
                    break;
                }
                break;
            case KeyEvent.ACTION_UP:
                DebugLog.warning("ReadingResultScreenState", "onKey keyCode up");
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    DebugLog.warning("ReadingResultScreenState", "onKey close menu");
                    dismissMenuListDialog(menuDialog);
                    consume = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    DebugLog.warning("ReadingResultScreenState", "onKey keyCode KEYCODE_SEARCH");
                    /* サーチキーは消費する */
                    consume = true;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            /* 音量キーは常に消費する */
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                consume = true;
            }

            /* カメラキーは常に消費する */
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                consume = true;
            }
            return consume;
        }
    };

    /** menuItemListener クリックリスナー */
    private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            // The sequence is set to 2 before the category check, so it stays that way even when
            // the chosen category has no entries; the buffers are cleared only before showScreen.
            // 解析シーケンスを更新
            screen.setRecognitionSequence(2);
            // Positions map to categories: 0 text (mode 1), 1 URL (mode 4, index 3), 2 email (mode
            // 3, index 2), 3 phone (mode 2, index 1). An empty category shows a message and leaves
            // the mode unchanged, and the menu closes in every case.
            switch (position) {
            case 0: {
                if (result.getRecognizedTextData().getCount(TYPE_TEXT) == 0) {
                    screen.showMessage(1, 2);
                    break;
                }
                screen.setRecognizeMode(1);
                deleteShowTextData();
                showScreen();
                break;
            }
            case 1: {
                if (result.getRecognizedTextData().getCount(TYPE_URL) == 0) {
                    screen.showMessage(4, 2);
                    break;
                }
                screen.setRecognizeMode(4);
                deleteShowTextData();
                showScreen();
                break;
            }
            case 2: {
                if (result.getRecognizedTextData().getCount(TYPE_EMAIL) == 0) {
                    screen.showMessage(3, 2);
                    break;
                }
                screen.setRecognizeMode(3);
                deleteShowTextData();
                showScreen();
                break;
            }
            case 3: {
                if (result.getRecognizedTextData().getCount(TYPE_PHONE) == 0) {
                    screen.showMessage(2, 2);
                    break;
                }
                screen.setRecognizeMode(2);
                deleteShowTextData();
                showScreen();
                break;
            }
            default:
                break;
            }
            // ダイアログを閉じる
            dismissMenuListDialog(menuDialog);
        }
    };

    @Override
    public void showMainMenu() {
        DebugLog.warning("ReadingResultScreenState", "createMainMenuList");
        // Opens the mode menu only when none is open, so repeated calls never stack dialogs.
        if (menuDialog == null) {
            showMenuListDialog();
        }
    }
}
