/*
 * Shows the recognized text, capped at 256 characters, with links made clickable, and routes keys,
 * menu picks, link taps and the register button to the host or to other apps through the host's
 * startAnotherActivity. The host is a TextStateHost that is also cast to Context, so it must be
 * both.
 * initializeState must run before showScreen or any other callback, and releaseState nulls the
 * host and most listeners, so nothing may be called after it. Each of questionDialog, errorDialog
 * and menuDialog holds at most one open dialog and is set back to null when dismissed. menuState
 * and menuShowing follow menuDialog. The register button either saves the text as a file and hands
 * it to a note app, or copies it to the clipboard.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.common.provider.ContentsUris;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.link.span.LinkClickListener;
import jp.co.welrirel.android.readercamera.ui.link.span.Linkifier;
import jp.co.welrirel.android.readercamera.ui.link.widget.LinkTextView;

/**
 * 認識データ表示画面のクラス
 */
public class ReadingDataScreenState implements ReaderState {

    /**
     * ログ用タグ
     */
    private static final String TAG = "ReadingDataScreenState";

    /**
     * ゼロを意味する定数
     */
    private final int ZERO_VALUE = 0;

    /**
     * 1を意味する定数
     */
    private final int ONE_VALUE = 1;

    /**
     * インデックス用のゼロを意味する定数
     */
    private final int ZERO_INDEX = 0;

    /**
     * インデックス用の1を意味する定数
     */
    private final int ONE_INDEX = 1;

    /**
     * インデックス用の2を意味する定数
     */
    private final int TWO_INDEX = 2;

    /**
     * ホスト画面のインスタンス
     */
    private TextStateHost hostScreen = null;

    /**
     * 読み上げデータ
     */
    private ReadOutData readOutData = null;

    /**
     * 表示領域
     */
    private TextView textView = null;
    
    /**
     * 編集領域
     */
    private EditText textEditArea = null;

    /**
     * リンク表示領域
     */
    private LinkTextView linkTextView = null;
    
    /**
     * xml内に記載されたリンクビュータッチイベント
     */
    private final View.OnTouchListener linkTouchListener = new View.OnTouchListener() {
        // checkLinkFocus registers this on the scroll view. A touch there moves focus to the link
        // view on ACTION_DOWN. Returning false leaves the event unconsumed, so the scroll view
        // still handles the touch itself.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.warning(TAG, "mLinkTextViewTouchListener on Touch :" + event);
            if(event != null){
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DebugLog.warning(TAG, "--mLinkTextViewTouchListener MotionEvent.ACTION_DOWN");
                    // The null check covers touches that arrive after releaseState has cleared
                    // linkTextView.
                    if (linkTextView != null) {
                        linkTextView.requestFocus();
                        linkTextView.requestFocusFromTouch();
                    }
                    break;
                default:
                    break;
                }
            }
            return false;
        }
    };

    /**
     * 登録ボタン
     */
    private Button registerButton = null;

    /**
     * UPキーが押されたか
     */
    private boolean upKeyPressed = false;
    
    /**
     * ノートパッド保存処理中かどうか
     */
    private boolean notepadSaving = false;

    /**
     * メモ帳アプリとの連携の有効無効フラグ
     */
    private boolean notepadEnabled = false;
    
    /**
     * 辞書機能との連携の有効無効フラグ
     */
    private boolean dictionaryEnabled = false;
    
    /**
     * 辞書を選択する機能の有効無効フラグ
     */
    private boolean selectDictionaryEnabled = false;

    /**
     * メニューを表示しているかどうかを判断する
     */
    private boolean menuShowing = false;
    
    /**
     * リソース解放中かどうか
     */
    private boolean released = false;

    /**
     * トースト
     */
    private Toast toast = null;

    /**
     * 設問用ダイアログのインスタンス
     */
    private AlertDialog questionDialog = null;

    /**
     * 汎用エラーダイアログのインスタンス
     */
    private AlertDialog errorDialog = null;

    /**
     * メニュー表示用ダイアログのインスタンス
     */
    private AlertDialog menuDialog = null;

    /**
     * 編集用テキストバッファ
     */
    private StringBuffer textBuffer = new StringBuffer(256);

    /**
     * メニューの状態
     */
    private MenuState menuState = MenuState.NONE;
    
    /**
     * メニューアイテムの種類
     */
    private MenuItem2[] menuItems = new MenuItem2[]
        {MenuItem2.NONE, MenuItem2.NONE, MenuItem2.NONE, MenuItem2.NONE, MenuItem2.NONE};
    
    /**
     * 設問ダイアログ・エラーダイアログのキーリスナ
     */
    private DialogInterface.OnKeyListener questionDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "mReadingDataDialogOnKeyListener onKey");
            // The question and error dialogs share this listener. Returning true consumes the key:
            // MENU on press, SEARCH on release, and the volume and camera keys on either action.
            // The dialog's default key handling is therefore skipped for them.
            boolean bRet = false;
            // キーイベント判定
            int act = event.getAction();
            // Any key press while a dialog is open restarts the screen-saver timer; releases do
            // not.
            if (KeyEvent.ACTION_DOWN == act) {
                DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                // スクリーンセーバ表示督促タイマーを更新
                hostScreen.setNoOperationTimeout();
                if (KeyEvent.KEYCODE_MENU == keyCode) {
                    // メニューキーはKEYCODE_UP処理させないためtrueを返却する
                    bRet = true;
                }
            } else if (KeyEvent.ACTION_UP == act) {
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    // 検索キーはKEYCODE_UP処理させないためtrueを返却する
                    bRet = true;
                }
            }
            // 音量大小ｷｰの場合
            if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
                    || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
                bRet = true;
            }
            // カメラキーの場合
            else if (KeyEvent.KEYCODE_CAMERA == keyCode) {
                bRet = true;
            }
            return bRet;
        }
    };

    /**
     * エラーダイアログ_OKクリック
     */
    private DialogInterface.OnClickListener errorPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // OK only closes the error dialog. The text and screen are left as they are, so the
            // register button can be pressed again.
            DebugLog.warning(TAG, "mErrorDialogPositiveEvent");
            // スクリーンセーバ表示督促タイマーを更新
            hostScreen.setNoOperationTimeout();
            // OKクリック処理
            dismissErrorDialog();
        }
    };

    /**
     * エラーダイアログ_キャンセル
     */
    private DialogInterface.OnCancelListener errorCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling with back takes the same path as OK. The 0 passed as the button id does
            // not matter, because errorPositiveListener ignores both arguments.
            DebugLog.warning(TAG, "mCancelErrorDialogEvent");
            // OKクリックと同じ処理を行う
            errorPositiveListener.onClick(dialog, 0);
        }
    };

    /**
     * 設問イベントOKクリック
     */
    private DialogInterface.OnClickListener monitorChangeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The order of steps is fixed: the read-out data is cleared first, then the dialog is
            // closed, and last hideScreen hands control back to the host through cleanDisplay
            // and changeState(0, 3).
            DebugLog.warning(TAG, "mChangeStateToMonitorEvent:onClick() start");
            // スクリーンセーバ表示督促タイマーを更新
            hostScreen.setNoOperationTimeout();
            // 読み出しデータの削除
            clearReadOutData();
            dismissQuestionDialog();
            hideScreen();
            DebugLog.warning(TAG, "mChangeStateToMonitorEvent:onClick() end");
        }
    };

    /**
     * 設問イベントキャンセルクリック
     */
    private DialogInterface.OnClickListener questionNegativeListener = new DialogInterface.OnClickListener() {
        // Declining the question only closes the dialog, and the text stays on screen.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // スクリーンセーバ表示督促タイマーを更新
            hostScreen.setNoOperationTimeout();
            dismissQuestionDialog();
        }
    };

    /**
     * 設問イベントキャンセル
     */
    private DialogInterface.OnCancelListener questionCancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling the question with back behaves exactly like declining it.
        @Override
        public void onCancel(DialogInterface dialog) {
            // スクリーンセーバ表示督促タイマーを更新
            hostScreen.setNoOperationTimeout();
            dismissQuestionDialog();
        }
    };

    /**
     * リンク関係
     */
    // リンククリックイベント
    private LinkClickListener linkClickListener = new LinkClickListener() {
        // LinkTextView passes in the URL of the tapped span. handleLinkClick then picks the app
        // from the scheme the URL contains.
        @Override
        public void onLinkClick(View v, String url) {
            DebugLog.warning(TAG, "mLinkClickEvent");
            handleLinkClick(url);
        }
    };
    
    /**
     * ReadingData用ソフトガイドキー登録クリック
     */
    private View.OnClickListener softGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.warning(TAG, "mSoftGuideKeyRegisterOnClickListener");
            // スクリーンセーバ表示督促タイマーを更新
            hostScreen.setNoOperationTimeout();
            boolean bRet;
            // initializeState and onResume both set notepadEnabled to true, so after
            // initialization the notepad branch is the one that runs. copyAllText is used only
            // when the flag is false.
            if (notepadEnabled) {
                // ノートアプリ連携
                bRet = registerNotepad(readOutData.getRecognizingText().toString());
                // registerNotepad also returns true when a save is already in progress, so a
                // repeated click shows no error. A false result covers encoding errors, too little
                // free space, and write or close failures.
                if (!bRet) {
                    notepadSaving = false;
                    showErrorDialog();
                }
            } else {
                // 切り替わるため、クリップボードコピーで対応
                copyAllText();
            }
        }
    };
    
    /**
     * mLinkTextViewOnFocusChangeListener 処理
     */
    private View.OnFocusChangeListener linkFocusChangeListener = new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            DebugLog.warning(TAG, "mLinkTextViewOnFocusChangeListener hasFocus" + hasFocus);
            if (hasFocus) {
                // softGuideKeyListener sets upKeyPressed when DPAD_UP is pressed on the register
                // button. When that move brings focus into the link view, the last link gets focus
                // instead of the first. The flag is then cleared so that later focus gains behave
                // normally.
                if (upKeyPressed == true) {
                    linkTextView.selectLastLink();
                    // UPキーが押された時のみ処理を実行したい
                    upKeyPressed = false;
                }
            }
        }
    };

    /**
     * ReadingData用ソフトガイドキー設定処理
     */
    private View.OnKeyListener softGuideKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // This listener only records DPAD_UP presses and returns false. The button's normal
            // focus movement still runs, and that movement may land in the link view and fire
            // linkFocusChangeListener.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    upKeyPressed = true;
                }
            }
            return false;
        }
    };

    /**
     * 辞書アプリ選択肢のイベントハンドラー
     */
    private AdapterView.OnItemClickListener dictionaryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The position goes straight to launchDictionary, so the order of
            // R.array.reader_menu_search_dictionary must match its modes. Position 0 launches the
            // first action and 1 the second. Any other position builds an intent but launches
            // nothing.
            DebugLog.warning(TAG, "onReadingDataSelectAppMenuEvent");
            // 辞書アプリ外部アプリ起動処理
            launchDictionary(position);
            // メニューを閉じる
            dismissMenuDialog();
        }
    };

    /**
     * メニュー選択肢キャンセルイベント
     */
    private DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.info(TAG
                    , "DialogInterface.OnCancelListener#onCancelMenuListDialogEvent");
            // Cancelling the main menu resets menuDialog, menuState and menuShowing through
            // dismissMenuDialog.
            dismissMenuDialog();
        }
    };

    /**
     * メニュー表示イベントオンキーリスナ
     */
    private DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "onKey");
            // This key handling serves both menu dialogs. Like questionDialogKeyListener, it
            // restarts the screen-saver timer on every press and swallows the volume and camera
            // keys. Here, though, releasing MENU inside the dialog closes the menu.
            boolean bRet = false;

            // キーイベント判定
            int act = event.getAction();
            if (KeyEvent.ACTION_DOWN == act) {
                DebugLog.warning(TAG, "onKey ACTION_DOWN update timer");
                // スクリーンセーバ表示督促タイマーを更新
                hostScreen.setNoOperationTimeout();
                if (KeyEvent.KEYCODE_MENU == keyCode) {
                    // メニューキーはKEYCODE_UP処理させないためtrueを返却する
                    bRet = true;
                }
            } else if (KeyEvent.ACTION_UP == act) {
                DebugLog.warning(TAG, "onKey keyCode up");
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    DebugLog.warning(TAG, "onKey close menu");
                    dismissMenuDialog();
                    bRet = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    DebugLog.warning(TAG, "onKey keyCode KEYCODE_SEARCH");
                    bRet = true;
                    break;
                default:
                    break;
                }
            }
            // 音量大小ｷｰの場合
            if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode)
                    || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
                bRet = true;
            }
            // カメラキーの場合
            else if (KeyEvent.KEYCODE_CAMERA == keyCode) {
                bRet = true;
            }

            return bRet;
        }
    };

    /**
     * メニュー表示イベントダイアログ消去処理
     */
    private DialogInterface.OnDismissListener menuDismissListener = new DialogInterface.OnDismissListener() {

        // Left empty. All menu cleanup happens in dismissMenuDialog, which is what every caller
        // uses to close the menu.
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Do nothing
        }
    };

    /**
     * 辞書ダイアログキャンセル時のリスナー
     */
    private DialogInterface.OnCancelListener dictionaryCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Backing out of the dictionary list returns to the main menu. The list is dismissed
            // first so that showMenuDialog does not overwrite menuDialog while the old dialog is
            // still open.
            dismissMenuDialog();
            showMenuDialog(MenuState.MAIN);
        }
    };

    /**
     * メニュー選択肢のイベントハンドラー
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            DebugLog.warning(TAG, "onReadingDataMenuEvent");
            // menuItems maps a list position back to its action. createMainMenuList fills it at
            // the same index at which it adds each label, so position N is always the Nth label
            // shown.
            switch (menuItems[position]) {
            case MENU_SEARCH_DICTIONARY: {
                // 辞書機能
                dismissMenuDialog();
                // selectDictionaryEnabled is set to true in initializeState and onResume. When it
                // is set, a second list lets the user pick a dictionary. Otherwise mode 1 is
                // launched directly.
                if (selectDictionaryEnabled) {
                    // 辞書選択メニュー表示
                    showMenuDialog(MenuState.SELECT_DICTIONARY);
                } else {
                    // XMDF辞書起動
                    launchDictionary(ONE_INDEX);
                }
            }
                break;
            // appendReadOutData hands over to another host state through changeState before the
            // menu is closed.
            case MENU_EDIT_TEXT: {
                // 編集
                appendReadOutData();
                dismissMenuDialog();
            }
                break;
            case MENU_COPY_ALL: {
                // 全文コピー
                copyAllText();
                dismissMenuDialog();
            }
                break;
            // The two read branches differ in order. READ_NEXT sets the delete mode to 1 before
            // calling deleteReadOutData(1). READ_ADD first appends a newline to the recognized
            // text, then calls deleteReadOutData(1), then sets the delete mode. Both then hide the
            // screen and close the menu.
            case MENU_READ_NEXT: {
                // 続きを読み上げ
                hostScreen.setDeleteMode(ONE_VALUE);
                readOutData.deleteReadOutData(ONE_VALUE);
                // 表示モード解除
                hideScreen();
                dismissMenuDialog();
            }
                break;
            case MENU_READ_ADD: {
                readOutData.getRecognizingText().append("\n");
                readOutData.deleteReadOutData(ONE_VALUE);
                hostScreen.setDeleteMode(ONE_VALUE);
                // 表示モード解除
                hideScreen();
                dismissMenuDialog();
            }
                break;
            default:
                break;
            }

        }
    };

    /**
     * 
     * コンストラクタ
     * 
     * @param screen ホスト画面
     */
    public ReadingDataScreenState(TextStateHost screen) {
        // The constructor only stores the host. Views and data are looked up later in
        // initializeState, so the object cannot be used until that runs.
        hostScreen = screen;
    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#initializeState()
     */
    @Override
    public void initializeState() {
        DebugLog.warning(TAG, "initializeState start");
        // Without a host nothing can be looked up, so every field keeps its default value.
        if (hostScreen == null) {
            return;
        }

        // データの取得
        readOutData = hostScreen.getTextData();
        
        // ブラックモードの場合色の変更
        if(hostScreen.isBlackBackground()){
        	// In black mode only the title colour changes. reloadResources repeats this lookup
        	// because setContentView replaces the view.
        	TextView title = (TextView)hostScreen.findViewById(R.id.ReadingDataTitle);
        	title.setTextColor(((Context) hostScreen).getResources().getColor(R.color.reader_black));
        }

        {
            // 辞書連携
            selectDictionaryEnabled = true;
            // Both dictionary flags, and notepadEnabled below, are fixed to true here. onResume
            // forces them to true again and rebuilds an open menu if any of them had been false.
            dictionaryEnabled = true;
        }

        // ノートパッド呼び出し可能判定
        notepadEnabled = true;
        textEditArea = (EditText) hostScreen.findViewById(R.id.TextEditArea);

        // 読み上げテキスト表示
        textView = (TextView) hostScreen.findViewById(R.id.ReadingDataText);

        // ストリングバッファ生成
        textBuffer = new StringBuffer(256);
        // 自動リンク対応設定
        linkTextView = (LinkTextView) hostScreen.findViewById(R.id.ReadingDataText);
        // linkTextView is the same view as textView, since both come from R.id.ReadingDataText.
        // hideScreen uses the TextView field, while the link and focus code uses this one.
        linkTextView.setOnLinkClickListener(linkClickListener);

        // LinkMovementMethod lets the spans added by Linkifier receive clicks and key traversal.
        // Long-click on the view is turned off.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkTextView.setLongClickable(false);

        // メモ帳保存中かどうかフラグで管理
        notepadSaving = false;

        //ボタンインスタンスの取得
        registerButton = (Button) hostScreen.findViewById(R.id.reg_button);
        // リスナの登録
        if (registerButton != null) {
            // This matches the setup in setSoftGuideKey, which repeats it each time the layout may
            // have been rebuilt.
            registerButton.setOnClickListener(softGuideClickListener);
            registerButton.setOnKeyListener(softGuideKeyListener);
            registerButton.setFocusable(true);
            // メモ帳連携可能か？
            if (notepadEnabled) {
                registerButton.setText(R.string.reader_label_notepad);
            } else {
                registerButton.setText(R.string.reader_label_copy_all);
            }
        }

        // linkFocusChangeListener depends on upKeyPressed, which is set by the key listener just
        // attached to the register button.
        linkTextView.setOnFocusChangeListener(linkFocusChangeListener);
        // ダイアログ
        questionDialog = null;
        // These dialog references are reset without being dismissed, so any dialog from an earlier
        // run must already be closed. errorDialog is not reset here.
        menuDialog = null;
        toast = null;
        
        // Clearing released re-enables onOrientationChanged, onFontScaleChanged and
        // refreshViewState after an earlier onDestroy or onLowBattery.
        released = false;

        DebugLog.warning(TAG, "initializeState end");

    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#onHardKeyDown(int, KeyEvent, int)
     */
    @Override
    public boolean onHardKeyDown(int keyCode, KeyEvent event, int pushKind) {
        DebugLog.warning(TAG, "onHardKeyDown start");

        boolean bRet = false;

        // The method returns whether the key was consumed, and pushKind decides which keys this
        // screen takes. With 0 it takes none. With 3 it takes MENU and BACK, and it takes DPAD_UP
        // only when it moves to an earlier link. With 4, BACK opens the question dialog. With 1,
        // BACK does the same and MENU toggles the menu. With 2 it takes only MENU.
        switch (pushKind) {
        case 0:
            // Do nothing
            break;
        case 3:
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // リンクがあればリンクアクティブ
                    LinearLayout dataScreenLayout = (LinearLayout) hostScreen.findViewById(R.id.DataScreen);
                    // The key counts as link navigation only when the text view is the focused
                    // child of DataScreen. If isLinkSelected returns false, bRet stays false
                    // and the key is left for normal focus movement.
                    if (dataScreenLayout != null) {
                        View childView = dataScreenLayout.getFocusedChild();
                        if (childView != null) {
                            switch (childView.getId()) {
                                case R.id.ReadingDataText:
                                    // リンクかどうかで画面イベントのスタートが変わるため判断して実行
                                    if (linkTextView.isLinkSelected()){
                                        // リンクあり
                                        bRet = true;
                                    }
                                    break;
                                default:
                                    bRet = false;
                                    break;
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    bRet = true;
                    break;
                case KeyEvent.KEYCODE_BACK:
                    bRet = true;
                    break;
                default:
                    break;
            }
            break;
        case 4:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // Any pending toast is cancelled and dropped before the question dialog opens.
                showQuestionDialog();
                bRet = true;
                break;
            default:
                break;
            }

            break;
        case 1:
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                showQuestionDialog();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                // メニュー表示イベント実行
                if (menuDialog == null) {
                    showMenuDialog(MenuState.MAIN);
                } else {
                    dismissMenuDialog();
                }
                bRet = true;
                break;
            default:
                DebugLog.warning(TAG, "onHardKeyDown keyCode Nothing");
                break;
            }
            break;
        case 2:
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                bRet = true;
                break;
            default:
                break;
            }
            break;
        default:
            DebugLog.warning(TAG, "onHardKeyDown push Nothing");
            break;
        }

        DebugLog.warning(TAG, "onHardKeyDown end");

        return bRet;
    }

    /**
     * 状態の解放
     */
    public void releaseState() {
        // Tears the state down: the host, data, views and most listeners become null, and the edit
        // buffer is emptied. No other method may be called on this object afterwards.
        DebugLog.warning(TAG, "releaseState");

        // 各メンバの初期化
        hostScreen = null;
        readOutData = null;
        textView = null;
        textEditArea = null;

        monitorChangeListener = null;

        linkTextView = null;

        questionNegativeListener = null;
        questionCancelListener = null;

        linkClickListener = null;

        softGuideClickListener = null;
        menuItemClickListener = null;
        menuCancelListener = null;
        menuKeyListener = null;
        menuDismissListener = null;
        
        // The buffer is emptied before the reference is dropped. From here on, appendReadOutData
        // and reloadResources would find no buffer or host.
        if (textBuffer != null) {
            if (textBuffer.length() != 0) {
                textBuffer.delete(0, textBuffer.length());
            }
            textBuffer = null;
        }
        
        // メモ帳保存中かどうかフラグで管理
        notepadSaving = false;

        // clearStateParts runs last. The dismiss helpers use only the dialog fields and menuState,
        // none of which were cleared above.
        clearStateParts();
    }

    /**
     * 画面表示処理
     */
    @Override
    public void showScreen() {

        // limitText must run before showText. It may replace the recognized text with the edit
        // area's text and trims it to 256 characters, and showText only renders the string it
        // receives.
        DebugLog.warning(TAG, "showScreen start");

        // Show text
        showText(limitText());

        DebugLog.warning(TAG, "showScreen end");

    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#onResume()
     */
    @Override
    public void onResume() {
        DebugLog.warning(TAG, "onResume");
        
        // These are the same link check, button wiring and focus placement that refreshViewState
        // runs. Clearing notepadSaving below is what allows a new note save after this point.
        checkClickableLink();
        setSoftGuideKey();
        checkLinkFocus();

        // メモ帳保存中かどうかフラグで管理
        notepadSaving = false;

        // bIsRefresh records whether any feature flag had to change. Only then is an open menu
        // rebuilt, and it is always rebuilt as the main menu, even if the dictionary list was
        // showing.
        boolean bIsRefresh = false;

        // チェックして状態が変わった場合は、表示を変更する
        if (true != notepadEnabled) {
            notepadEnabled = true;
            if (registerButton != null) {
                int resId = (notepadEnabled) ? R.string.reader_label_notepad
                        : R.string.reader_label_copy_all;
                registerButton.setText(resId);
            }
            bIsRefresh = true;
        }
        if (true != dictionaryEnabled) {
            dictionaryEnabled = true;
            bIsRefresh = true;
        }
        if (true != selectDictionaryEnabled) {
            selectDictionaryEnabled = true;
            bIsRefresh = true;
        }

        if (bIsRefresh == true && true == menuShowing) {
            dismissMenuDialog();
            showMenuDialog(MenuState.MAIN);
        }

        // An open question dialog is shown again, because showQuestionDialog dismisses and
        // recreates it. The error dialog is dismissed before it is shown again, since
        // showErrorDialog does nothing while errorDialog is set.
        if (questionDialog != null) {
             showQuestionDialog();
        }
        if (errorDialog != null) {
            dismissErrorDialog();
            showErrorDialog();
        }
    }

    /**
     * Nothing happens on pause. Dialogs stay open until onStop.
     */
    @Override
    public void onPause() {
        // Do nothing.
    }

    @Override
    public void onStop() {
        // Stopping closes all three dialogs but keeps the text and data. onResume later rebuilds
        // the focus and button state.
        clearStateParts();
    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#onDestroy()
     */
    @Override
    public void onDestroy() {
        // released is set first so that later configuration callbacks return early. After the host
        // releases its flags, the data is deleted with argument 0, the same call that
        // clearReadOutData makes.
        released = true;

        // 設問用ダイアログ表示中なら解除する
        dismissErrorDialog();
        dismissQuestionDialog();
        dismissMenuDialog();

        hostScreen.setFullScreenWindow();

        {
            // 読み出しデータ削除
            readOutData.deleteReadOutData(0);
        }
    }

    @Override
    public void onLowBattery() {
        DebugLog.warning(TAG, "onLowBattery start");

        // Teardown is the same as in onDestroy: dialogs are closed, host flags are released, and
        // the data is deleted with 0.
        released = true;

        // 設問用ダイアログ表示中なら解除する
        dismissErrorDialog();
        dismissQuestionDialog();
        dismissMenuDialog();

        hostScreen.setFullScreenWindow();

        // 読み出しデータ削除
        readOutData.deleteReadOutData(0);

        DebugLog.warning(TAG, "onLowBattery end");
    }

    @Override
    public void clearStateParts() {
        DebugLog.warning(TAG, "clearStateParts");
        // Each dismiss helper does nothing when its dialog is null, so this may be called any
        // number of times.
        dismissErrorDialog();
        dismissQuestionDialog();
        dismissMenuDialog();
    }
    
    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#onOrientationChanged()
     */
    @Override
    public void onOrientationChanged() {
        DebugLog.warning(TAG, "onOrientationChanged");

        // The layout is reinflated for the new configuration. This is skipped once released is
        // set, because by then the data and dialogs are gone.
        if (released) {
            return;
        }

        // 各Viewコンポーネントの再設定
        reloadResources();
        
        // メニュー表示中の場合
        if (menuState != MenuState.NONE) {
            // 一度解除し、再度表示する
            MenuState bMenuState = menuState;
            // menuState is copied first because dismissMenuDialog resets it to NONE. Reopening
            // with the copy brings back the same list, main or dictionary, on the new layout.
            dismissMenuDialog();
            showMenuDialog(bMenuState);
        }
    }
    
    /**
     * フォントスケール変更
     */
    @Override
    public void onFontScaleChanged() {
        // A font scale change is handled exactly like an orientation change: reload the views,
        // then reopen any open menu.
        DebugLog.warning(TAG, "onFontScaleChanged");

        if (released) {
            return;
        }

        // 各Viewコンポーネントの再設定
        reloadResources();
        
        // メニュー表示中の場合
        if (menuState != MenuState.NONE) {
            // 一度解除し、再度表示する
            MenuState bMenuState = menuState;
            dismissMenuDialog();
            showMenuDialog(bMenuState);
        }
    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#refreshViewState()
     */
    @Override
    public void refreshViewState() {
        
        if (released) {
            return;
        }

        // The link check, button wiring and focus placement are reapplied in the same order that
        // showText uses, because focus depends on the link state.
        checkClickableLink();
        setSoftGuideKey(); // 再度登録を実施
        checkLinkFocus(); // 再度フォーカスの状態を変更
    }

    /**
     * 各Viewコンポーネントの再設定
     */
    private void reloadResources() {
        // The old LinkTextView is kept across setContentView so its text can be copied into the
        // new view. Everything else is looked up or created again: the views, the register button
        // and its listeners, and the edit buffer.
        DebugLog.warning(TAG, "reloadResources");
        
        // 引き継ぐ領域を退避
        LinkTextView linkTextViewtemp = linkTextView;
        
        // 画面の再表示（状態が引き継がれないため再表示後適宜テキスト表示を行う
        hostScreen.setContentView(R.layout.text_reader_main);

        // ブラックモードの場合色の変更
        if(hostScreen.isBlackBackground()){
        	TextView title = (TextView)hostScreen.findViewById(R.id.ReadingDataTitle);
        	title.setTextColor(((Context) hostScreen).getResources().getColor(R.color.reader_black));
        }
        
        // 編集領域の再取得/初期化
        textEditArea = (EditText) hostScreen.findViewById(R.id.TextEditArea);
        
        // 表示領域の再取得/初期化
        textView = (TextView) hostScreen.findViewById(R.id.ReadingDataText);
        // A new buffer replaces the old one, so anything appendReadOutData put there before the
        // reload is dropped.
        textBuffer = new StringBuffer(256);
        
        // リンク対応設定
        linkTextView = (LinkTextView) hostScreen.findViewById(R.id.ReadingDataText);
        linkTextView.setOnLinkClickListener(linkClickListener);

        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkTextView.setLongClickable(false);
        // Copying from the saved view keeps what showText last displayed, without running
        // limitText or Linkifier again.
        linkTextView.setText(linkTextViewtemp.getText());
        
        // リンクが存在するか確認
        checkClickableLink();
        
        // ソフトガイドキーへのイベント登録、ソフトガイドキーの表示変更
        setSoftGuideKey();

        // 再度フォーカスの状態を変更
        checkLinkFocus();

        // 表示画面の切替
        hostScreen.layoutSetVisibility(View.GONE, View.GONE, View.GONE,
        		View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.android.readercamera.textreader.ReaderState#showMainMenu()
     */
    @Override
    public void showMainMenu() {
        DebugLog.warning(TAG, "createMainMenuList");
        // The menu opens only when none is showing, whereas the MENU key in onHardKeyDown toggles
        // it.
        if (menuDialog == null) {
            showMenuDialog(MenuState.MAIN);
        }
    }

    /**
     * createMainMenuList
     * メインメニューを作成する。
     * 連携の有効無効によってはメニューに出ない選択もある
     * @return メニュー
     */
    private String[] createMainMenuList() {
        DebugLog.warning(TAG, "createMainMenuList");

        // Labels are built in the order of R.array.reader_menu_select_another_function, and the
        // matching action is stored in menuItems at the same index. Entries whose feature flag is
        // off, and resources that are not one of the five known strings, are skipped.
        TypedArray idList = hostScreen.getResources()
                .obtainTypedArray(R.array.reader_menu_select_another_function);
        // newIdList is used only for its length; the ids themselves are read from the TypedArray.
        int[] newIdList = new int[idList.length()];
        int menuResId;
        String label = "";
        ArrayList<String> menu = new ArrayList<String>();
        
        // インデックス
        int itemNo = ZERO_INDEX;

        for (int i = 0; i < newIdList.length; ++i) {
            // getResourceId returns 0 for an entry that is not a resource, and getString of 0
            // throws, so every entry in the array must be a string resource.
            menuResId = idList.getResourceId(i, ZERO_VALUE);
            label = hostScreen.getResources().getString(menuResId);
            DebugLog.warning(TAG, "menuResId :" + menuResId + " : " + label);
            
            // Example: with the array ordered continue, dictionary, copy all and dictionaryEnabled
            // false, the list is [continue, copy all]. menuItems[0] becomes MENU_READ_NEXT and
            // menuItems[1] becomes MENU_COPY_ALL. itemNo advances only when a label is added,
            // which keeps positions aligned.
            switch (menuResId) {
                case R.string.reader_label_continue:
                {
                    // 続きを読み上げ
                    if (label != null) {
                        // 編集はイベントを登録する
                        menu.add(label);
                        menuItems[itemNo] = MenuItem2.MENU_READ_NEXT;
                        ++itemNo;
                    }
                }
                    break;
                case R.string.reader_label_add:
                {
                    // 読み上げの追加
                    if (label != null) {
                        // 編集はイベントを登録する
                        menu.add(label);
                        menuItems[itemNo] = MenuItem2.MENU_READ_ADD;
                        ++itemNo;
                    }
                }

                    break;
                case R.string.reader_label_dictionary:
                {
                    // 辞書アプリ連携
                    if (dictionaryEnabled) {
                        // 編集はイベントを登録する
                        if (label != null) {
                            menu.add(label);
                            menuItems[itemNo] = MenuItem2.MENU_SEARCH_DICTIONARY;
                            ++itemNo;
                        }
                    }
                }
                    break;
                case R.string.reader_label_copy_all:
                {
                    if (true == notepadEnabled) {
                        // 全文コピー
                        if (label != null) {
                            menu.add(label);
                            menuItems[itemNo] = MenuItem2.MENU_COPY_ALL;
                            ++itemNo;
                        }
                    }
                }
                    break;
                case R.string.reader_label_edit:
                {
                    // 編集
                    if (label != null) {
                        // 編集はイベントを登録する
                        menu.add(label);
                        menuItems[itemNo] = MenuItem2.MENU_EDIT_TEXT;
                        ++itemNo;
                    }
                }
                    break;
                default:
                    break;
                }
            }

        return menu.toArray(new String[0]);
    }

    /**
     * 辞書アプリをインテントにより呼び出し、辞書にてテキストを検索する
     * 
     * @param mode 0=Web辞書, 1=XMDF辞書
     */
    private void launchDictionary(int mode) {
        // The query is always the full recognized text. The ACTION_SEARCH set here is overwritten
        // in both cases below, and an unknown mode builds the intent but never launches it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SearchManager.QUERY, readOutData.getRecognizingText().toString());
        switch (mode) {
        case ZERO_VALUE: {
            // Web辞書を呼び出す。
            // インテント実行
            intent.setAction("jp.co.welrirel.android.intent.function.NETDICTIONARY");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            hostScreen.startAnotherActivity(intent);
        }
            break;
        case ONE_VALUE: {
            // XMDF辞書を呼び出す。
            // インテント実行
            intent.setAction("jp.co.welrirel.android.intent.function.XMDFDICTIONARY");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            hostScreen.startAnotherActivity(intent);
        }
            break;
        default:
            break;
        }
    }

    /**
     * ノートアプリケーションにデータを登録する
     * 
     * @param text 登録するテキスト
     */
    private boolean registerNotepad(String text) {
        // Writes the text to a timestamped .txt file under the app's external files directory and
        // registers it with the content resolver. The returned Uri is stored on the host, and the
        // note app is launched on it.
        DebugLog.warning(TAG, "registerNotepad");
        
        //UTF-8BOM
        byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

        // initializeState, onResume and releaseState clear notepadSaving, and softGuideClickListener
        // clears it when a save fails. After a successful save, later calls return true here
        // without saving until one of the first three methods runs.
        if (notepadSaving == true) {
            // 既に処理中の場合、終了(「既に保存中」という意味でtrueを返す)
            return true;
        } else {
            notepadSaving = true;
        }

        int msgSaveSize;
        try {
            // The needed size is the UTF-8 byte length plus the three bytes of utf8Bom. For
            // example, "abc" needs 3 + 3 = 6 bytes, and a single three-byte UTF-8 character also
            // needs 6.
            msgSaveSize = text.getBytes("UTF-8").length +utf8Bom.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // 保存先ディレクトリの取得
        File extDir = ((Context) hostScreen).getExternalFilesDir(null);
        if (extDir == null) {
            return false;
        }
        String dirPath = extDir.getPath();

        // 保存領域を確認
        if (!hasEnoughCapacity(dirPath, msgSaveSize)) {
            // Too little free space fails the save before any file is created.
            return false;
        }
        // The name has minute resolution, so two saves in the same minute use the same file name.
        // The stream below opens it with append false, which replaces any earlier contents.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
        String date = sdf.format(new Date());
        String fileName = date + ".txt";
        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        
        // Only an existing parent directory is passed to deleteDirectory; a missing one is just
        // logged.
        File dir = file.getParentFile();

        //ログ出力
        DebugLog.warning(TAG, "directry = " + file.getParent());
        // 存在確認
        if (!dir.exists()) {
            DebugLog.warning(TAG, "Directry Not Exists");
        }
        else
        {
            DebugLog.warning(TAG, "Directry Already Exists");
            hostScreen.deleteDirectory(dir);
        }
       
        // ディレクトリを作成する
        DebugLog.warning(TAG, "Create directry");
        dir.mkdirs();

        // Three layers share one file. The utf8Bom bytes are written straight to fil before
        // bw.write is called, so they come first in the file, and the text follows through fw and
        // bw.
        OutputStreamWriter fw = null;
        BufferedWriter bw = null;
        FileOutputStream fil = null;
        boolean ret = true;
        try {
            fil = new FileOutputStream(file, false);
            file.setReadable(true, false);
            fw = new OutputStreamWriter(fil, "UTF-8");
            bw = new BufferedWriter(fw);
        
            fil.write(utf8Bom);

            DebugLog.warning(TAG, "msg = " + text);

            bw.write(text);

            DebugLog.warning(TAG, "save comp");

        } catch (Exception e) {
            DebugLog.verbose(TAG, "save fail:" + e.toString());
            ret = false;
        } finally {
            // Closing bw first flushes its buffered text through fw into fil. A close failure also
            // turns the result false, even if every write succeeded.
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
                if (fil != null) {
                    fil.close();
                }
            } catch (IOException e) {
                DebugLog.verbose(TAG, "savedata close failed:" + e.toString());
                ret = false;
            } catch (Exception e) {
                DebugLog.verbose(TAG, "savedata close failed:" + e.toString());
                ret = false;
            }
        }
        DebugLog.warning(TAG, "save ret:" + ret);
        // Only a file that was fully written and closed is registered. DATE_MODIFIED is in
        // seconds, hence the division by 1000, and SIZE is read back from the closed file.
        if (ret) {
            //MediaStoreへの登録
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Files.FileColumns.DATA,filePath);
            contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME,fileName);
            contentValues.put(MediaStore.Files.FileColumns.TITLE,fileName);
            contentValues
                    .put(MediaStore.Files.FileColumns.DATE_MODIFIED,
                            System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE,
                    "text/plain");
            contentValues.put(MediaStore.Files.FileColumns.SIZE,
                    file.length());
            // The Uri returned by insert is stored on the host and becomes the data of the note
            // intent, with type text/plain.
            Uri uri = hostScreen.getContentResolver().insert(
                    ContentsUris.Internal.Document.mediaUri,
                    contentValues);
            DebugLog.warning(TAG, "uri = " + uri);
            hostScreen.setPhotoUri(uri);
            Intent noteIntent = new Intent();
            noteIntent.setAction("jp.co.welrirel.android.intent.function.MEMOPAD_INSERT");
            noteIntent.setDataAndType(uri, "text/plain");
            noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hostScreen.startAnotherActivity(noteIntent);
        }
        return ret;
    }

    /**
     * hasEnoughCapacity
     *  
     * @param dirPath  チェック対象のストレージへのディレクトリパス
     * @param saveSize 保存しようとしているデータのサイズ
     * @return 保存可能の場合真
     */
    private boolean hasEnoughCapacity(String dirPath, long saveSize) {
        DebugLog.warning(TAG, "checkCapacity");
        // Free space is the block size times the available blocks, and the int block size is
        // widened to long by the multiplication. For example, 4096 × 10 = 40960 bytes. The check
        // fails only when that is strictly below saveSize, so an exact fit is accepted.
        StatFs sf = new StatFs(dirPath);
        long availableBlock = sf.getAvailableBlocks();
        long vacantCapacity = sf.getBlockSize() * availableBlock;
        DebugLog.warning(TAG, "vacantCapacity = " + vacantCapacity);
        DebugLog.warning(TAG, "saveSize = " + saveSize);

        if (vacantCapacity < saveSize) {
            // サイズ不足のため保存不可
            return false;
        }
        return true;
    }

    /**
     * メニュリストを表示する
     * @return true:表示した false:表示しなかった
     */
    private boolean showMenuDialog(final MenuState menuState) {
        DebugLog.warning(TAG, "showMenuListDialog");
        // Opens either the main menu or the dictionary list; NONE opens nothing and returns false.
        // The parameter shadows the field, which is why the end of the method assigns
        // this.menuState, and it does so only on success.
        boolean ret = false;
        switch (menuState) {
        case MAIN:
        {
            menuShowing = true;

            // The main list is rebuilt on every call, which also refreshes menuItems for
            // menuItemClickListener.
            String[] menu = createMainMenuList();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    (Context) hostScreen, R.layout.simple_list_item_1_ex, menu) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Every row is forced to enabled, so each built item can be clicked.
                    v.setEnabled(true);
                    return v;
                }

            };
            
            // ダイアログ表示
            menuDialog = DialogHelper.showListDialog2((Context) hostScreen,
                    R.string.reader_label_menu_title, adapter, true, 
                    menuKeyListener, menuItemClickListener, 
                    menuCancelListener, menuDismissListener);
            // 表示成功
            ret = true;
            break;
        }
            
        case SELECT_DICTIONARY:
        {
            menuShowing = true;

            // The dictionary choices come straight from the resource array, and their positions
            // are the modes that dictionaryItemClickListener passes to launchDictionary.
            String[] menu = hostScreen.getResources().getStringArray(R.array.reader_menu_search_dictionary);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    (Context) hostScreen, R.layout.simple_list_item_1_ex, menu) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    v.setEnabled(true);
                    return v;
                }

            };
            
            // ダイアログ表示
            menuDialog = DialogHelper.showListDialog2((Context) hostScreen,
                    R.string.reader_label_select_player, adapter, true,
                    menuKeyListener, dictionaryItemClickListener, 
                    dictionaryCancelListener, menuDismissListener);
            // 表示成功
            ret = true;
            break;
        }
            
        default:
            break;
        }
        
        // メニュー表示に成功した場合
        if(ret) {
            // メニュー状態画面設定
            this.menuState = menuState;
        }
        
        return ret;
    }

    /**
     * 表示するテキストを取得し、規定文字数を超えた分は削除する
     * 
     */
    private String limitText() {
        // The edit area's text replaces the recognized text only when the host's excess mode is 4
        // and the edit area is not empty. In every case the recognized text is then capped at 256
        // characters.
        int readOutMode = hostScreen.getReadOutMode();
        boolean bAddText = false;

        DebugLog.warning(TAG, "checkCharNumExcess:" + readOutMode);
        if (readOutMode == 4) {
            // データ取得
            bAddText = true;
        }

        if (bAddText && (textEditArea.getText().length() != 0)) {
            StringBuffer showingText = new StringBuffer();
            // The showing data is first set to an empty buffer and the recognized text is cleared.
            // After that, the showing data is set to a new buffer holding the edit area's text.
            readOutData.setShowingTextData(showingText);
            // 一旦テキストデータを全て削除する。
            readOutData.getRecognizingText().delete(ZERO_INDEX, readOutData.getRecognizingText().length());

            DebugLog.warning(TAG, "ShowingTextData:"
                    + readOutData.getRecognizingText().length());
            DebugLog.warning(TAG, "mReadOutDataText:" + readOutData.getRecognizingText()
                    .length());
            // 編集領域のテキストを設定する
            StringBuffer text = new StringBuffer("");
            readOutData.setShowingTextData(text.append(textEditArea.getText()));
        }

        // テキストの文字数が制限を超えていないか判断する。
        DebugLog.warning(TAG, "mReadOutData.getShowingTextData():"
                + readOutData.getRecognizingText().length());
        // Example: 300 characters show the excess toast, and delete(256, 300) keeps the first 256.
        // Exactly 256 characters are left as they are and show no toast.
        if ((256 < readOutData.getRecognizingText().length())) {
            DebugLog.warning(TAG, "mReadOutData.getShowingTextData() is over");
            // 規定文字数を超えたため、トーストを表示する。
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = DialogHelper.showNotifyDialog2((Context) hostScreen, R.string.reader_msg_char_num_excess);

            // 文字数を超えている分のデータは削除する。
            readOutData.getRecognizingText().delete(256,
                    readOutData.getRecognizingText().length());

            DebugLog.warning(TAG, "mReadOutData.getShowingTextData().length():"
                    + readOutData.getRecognizingText().length());
        }
        // toString returns a copy, so later changes to the buffer do not change what showText
        // displays.
        return readOutData.getRecognizingText().toString();
    }

    /**
     * 表示テキストを設定する
     * 
     * @param text 表示するテキスト
     */
    private void showText(String text) {

        DebugLog.warning(TAG, "setScreenLayoutVisibility() start");

        // Link spans are added to a copy of the text before it is set on the view. The link check,
        // button wiring and focus placement must come after setText, because they read the view's
        // text to find links.
        SpannableString ss = new SpannableString(text);
        Linkifier.addLinks(ss, 11);
        linkTextView.setText(ss);

        // リンクが存在するか確認
        checkClickableLink();

        // ソフトガイドキーへのイベント登録、ソフトガイドキーの表示変更
        setSoftGuideKey();

        // フォーカスの制御
        checkLinkFocus();

        // 表示画面の切替、右上、右下を表示しないようにする
        hostScreen.layoutSetVisibility(View.GONE, View.GONE, View.GONE,
        		View.VISIBLE, View.GONE, View.GONE);

        DebugLog.warning(TAG, "setScreenLayoutVisibility() end");
    }

    /**
     * 認識したデータを全てクリップボードにコピーする
     */
    private void copyAllText() {
        // The clip holds the whole recognized text. When there is no clipboard service the copy is
        // skipped, but the completion toast still appears.
        ClipData clipData = ClipData.newPlainText("text_data", readOutData.getRecognizingText());
        ClipboardManager clipMan = (ClipboardManager) hostScreen
                .getSystemService(Context.CLIPBOARD_SERVICE);

        DebugLog.warning(TAG, "mReadOutData.getShowingTextData().length:"
                + readOutData.getRecognizingText().length());

        if (clipMan != null) {
            clipMan.setPrimaryClip(clipData);
        }

        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // コピーが完了したことを通知する
        toast = DialogHelper.showNotifyDialog2((Context) hostScreen, R.string.reader_msg_copy_complete);
    }

    /**
     * URLにリンクが設定されている文字を選択後決定ボタンを押したときの処理を行う
     * 
     * @param url
     */
    private void handleLinkClick(String url) {
        DebugLog.warning(TAG, "clickLink:" + url);
        // Schemes are matched anywhere in the URL with indexOf, checked in the order tel, then
        // http/https/market, then mailto. A URL that matches none of them is ignored. A tel link
        // has its full-width digits converted before dialPhone sees it.
        if (url.indexOf("tel:") >= 0) {
            // 電話発信機能起動
            dialPhone(convertFullWidthPhone(url));
        } else if (url.indexOf("http://") >= 0 || url.indexOf("https://") >= 0
                || url.indexOf("market://") >= 0) {
            // ブラウザ機能起動
            openUrl(url);
        } else if (url.indexOf("mailto:") >= 0) {
            // メール作成機能起動
            openMail(url);
        }
    }

    /**
     * URLがMailToであれば対応するプログラムを起動する
     * 
     * @param url
     */
    private void openMail(String url) {
        Uri uri = Uri.parse(url);
        DebugLog.warning(TAG, "createMail:" + url);
        Intent i = new Intent();
        // ACTION_SENDTO with the mailto Uri as data asks a mail app to start a message to that
        // address.
        i.setAction(Intent.ACTION_SENDTO);
        i.setData(uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostScreen.startAnotherActivity(i);
    }

    /**
     * メニューリストのダイアログを閉じる
     * @return 常にfalse
     */
    private boolean dismissMenuDialog() {
        // Always resets menuState to NONE and menuShowing to false, even when no dialog is open,
        // and always returns false. A caller that wants to reopen the same menu must read
        // menuState before calling.
        DebugLog.warning(TAG, "dismissMenuListDialog dialog:" + menuDialog);
        // メニューリストを終了する
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        menuState = MenuState.NONE;
        menuShowing = false;
        return false;
    }

    /**
     * 設問ダイアログを表示する
     */
    private void showQuestionDialog() {
        DebugLog.warning(TAG, "showQuestionDialog");

        // Replacing the dialog instead of reusing it keeps at most one question dialog open, and
        // onResume relies on this to rebuild it.
        if (questionDialog != null) {
            // ２重表示防止のため、表示中のダイアログを閉じる
            questionDialog.dismiss();
            questionDialog = null;
        }
        // ダイアログ表示
        String msg = hostScreen.getString(R.string.reader_msg_data_release);
        // The positive button, monitorChangeListener, clears the data and leaves the screen. The
        // negative button and cancel listeners only close the dialog.
        questionDialog = DialogHelper.showQuestionDialog2((Context) hostScreen, msg, 
                true, questionDialogKeyListener, monitorChangeListener, 
                null, questionNegativeListener, 
                questionCancelListener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * URLをブラウザ等の対応するプログラムで開く
     * 
     * @param url
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        DebugLog.warning(TAG, "openURL:" + url);
        // Used for http, https and market links. ACTION_VIEW lets the system choose which app
        // handles the Uri.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostScreen.startAnotherActivity(i);
    }

    /**
     * 電話をダイアルする
     * 
     * @param phone スキーマ付き（tel:）の電話番号
     */
    private void dialPhone(String phone) {
        DebugLog.warning(TAG, "dialPhone : " + phone);
        // コロンの前にあるスキーマを削除
        Pattern pattern = Pattern.compile("^(\\w+):(.+)$");
        Matcher matcher = null;
        // phone_number stays empty when the pattern does not match, and the dialer is then opened
        // with an empty number.
        String phone_number = "";

        try {
            matcher = pattern.matcher(phone);
            // Example: "tel:0312345678" matches, with group(1) "tel" and group(2) "0312345678". A
            // string without a word-character scheme followed by a colon does not match.
            if (matcher.find()) {
                // スキーマを除いた部分を電話番号に
                phone_number = matcher.group(2);
            }
        } catch (Exception e) {

        }

        // fromParts encodes the number as the scheme-specific part, so characters such as # are
        // kept in the Uri.
        Uri uri = Uri.fromParts("tel", phone_number, null);

        Intent i = new Intent(Intent.ACTION_DIAL, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        hostScreen.startAnotherActivity(i);
    }

    /**
     * 電話番号中の全角数字・＊・＃を半角に変換する
     */
    private String convertFullWidthPhone(String string) {
        
        DebugLog.warning(TAG, "zenkakuPhoneNumberToHankaku start string = " + string);
        
        String fullSizeZero = "\uff10";
        String fullSizeStar = "\uff0a";        // *
        String fullSizeHash = "\uff03";        // #
        
        char zeroCode = fullSizeZero.charAt(0);
        char starCode = fullSizeStar.charAt(0);
        char hashCode = fullSizeHash.charAt(0);
        // Each full-width digit U+FF10 to U+FF19 and the full-width * and # are replaced in place.
        // All other characters, including the tel: prefix, are kept as they are.
        StringBuffer sb = new StringBuffer(string);

        DebugLog.warning(TAG, "FullSize'０'code = " + (int) zeroCode);
        DebugLog.warning(TAG, "'＊'code = " + (int) starCode);
        DebugLog.warning(TAG, "'＃'code = " + (int) hashCode);
        
        for (int i = 0; i < sb.length(); i++) {
            char tmp = sb.charAt(i);
            if ("\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19".contains(Character.toString(tmp))) {
                // The full-width digits are contiguous, so subtracting U+FF10 and adding '0' maps
                // each one to its ASCII digit. For example, U+FF13 − U+FF10 + '0' gives '3'.
                sb.setCharAt( i, (char) (tmp - zeroCode + '0'));
            } else if (Character.toString(tmp).equals(fullSizeStar)) {
                // Here tmp equals starCode, so the expression reduces to '*'. The same holds for
                // '#' in the branch below.
                sb.setCharAt( i, (char) (tmp - starCode + '*'));
            } else if (Character.toString(tmp).equals(fullSizeHash)) {
                sb.setCharAt( i, (char) (tmp - hashCode + '#'));

            }
        }

        DebugLog.warning(TAG, "zenkakuPhoneNumberToHankaku end string = " + sb.toString());
        
        return sb.toString();
    }

    /**
     * 設問ダイアログを解除する
     */
    private void dismissQuestionDialog() {
        DebugLog.warning(TAG, "dismissQuestionDialog:" + questionDialog);
        // 設問ダイアログを終了する
        if (questionDialog != null) {
            questionDialog.dismiss();
            questionDialog = null;
        }
    }

    /**
     * メモ帳登録エラーダイアログを表示する
     */
    private void showErrorDialog() {
        DebugLog.warning(TAG, "showErrorDialog");
        // エラーダイアログ表示
        if (errorDialog == null) {
            // Nothing happens while an error dialog is already open, so repeated failures show
            // only one dialog.
            errorDialog = DialogHelper.showErrorDialog2((Context) hostScreen, 
                    hostScreen.getString(R.string.reader_msg_memopad_regist_failed), 
                    true, questionDialogKeyListener, errorPositiveListener, errorCancelListener);
        }
    }

    /**
     * メモ帳登録エラーダイアログを解除する
     */
    private void dismissErrorDialog() {
        DebugLog.warning(TAG, "dismissErrorDialog:" + errorDialog);
        // エラーダイアログを解除する
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * 認識テキストを編集用バッファに追加し、編集状態へ切り替える
     */
    private void appendReadOutData() {
        // The recognized text is appended, not assigned, so the buffer holds it twice if this runs
        // twice before a reload replaces the buffer. changeState then hands control to another
        // host state.
        textBuffer.append(readOutData.getRecognizingText());

        hostScreen.changeState(4, 3);
    }

    /**
     * スクリーンレイアウトをInvisibleにする
     */
    private void hideScreen() {
        // textViewのフォーカスを外す
        textView.setFocusable(false);

        // Focus is taken off the text before the host is told the data view is hidden. The whole
        // ReadingDataScreen is made invisible before changeState(0, 3).
        hostScreen.cleanDisplay();

        RelativeLayout screen = (RelativeLayout) hostScreen.findViewById(R.id.ReadingDataScreen);
        screen.setVisibility(View.INVISIBLE);

        // 表示モード解除
        hostScreen.changeState(0, 3);
    }

    /**
     * 読み上げデータを削除する
     */
    private void clearReadOutData() {
        readOutData.deleteReadOutData(0);
    }

    /**
     * 他アプリのリンクが存在するか確認する
     */
    private void checkClickableLink() {

        CharSequence text = linkTextView.getText();
        // Works out whether links exist and whether the play state is 1, but only writes a log
        // line when either of them rules links out. No view is changed.
        boolean hasLink = linkTextView.hasLinks(text);
        
        boolean existLink = true;
        if(hostScreen.getHardKeyboardHidden() == 1){
            existLink = false;
        }
        

        if (!(hasLink && existLink)) {
            DebugLog.warning(TAG, "hasClickableLink is false");
        }
    }

    /**
     * 他アプリのリンクが存在する場合フォーカスをリンクビューに、存在しない場合スクロールビューに設定する
     */
    private void checkLinkFocus() {
        DebugLog.warning(TAG, "checkHasLinkFocus");

        CharSequence text = linkTextView.getText();
        // リンク表示、未表示
        boolean hasLink = false;

        // Focus is placed according to two facts: whether the text has clickable links, and
        // whether getHardKeyboardHidden() returns 1. With links, the text becomes focusable in
        // touch mode too and its first link gets focus. Without links and with state 1, the text
        // is made unfocusable and the register button takes focus. Otherwise the scroll view and
        // the text stay focusable, and no focus is requested.
        hasLink = linkTextView.hasLinks(text);
        if (hasLink == false) {
            // リンクがなかった場合
            if (hostScreen.getHardKeyboardHidden() == 1) {
                // フォーカスはスクロールビュー
                hostScreen.findViewById(R.id.ScrollView02).setFocusable(true);
                // タッチリスナーの登録
                hostScreen.findViewById(R.id.ScrollView02).setOnTouchListener(linkTouchListener);

                // リンク要素をFocusableFalseに
                linkTextView.setFocusable(false);
                if(registerButton != null){
                	registerButton.requestFocus();
                	registerButton.requestFocusFromTouch();
                }
            } else {
                // フォーカスは、スクロールビュー
                hostScreen.findViewById(R.id.ScrollView02).setFocusable(true);

                linkTextView.setFocusable(true);
            }

        } else {

            // リンク要素をFocusableTrueに
            hostScreen.findViewById(R.id.ScrollView02).setFocusable(true);

            linkTextView.setFocusable(true);
            linkTextView.setFocusableInTouchMode(true);

            // タッチリスナーの登録
            hostScreen.findViewById(R.id.ScrollView02).setOnTouchListener(linkTouchListener);
            linkTextView.requestFocus();
            linkTextView.selectFirstLink();
        }

    }

    /**
     * ソフトガイドキーへのイベント登録、ソフトガイドキーの表示変更
     */
    private void setSoftGuideKey() {
        DebugLog.warning(TAG, "setReadingDataSoftGuideKey");

        if (hostScreen != null) {
            // The button is looked up again each time because setContentView in reloadResources
            // replaces it. Its text follows notepadEnabled, matching the two branches of
            // softGuideClickListener.
            registerButton = (Button) hostScreen.findViewById(R.id.reg_button);
            // リスナの登録
            if (registerButton != null) {
                registerButton.setOnClickListener(softGuideClickListener);
                registerButton.setOnKeyListener(softGuideKeyListener);
                registerButton.setFocusable(true);

                if (notepadEnabled) {
                    registerButton.setText(R.string.reader_label_notepad);
                } else {
                    registerButton.setText(R.string.reader_label_copy_all);
                }
            }

            // フォーカス変更リスナの登録
            linkTextView.setOnFocusChangeListener(linkFocusChangeListener);
        }
    }
    
    /**
     * メニューの状態
     * 
     */
    private enum MenuState {
        /**
         * 初期状態
         */
        NONE,
        /**
         * メイン表示
         */
        MAIN,
        /**
         * 辞書選択表示
         */
        SELECT_DICTIONARY
    }
    
    /**
     * メニュー上で選択されたアイテムを表す
     */
    private enum MenuItem2 {
        /**
         * 初期状態
         */
        NONE,
        /**
         * 続きを読み上げ
         */
        MENU_READ_NEXT,
        /**
         * 読みあげ追加
         */
        MENU_READ_ADD,
        /**
         * 辞書
         */
        MENU_SEARCH_DICTIONARY,
        /**
         * 読み上げテキスト編集
         */
        MENU_EDIT_TEXT,
        /**
         * 全文コピー
         */
        MENU_COPY_ALL,
    }
    

}
