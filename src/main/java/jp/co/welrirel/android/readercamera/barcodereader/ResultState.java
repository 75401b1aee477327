/*
 * Drives the screen shown after a barcode is read. It parses the stored result text into entries
 * and builds, for each entry, a title, the link text and an optional action button. Clicks and
 * menu choices then lead to dialing, mail, web search, contact registration, saving to a file or
 * memo-pad export. BarcodeReader calls the ReaderState methods at the end of the class:
 * enter builds the views, and onResume, onOrientationChanged, onFontScaleChanged and the hide
 * methods reopen or close dialogs. The single dialog field, currentMenu, pendingAccountMenu and
 * menuActions together record which dialog is up, so it can be rebuilt after a pause or restart.
 * Contact registration passes through addressbookData: a click fills it, showAccountMenu picks an
 * account, and registContentProvider writes one batch and then clears it.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountAdapter;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.account.AccountUtil;
import jp.co.welrirel.android.readercamera.common.provider.ContentsUris;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;
import jp.co.welrirel.android.readercamera.ui.link.model.LinkGroups;
import jp.co.welrirel.android.readercamera.ui.link.model.SpannedEntry;
import jp.co.welrirel.android.readercamera.ui.link.parser.BarcodeTextParser;
import jp.co.welrirel.android.readercamera.ui.link.span.LinkClickListener;
import jp.co.welrirel.android.readercamera.ui.link.widget.LinkTextView;

/**
 * The ReaderState overrides near the end are the entry points the reader activity calls;
 * everything else is private helpers and listener objects that read and write this instance's
 * fields. dismissDialog is the one place that clears dialog, currentMenu and busy together, so any
 * new dialog path should close through it to keep that bookkeeping consistent.
 */
public class ResultState implements ReaderState
{

    /**
     * 電話番号を半角に変換してダイヤル画面を起動する
     */
    private void phoneCall() {
        // Reads telOrMailText, which clickLinkText sets before it either dials directly or opens
        // the TEL menu; when the field is null nothing happens. Each full-width digit, '*', '#'
        // and 'P'/'p' is rewritten to its ASCII form before the dialer sees the number.
        DebugLog.debug(tag, "phoneCall");

        // 電話発信
        if (telOrMailText != null) {

            // Holds the computed ASCII code point for the character being replaced; it is cast
            // back to char before it is written into the buffer.
            int change = 0;

            // Base character of each full-width run. Subtracting the base from the character read
            // gives its offset inside the run, and that offset is added to the matching ASCII
            // character.
            char chNumberS = '\uff10';
            char chStar = '\uff0a';
            char chShop = '\uff03';
            char chPS = '\uff30';

            String number = telOrMailText;
            // A mutable copy lets characters be replaced in place. Every replacement keeps the
            // length unchanged, so the loop index stays valid throughout.
            StringBuffer stringBuffer = new StringBuffer(number);

            for (int i = 0; i < stringBuffer.length(); i++) {
                char chText = stringBuffer.charAt(i);

                // Example: U+FF13 minus chNumberS (U+FF10) is 3, and '0' + 3 writes '3'.
                // Characters outside all four sets, such as the ASCII 'tel:' prefix, are left as
                // they are.
                if ("\uFF10\uFF11\uFF12\uFF13\uFF14\uFF15\uFF16\uFF17\uFF18\uFF19".
                        contains(Character.toString(chText))) {
                    // 全角の数字→半角の数字へ変換
                    change = '0' + (chText - chNumberS);
                    stringBuffer.setCharAt(i, (char)change);
                }
                else if (Character.toString(chText).equals("\uFF0A")) {
                    // 全角の*→半角の*へ変換
                    change = '*' + (chText - chStar);
                    stringBuffer.setCharAt(i, (char)change);
                }
                else if (Character.toString(chText).equals("\uFF03")) {
                    // 全角の#→半角の#へ変換
                    change = '#' + (chText - chShop);
                    stringBuffer.setCharAt(i, (char)change);
                }
                else if (Character.toString(chText).equals("\uFF50") ||
                         Character.toString(chText).equals("\uFF30")) {
                    // 全角のPp→半角のPpへ変換
                    change = 'P' + (chText - chPS);
                    // For U+FF50 the offset from chPS (U+FF30) is 0x20, so 'P' + 0x20 writes 'p'.
                    // For U+FF30 the offset is 0 and 'P' is written, so the letter keeps its case.
                    stringBuffer.setCharAt(i, (char)change);
                }
            }

            // number now holds the normalised text, still carrying any 'tel:' prefix it came with.
            number = stringBuffer.toString();
            Uri data;
            // #を含む場合はエンコードされるようにfromPartsでURIを作成する
            int index = number.indexOf('#');
            // Uri.parse treats '#' as the start of a fragment, so the digits after it would not
            // reach the dialer as part of the number. fromParts encodes the whole scheme-specific
            // part instead. Example: 'tel:*123#' becomes fromParts("tel", "*123#", null), which
            // yields tel:*123%23.
            if (index >= 0) {
                // Only a prefix at position 0 is stripped. A 'tel:' found elsewhere in the text
                // stays inside the encoded number.
                if (number.indexOf("tel:") == 0) {
                    // tel:を削除
                    data = Uri.fromParts(
                            "tel", number.substring(
                                    "tel:".length()), null);
                }
                else {
                    data = Uri.fromParts("tel", number, null);
                }
            }
            else {
                // Without '#', the text is parsed as it stands, so its own scheme, normally the
                // 'tel:' of the tapped link, determines the URI.
                data = Uri.parse(number);
            }

            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(data);
            // Passing true makes startIntent set FLAG_ACTIVITY_NEW_TASK. If no dialer exists, the
            // no-applications toast is shown instead of an exception escaping.
            startIntent(intent, true);
        }
    }

    /**
     * 表示中のダイアログ
     */
    private AlertDialog dialog;

    /**
     * 表示中のトースト
     */
    private Toast toast;

    /**
     * メッセージ処理用のHandler
     *
     */
    private class ResultHandler extends Handler {
        /**
         * Receives the message that enter sends when both parse attempts fail. The error
         * dialog is therefore shown on a later pass of the handler's looper rather than in the
         * middle of building the screen.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ID_DATA_ERROR:
                    DebugLog.debug(tag, "handleMessage : MESSAGE_ID_DATA_ERROR");
                    // The returned dialog is stored so that dismissDialog and onResume can
                    // reach it. Confirming goes to clearResultClickListener, which discards the
                    // result and switches to mode 0. Cancelling goes to dataErrorCancelListener,
                    // which closes the dialog and switches to the same mode.
                    dialog = DialogHelper.showErrorDialog2(reader,
                            reader.getString(R.string.reader_msg_reading_failure),
                            true, reader.mDialogKeyListener,
                            clearResultClickListener, dataErrorCancelListener);
                    break;
            }
        }
    }

    /**
     * Handler
     */
    private Handler handler = new ResultHandler();

    /**
     * アカウント一覧：メンバ
     */
    private ArrayList<AccountData> addressbookEntries = null;

    /**
     * アドレス帳登録コンテンツデータクラス
     */
    private class AddressbookData {
        /**
         * Each field holds every value of one kind for a single contact. registContentProvider
         * writes only the first element of names, readings, nicknames, notes, events, websites and
         * addresses, and up to the first three phones and emails.
         */
        private String[] names;      // 氏名
        private String[] readings;   // 氏名(Kana)
        private String[] nicknames;  // ニックネーム
        /**
         * May combine the contact's primary and other numbers; clickAddressbookButton concatenates
         * them with the primary ones first.
         */
        private String[] phones;     // 電話番号
        private String[] emails;     // メールアドレス
        private String[] notes;      // 備考
        /**
         * Each address is one comma-separated string, which splitPostalFields breaks into street,
         * city, region, postcode and country sections.
         */
        private String[] addresses;  // 住所
        /**
         * registContentProvider writes only the first event, and always as a birthday.
         */
        private String[] events;     // イベント
        private String[] websites;   // HP

        /**
         * Plain accessors with no copying. The arrays are kept by reference, whether they come
         * from a ContactItem or from a one-element array built by menuClickListener.
         */
        public void setNames(String[] names) {this.names = names;}
        public String[] getNames() {return this.names;}
        public void setReadings(String[] readings) {this.readings = readings;}
        public String[] getReadings() {return this.readings;}
        public void setNicknames(String[] nicknames) {this.nicknames = nicknames;}
        public String[] getNicknames() {return this.nicknames;}
        public void setPhones(String[] phones) {this.phones = phones;}
        public String[] getPhones() {return this.phones;}
        public void setEmails(String[] emails) {this.emails = emails;}
        public String[] getEmails() {return this.emails;}
        public void setNotes(String[] notes) {this.notes = notes;}
        public String[] getNotes() {return this.notes;}
        public void setAddresses(String[] addresses) {this.addresses = addresses;}
        public String[] getAddresses() {return this.addresses;}
        public void setEvents(String[] events) {this.events = events;}
        public String[] getEvents() {return this.events;}
        public void setWebsites(String[] websites) {this.websites = websites;}
        public String[] getWebsites() {return this.websites;}
    }

    /**
     * アドレス帳登録コンテンツデータ：メンバ
     */
    private AddressbookData addressbookData = null;

    /**
     * 電話またはメール用のテキスト：メンバ
     */
    private String telOrMailText = null;
    /**
     * アカウント選択をキャンセルしたときに開きなおすメニュー
     */
    private MenuAction pendingAccountMenu = MenuAction.NONE;
    /**
     * コンストラクタ
     *
     * @param reader  (in)<BarcodeReader> バーコードリーダ
     */
    public ResultState(BarcodeReader reader)
    {
        // Only stores the reader; all views are built later in enter. Nearly every
        // method dereferences reader without a check, so it has to be non-null before any other
        // call.
        this.reader = reader;
    }

    /**
     * 状態を初期化
     */
    @Override
    public void enter() {
        // Builds the result screen from scratch. onFontScaleChanged also calls it, which reloads the
        // layout through setContentView and adds the entry views again.
        DebugLog.debug(tag, "initializeState");

        if (reader != null) {
            // 読み取り後の画面を作成する
            reader.setContentView(R.layout.barcode_reader_result);

            // textSize is read before any view is built, because createTitleView, createTextView
            // and createLinkView all apply it as a pixel size.
            textSize = reader.getResources().getDimension(R.dimen.reader_textview_textsize);

            // The first pass skips entries that contain no non-whitespace text. If that leaves
            // nothing to show, a second pass keeps the blank entries so that something is
            // displayed. Only when both passes fail is the error dialog queued. Example: a result
            // of only spaces yields false with skipping and true without it.
            if (parseResult(true) == false) {
                if (parseResult(false) == false) {
                    handler.sendEmptyMessage(MESSAGE_ID_DATA_ERROR);
                }
            }

            // The flag passed to updateActionBarMenu is true only outside intercept mode.
            if (reader.isInterceptMode() == false) {
                reader.updateActionBarMenu(true);
            }
            else {
                reader.updateActionBarMenu(false);
            }
        }
    }

    /**
     * Chooses the action by substring search, not by prefix, so any text that contains 'tel:' is
     * treated as a phone link even when other text comes first. Phone and mail links store the
     * text in telOrMailText for the follow-up menu actions. Web and market links open at once.
     * Text that matches none of the checks is ignored.
     */
    private void clickLinkText(String text) {

        DebugLog.debug(tag, "clickLinkText");

        if (text.indexOf("tel:") >= 0) {
            telOrMailText = text;
            // While a call is in progress, the number goes straight to the dialer, and the TEL
            // menu with its address-book option is not offered.
            if (reader.isPhoneInCall()) {
                phoneCall();
            }
            else {
                // 連携メニューの表示
                openMenu(MenuAction.TEL);
            }
        }
        else if (text.indexOf("mailto:") >= 0) {
            // The mailto text is kept whole here; MAIL_CREATE and MAIL_ADDRESSBOOK strip the
            // scheme later.
            telOrMailText = text;
            // 連携メニューの表示
            openMenu(MenuAction.MAIL);
        }
        else if (text.indexOf("http://") >= 0 ||
                 text.indexOf("https://") >= 0 ||
                 text.indexOf("market://") >= 0) {
            // dataShare is false here, so the viewer starts without FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(text);
            intent.setData(uri);
            startIntent(intent, false);
        }
    }

    /**
     * イベントクリック・タッチ操作フラグ
     */
    private boolean busy = false;

    /**
     * 登録したRawContactのID
     */
    private long rawContactId = -1;

    /**
     * リンクフォーカス対応：最後に押されたキーコード
     */
    private int lastKeyCode = -1;

    /**
     * テキストサイズ
     */
    private float textSize = 0;

    /**
     * メニューID
     */
    private enum MenuAction {
        /**
         * NONE means no menu and no action. MAIN, TEL, MAIL and ACCOUNT are dialogs that
         * currentMenu tracks and that can be reopened. The remaining values are row actions stored
         * in the three-slot menuActions array and carried out by menuClickListener, so a list menu
         * can map at most three rows to actions.
         */
        NONE,
        MAIN,
        SAVEDATA,
        ALLCOPY,
        REGIST_MEMOPAD,
        DELETE,
        TEL,
        TEL_CALL,
        TEL_ADDRESSBOOK,
        MAIL,
        MAIL_CREATE,
        MAIL_ADDRESSBOOK,
        ACCOUNT
    }

    /**
     * 表示しているメニュー
     */
    private MenuAction currentMenu = MenuAction.NONE;

    /**
     * メニュー項目に対応するアクション
     */
    private MenuAction[] menuActions = {MenuAction.NONE,
                                        MenuAction.NONE,
                                        MenuAction.NONE};

    /**
     * 決定ボタンを作成する
     *
     */
    private Button createDecisionButton(int resId) {

        // Full-width button placed inside the padded frame from createButtonLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        Button decisionButton = new Button(reader);
        decisionButton.setLayoutParams(params);
        decisionButton.setText(resId);
        decisionButton.setFocusable(true);
        decisionButton.setBackgroundResource(R.drawable.register_button_background);

        // Outside intercept mode, the button records the D-pad direction through buttonKeyListener
        // and reports clicks to buttonClickListener, which finds the entry by the button's
        // hashCode. In intercept mode it only returns the whole result through
        // decisionClickListener.
        if (reader.isInterceptMode() == false) {
            decisionButton.setOnKeyListener(buttonKeyListener);
            decisionButton.setOnClickListener(buttonClickListener);
        }
        else {
            decisionButton.setOnClickListener(decisionClickListener);
        }

        return decisionButton;
    }

    /**
     * ボタンレイアウトを作成する
     */
    private FrameLayout createButtonLayout(Button decisionButton) {

        int paddingTouch = 0;
        int paddingXY = 0;
        float scale = 0;

        // densityからパディングを算出する
        scale = reader.getResources().getDisplayMetrics().density;
        // Padding is given in dp and converted with the display density; the int cast drops any
        // fraction. At density 2.0 the sides get 80 px and the top and bottom 60 px. At 1.5 they
        // get 60 px and 45 px.
        paddingXY = (int)(40.0f * scale);
        paddingTouch = (int)(30.0f * scale);

        // 決定ボタン設定
        LinearLayout.LayoutParams frameLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The frame supplies the padding around the button, so the button's own size stays
        // MATCH_PARENT by WRAP_CONTENT inside it.
        FrameLayout buttonLayout = new FrameLayout(reader);
        buttonLayout.setLayoutParams(frameLayout);
        buttonLayout.setPadding(paddingXY, paddingTouch,
                                paddingXY, paddingTouch);
        buttonLayout.addView(decisionButton);

        return buttonLayout;
    }

    /**
     * タイトル用のTextViewを作成
     */
    private TextView createTitleView(int titleId) {
        // Title strip on a gray background. It is not focusable, so D-pad navigation moves only
        // between link texts and buttons.
        LinearLayout.LayoutParams param =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(reader);
        textView.setLayoutParams(param);
        textView.setText(titleId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The text color follows reader.isLightBackground(): black on a light background, white
        // otherwise. The strip itself is gray either way.
        if (reader.isLightBackground()) {
            textView.setTextColor(android.graphics.Color.BLACK);
        }
        else {
            textView.setTextColor(android.graphics.Color.WHITE);
        }
        textView.setBackgroundColor(android.graphics.Color.GRAY);
        textView.setFocusable(false);

        return textView;
    }

    /**
     * TextViewを作成
     */
    private TextView createTextView(String text) {
        // Plain, non-focusable text used only on the intercept screen, where the result is shown
        // without link parsing.
        LinearLayout.LayoutParams param =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int paddingXY = 0;
        float scale = 0;

        scale = reader.getResources().getDisplayMetrics().density;
        // 20 dp of top padding, for example 40 px at density 2.0.
        paddingXY = (int)(20.0f * scale);

        TextView textView = new TextView(reader);
        textView.setLayoutParams(param);
        textView.setPadding(0, paddingXY, 0, 0);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setFocusable(false);

        return textView;
    }

    /**
     * リンク付きのTextViewを作成
     */
    private LinkTextView createLinkView(Spannable text, int offset) {
        // Builds the link text for one entry. Its focusability follows hasLinks(), so a view
        // without links is skipped by both D-pad and touch focus.
        LinearLayout.LayoutParams param =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int paddingTouch = 0;
        int paddingXY = 0;
        float scale = 0;

        scale = reader.getResources().getDisplayMetrics().density;
        paddingXY = (int)(20.0f * scale);

        LinkTextView textView = new LinkTextView(reader);
        textView.setLayoutParams(param);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setOnLinkClickListener(linkClickListener);
        // LinkMovementMethod delivers taps and D-pad presses on spans, which LinkTextView reports
        // through linkClickListener. Long clicks are disabled on this view.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLongClickable(false);
        // Entries without a link keep 0 bottom padding and get no focus listener.
        boolean focus =  textView.hasLinks();
        if (focus) {
            textView.setOnFocusChangeListener(linkFocusListener);
            // A linked entry with offset 0 gets 30 dp of bottom padding, 60 px at density 2.0.
            // setNormalScreen gives such entries no button. Linked entries with any other offset
            // get no extra bottom padding.
            if (offset == 0) {
                paddingTouch = (int)(30.0f * scale);
            }
            else {
                paddingTouch = 0;
            }
        }
        textView.setFocusable(focus);
        textView.setFocusableInTouchMode(focus);

        textView.setPadding(0, paddingXY, 0, paddingTouch);

        return textView;
    }

    /**
     * ダイアログを消すヘルパーメソッド
     *
     * @param dialog  (in)<AlertDialog> ダイアログ
     */
    private void dismissDialog(AlertDialog dialog) {
        // currentMenu and busy are reset only when a dialog is actually passed in; with null, only
        // the toast is cancelled. this.dialog is cleared whatever dialog is passed, so callers
        // pass the dialog they are closing, normally this.dialog itself.
        if (dialog != null) {
            dialog.dismiss();
            this.dialog = null;
            currentMenu = MenuAction.NONE;
            busy = false;
        }
        // The toast is cancelled in both cases, so every dismissal also hides a pending notice.
        cancelToast();
    }

    /**
     * コンテンツプロバイダ登録を行い、結果のダイアログを表示する
     *
     */
    private void registContentProviderWrapper(AccountData account) {

        // A null account skips registration and shows the failure dialog. On success, confirming
        // the question dialog goes to registAddressClickListener, which opens the new raw contact
        // for editing using the rawContactId set by registContentProvider.
        DebugLog.debug(tag, "registContentProviderWrapper");
        boolean result = false;

        // 選択されたアカウントでコンタクトにデータを登録する
        if (account != null) {
            // registContentProvider returns true only when the batch yielded a raw contact id.
            result = registContentProvider(account);
        }

        // 登録が終わったらメッセージを表示する
        if (result) {
            // コンテンツプロバイダ登録完了
            dialog = DialogHelper.showQuestionDialog2(
                    reader,
                    reader.getString(R.string.reader_msg_save_addressbook_comp),
                    true,
                    reader.mDialogKeyListener,
                    registAddressClickListener,
                    null,
                    dialogClickListener, dialogCancelListener, DialogInterface.BUTTON_POSITIVE);
        }
        else {
            // コンテンツプロバイダ登録失敗
            dialog = DialogHelper.showErrorDialog2(
                    reader,
                    reader.getString(R.string.reader_msg_save_addressbook_fail),
                    true,
                    reader.mDialogKeyListener,
                    saveFailClickListener,
                    saveFailCancelListener);
        }

        // Cleared after either outcome, so cancelling the result dialog does not reopen the TEL or
        // MAIL menu.
        pendingAccountMenu = MenuAction.NONE;
    }

    /**
     * OpenMenu
     */
    private void openMenu(MenuAction menuAction) {

        // Closes the current dialog before anything else, which also resets currentMenu and busy,
        // and then records the new menu. Only MAIN, TEL and MAIL build a list. Any other value
        // returns straight after the dismissal, with currentMenu left at that value.
        DebugLog.debug(tag, "openMenu : " + menuAction);
        String[] menu = null;
        // メニュータイトル
        int menuTitle = R.string.reader_label_cooperation_select;

        // メニューを表示するまではダイアログを閉じる
        // (タッチパネル操作の場合があるため)
        dismissDialog(dialog);

        // Set before the list is built, so that onResume, onOrientationChanged and onFontScaleChanged
        // reopen this menu if the dialog is lost.
        currentMenu = menuAction;

        switch (menuAction) {
        // メインメニュー
        case MAIN:
            // createMainMenuList also fills menuActions with one action per kept row, in row
            // order.
            menu = createMainMenuList();
            menuTitle = R.string.reader_label_menu_title;
            break;
        // 電話（フォーカス、タッチ対応）
        case TEL:
            try
            {
                // The row order of this resource array has to match menuActions: row 0 dials and
                // row 1 adds the number to the address book. A third row would map to NONE and do
                // nothing.
                menu = reader.getResources().getStringArray(
                        R.array.reader_menu_barcode_result_tel_cooperation);
                menuActions[0] = MenuAction.TEL_CALL;
                menuActions[1] = MenuAction.TEL_ADDRESSBOOK;
                menuActions[2] = MenuAction.NONE;
            }
            catch (Exception e)
            {
                // If the array can't be loaded, menu stays null and the else branch below resets
                // currentMenu, so nothing is reopened later.
                DebugLog.debug(tag, "openMenu : " + e.toString());
                menuTitle = R.string.reader_label_menu_title;
            }
            break;
        // メール（フォーカス、タッチ対応）
        case MAIL:
            try
            {
                menu = reader.getResources().getStringArray(
                        R.array.reader_menu_barcode_result_mail_cooperation);
                menuActions[0] = MenuAction.MAIL_CREATE;
                menuActions[1] = MenuAction.MAIL_ADDRESSBOOK;
                menuActions[2] = MenuAction.NONE;
            }
            catch (Exception e)
            {
                DebugLog.debug(tag, "openMenu : " + e.toString());
                menuTitle = R.string.reader_label_menu_title;
            }
            break;
        // Values that are not list menus leave without showing anything; currentMenu keeps the
        // value set above.
        default:
            return;
        }

        // Item clicks in this list go to menuClickListener, which looks up menuActions by row
        // position. Keys go to menuKeyListener, and cancelling goes to dialogCancelListener.
        if (menu != null) {
            // メニューを表示する
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(reader,
                    R.layout.simple_list_item_1_ex, menu);
            dialog = DialogHelper.showListDialog2(reader, menuTitle,
                    adapter, true, menuKeyListener,
                    menuClickListener, dialogCancelListener,
                    null);
        }
        else {
            // 選択された項目がない場合、表示しているメニューとしては無しにする
            currentMenu = MenuAction.NONE;
        }
        return;
    }


    /**
     * 氏名を姓と名に分割する
     *
     */
    private void splitFields(String[] dataName, ArrayList<String> dataHigh, ArrayList<String> dataLow) {
        // Splits each 'Family,Given' string at its first comma into 'Family' and 'Given'. Text
        // without a comma, or with the comma at position 0, becomes all family name with an empty
        // given name. Both output lists grow by exactly dataName.length, and a null array adds
        // nothing.
        String dataTmpHigh = null;
        String dataTmpLow = null;
        if (dataName != null) {
            for (int i = 0; i < dataName.length; i++) {
                // 苗字を先頭にするため、最初の','より前が苗字、それ以外が名前の文字列にする
                if (dataName[i] != null) {
                    if (dataName[i].indexOf(',') > 0) {
                        dataTmpHigh = dataName[i].substring(0, dataName[i].indexOf(','));
                        dataTmpLow = dataName[i].substring(dataName[i].indexOf(',') + 1);
                    } else {
                        dataTmpHigh = dataName[i];
                        dataTmpLow = "";
                    }
                }
                // A null element adds the split of the previous element again, or null when it is
                // the first element, because the temporaries are reused between iterations.
                dataHigh.add(dataTmpHigh);
                dataLow.add(dataTmpLow);
            }
        }
        return;
    }

    /**
     * 住所を番地・市区町村・都道府県・郵便番号・国に分割する
     *
     */
    private void splitPostalFields(String[] address, ArrayList<ArrayList<String>> value) {

        // Always appends five lists to value, one per section: 0 street, 1 city, 2 region, 3
        // postcode, 4 country. This order matches the keys chosen in registContentProvider.
        final int ADDRESS_SEC = 5;

        for (int i = 0; i < ADDRESS_SEC; i++) {
            value.add(new ArrayList<String>(1));
        }

        // A null array still yields one empty string in every section, so readers of value can
        // take get(0) from each list.
        if (address == null) {
            for (int i = 0; i < ADDRESS_SEC; i++) {
                value.get(i).add("");
            }
            return;
        }

        for (int i = 0; i < address.length; i++) {
            int size = 0;
            if (address[i] != null) {
                String tmpAddress[];
                // Each address splits into at most 7 parts, and the last part keeps any remaining
                // commas. Parts 0 to 2 are joined in reverse order with no separator to form the
                // street, and parts 3 to 6 go to sections 1 to 4. Example:
                // 'a,b,c,City,Region,123,Country' gives street 'cba', then City, Region, 123 and
                // Country.
                tmpAddress = address[i].split(",", 7);
                StringBuffer buffTmpAddress = new StringBuffer();
                int count = 0;
                for (int j = 2; j >= 0; j--) {
                    if (j < tmpAddress.length) {
                        buffTmpAddress.append(tmpAddress[j]);
                    }
                }
                // address0
                value.get(0).add(buffTmpAddress.toString());
                count = 1;
                for (int j = 3; j < tmpAddress.length; j++, count++) {
                    // address1-4
                    value.get(count).add(tmpAddress[j]);
                }
                // size is the number of sections this address filled. The loop below pads the
                // remaining sections with empty strings, so every section list keeps one entry per
                // address. For a null element size stays 0 and all five sections get an empty
                // string.
                size = count;
            }
            // 不足している場合に空データ
            for (int j = size; j < ADDRESS_SEC; j++) {
                // address1-4
                value.get(j).add("");
            }
        }
        return;
    }

    /**
     * メール作成リクエストを送信する
     *
     */
    private void createMail(String [] toData, String [] subjectData, String[] bodyData) {
        // Builds the mailto URI by hand: the recipients are joined with an encoded comma, and
        // '?subject=...&body=...' follows, with each value passed through Uri.encode. Only the
        // first subject and the first body element are used. Example: to {"a@x", "b@x"} with
        // subject {"Hi"} gives mailto:a@x%2Cb@x?subject=Hi.
        DebugLog.debug(tag, "createMail");

        // mailto:をスキームとして指定
        StringBuffer stringBuffer = new StringBuffer("mailto:");

        // メールアドレス
        if (toData != null) {
            // Recipients are appended as given, without encoding; no separator follows the last
            // element.
            for (int i = 0; i < toData.length; i++) {
                if (toData[i] != null) {
                    stringBuffer.append(toData[i]);
                    if (i + 1 < toData.length) {
                        stringBuffer.append("%2C");
                    }
                }
            }
        }

        // MAIL_CREATE passes null for both arrays, so its URI is just 'mailto:' plus the address,
        // with no query part.
        if (subjectData != null || bodyData != null) {
            stringBuffer.append("?");
        }

        // 件名
        boolean hasValue = false;
        // Subject and body are each read only from element 0 of their arrays.
        if (subjectData != null && subjectData.length > 0
         && subjectData[0] != null) {
            String subject = Uri.encode(subjectData[0], "utf-8");
            stringBuffer.append("subject=");
            stringBuffer.append(subject);
            hasValue = true;
        }

        // 本文
        if (bodyData != null && bodyData.length > 0
         && bodyData[0] != null) {
            String body = Uri.encode(bodyData[0], "utf-8");
            // hasValue places '&' between subject and body only when a subject has been written,
            // so a body on its own starts right after '?'.
            if (hasValue == true) {
                stringBuffer.append("&");
            }
            stringBuffer.append("body=");
            stringBuffer.append(body);
        }

        Uri uri = Uri.parse(stringBuffer.toString());
        // ACTION_SENDTO with a mailto URI asks for an app that sends messages to that address.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        startIntent(intent, false);
    }

    /**
     * インテントでアクティビティを起動する
     *
     */
    private boolean startIntent(Intent intent, boolean dataShare) {

        // Returns true only when startActivity returns without throwing. When dataShare is true,
        // the intent's flags are replaced by FLAG_ACTIVITY_NEW_TASK rather than added to. A null
        // intent returns false and does nothing.
        boolean result = false;

        if (intent != null) {
            // setFlags overwrites the flags the caller may have set; every caller in this class
            // builds a fresh intent without flags.
            if (dataShare) {
                // BarcodeReaderのActivityと異なるActivityを開くためFLAGをつける
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // callers use the boolean: buttonClickListener sets busy only after a successful
            // search launch.
            try {
                reader.startActivity(intent);
                result = true;
            }
            catch (ActivityNotFoundException e) {
                // Any showing toast is cancelled before the new one is stored, so toast always
                // refers to the one currently shown.
                DebugLog.debug(tag, "startActivity : Activity not found");
                cancelToast();
                toast =
                        DialogHelper.showNotifyDialog2(reader, R.string.noApplications);
            }
            catch (Exception e) {
                // Other failures are only logged; no message is shown and the method returns
                // false.
                DebugLog.debug(tag, "startActivity : " + e.toString());
            }
        }

        return result;
    }

    /**
     * 空き容量が指定サイズ以上あるかを確認する
     */
    private boolean checkMemorySize(String path, long size) {
        // Returns false when the free bytes on the filesystem that holds path are fewer than size;
        // a shortfall is logged with both numbers.
        boolean result = true;
        StatFs statFs = new StatFs(path);
        // The product is computed in long because the available block count times the block size
        // can exceed int range. For example, 1,000,000 blocks of 4096 bytes come to about 4.1e9
        // bytes.
        long capacity = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
        if (capacity < size) {
            DebugLog.debug(tag, "checkMemorySize : capacity = " + capacity + ", size = " + size);
            result = false;
        }
        return result;
    }

    /**
     * メニューダイアログのキーリスナ
     */
    private DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {
        // Returns true to consume a key. MENU is consumed on key-down. On key-up, MENU closes the
        // menu only when the event comes from the dialog currently tracked, so an older dialog
        // can't close the current one. SEARCH is consumed on key-up.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.debug(tag, "MenuKeyListener");

            boolean result = false;
            boolean consumed = false;
            // Any key-down resets the reader's idle timer, including keys that are not consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                //reset idle time
                reader.resetIdleTimer();
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_MENU:
                        consumed = true;
                        break;
                }
            }
            else if (event.getAction() == KeyEvent.ACTION_UP) {
                // メニューキーでメニューを閉じる
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_MENU:
                        // The parameter dialog shadows the field, so the outer field is reached
                        // through ResultState.this.
                        if (dialog == ResultState.this.dialog) {
                            dismissDialog(ResultState.this.dialog);
                            consumed = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        consumed = true;
                        break;
                }
            }

            // Volume and camera keys are consumed on every action whatever happened above; all
            // other keys report only the consumed flag set for MENU and SEARCH.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_CAMERA:
                    result = true;
                    break;
                default:
                    result = consumed;
                    break;
            }

            return result;
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        // Used for the plain closing button of the error and question dialogs. dismissDialog
        // resets currentMenu, so nothing is reopened afterwards.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "DialogClickListener");

            //reset idle time
            reader.resetIdleTimer();
            dismissDialog((AlertDialog)dialog);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        // Same handling when one of those dialogs is cancelled instead of answered.
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.debug(tag, "DialogCancelListener");

            //reset idle time
            reader.resetIdleTimer();
            dismissDialog((AlertDialog)dialog);
        }
    };

    /**
     * リンククリックリスナ
     */
    private LinkClickListener linkClickListener = new LinkClickListener() {
        // Resets the idle timer and the reader's key state, then hands the span's text to
        // clickLinkText.
        @Override
        public void onLinkClick(View view, String text) {
            DebugLog.debug(tag, "LinkClickListener");

            //reset idle time
            reader.resetIdleTimer();

            // リンク文字列をクリックされた場合に連携へ
            reader.resetKeyState();
            // text is the link string reported by LinkTextView; clickLinkText tells phone, mail
            // and web links apart by the scheme substrings it contains.
            clickLinkText(text);
        }
    };

    /**
     * リンクフォーカスリスナ
     */
    private View.OnFocusChangeListener linkFocusListener = new View.OnFocusChangeListener() {
        // Runs when a link view gains focus. Arriving after an UP key moves focus to its last
        // link; anything else moves it to the first link.
        @Override
        public void onFocusChange(View view, boolean focus) {
            DebugLog.debug(tag, "LinkFocusChangeListener");

            // リンク文字列にフォーカスが移動したら、移動方向に応じたリンクにフォーカスする
            if (view instanceof LinkTextView && focus) {
                LinkTextView textView = (LinkTextView)view;
                if (textView.hasLinks()) {
                    if (lastKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // 上キーで移動してきた場合は最後のリンク
                        textView.selectLastLink();
                    }
                    else {
                        // それ以外は最初のリンク
                        textView.selectFirstLink();
                    }
                    // Reset after use, so a later focus change that follows no recorded key starts
                    // again at the first link.
                    lastKeyCode = -1;
                }
            }
        }
    };

    /**
     * ボタンキーリスナ
     */
    private View.OnKeyListener buttonKeyListener = new View.OnKeyListener() {
        // Records only the direction of UP and DOWN key-downs and returns false, so normal focus
        // movement still happens. linkFocusListener reads the recorded code when the next link
        // view gains focus.
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            DebugLog.debug(tag, "ButtonKeyListener : keyCode = " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // フォーカスの移動方向を記録する
                        lastKeyCode = keyCode;
                        break;
                }
            }
            return false;
        }
    };

    /**
     * インターセプト時の決定ボタンリスナ
     */
    private View.OnClickListener decisionClickListener = new View.OnClickListener() {
        // In intercept mode the confirm button hands back the concatenated text of all entries.
        // getAllResultData returns null when there is no parse result.
        @Override
        public void onClick(View view) {
            DebugLog.debug(tag, "mDecisionButtonClickListener");

            // 読取結果を返して終了する
            String text = getAllResultData();
            reader.finishWithResult(text);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener clearResultClickListener = new DialogInterface.OnClickListener() {
        // Discards the read result. It resets the result store, clears the barcode held by the
        // camera manager when there is one, and turns off the reader's finish-dialog flag before
        // switching to mode 0.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "ClearResultClickListener");

            //reset idle time
            reader.resetIdleTimer();

            // The store is reset before the mode switch, so the next state no longer sees this
            // result.
            reader.getResultStore().reset();
            CameraManager cameraManager = reader.getCameraManager();
            if (cameraManager != null)
                cameraManager.clearBarcode();

            reader.setFinishDialog(false);
            reader.switchMode(reader.MODE_PREVIEW);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener deleteFileClickListener = new DialogInterface.OnClickListener() {
        // Confirming the single-item delete prompt sets the reader's pending-finish flag and
        // switches to mode 2, the same mode that getPreviousMode() is compared with in
        // createMainMenuList and onKeyUp.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "DeleteFileClickListener");

            //reset idle time
            reader.resetIdleTimer();

            // The flag is set before the switch, so it is already in place when mode 2 starts.
            reader.setPendingFinish(true);
            reader.switchMode(2);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnCancelListener dataErrorCancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling the read-error dialog closes it and switches to mode 0, the same mode reached
        // by confirming it through clearResultClickListener.
        @Override
        public void onCancel(DialogInterface dialog) {

            DebugLog.debug(tag, "DataErrorCancelListener");

            //reset idle time
            reader.resetIdleTimer();

            dismissDialog((AlertDialog)dialog);
            reader.switchMode(reader.MODE_PREVIEW);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener accountCancelClickListener = new DialogInterface.OnClickListener() {
        // Handles the negative button of the account dialog. If that dialog was opened from the
        // TEL or MAIL menu, that menu is opened again; openMenu dismisses the account dialog
        // first. Otherwise, as after an address-book button, the dialog just closes.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            DebugLog.debug(tag, "AccountCancelClickListener");

            //reset idle time
            reader.resetIdleTimer();

            // pendingAccountMenu is NONE when clickAddressbookButton opened the dialog, because it
            // passes NONE to showAccountMenu.
            if (pendingAccountMenu != MenuAction.NONE) {
                // メニューを開きなおす
                openMenu(pendingAccountMenu);
            }
            else {
                dismissDialog((AlertDialog)dialog);
            }
            pendingAccountMenu = MenuAction.NONE;
            // DialogHelper.reset() is called at every exit from the account dialog: choosing,
            // cancelling or this button.
            DialogHelper.reset();
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnCancelListener accountCancelListener = new DialogInterface.OnCancelListener() {
        // Same handling when the account dialog is cancelled, so leaving it through the button or
        // by cancelling behaves identically.
        @Override
        public void onCancel(DialogInterface dialog) {

            DebugLog.debug(tag, "AccountCancelListener");

            //reset idle time
            reader.resetIdleTimer();

            if (pendingAccountMenu != MenuAction.NONE) {
                // メニューを開きなおす
                openMenu(pendingAccountMenu);
            }
            else {
                dismissDialog((AlertDialog)dialog);
            }
            pendingAccountMenu = MenuAction.NONE;
            DialogHelper.reset();
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener registAddressClickListener = new DialogInterface.OnClickListener() {
        // Confirming the registration result opens the new raw contact in an editor. The result
        // dialog is closed before the activity starts.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "RegistAddressClickListener");

            //reset idle time
            reader.resetIdleTimer();

            // アドレス帳登録完了後、確認ダイアログを消す
            dismissDialog((AlertDialog)dialog);

            // ダイアログを閉じてからアドレス帳編集用のインテントを呼び出す
            Uri rawContactUri =
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
            // rawContactId is the raw contact row id that registContentProvider parsed from the batch
            // result; ACTION_EDIT is aimed at RawContacts.CONTENT_URI plus that id.
            final Intent intent =
                new Intent(Intent.ACTION_EDIT, rawContactUri);
            startIntent(intent, false);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener saveFailClickListener = new DialogInterface.OnClickListener() {
        // Only closes the failure dialog. After a failed batch addressbookData is already null, so
        // trying again needs a new button press or menu choice.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "SaveFailClickListener");
            //reset idle time
            reader.resetIdleTimer();

            dismissDialog((AlertDialog)dialog);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnCancelListener saveFailCancelListener = new DialogInterface.OnCancelListener() {
        // Same as saveFailClickListener when the failure dialog is cancelled.
        @Override
        public void onCancel(DialogInterface dialog) {

            DebugLog.debug(tag, "SaveFailCancelListener");

            //reset idle time
            reader.resetIdleTimer();

            dismissDialog((AlertDialog)dialog);
        }
    };

    /**
     * ダイアログ
     */
    private DialogInterface.OnClickListener accountClickListener = new DialogInterface.OnClickListener() {
        // Reads the checked row from the AccountAdapter wrapped in the list's
        // HeaderViewListAdapter. If any piece is missing, position stays -1 and registration runs
        // with a null account, which shows the failure dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            DebugLog.debug(tag, "AccountClickListener");
            //reset idle time
            reader.resetIdleTimer();
            // -1 marks that no account row could be read.
            int position = -1;
            ListView listView = ((AlertDialog)dialog).getListView();

            if (listView != null) {
                HeaderViewListAdapter adapter =
                        (HeaderViewListAdapter)listView.getAdapter();
                if (adapter != null) {
                    AccountAdapter listAdapter =
                            (AccountAdapter)adapter.getWrappedAdapter();
                    if (listAdapter != null) {
                        position = listAdapter.getSelectedPosition();
                    }
                }
            }
            // The account dialog is closed and pendingAccountMenu cleared before registering, so
            // the result dialog replaces the account dialog and cancelling it reopens nothing.
            dismissDialog((AlertDialog)dialog);
            pendingAccountMenu = MenuAction.NONE;

            AccountData accountData = null;
            if (position >= 0 && position <= addressbookEntries.size()) {
                accountData = addressbookEntries.get(position);
                // The chosen account is saved so that getSelectedItem preselects it the next time
                // showAccountMenu lists accounts.
                if (accountData != null) {
                    // アドレス帳登録のアカウントタイプとして選択されたアカウントを保持する
                    AccountUtil.saveSelectedItem(reader, accountData);
                }
            }

            // 選択されたアカウントでコンテンツプロバイダに登録し、ダイアログを表示する
            registContentProviderWrapper(accountData);
            DialogHelper.reset();
        }
    };

    /**
     * メニュー項目クリックリスナ
     */
    private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        // position indexes menuActions, so the list rows have to be in the same order as the
        // actions recorded by createMainMenuList or openMenu. The menu is dismissed first, which
        // resets currentMenu to NONE; any dialog shown below then stands alone, and onResume
        // shows it again as a plain dialog.
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            DebugLog.debug(tag, "MenuClickListener : " + menuActions[position]);
            //reset idle time
            reader.resetIdleTimer();
            int message = -1;

            // dialog is the field here, not a parameter, since this listener's signature has no
            // dialog argument.
            dismissDialog(dialog);
            // 選択した項目に応じた動作を行う
            switch(menuActions[position]) {
            case ALLCOPY:
                copyAllToClipboard();
                break;
            case SAVEDATA:
                // saveReadResultData returns 0 on success, 1 when ten or more files already exist,
                // 2 when free space is short and 3 for any other failure. Each non-zero code
                // selects its own error message below.
                int result = saveReadResultData();
                if (result == 0) {
                    toast = DialogHelper.showNotifyDialog2(
                            reader, R.string.reader_msg_comp_entry);
                }
                else {
                    switch (result) {
                    case RESULT_COUNT_OVER:
                        message = R.string.reader_msg_count_over;
                        break;
                    case RESULT_MEMORY_OVER:
                        message = R.string.reader_msg_memory_over;
                        break;
                    default:
                        message = R.string.reader_msg_save_failure;
                        break;
                    }
                    dialog = DialogHelper.showErrorDialog2(
                            reader,
                            reader.getString(message),
                            true,
                            reader.mDialogKeyListener,
                            dialogClickListener,
                            dialogCancelListener);
                }
                break;
            // registMemopad starts the memo pad itself on success, so only its failure needs a
            // dialog here.
            case REGIST_MEMOPAD:
                // メモ帳登録を行う
                if (!registMemopad()) {
                    // メモ帳にファイル保存できなかった場合、ダイアログ表示
                    dialog = DialogHelper.showErrorDialog2(
                            reader,
                            reader.getString(R.string.reader_msg_memopad_regist_failed),
                            true,
                            reader.mDialogKeyListener,
                            dialogClickListener,
                            dialogCancelListener);
                }
                break;
            case DELETE:
                // BUTTON_NEGATIVE is passed as the last argument. Confirming goes to
                // deleteFileClickListener, and the other button and cancelling only close the
                // prompt.
                dialog = DialogHelper.showQuestionDialog2(
                        reader, reader.getString(R.string.reader_msg_delete_onedata),
                        true,
                        reader.mDialogKeyListener,
                        deleteFileClickListener, null,
                        dialogClickListener, dialogCancelListener,
                        DialogInterface.BUTTON_NEGATIVE);
                break;
            case TEL_CALL:
                phoneCall();
                break;
            case TEL_ADDRESSBOOK:
                if (telOrMailText != null) {

                    // tel:を削除
                    String text = telOrMailText.replace("tel:", "");

                    // アドレス帳登録データをクラスに保持
                    addressbookData = new AddressbookData();
                    // replace removes every 'tel:' occurrence, and the remaining text becomes the
                    // only phone number of a new AddressbookData. Passing TEL makes cancelling the
                    // account dialog reopen the TEL menu.
                    addressbookData.setPhones(new String[]{text});

                    // アカウントメニューの表示
                    showAccountMenu(MenuAction.TEL);
                }
                break;
            // Only the recipient is filled in; createMail gets null subject and body, so its URI
            // carries no query part.
            case MAIL_CREATE:
                if (telOrMailText != null) {

                    // mailto:を削除
                    String toData =
                            telOrMailText.replace("mailto:", "");

                    String[] to = new String[1];
                    to[0] = toData;

                    // メール作成
                    createMail(to, null, null);
                }
                break;
            case MAIL_ADDRESSBOOK:
                if (telOrMailText != null) {

                    // mailto:を削除
                    String text = telOrMailText.replace("mailto:", "");

                    // アドレス帳登録データをクラスに保持
                    addressbookData = new AddressbookData();
                    // The stripped address becomes the only email of a new AddressbookData.
                    // Passing MAIL makes cancelling the account dialog reopen the MAIL menu.
                    addressbookData.setEmails(new String[]{text});

                    // アカウントメニューの表示
                    showAccountMenu(MenuAction.MAIL);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * 決定ボタンイベントリスナ
     *
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        // Finds the pressed button by comparing its hashCode with buttonIds. Positions in
        // buttonIds line up with parsedResult's entries, because setNormalScreen stores -1 for
        // entries without a button.
        @Override
        public void onClick(View v) {
            DebugLog.debug(tag, "ButtonClickListener");
            // The hashCode is the only link between a view and its entry; buttons are not tagged
            // with their index.
            int handle = v.hashCode();

            //reset idle time
            reader.resetIdleTimer();

            // パッド操作によるリンクテキストボタン検出を解除する
            reader.resetKeyState();

            // Presses are ignored while busy. busy is set after a search, mail or address-book
            // action starts, and cleared by dismissDialog, onResume, exit or
            // onWindowFocusChanged(true).
            if (buttonIds == null || parsedResult == null || busy) {
                return;
            }

            int index = 0;

            for (index = 0; index < buttonIds.length; index++) {
                int id = buttonIds[index];
                if (handle == id) {
                    break;
                }
            }
            // index equals buttonIds.length when no stored hash matched, and then nothing happens.
            if (index != buttonIds.length) {
                LinkGroups result = parsedResult;
                SpannedEntry[] data = result.getSpannedEntries();
                if (data != null) {
                    // Offset 0 marks plain text, which starts a web search for that entry's text.
                    // Offsets 2 and 4 are handed to clickCreateMailButton and
                    // clickAddressbookButton, which index their own arrays from getEmailData and
                    // getContactItems.
                    int offset = data[index].getOffset();
                    if (offset == 0) {
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, data[index].getText().toString());
                        // busy is set only when the search activity actually started, so a missing
                        // search app leaves the button usable.
                        if (startIntent(intent, true) == true) {
                            busy = true;
                        }
                    }
                    else {
                        // Counts the earlier entries with the same offset to get the position
                        // within that kind. Example: offsets [0, 2, 4, 2]; pressing entry 3 finds
                        // one earlier offset 2, so subIndex is 1 and the second email item is
                        // used.
                        int subIndex = 0;
                        // 同じOffsetの項目の中で何番目のインデックスにあたるのかを求める
                        for (int i = 0; i < index; i++) {
                            if (offset == data[i].getOffset()){
                                subIndex++;
                            }
                        }
                        switch (offset) {
                        case 2:
                            clickCreateMailButton(subIndex);
                            break;
                        case 4:
                            clickAddressbookButton(subIndex);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * 読み取り結果をデコードしたパース結果
     */
    private LinkGroups parsedResult = null;

    /**
     * ログ用タグ
     */
    private final String tag = "StateResult";

    /**
     * Reloads the account list on every call and keeps the previous list, so that a selection
     * already shown can be carried over. menu is stored in pendingAccountMenu, so cancelling the
     * dialog can reopen the TEL or MAIL menu.
     */
    private void showAccountMenu(final MenuAction menu) {
        AccountData accountData = null;
        final ArrayList<AccountData> oldaddressbookEntries =
            addressbookEntries;

        AccountUtil accountUtil = new AccountUtil(reader);
        addressbookEntries = (ArrayList<AccountData>)accountUtil.getAccounts2();
        int position = 0;

        // With isLightBackground(), the default account index is used and registration runs at
        // once, with no dialog and without saving the choice.
        if (reader.isLightBackground() && !addressbookEntries.isEmpty()) {
            position = accountUtil.getDefaultItemIndex(addressbookEntries);
            accountData = addressbookEntries.get(position);
            // 選択されたアカウントでコンタクトにデータを登録し、ダイアログ表示
            registContentProviderWrapper(accountData);
        }
        else {
            int numCount = addressbookEntries.size();
            // A single account registers directly and its choice is saved. More than one account
            // shows the selection dialog. An empty list shows nothing and registers nothing.
            if (numCount == 1) {
                // アカウント選択ダイアログを表示中であれば消す
                if (dialog != null && currentMenu == MenuAction.ACCOUNT) {
                    dismissDialog(dialog);
                }
                accountData = addressbookEntries.get(0);
                if (accountData != null) {
                    // アドレス帳登録のアカウントタイプとして選択されたアカウントを保持する
                    AccountUtil.saveSelectedItem(reader, accountData);
                }
                // アカウントが1つだけの場合には選択ダイアログの表示せずそのまま登録する
                registContentProviderWrapper(accountData);
            }
            else if (numCount > 1) {

                // アドレス帳登録アカウント選択ダイアログを表示
                // 前回選択されたアカウントを表示位置に設定
                position = accountUtil.getSelectedItem(addressbookEntries);
                // When the account dialog is already up, for example when onResume or
                // onOrientationChanged calls this method again, the row checked in it is looked up in the
                // old list. It is then matched in the new list by name and type, so a reordered or
                // extended list keeps the user's choice. Without a match, position keeps the saved
                // selection.
                if (dialog != null && currentMenu == MenuAction.ACCOUNT) {
                    // 表示中のダイアログで選択されていたアカウントを引き継ぐ
                    int index = DialogHelper.getCheckedPosition();
                    AccountData previousAccount = oldaddressbookEntries.get(index);
                    String previousAccountName = previousAccount.getName();
                    String previousAccountType = previousAccount.getType();

                    for (int i = 0; i < numCount; i++) {
                        accountData = addressbookEntries.get(i);
                        String accountName = accountData.getName();
                        String accountType = accountData.getType();

                        if (previousAccountName.equals(accountName) &&
                            previousAccountType.equals(accountType)) {
                            position = i;
                            break;
                        }
                    }
                    DialogHelper.reset();
                }

                // The previous dialog is closed before currentMenu is set, because dismissDialog
                // would otherwise reset currentMenu to NONE.
                dismissDialog(dialog);
                currentMenu = MenuAction.ACCOUNT;
                // Recorded for accountCancelClickListener, accountCancelListener, onResume and
                // onOrientationChanged.
                pendingAccountMenu = menu;

                dialog = DialogHelper.showSingleChoiceListDialog2(
                        reader,
                        R.string.reader_change_account,
                        R.string.reader_Dialog_AccontMsg,
                        addressbookEntries, position,
                        true,
                        reader.mDialogKeyListener,
                        accountClickListener,
                        accountCancelClickListener,
                        accountCancelListener);
            }
        }
    }

    /**
     * コンテンツプロバイダ登録を行う
     *
     */
    private boolean registContentProvider(AccountData account) {

        // Builds one batch: a RawContacts insert at position 0, followed by Data inserts that
        // back-reference its id, all applied through a single applyBatch call. rawContactId is reset
        // to -1 first and then set from the RawContacts result. The method returns true only when
        // that id was found.
        DebugLog.debug(tag, "registContentProvider");
        boolean result = false;
        // index is the position of the RawContacts insert in operations and stays 0. Every Data
        // row uses it as a back reference to receive the new raw contact id.
        int index = 0;
        ContentValues value = null;
        rawContactId = -1;

        // アドレス帳登録データ未保持の場合は何もせずに戻る
        if (addressbookData == null) {
            DebugLog.debug(tag, "registContentProvider : mAddressbookData is null");
            return false;
        }

        // value is one ContentValues reused for the name, phone, email and address rows; each use
        // clears it first, and withValues takes its contents when the operation is built.
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // Dataに登録するデータを保持
        value = new ContentValues();

        Uri rawContactsUri = RawContacts.CONTENT_URI;
        Uri dataUri = android.provider.ContactsContract.Data.CONTENT_URI;

        // RawContacts
        operations.add(ContentProviderOperation.newInsert(rawContactsUri)
                .withValue(RawContacts.ACCOUNT_TYPE, account.getType())
                .withValue(RawContacts.ACCOUNT_NAME, account.getName())
                .build());
        // 氏名、ふりがな
        String[] nameCont = addressbookData.getNames();
        String[] nameReadings = addressbookData.getReadings();

        // A name row is written if either names or readings exist. Each comes from splitFields,
        // and only element 0 of each split list is used.
        if (nameCont != null || nameReadings != null) {
            // 姓と名に分ける
            ArrayList<String> valueHigh = new ArrayList<String>();
            ArrayList<String> valueLow = new ArrayList<String>();
            // 氏名
            splitFields(nameCont, valueHigh, valueLow);
            // ふりがな
            ArrayList<String> valueHighRuby = new ArrayList<String>();
            ArrayList<String> valueLowRuby = new ArrayList<String>();
            splitFields(nameReadings, valueHighRuby, valueLowRuby);
            // FAMILYNAME, GIVENNAME
            if (valueHigh.size() > 0 || valueLow.size() > 0
            || valueHighRuby.size() > 0 || valueLowRuby.size() > 0) {
                value.clear();
                // 氏名
                value.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                // The StructuredName columns are addressed through Phone's generic DATA constants.
                // DATA3 is the family name, DATA2 the given name, DATA9 the phonetic family name
                // and DATA7 the phonetic given name, matching StructuredName's column layout.
                if (valueHigh.size() > 0) {
                    value.put(Phone.DATA3, valueHigh.get(0));
                }
                if (valueLow.size() > 0) {
                    value.put(Phone.DATA2, valueLow.get(0));
                }
                // フリガナの登録
                if (valueHighRuby.size() > 0) {
                    value.put(Phone.DATA9, valueHighRuby.get(0));
                }
                if (valueLowRuby.size() > 0) {
                    value.put(Phone.DATA7, valueLowRuby.get(0));
                }
                ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(dataUri);
                builder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
                builder.withValues(value);
                operations.add(builder.build());
            }
        }
        // nickname
        String[] nickNameCont = addressbookData.getNicknames();
        // The nickname is written further down, either merged into the note or as its own row,
        // depending on isLightBackground().
        boolean existNickname = false;
        if (nickNameCont != null && nickNameCont.length > 0
            && nickNameCont[0] != null) {
            existNickname = true;
        }

        // Write Phones
        String[] phoneCont = addressbookData.getPhones();
        if (phoneCont != null) {
            // DataにPHONESを登録する
            // 最大3レコード登録
            int counter = 0;
            // At most the first three elements are examined; null elements are skipped but still
            // count toward the three. The first number written gets TYPE_MOBILE and every later
            // one TYPE_HOME, because counter becomes 1 after the first row. Example: {null, "111",
            // "222"} writes 111 as mobile and 222 as home.
            int valSize = phoneCont.length;
            int regCount = 3;
            for (int i = 0 ; i < valSize && i < regCount; i++) {
                if (phoneCont[i] != null) {
                    // Phoneに登録するデータをvalueに保持
                    value.clear();
                    value.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);
                    // 電話番号
                    value.put(Phone.NUMBER, phoneCont[i]);
                    if (counter == 1) {
                        value.put(Phone.TYPE, Phone.TYPE_HOME);
                    }
                    else {
                        value.put(Phone.TYPE, Phone.TYPE_MOBILE);
                    }
                    // Phoneに登録する
                    ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(dataUri);
                    builder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
                    builder.withValues(value);
                    operations.add(builder.build());
                    counter = 1;
                }
            }
        }

        // Write Emails
        String[] emailCont = addressbookData.getEmails();
        // Up to the first three non-null emails are written, all with type home; null elements
        // still count toward the three.
        if (emailCont != null) {
            // DataにMailを登録する
            // 最大3レコード登録
            int valSize = emailCont.length;
            int regCount = 3;
            for (int i = 0 ; i < valSize && i < regCount; i++) {
                if (emailCont[i] != null) {
                    // Emailに登録するデータをvalueに保持
                    value.clear();
                    // Phone.NUMBER and Phone.TYPE name the generic DATA1 and DATA2 columns, which
                    // Email uses for its address and type. Phone.TYPE_HOME and Email.TYPE_HOME
                    // share the value 1.
                    value.put(Data.MIMETYPE,
                            Email.CONTENT_ITEM_TYPE);
                    // メールアドレス
                    value.put(Phone.NUMBER, emailCont[i]);
                    // 種別
                    value.put(Phone.TYPE, Phone.TYPE_HOME);
                    // Emailに登録する
                    ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(dataUri);
                    builder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
                    builder.withValues(value);
                    operations.add(builder.build());
                }
            }
        }

        // write address
        String[] addressCont = addressbookData.getAddresses();
        // Only a non-null address array produces a postal row; splitPostalFields always fills five
        // sections from it.
        if (addressCont != null) {
            // DataにAddressを登録する
            ArrayList<ArrayList<String>> addressSections = new ArrayList<ArrayList<String>>(5);
            // 住所を要素ごとに分ける
            splitPostalFields(addressCont, addressSections);

            // One StructuredPostal row of type home is written from element 0 of each section;
            // later addresses are split but not written.
            if (addressSections.size() > 0) {
                    value.clear();
                // 住所
                value.put(Data.MIMETYPE,
                        StructuredPostal.CONTENT_ITEM_TYPE);
                value.put(StructuredPostal.TYPE,
                        StructuredPostal.TYPE_HOME);
                for (int i = 0; i < addressSections.size(); i++) {
                    ArrayList<String> address = addressSections.get(i);
                    if (address != null) {
                        if (address.size() > 0) {
                            String key = null;
                            switch (i) {
                            case 0:
                                // 番地
                                key =
                                    StructuredPostal.STREET;
                                break;
                            case 1:
                                // 市区町村
                                key =
                                    StructuredPostal.CITY;
                                break;
                            case 2:
                                // 都道府県
                                key =
                                    StructuredPostal.REGION;
                                break;
                            case 3:
                                // 郵便番号
                                key =
                                    StructuredPostal.POSTCODE;
                                break;
                            case 4:
                                // 国
                                key =
                                    StructuredPostal.COUNTRY;
                                break;
                            default:
                                break;
                            }
                            // key stays null only for an index above 4, which splitPostalFields
                            // never produces.
                            if (key != null) {
                                value.put(key, address.get(0));
                            }
                        }
                    }
                }
                ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(dataUri);
                builder.withValueBackReference(
                        StructuredPostal.RAW_CONTACT_ID, index);
                builder.withValues(value);
                operations.add(builder.build());
            }
        }

        // Write Event
        String[] eventCont = addressbookData.getEvents();

        // 誕生日として登録する
        if (eventCont != null && eventCont.length > 0
                && eventCont[0] != null) {
                // Only the first event is written, as a birthday, with its text stored unchanged
                // as START_DATE.
                operations.add(ContentProviderOperation.newInsert(dataUri)
                        .withValueBackReference(Event.RAW_CONTACT_ID,
                                index)
                        .withValue(Data.MIMETYPE,
                                Event.CONTENT_ITEM_TYPE)
                        .withValue(Event.START_DATE,
                                eventCont[0])
                        .withValue(Event.TYPE,
                                Event.TYPE_BIRTHDAY)
                        .build());
        }

        // アドレス登録対象データがあるかを先に判定する
        boolean existWebsite = false;
        // These flags are computed before the branch, because both layouts below need them.
        String[] websiteCont = addressbookData.getWebsites();
        if (websiteCont != null && websiteCont.length > 0
        && websiteCont[0] != null) {
            existWebsite = true;
        }

        // アドレス登録対象データがあるかを先に判定する
        boolean existNote = false;
        String[] noteCont = addressbookData.getNotes();
        if (noteCont != null && noteCont.length > 0
        && noteCont[0] != null) {
            existNote = true;
        }

        // With isLightBackground(), the note, website and nickname are merged into one Note row,
        // each present part on its own line. Example: note 'N' and website 'W' with no nickname
        // give 'N', a newline, then 'W'. Otherwise each becomes its own Data row.
        if (reader.isLightBackground()) {
            // 備考、HP、ニックネームをまとめて備考として登録する
            StringBuilder noteData = new StringBuilder();
            if (existNote) {
                noteData.append(noteCont[0]);
            }
            if (existWebsite) {
                if (existNote) {
                    noteData.append('\n');
                }
                noteData.append(websiteCont[0]);
                // existNote is reused to mean 'text already appended', so it becomes true after a
                // website even when there was no note.
                existNote = true;
            }
            if (existNickname) {
                if (existNote) {
                    noteData.append('\n');
                }
                noteData.append(nickNameCont[0]);
                existNote = true;
            }

            if (existNote) {
                // The back reference is the literal 0, the same RawContacts position as index.
                operations.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, noteData.toString())
                    .build());
            }
        }
        else {

            // Data:Note
            if (existNote) {
                ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(dataUri);
                // All Data kinds share the raw_contact_id column, so the constant taken from
                // StructuredPostal or Phone names the same column.
                builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
                builder.withValue(Data.MIMETYPE,
                                  Note.CONTENT_ITEM_TYPE);
                builder.withValue(Note.NOTE, noteCont[0]);
                operations.add(builder.build());
            }

            // Data:Nicksname
            if (existNickname) {
                operations.add(ContentProviderOperation.newInsert(dataUri)
                        .withValueBackReference(StructuredPostal.RAW_CONTACT_ID,
                                0)
                        .withValue(Data.MIMETYPE,
                                Nickname.CONTENT_ITEM_TYPE)
                        .withValue(Nickname.NAME, nickNameCont[0])
                        .build());
            }

            // Data:WebPage
            if (existWebsite) {
                operations.add(ContentProviderOperation.newInsert(dataUri)
                        .withValueBackReference(StructuredPostal.RAW_CONTACT_ID,
                                0)
                        .withValue(Data.MIMETYPE,
                                Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.URL, websiteCont[0])
                        .build());
            }

        }

        // 登録実行
        try
        {
            ContentResolver resolver = reader.getContentResolver();
            // results[i] corresponds to operations[i]. The loop finds the RawContacts insert by
            // its URI path and parses the new id from the matching result URI. Example: a result
            // ending in /raw_contacts/42 gives rawContactId 42.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            if (results != null) {
                int size = operations.size();
                for (int i = 0; i < size; i++) {
                    // The RawContacts insert is first in operations, so the loop stops at i = 0.
                    if (operations.get(i).getUri().getEncodedPath().contains(
                            RawContacts.CONTENT_URI.getEncodedPath()) == true) {
                        rawContactId = ContentUris.parseId(
                                results[i].uri);
                        break;
                    }
                }
                if (rawContactId != -1) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            else {
                result =  false;
            }
        }
        catch (RemoteException e) {
            // Every exception is only logged. result stays false, so the wrapper shows the failure
            // dialog, and addressbookData is still cleared below.
            DebugLog.debug(tag, "registContentProvider : RemoteException");
            e.printStackTrace();
        }
        catch (OperationApplicationException e) {
            DebugLog.debug(tag, "registContentProvider : OperationApplicationException");
            e.printStackTrace();
        }
        catch (Exception e) {
        	DebugLog.debug(tag, "registContentProvider : Exception(other)");
        	e.printStackTrace();
        }

        // 登録に使ったアドレス帳登録データは不要になったので破棄
        addressbookData = null;

        // addressbookData is null at this point after every attempted batch, so the same data is
        // never registered twice.
        return result;
    }

    /**
     * 読み取り結果を解析して画面を作成する
     * @return 画面を作成できたら true
     */
    private boolean parseResult(boolean skipBlankText) {
        // Stores the parse in parsedResult and returns whether a screen was built from it. When
        // the device's carrier code equals CARRIER, the result text is converted to Shift_JIS
        // bytes and decoded again with the charset named by ENCODING before parsing. Every other
        // device parses the stored text directly.
        boolean result = false;
        final String ENCODING = "softbank-emoji";
        final String CARRIER =  "SG";

        DebugLog.debug(tag, "parserResult : ModelName.GetBrand() " + DeviceFeatures.getCarrier());
        // 読み取ったテキストをBarcodeTextParserのparse関数を使って項目ごとに分ける
        if (DeviceFeatures.getCarrier().equals(CARRIER))
        {
            try
            {
                // The round trip converts the text through byte form before it reaches the parser.
                byte[] data = reader.getResultStore().getResultData().toString().getBytes("SJIS");
                parsedResult = BarcodeTextParser.parse(new String(data ,ENCODING),reader, reader.mDisplayMode);
            }
            catch ( UnsupportedEncodingException e )
            {
                 DebugLog.debug(tag, "parserResult : " + e.toString());
                 // If the charset named by ENCODING isn't available, the stored text is parsed
                 // unchanged, as on other devices.
                 parsedResult = BarcodeTextParser.parse(reader.getResultStore().getResultData(), reader, reader.mDisplayMode);
            }
            catch ( Exception e )
            {
                 // Any other exception is only logged, and parsedResult keeps whatever it held,
                 // which is null on a first run.
                 DebugLog.debug(tag, "parserResult : " + e.toString());
            }
        }
        else
        {
           parsedResult = BarcodeTextParser.parse(reader.getResultStore().getResultData(), reader, reader.mDisplayMode);
        }

        // 何も解析されなかった場合は、エラーとする
        if (parsedResult == null) {
            DebugLog.debug(tag, "parserResult : mResult is null");
            return result;
        }

        // The result tells enter whether to try again or to show the error.
        // setInterceptScreen always returns true, so in intercept mode only a null parse fails.
        if (reader.isInterceptMode() == false) {
            // 通常の場合は項目ごとに表示する
            result = setNormalScreen(skipBlankText);
        }
        else {
            // インターセプトの場合は、内容をそのまま表示
            result = setInterceptScreen();
        }

        return result;
    }

    /**
     * アドレス帳登録ボタン押下時の処理
     *
     */
    private void clickAddressbookButton(int index) {

        // index is the entry's position among address-book entries (subIndex from
        // buttonClickListener), used directly on getContactItems().
        DebugLog.debug(tag, "clickAddressbookButton : " + index);
        if (parsedResult != null) {
            ContactItem [] contact = parsedResult.getContactItems();

            if (contact == null || contact.length <= 0
                    || contact.length < index
                    || index < 0
                    || contact[index] == null) {
                return;
            }
            // 電話番号をまとめて保持する
            String[] allPhones = null;
            String[] mainPhones = contact[index].getPhoneNumbers();     // 電話番号
            String[] otherPhones = contact[index].getOtherPhoneNumbers(); // 電話番号(その他)
            int pCount = 0;
            int mCount = 0;

            // Primary and other numbers are merged into one array, primary first. For example, two
            // primary and one other number give a three-element array, and registContentProvider
            // writes at most three of them. With neither, phones stays null.
            if (mainPhones != null && mainPhones.length > 0) {
                pCount = mainPhones.length;
            }
            if (otherPhones != null && otherPhones.length > 0) {
                mCount = otherPhones.length;
            }
            if (pCount + mCount > 0) {
                allPhones = new String[pCount + mCount];
                if (pCount > 0) {
                    System.arraycopy(mainPhones, 0, allPhones, 0, pCount);
                }
                if (mCount > 0) {
                    System.arraycopy(otherPhones, 0, allPhones, pCount, mCount);
                }
            }

            // アドレス帳登録データをクラスに保持
            addressbookData = new AddressbookData();
            // Every field of the new AddressbookData comes from the same ContactItem; only phones
            // is built here.
            addressbookData.setNames(contact[index].getNames());
            addressbookData.setReadings(contact[index].getReadings());
            addressbookData.setNicknames(contact[index].getNicknames());
            addressbookData.setPhones(allPhones);
            addressbookData.setEmails(contact[index].getEmails());
            addressbookData.setNotes(contact[index].getNotes());
            addressbookData.setAddresses(contact[index].getAddresses());
            addressbookData.setEvents(contact[index].getBirthdays());
            addressbookData.setWebsites(contact[index].getWebsites());

            // アカウントメニューの表示
            showAccountMenu(MenuAction.NONE);
            // busy is set after showAccountMenu, even when registration already ran without a
            // dialog. Passing NONE means that cancelling the account dialog reopens no menu.
            busy = true;
        }
    }

    /**
     * 通常の読み取り結果画面を作成する
     *
     */
    private boolean setNormalScreen(boolean skipBlankText) {

        // Adds one vertical block per entry to result_item: a gray title chosen by the entry's
        // offset, the link text, and an action button unless the entry is linked text or a linked
        // bookmark. intList gets exactly one value per entry, the button's hashCode or -1, so
        // buttonIds[i] lines up with entries[i]. Returns true only if at least one block was
        // added.
        DebugLog.debug(tag, "setNormalScreen : Start");

        boolean result = false;
        LinearLayout resultLayout = null;
        LinearLayout mainLayout = null;
        LinkTextView linkView = null;

        // 読み取り結果領域に文字列を設定
        SpannedEntry[] data = parsedResult.getSpannedEntries();

        if (data == null) {
            DebugLog.debug(tag, "setNormalScreen : Data is null");
            return result;
        }

        int index = 0;
        int idIndex = 0;

        // ボタンIDを保持するリスト
        ArrayList<Integer> intList = new ArrayList<Integer>();

        // 読み取り結果のレイアウトを取得する
        resultLayout = (LinearLayout)reader.findViewById(R.id.result_item);

        // データの数だけ繰り返す
        for(index = 0; index < data.length; index++) {

            // With skipBlankText, an entry with no non-whitespace character adds no view but still
            // pushes -1, which keeps buttonIds aligned. If every entry is blank, idIndex stays 0
            // and the caller tries again without skipping. An exception from the check is only
            // logged, and the entry is shown.
            try
            {
                // 文字列が無い場合は、このループ内の処理を全てスキップする
                if (skipBlankText == true &&
                    Pattern.compile("\\S").matcher(data[index].getText()).find() == false) {
                    intList.add(-1);
                    continue;
                }
            }
            catch (Exception e)
            {
                DebugLog.debug(tag, "parserResult : " + e.toString());
            }
            // メインレイアウトを追加
            mainLayout = new LinearLayout(reader);

            // Defaults used for offset 0 and any unlisted offset: the plain-text title and the
            // search button.
            int resId = R.string.reader_label_titletext;      // タイトルID
            int resCreate = R.string.reader_label_search;     // 作成ボタン表示文字

            // Offsets 1, 2 and 4 select the bookmark, mail and phonebook labels.
            switch (data[index].getOffset()) {

                case 1:
                    resId = R.string.reader_label_titlebookmark;
                    resCreate = R.string.reader_label_barcode_bookmaark_create;
                    break;
                case 2:
                    resId = R.string.reader_label_titlemail;
                    resCreate = R.string.reader_label_barcode_mail_create;
                    break;
                case 4:
                    resId = R.string.reader_label_titlephonebook;
                    resCreate = R.string.reader_label_barcode_phonebook_create;
                    break;
                default:
                    resId = R.string.reader_label_titletext;
                    resCreate = R.string.reader_label_search;
                    break;
            }
            // TEXTのタイトル設定
            TextView titleText = createTitleView(resId);

            // TEXTの設定
            linkView = createLinkView(data[index].getText(), data[index].getOffset());

            Button decisionButton = null;
            FrameLayout button = null;

            // Linked text and linked bookmarks get no button. Offset 0 text without links keeps
            // the search button, and mail and phonebook entries always get one.
            boolean isCreate = true;

            // リンクを含むテキスト、ブックマークの場合はボタンを作成しない
            if (linkView.hasLinks()) {
                if (data[index].getOffset() == 0) {
                    isCreate = false;
                }
                if (data[index].getOffset() == 1) {
                    isCreate = false;
                }
            }

            if (isCreate) {
                // ボタン作成
                decisionButton = createDecisionButton(resCreate);

                // 決定ボタン設定
                button = createButtonLayout(decisionButton);

                // ボタンのハッシュIDを保持
                int hashId = decisionButton.hashCode();
                // The button's hashCode serves as its id; buttonClickListener compares it with the
                // view it receives.
                intList.add(hashId);
            }
            else {
                intList.add(-1);
            }

            boolean focus = false;
            // Only the first entry gets initial focus: on its first link if it has one, otherwise
            // on its button. Every other entry passes false to setFirstLinkFocusable.
            if (index == 0) {
                // インデックスが0のときだけはリンクテキストへフォーカスを当てる
                focus = linkView.hasLinks();
                if (focus == false) {
                    // リンクテキストではなく、ボタンへフォーカスを当てる
                    decisionButton.requestFocus();
                }
            }
            linkView.setFirstLinkFocusable(focus);

            // フィールド内のレイアウトを作成
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            // Title, text and optional button are stacked vertically. Touch splitting is turned
            // off below, so one gesture is delivered to a single child and two fingers can't press
            // the link and the button at the same time.
            mainLayout.addView(titleText);
            mainLayout.addView(linkView);
            if (isCreate && button != null) {
              mainLayout.addView(button);
            }
            // 子ビューへのタッチイベントの分割を無効にする
            mainLayout.setMotionEventSplittingEnabled(false);
            // フィールドを連携内容の領域に加える
            resultLayout.addView(mainLayout);

            // idIndex counts only the blocks actually added; skipped blank entries continue before
            // reaching this point.
            idIndex++;
        }

        // The list, -1 placeholders included, becomes buttonIds only when at least one block was
        // shown.
        if (idIndex > 0) {
            // ボタンのハッシュIDを配列として保持する
            buttonIds = intList.toArray(new Integer[0]);
            result = true;
        }
        return result;
    }

    /**
     * メール作成ボタン押下時の処理
     *
     */
    private void clickCreateMailButton(int index) {
        // index is the entry's position among mail entries. The EmailData at that index supplies
        // the to, subject and body arrays for createMail, and busy is then set.
        DebugLog.debug(tag, "clickCreateMailButton : " + index);
        if (parsedResult != null) {
            EmailData [] data = parsedResult.getEmailData();

            if (data == null || data.length <= 0
                    || data.length < index
                    || index < 0
                    || data[index] == null) {
                return;
            }

            // Only the first subject and body elements are used by createMail; all recipients are
            // used.
            createMail(data[index].getToAddresses(), data[index].getSubjects(), data[index].getBodies());

            busy = true;
        }
    }

    /**
     * インターセプト時の読み取り結果画面を作成する
     *
     */
    private boolean setInterceptScreen() {

        // Shows all entry texts, concatenated, as plain text with one confirm button that receives
        // focus. The button uses decisionClickListener, so buttonIds is not filled here. Always
        // returns true.
        DebugLog.debug(tag, "setInterceptScreen : Start");

        LinearLayout resultLayout = null;
        LinearLayout mainLayout = null;

        // The same concatenation is returned to the caller when the button is pressed, so what is
        // shown is what is handed back.
        String text = getAllResultData();

        // 読み取り結果のレイアウトを取得する
        resultLayout = (LinearLayout)reader.findViewById(R.id.result_item);

        // メインレイアウトを作成
        mainLayout = new LinearLayout(reader);

        // タイトル設定
        TextView titleText = createTitleView(R.string.reader_label_titletext);

        // 読取結果設定
        TextView textView = createTextView(text);

        // In intercept mode createDecisionButton attaches decisionClickListener instead of
        // buttonClickListener.
        Button decisionButton = null;

        // ボタン作成
        decisionButton = createDecisionButton(R.string.reader_label_softguide_decision);

        // 決定ボタンへフォーカスを当てる
        decisionButton.requestFocus();

        // 決定ボタン設定
        FrameLayout button = createButtonLayout(decisionButton);

        // フィールド内のレイアウトを作成
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mainLayout.addView(titleText);
        mainLayout.addView(textView);
        mainLayout.addView(button);

        // フィールドを連携内容の領域に加える
        resultLayout.addView(mainLayout);

        return true;
    }

    /**
     * Concatenates every entry's text in order, with no separator. Returns null when there is no
     * parse result or no entry array, and an empty string when the array is empty.
     */
    private String getAllResultData() {
        if (parsedResult == null) {
            DebugLog.debug(tag, "getAllResultData : mResult is null");
            return null;
        }

        LinkGroups result = parsedResult;

        // 読み取り結果を設定
        SpannedEntry[] data = result.getSpannedEntries();

        if (data == null) {
            DebugLog.debug(tag, "getAllResultData : Data is null");
            return null;
        }

        // 全項目の文字列を連結する
        StringBuffer buffer = new StringBuffer();
        // Entry texts are spannable; append takes their characters without the spans.
        for(int index = 0; index < data.length; index++) {
            buffer.append(data[index].getText());
        }

        return buffer.toString();
    }

    /**
     * 読み取り結果の保存を行う
     *
     */
    private int saveReadResultData() {

        // Saves the raw result text, not the parsed entries, as a UTF-8 file named by timestamp in
        // the barcode directory under the data directory. The return codes are 0 saved, 1 ten or
        // more files already present, 2 not enough free space, and 3 no data or a write failure.
        // With code 3, a partly written file is deleted.
        DebugLog.debug(tag, "saveReadResultData");
        String data = reader.getResultStore().getResultData();
        String filePath = null;
        int result = 0;         // 戻り値：成功
        OutputStreamWriter write = null;
        BufferedWriter buf = null;
        FileOutputStream stream = null;
        String path = null;
        // The same path is used below for the free-space check, so it measures the data filesystem
        // rather than the barcode directory.
        path = Environment.getDataDirectory().getPath();
        File checkDir = new File(
                path + "/data/jp.co.welrirel.android.readercamera/barcode/");
        int requiredBytes = 0;

        // A null result returns 3 before any directory or file is touched.
        if (data == null) {
            DebugLog.debug(tag, "saveReadResultData : Data is null");
            return RESULT_SD_FAILURE;
        }

        // 保存先ディレクトリ
        filePath = path + "/data/jp.co.welrirel.android.readercamera/barcode/";

        // 件数チェック
        if (checkDir.isDirectory() && checkDir.listFiles().length >= 10) {
            // Reached when ten or more files already exist. A missing directory passes the check,
            // so the first save always gets past it.
            DebugLog.debug(tag, "saveReadResultData : Count over");
            return RESULT_COUNT_OVER;
        }

        // 容量チェック用のサイズを求める
        try {
            // The space needed is the UTF-8 byte length, not the character count; a 10-character
            // text of 3-byte characters needs 30 bytes.
            byte[] byteBuffer = data.getBytes("UTF-8");
            requiredBytes = byteBuffer.length;
        } catch (Exception e) {
            DebugLog.debug(tag, "saveReadResultData : " + e.toString());
            e.printStackTrace();
            return RESULT_SD_FAILURE;
        }

        if (!checkMemorySize(path, requiredBytes)) {
            DebugLog.debug(tag, "saveReadResultData : Memory over");
            return RESULT_MEMORY_OVER;
        }

        // 現在の日付を文字列化してファイル名とする
        String displayName = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date());
        displayName += ".txt";

        // ベースパスに現在の日付を付けたファイルを作成する
        filePath += displayName;

        File file = new File(filePath);

        File directory = file.getParentFile();
        if (directory.exists() == false) {
            DebugLog.debug(tag, "Directry Not Exists");
        }
        else {
            DebugLog.debug(tag, "Directry Already Exists");
        }
        // mkdirs creates the barcode directory on first use. Its result is not checked, so a
        // failure shows up only when the stream is opened.
        directory.mkdirs();

        try {
            // Text goes through an OutputStreamWriter with explicit UTF-8, matching the byte count
            // used for the space check.
            stream = new FileOutputStream(file, false);
            write = new OutputStreamWriter(stream, "UTF-8");
            buf = new BufferedWriter(write);

            // ファイルの内容を書き込む
            buf.write(data);

        } catch (Exception e) {

            DebugLog.debug(tag, "saveReadResultData : " + e.toString());
            e.printStackTrace();

            result = RESULT_SD_FAILURE;

        } finally {

            // Closing buf flushes the buffered text, so a failure there also sets result 3 and
            // leads to the file being deleted.
            try {

                if (buf != null) {
                    buf.close();
                }
                if (write != null) {
                   write.close();
                }
                if (stream != null) {
                    stream.close();
                }

            } catch (Exception e) {

                DebugLog.debug(tag, "saveReadResultData (finally) : " + e.toString());
                e.printStackTrace();

                result = RESULT_SD_FAILURE;
            }
        }

        // エラーの場合は、中途ファイルを削除する
        if (result == RESULT_SD_FAILURE && file.exists()) {
            file.delete();
        }

        return result;
    }

    /**
     * 全てクリップボードへ
     *
     */
    private void copyAllToClipboard() {

        // Copies the concatenated entry texts to the clipboard as plain text labelled 'text_data',
        // then shows the copy-complete notice.
        DebugLog.debug(tag, "allCopy");

        String text = getAllResultData();

        if (text == null) {
            DebugLog.debug(tag, "allCopy : Data is null");
            return;
        }

        // すべての項目をクリップボードへコピーする
        ClipboardManager clipboard = (ClipboardManager)reader
        .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // With no clipboard service nothing is copied, but the completion notice is still
            // shown.
            ClipData clip = ClipData.newPlainText("text_data", text);
            clipboard.setPrimaryClip(clip);
        }
        // An existing toast is reused by cancelling it and setting new text, so toast keeps
        // pointing at the one shown and cancelToast can still hide it.
        if (toast == null) {
            toast =
                    DialogHelper.showNotifyDialog2(
                            reader, R.string.reader_msg_copy_complete);
        }
        else {
            toast.cancel();
            toast.setText(R.string.reader_msg_copy_complete);
            toast.show();
        }
    }

    /**
     * メモ帳登録を行う
     *
     * @return メモ帳登録に成功したら true を返す
     */
    private boolean registMemopad() {
        // Writes the concatenated entry texts, preceded by the BOM, to a timestamped .txt file
        // under the app's external files path. It then registers the file through the media
        // documents URI, stores that URI on the reader and starts the memo pad with it. Returns
        // false on an encoding failure, low space or a write error; whether the memo pad launched
        // does not affect the return value.
        DebugLog.debug(tag, "registMemopad");

        String data = getAllResultData();

        if (data == null) {
            DebugLog.debug(tag, "registMemopad : Data is null");
            return false;
        }

        FileOutputStream stream = null;
        OutputStreamWriter write = null;
        BufferedWriter buf = null;
        byte[] bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF};

        // The space needed is the BOM length plus the UTF-8 length. 'abc' needs 3 + 3 = 6 bytes.
        int requiredBytes = bom.length;

        try {
            byte[] byteBuffer = data.getBytes("UTF-8");
            requiredBytes += byteBuffer.length;
        } catch (Exception e) {
            DebugLog.debug(tag, "registMemopad : " + e.toString());
            e.printStackTrace();
            return false;
        }

        // 容量チェック
        File extDir = reader.getExternalFilesDir(null);
        if (extDir == null) {
            return false;
        }
        String path = extDir.getPath();
        // The check uses the external files path, the same base that the file name is appended to
        // below.
        if (!checkMemorySize(path, requiredBytes)) {
            // 容量が足りない場合は、何もせず false を返す
            DebugLog.debug(tag, "registMemopad : Memory over");
            return false;
        }

        // 現在の日付を文字列化してファイル名とする
        String displayName = new SimpleDateFormat("yyyyMMddhhmm").format(new Date());
        displayName += ".txt";

        // 外部ファイルディレクトリのパスにファイル名を付ける
        String filePath = path + File.separator + displayName;

        File file = new File(filePath);
        File directory = file.getParentFile();        //　親ディレクトリを取得
        if (directory.exists() == false) {
            DebugLog.debug(tag, "Directry Not Exists");
        }
        else {
            //親ディレクトリ以降のファイルを削除
            DebugLog.debug(tag, "Directry Already Exists");
            reader.deleteDirectory(directory);
        }

        directory.mkdirs();

        try {
            stream = new FileOutputStream(file, false);
            // setReadable(true, false) grants read permission to every user, not just the owner.
            file.setReadable(true, false);
            write = new OutputStreamWriter(stream, "UTF-8");
            // The BOM is written directly to stream before any text enters buf, so it occupies the
            // first bytes of the file.
            buf = new BufferedWriter(write);

            // ファイル(テキスト)の先頭にBOMを付ける
            stream.write(bom);

            // ファイルの内容を書き込む
            buf.write(data);

        } catch(Exception e) {
            DebugLog.debug(tag, "registMemopad : " + e.toString());
            e.printStackTrace();
            // A write failure returns false after the finally block has closed the streams; the
            // partly written file is not deleted here.
            return false;
        } finally {

            try {

                if (buf != null) {
                    buf.close();
                }
                if (write != null) {
                    write.close();
                }
                if (stream != null) {
                    stream.close();
                }

            } catch (Exception e) {

                DebugLog.debug(tag, "registMemopad (finally) : " + e.toString());
                e.printStackTrace();
                return false;
            }
        }

        // ファイルに書き込みに成功したのでコンテントプロバイダに登録を行う
        ContentValues values = new ContentValues();

        // The media row records the path, display name, title, modification time in seconds, MIME
        // type and the file's final length, read after the streams were closed.
        values.put("_data", filePath);
        values.put("_display_name", displayName);
        values.put("title", displayName);
        values.put("date_modified", System.currentTimeMillis() / 1000);
        values.put("mime_type", "text/plain" );
        values.put("_size", file.length());

        // The inserted URI is kept on the reader and also becomes the data of the memo-pad intent.
        Uri insertedUri = reader.getContentResolver().insert(ContentsUris.Internal.Document.mediaUri, values);
        reader.setMediaUri(insertedUri);

        // メモ帳を起動する
        Intent intent = new Intent();
        // The custom action is paired with the inserted URI and the text/plain type; startIntent
        // adds FLAG_ACTIVITY_NEW_TASK.
        intent.setAction("jp.co.welrirel.android.intent.function.MEMOPAD_INSERT");
        intent.setDataAndType(insertedUri, "text/plain");

        startIntent(intent, true);
        return true;
    }

    /**
     * メインメニューを作成する
     * @return メニューリソースからメインメニューを作成し、マッピング情報を保持する。
     */
    private String[] createMainMenuList() {

        // Reads resource ids from one of two arrays and keeps only rows that map to a known
        // action, recording each kept row's action in menuActions in caption order. The remaining
        // slots are set to NONE. Example: an array of copy-all, an unknown id and delete gives
        // captions [copy-all, delete] and actions [ALLCOPY, DELETE, NONE]. menuActions has three
        // slots, so at most three known rows fit.
        DebugLog.debug(tag, "createMainMenuList");

        String[] menu = null;

        int id = 0;

        // メニューリソースの選択
    	// 前のモードによって構成を変える
        int resId;
    	// A previous mode of 2 selects the other array, the same mode test that onKeyUp
    	// uses.
    	if(reader.getPreviousMode() == 2)
    	{
            resId = R.array.reader_menu_barcode_result;
    	}
    	else
    	{
            resId = R.array.reader_menu_barcode_result_normal;
    	}


        TypedArray ta = null;
        // MainMenuの選択肢を読み取り、選択肢を作成する
        try
        {
            // If the array can't be obtained, null is returned, and openMenu then resets
            // currentMenu.
            ta = reader.getResources().obtainTypedArray(resId);
        }
        catch (Exception e)
        {
            DebugLog.debug(tag, "createMainMenuList : " + e.toString());
            return menu;
        }

        int count = ta.length();
        ArrayList<String> strList = new ArrayList<String>();
        int actionIndex = 0;

        for(int i = 0; i < count; i++)
        {
            // getResourceId returns 0 for an element that isn't a resource reference; 0 matches no
            // case, and the row is dropped.
            id = ta.getResourceId(i, 0);
            boolean check = false;          // 有効な項目の場合はtrue

            // 対応するアクションのある項目のみ有効とする
            switch (id)
            {
                case R.string.reader_label_entry_data:      // データ登録
                    menuActions[actionIndex++] = MenuAction.SAVEDATA;
                    check = true;
                    break;
                case R.string.reader_label_copy_all:        // 全てコピー
                    menuActions[actionIndex++] = MenuAction.ALLCOPY;
                    check = true;
                    break;

                case R.string.reader_label_notepad:         // メモ帳登録
                    menuActions[actionIndex++] = MenuAction.REGIST_MEMOPAD;
                    check = true;
                    break;
                case R.string.reader_label_delete_onedata:  // 1件を削除
                    menuActions[actionIndex++] = MenuAction.DELETE;
                    check = true;
                    break;
                default:
                    break;
            }

            // 有効な項目は、メニューのキャプションとして保持
            if (check) {
                try
                {
                    // The caption is added only after its action slot has been filled, keeping
                    // both in the same order.
                    strList.add(reader.getResources().getString(id));
                }
                catch (Exception e)
                {
                    DebugLog.debug(tag, "createMainMenuList : " + e.toString());
                    ta.recycle();
                    return menu;
                }
            }
        }
        ta.recycle();
        // Slots past the last kept row are set to NONE, so rows from an earlier, longer menu can't
        // leave stale actions.
        for (; actionIndex < menuActions.length; actionIndex++) {
            // 使用しないアクションをNONEとする
            menuActions[actionIndex] = MenuAction.NONE;
        }

        try
        {
            // キャプションは文字列配列として保持
            menu = strList.toArray(new String[0]);
        }
        catch (Exception e)
        {
            DebugLog.debug(tag, "createMainMenuList : " + e.toString());
            menu = null;
        }

        return menu;

    }

    /**
     * トーストを消す
     */
    private void cancelToast() {
        // The field is cleared after cancelling, so copyAllToClipboard creates a fresh toast the
        // next time.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * メッセージ:デコードエラー
     */
    private static final int MESSAGE_ID_DATA_ERROR = 0;

    // 読み取り結果の保存失敗内容：件数
    private static final int RESULT_COUNT_OVER = 1;

    // 読み取り結果の保存失敗内容：容量
    private static final int RESULT_MEMORY_OVER = 2;

    // 読み取り結果の保存失敗内容：その他
    private static final int RESULT_SD_FAILURE = 3;

    /**
     * ボタンのハッシュID
     */
    private Integer[] buttonIds = null;

    /**
     * リーダーアクティビティ
     */
    private BarcodeReader reader = null;

    /**
     * 表示していたメニューやダイアログを復帰する
     */
    @Override
    public void onResume() {

        // Reopens MAIN or the account dialog. TEL and MAIL fall to the default case and are not
        // reopened here, unlike in onOrientationChanged. When no menu is tracked, a kept dialog is shown
        // again.
        switch(currentMenu) {
        case MAIN:
            openMenu(currentMenu);
            break;
        case ACCOUNT:
            showAccountMenu(pendingAccountMenu);
            break;
        case NONE:
            if (dialog != null) {
                // ダイアログ復帰
                dialog.show();
            }
            break;
        default:
            break;
        }
        // busy is cleared whatever was restored, so the result buttons respond again.
        busy = false;
    }

    /**
     * キーイベントを処理する
     * @param keyCode キーコード
     * @param event キーイベント
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This state handles no keys itself; returning false leaves them to the caller.
        // onKeyPressed and onKeyLongPressed below do the same.
        return false;
    }

    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPressed(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Cancels the toast on every pause.
     */
    @Override
    public void onPause() {

        cancelToast();
        // メニュー非表示時はダイアログを閉じる
        if (currentMenu == MenuAction.NONE) {
            // Only a standalone dialog is closed, and through dialog.dismiss() so the field stays
            // set and onResume can show it again. While a menu is tracked, currentMenu is kept
            // so that onOrientationChanged can rebuild it.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        return;
    }

    /**
     * 状態に応じた処理を実行する。
     *
     * @param keyCode キーコード
     * @param event キーイベント
     *
     * @return end
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns true only for BACK. MENU opens the main menu outside intercept mode and is
        // reported as not handled.
        boolean end = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if (reader.isInterceptMode() == false) {
                openMenu(MenuAction.MAIN);
            }
            end = false;
            break;
        case KeyEvent.KEYCODE_BACK:
            {
                // When the previous mode was 2, BACK switches back to that mode without asking.
                if (reader.getPreviousMode() == 2)
                {
                    // ファイル選択から遷移した場合は前のモードに戻す
                    reader.switchMode(2);
                }
                else {
                    String msg =
                            reader.getString(R.string.reader_msg_data_release);
                    // Otherwise it asks whether to discard the result, passing BUTTON_NEGATIVE as
                    // the last argument. Confirming goes through clearResultClickListener.
                    dialog = DialogHelper.showQuestionDialog2(
                            reader, msg, true,reader.mDialogKeyListener,
                            clearResultClickListener, null,
                            dialogClickListener, dialogCancelListener,
                            DialogInterface.BUTTON_NEGATIVE);
                }
            }
            break;
        default:
            end = false;
            break;
        }

        return end;
    }

    /**
     * Stop時はダイアログを閉じる
     */
    @Override
    public void onKeyboardChanged() {
        // 各ダイアログは画面退避後に残さないようにするためダイアログを閉じる
        dismissDialog(dialog);
        // When a dialog is up, dismissDialog also resets currentMenu to NONE, so after a stop
        // onFontScaleChanged and onOrientationChanged have no menu to reopen.
        return;
    }

    /**
     * Resume時は表示していたメニューを開きなおす
     */
    @Override
    public void onOrientationChanged() {
        // Any tracked menu other than ACCOUNT, TEL and MAIL included, is rebuilt with openMenu.
        // ACCOUNT is rebuilt with the pending menu, so its cancel still returns to TEL or MAIL.
        if (currentMenu != MenuAction.NONE) {
            switch (currentMenu) {
            case ACCOUNT:
                showAccountMenu(pendingAccountMenu);
                break;
            default:
                openMenu(currentMenu);
                break;
            }
        }
        return;
    }


    @Override
    public void onDestroy() {
    }

    @Override
    public void onFontScaleChanged() {
        // The whole screen is rebuilt first, then MAIN or the account dialog is reopened if one
        // was tracked.
        enter();
        switch (currentMenu) {
        case MAIN:
            openMenu(currentMenu);
            break;
        case ACCOUNT:
            showAccountMenu(pendingAccountMenu);
            break;
        default:
            break;
        }
        return;
    }

    /**
     * Drops the parse result and all menu bookkeeping. buttonIds, telOrMailText and
     * addressbookData are left as they are.
     */
    @Override
    public void exit() {

        // 状態をリセットする
        parsedResult = null;
        busy = false;

        pendingAccountMenu = MenuAction.NONE;
        currentMenu = MenuAction.NONE;
        menuActions[0] = MenuAction.NONE;
        menuActions[1] = MenuAction.NONE;
        menuActions[2] = MenuAction.NONE;

        // currentMenu was already cleared above; dismissDialog also resets busy and cancels the
        // toast.
        dismissDialog(dialog);
    }

    /**
     * Touches are left to the views; this state consumes none.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Only clears busy; onWindowFocusChanged(false) does nothing, so busy is set only by this
     * class's own click handling.
     */
    @Override
    public void onWindowFocusChanged(boolean release) {
        if (release) {
            busy = false;
        }
    }


    /**
     * 状態に応じたダイアログを非表示にする。
     */
    @Override
    public void onCameraError() {
        // Closes the tracked dialog and, when one was open, resets currentMenu and busy.
        dismissDialog(dialog);
    }

    /**
     * 状態に応じたダイアログを非表示にする。（OnPause処理向け）
     */
    @Override
    public void onLowBattery() {
        // Same as onCameraError; unlike onPause, this also clears the dialog field.
        dismissDialog(dialog);
    }

    /**
     * 状態に応じたダイアログを非表示にする。（OnStop処理向け）
     */
    @Override
    public void onCameraStopped() {
        // Same as onCameraError, which means onResume and onOrientationChanged have nothing left to
        // reopen.
        dismissDialog(dialog);
    }

    /**
     * メインメニューを表示する。
     */
    @Override
    public void onMenuSelected() {
        DebugLog.debug(tag, "createMainMenuList");
        // Same path as the MENU key, but without the intercept-mode check that onKeyUp
        // applies.
        openMenu(MenuAction.MAIN);
    }

}
