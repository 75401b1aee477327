/*
 * Static helpers that each build an Android dialog or toast, show it at once and return it, so the
 * caller can keep it to dismiss it later. Listener arguments decide which buttons appear and how
 * key, cancel and dismiss events are reported. The account single-choice list is the only stateful
 * case: its per-row check flags and adapter are kept in static fields shared with
 * getCheckedPosition and reset. Each new account dialog therefore replaces the previous one's
 * selection state. Per the class note, all methods must run on the UI thread.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountAdapter;
import jp.co.welrirel.android.readercamera.account.AccountData;

/**
 * ダイアログクラス<br>
 * ダイアログを表示するユーティリティクラス
 * @note <b>※注意</b>このクラスのメソッドは UI スレッドで実行すること！
 */
public class DialogHelper {
    /**
     * Adapter of the most recent account choice dialog; the item click handler calls
     * notifyDataSetChanged on it so the rows redraw from the current flags.
     */
    private static ArrayAdapter<?> currentAdapter = null;
    /**
     * One flag per account row, with index i being account row i, not counting the header. The
     * same list is handed to the AccountAdapter constructor and is read by getCheckedPosition.
     */
    private static ArrayList<Boolean> checkedStates = null;

    /**
     * 説明文付きの単一選択リストダイアログ
     * @param context コンテキスト
     * @param titleId タイトルID
     * @param iMessageResId_p リスト上部に表示する説明文の文字列ID
     * @param items 表示項目
     * @param checkedItem チェック項目(0開始)
     * @param cancelable キャンセルキー有効か<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onClickLis OKボタンのイベントリスナ
     * @param onCancelClickLis キャンセルボタンのイベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @return 生成したアラートダイアログ
     */
    public static AlertDialog showSingleChoiceListDialog2(Context context, int titleId, int iMessageResId_p, ArrayList<AccountData> items, int checkedItem, boolean cancelable,
                    DialogInterface.OnKeyListener onKeyLis, DialogInterface.OnClickListener onClickLis, DialogInterface.OnClickListener onCancelClickLis, DialogInterface.OnCancelListener onCancelLis) {
        DebugLog.warning("OCR_PopUp", "showSingleChoiceListDialog()");

        AlertDialog alertDialog = null;
        // A new list for every call, so the selection of any earlier account dialog is discarded
        // here.
        checkedStates = new ArrayList<Boolean>();
        AccountAdapter accountAdapter = new AccountAdapter(context, items, checkedStates);

        currentAdapter = accountAdapter;

        if (accountAdapter != null) {

            // One flag per row the adapter reports, true only at checkedItem. For example, 3 rows
            // with checkedItem 1 give [false, true, false]; a checkedItem of -1 or of 3 or more
            // leaves every flag false.
            for (int i = 0; i < accountAdapter.getCount(); i++) {
                if (i == checkedItem) {
                    checkedStates.add(i, true);
                } else {
                    checkedStates.add(i, false);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(titleId));
            builder.setCancelable(cancelable);
            if (onCancelLis != null) {
                builder.setOnCancelListener(onCancelLis);
            }

            if (onClickLis != null) {
                builder.setPositiveButton(R.string.reader_button_ok, onClickLis);
            }

            if (onCancelClickLis != null) {
                builder.setNegativeButton(R.string.reader_button_cancel, onCancelClickLis);
            }

            // checkedItem + 1 because the explanation header inserted below takes list position 0.
            // For example, account 1 is checked at list position 2. The click listener is null
            // here because taps are handled by the ListView listener set below.
            builder.setSingleChoiceItems(accountAdapter, checkedItem + 1, null);
            alertDialog = builder.create();
            ListView listview = alertDialog.getListView();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 一覧表示の上部に説明文のテキストを表示
            int iMargin = (int) context.getResources().getDimension(R.dimen.reader_dialog_explanation_message_margin);
            layout.setPadding(iMargin, iMargin, iMargin, iMargin);
            TextView textMessage = new TextView(context);
            textMessage.setText(iMessageResId_p);
            textMessage.setTextColor(Color.WHITE);
            layout.addView(textMessage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The header is not selectable and carries no data. It still shifts every account row
            // down one position, which both the initial check position and the click handler
            // correct for.
            listview.addHeaderView(layout, null, false);

            alertDialog.setOnKeyListener(onKeyLis);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ここでチェックするときは、選択メッセージの位置を加味します
                    int iCheckedIndex = position - 1;

                    ((RadioButton) view.findViewById(R.id.accountRadio)).setChecked(true);

                    // Every flag is set false except the one at iCheckedIndex, so at most one flag
                    // is true after a tap.
                    for (int i = 0; i < checkedStates.size(); i++) {

                        // チェックの状態をリセット
                        checkedStates.set(i, false);

                        // チェックした項目のインデックス以外は、チェックを付けない
                        if (i == iCheckedIndex) {
                            checkedStates.set(iCheckedIndex, true);
                        } else {
                            checkedStates.set(i, false);
                        }
                    }

                    currentAdapter.notifyDataSetChanged();
                }
            });

            alertDialog.show();

        }

        return alertDialog;

    }

    /**
     * チェックしたインデックスを返します
     * @param dialog 対象のダイアログ
     * @return 選択したアイテムのインデックス（取得できない場合は-1）
     */
    public static int getCheckedIndex(DialogInterface dialog) {
        // Returns -1 for a null dialog, and for any dialog whose list adapter is not a header
        // wrapper around an AccountAdapter. The cast failures are caught, so only dialogs from
        // showSingleChoiceListDialog2 can give another result.
        int result = -1;

        if (dialog != null) {
            try {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) ((AlertDialog) dialog).getListView().getAdapter();
                if (headerViewListAdapter != null) {
                    AccountAdapter accountAdapater = (AccountAdapter) headerViewListAdapter.getWrappedAdapter();
                    if (accountAdapater != null) {
                        result = accountAdapater.getSelectedPosition();
                    }
                }
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * リスト付きダイアログ
     * @param context コンテキスト
     * @param titleId タイトルID
     * @param adapter リストビューに設定するアダプタ
     * @param cancelable キャンセルキー有効か<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onItemClickLis アイテムクリックリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @param onDismissLis ダイアログを閉じる際に呼び出されるリスナー
     * @return 生成したアラートダイアログ（アダプタがnullの場合はnull）
     */
    public static AlertDialog showListDialog2(Context context, int titleId, ListAdapter adapter, boolean cancelable,
                    DialogInterface.OnKeyListener onKeyLis, AdapterView.OnItemClickListener onItemClickLis, DialogInterface.OnCancelListener onCancelLis,
                    DialogInterface.OnDismissListener onDismissLis) {
        AlertDialog alertDialog = null;
        DebugLog.warning("OCR_PopUp", "showListDialog()");
        if (adapter != null) {
            // The list lives in a custom layout inflated without a parent. Item clicks go straight
            // to the caller's listener with plain list positions, since this list has no header.
            View view = LayoutInflater.from(context).inflate(R.layout.reader_alert_dialog_listview, null);
            ListView listView = (ListView) view.findViewById(R.id.lst);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickLis);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(cancelable);
            builder.setTitle(titleId);
            // This dialog gets a title but no buttons, so it closes only through the item
            // listener's own handling, cancel when cancelable, or the caller.
            alertDialog = builder.create();
            alertDialog.setOnKeyListener(onKeyLis);
            alertDialog.setOnCancelListener(onCancelLis);
            alertDialog.setOnDismissListener(onDismissLis);
            // Zero spacing around the custom view, so the list fills the dialog's content area.
            alertDialog.setView(view, 0, 0, 0, 0);
            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * 唯一のボタン(ok)のみ存在する通知ダイアログ
     * @param context コンテキスト
     * @param messageId 表示メッセージID
     * @param cancelable キャンセルキー有効か<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onClickLis クリックイベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @return 生成したアラートダイアログ
     */
    public static AlertDialog showNoteDialog2(Context context, int messageId, boolean cancelable, DialogInterface.OnKeyListener onKeyLis,
                    DialogInterface.OnClickListener onClickLis, DialogInterface.OnCancelListener onCancelLis) {
        DebugLog.warning("OCR_PopUp", "showNoteDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setTitle(R.string.reader_dialog_title_confirm);
        // The title icon is set only below API level 21.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.setIcon(R.drawable.ic_exclamation);
        }
        // The OK button exists only when onClickLis is non-null. Without it, the dialog has no
        // button and closes only by cancel or by the caller.
        if (onClickLis != null) {
            builder.setPositiveButton(R.string.reader_button_ok, onClickLis);
        }
        AlertDialog messageDialog = builder.create();
        messageDialog.setCancelable(cancelable);
        if (onCancelLis != null) {
            messageDialog.setOnCancelListener(onCancelLis);
        }
        // onKeyLis is passed through even when it is null, which leaves the dialog without a key
        // listener.
        messageDialog.setOnKeyListener(onKeyLis);
        messageDialog.show();
        return messageDialog;
    }

    /**
     * ボタン（yes, cancel, no）が存在する質問ダイアログ<br>
     * リスナがnullのボタンは表示されません
     * @param context アプリケーションのコンテキスト
     * @param message メッセージ
     * @param cancelable キャンセルボタンの有効/無効<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onYesLis Yesボタンのイベントリスナ
     * @param onNeutralLis ニュートラルボタンのイベントリスナ
     * @param onNoLis Noボタンのイベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @param iDefaultButton_p フォーカスを当てるボタンの種類
     * @return 生成したアラートダイアログ
     */
    public static AlertDialog showQuestionDialog2(Context context, String message, boolean cancelable, DialogInterface.OnKeyListener onKeyLis, DialogInterface.OnClickListener onYesLis,
                    DialogInterface.OnClickListener onNeutralLis, DialogInterface.OnClickListener onNoLis, DialogInterface.OnCancelListener onCancelLis, int iDefaultButton_p) {
        DebugLog.warning("OCR_PopUp", "showQuestionDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.reader_dialog_title_question);
        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.setIcon(R.drawable.ic_question);
        }

        // Each button is added only for a non-null listener. The neutral button is labelled with
        // the cancel string.
        if (onYesLis != null) {
            builder.setPositiveButton(R.string.reader_button_yes, onYesLis);
        }
        if (onNeutralLis != null) {
            builder.setNeutralButton(R.string.reader_button_cancel, onNeutralLis);
        }
        if (onNoLis != null) {
            builder.setNegativeButton(R.string.reader_button_no, onNoLis);
        }

        AlertDialog alertDialog = builder.create();

        alertDialog.setCancelable(cancelable);
        if (onCancelLis != null) {
            alertDialog.setOnCancelListener(onCancelLis);
        }

        if (onKeyLis != null) {
            alertDialog.setOnKeyListener(onKeyLis);
        }

        // Focus is requested after show because the button views can be looked up only once the
        // dialog has been shown. iDefaultButton_p is compared with the DialogInterface BUTTON
        // constants, and any other value keeps the default focus.
        alertDialog.show();
        if (iDefaultButton_p == DialogInterface.BUTTON_POSITIVE) {
            Button defaultButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (defaultButton != null) {
                defaultButton.requestFocus();
            }
        } else if (iDefaultButton_p == DialogInterface.BUTTON_NEUTRAL) {
            Button defaultButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (defaultButton != null) {
                defaultButton.requestFocus();
            }
        } else if (iDefaultButton_p == DialogInterface.BUTTON_NEGATIVE) {
            Button defaultButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (defaultButton != null) {
                defaultButton.requestFocus();
            }
        }

        return alertDialog;
    }

    /**
     * チェックダイアログ
     * @param context アプリケーションのコンテキスト
     * @param menuItem メニューアイテム
     * @param checkedItem チェック項目(0開始)
     * @param cancelable キャンセルキー有効か（未使用）
     * @param onKeyLis キーイベントリスナ
     * @param onClickLis 選択イベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @param onDismissLis ダイアログを閉じる際に呼び出されるリスナー
     * @return 生成したアラートダイアログ（メニューアイテムがnullの場合はnull）
     */
    public static AlertDialog showSingleChoiceDialog2(Context context, MenuItem2 menuItem, int checkedItem, boolean cancelable, DialogInterface.OnKeyListener onKeyLis,
                    DialogInterface.OnClickListener onClickLis, DialogInterface.OnCancelListener onCancelLis, DialogInterface.OnDismissListener onDismissLis) {
        DebugLog.warning("OCR_PopUp", "showSingleChoiceDialog()");

        AlertDialog alertDialog = null;

        // A null menuItem shows nothing and returns null. checkedItem indexes the menu item's
        // string array, and onClickLis receives the tapped index on each tap; this method does not
        // close the dialog on a choice.
        if (menuItem != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setSingleChoiceItems(menuItem.itemsRes, checkedItem, onClickLis);
            builder.setTitle(menuItem.labelRes);
            alertDialog = builder.create();
            alertDialog.setOnKeyListener(onKeyLis);
            alertDialog.setOnCancelListener(onCancelLis);
            alertDialog.setOnDismissListener(onDismissLis);
            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * Each entry pairs a title string with the string array resource that lists its choices, used
     * by showSingleChoiceDialog2.
     */
    public enum MenuItem2 {
        MOBILE_LIGHT(R.string.reader_label_mobile_light, R.array.reader_menu_mobile_light), FOCUS_SETTING(R.string.reader_label_focus_setting, R.array.reader_menu_focus_setting), ANTI_FLICKER(
                        R.string.reader_label_anti_flicker, R.array.reader_menu_anti_flicker);

        private int labelRes;
        private int itemsRes;

        private MenuItem2(int labelRes, int itemsRes) {
            this.labelRes = labelRes;
            this.itemsRes = itemsRes;
        }
    }

    /**
     * プログレスダイアログ
     * @param context アプリケーションのコンテキスト
     * @param message プログレスダイアログに表示するメッセージ
     * @param cancelable キャンセルキー有効か<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @return 生成したプログレスダイアログ
     */
    public static ProgressDialog showProgressDialog2(Context context, String message, boolean cancelable, DialogInterface.OnKeyListener onKeyLis, DialogInterface.OnCancelListener onCancelLis) {
        DebugLog.warning("OCR_PopUp", "showProgressDialog()");
        // A spinner style dialog with no buttons. It ends by cancel when cancelable, or when the
        // caller dismisses it.
        ProgressDialog progressdialog = new ProgressDialog(context);
        progressdialog.setMessage(message);
        progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdialog.setCancelable(cancelable);
        if (onCancelLis != null) {
            progressdialog.setOnCancelListener(onCancelLis);
        }

        progressdialog.setOnKeyListener(onKeyLis);
        progressdialog.show();

        return progressdialog;
    }

    /**
     * エラー表示ダイアログ
     * @param context アプリケーションのコンテキスト
     * @param message エラー表示ダイアログに表示するメッセージ
     * @param cancelable キャンセルキー有効か<br>
     *        <tt>true</tt>のとき有効
     *        <tt>false</tt>のとき無効
     * @param onKeyLis キーイベントリスナ
     * @param onClickLis クリックイベントリスナ
     * @param onCancelLis キャンセルイベントリスナ
     * @return 生成したアラートダイアログ
     */
    public static AlertDialog showErrorDialog2(Context context, String message, boolean cancelable,
                    DialogInterface.OnKeyListener onKeyLis, DialogInterface.OnClickListener onClickLis, DialogInterface.OnCancelListener onCancelLis) {
        DebugLog.warning("OCR_PopUp", "showErrorDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.reader_dialog_title_error);
        // As in the other dialogs, the error icon is set only below API level 21.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.setIcon(R.drawable.ic_cross);
        }
        if (onClickLis != null) {
            builder.setPositiveButton(R.string.reader_button_ok, onClickLis);
        }
        // The OK button exists only when onClickLis is non-null. Cancelable and the cancel
        // listener are applied to the built dialog.
        AlertDialog errorDialog = builder.create();

        errorDialog.setCancelable(cancelable);

        if (onCancelLis != null) {
            errorDialog.setOnCancelListener(onCancelLis);
        }

        errorDialog.setOnKeyListener(onKeyLis);
        errorDialog.show();
        return errorDialog;
    }

    /**
     * 通知ダイアログ（トースト表示）
     * @param context アプリケーションのコンテキスト
     * @param messageId メッセージID
     * @return 表示したトースト
     */
    public static Toast showNotifyDialog2(Context context, int messageId) {
        DebugLog.warning("OCR_PopUp", "showNotifyDialog()");
        Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
        // The toast is centred at the bottom and raised by a y offset of 190 pixels. It uses the
        // long display duration.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 190);
        toast.show();
        return toast;
    }

    /**
     * 単一選択リストダイアログの状態を破棄します。
     */
    public static void reset() {
        // Drops the static selection state. After this call, getCheckedPosition returns -1 until a
        // new account dialog is shown.
        checkedStates = null;
        currentAdapter = null;
    }

    /**
     * 単一選択リストダイアログでチェックされている位置を返します。
     * @return チェックされている位置（無い場合は-1）
     */
    public static int getCheckedPosition() {
        // Returns the first true flag as an account index, not a list position. For example,
        // [false, true, false] gives 1, and all false or no state gives -1.
        if (checkedStates != null) {
            int stateSize = checkedStates.size();
            for (int i = 0; i < stateSize; i++) {
                if (checkedStates.get(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static enum CloseType {
        /** 表示無し */
        NONE,
        /** ラベルバックアイコン */
        LEBEL_BACK
    }

}
