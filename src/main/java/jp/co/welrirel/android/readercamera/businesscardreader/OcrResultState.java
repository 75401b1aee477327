/*
 * Shows the fields read from a business card and carries them into the address book. The result
 * screen is built from the session's display data. The register button leads to account selection.
 * The captured image is then written to the media store on one worker thread, and a raw contact is
 * created on a second one. Each step posts an MSG_ code to ResultHandler, which runs the next UI
 * step. Fields such as savedImageUri, rawContactId, selectedAccount and the dialog references
 * carry state between steps and across redraws, and onPause clears them. A lowBattery flag, set by
 * several callbacks, turns the flow into save-then-close, and pendingResultDisplay lets the next
 * focus change hand control to state 0.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.OcrFileManager;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.account.AccountUtil;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance serves one BusinessCardReader for its whole life. Dialogs and views are touched
 * from the thread that created handler, while image saving and contact creation run on short-lived
 * threads that report back through handler.
 */
public class OcrResultState implements ReaderEventListener {

    private final String logTag = "OCR_StateResult";
    /**
     * Size of every result row, passed to TextView.setTextSize(float), which reads the value in
     * scaled pixels.
     */
    private final float TEXT_SIZE = 22.5f;

    private BusinessCardReader reader = null;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this object. The worker threads post MSG_ codes here so that their dialogs open
     * on that thread.
     */
    private final Handler handler = new ResultHandler();

    public OcrResultState(BusinessCardReader reader) {
        this.reader = reader;
    }

    /**
     * Maps each outcome code from the save and registration threads to the next UI step: continue
     * to registration, ask for a retry, close the reader, or ask what to do after registering.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Every outcome ends the wait. The progress dialog opened by saveImageToSd or
            // registContentProvider is therefore dismissed before any case runs.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The failure text depends on storage: reader_msg_save_fail_sd_picture when the SD
            // card may be used, otherwise the internal-storage variant. Only the two save-failure
            // cases read it.
            int  dialog_msg = R.string.reader_msg_save_fail_sd_picture;
            if (!reader.mCanUseSDCard) {
                dialog_msg = R.string.reader_msg_save_fail_internal_sd_picture;
            }
            switch (msg.what) {
            case MSG_SAVE_OK:
                DebugLog.warning(logTag, "MSG_SAVE_OK");
                // In low battery mode the image stays saved but no contact is created; the reader
                // is closed straight away.
                if (lowBattery == true) {
                    DebugLog.warning(logTag, "startActivityAdressbook low battery save OK");
                    reader.closeReader();
                } else {
                    // Passes true, so a missing selected account only ends the wait and does not
                    // raise a registration error.
                    registContentProvider(savedImageUri, true);
                }
                break;
            case MSG_SAVE_NG:
                DebugLog.warning(logTag, "MSG_SAVE_NG");
                // The retry button of this dialog goes to saveRetryListener, which calls
                // registContentProvider rather than saving the image again.
                messageDialog = DialogHelper.showErrorDialog2(
                        reader, reader.getString(dialog_msg), true,
                        reader.mPopupOnKeyListener, saveRetryListener, saveErrorCancelListener);
                break;
            case MSG_SAVE_NG_FINISH:
                DebugLog.warning(logTag, "MSG_SAVE_NG_FINISH");
                // Notify-and-close path, reached when saving fails while lowBattery is set or when
                // the SD card check fails in low battery mode.
                DialogHelper.showNotifyDialog2(reader, dialog_msg);
                reader.closeReader();
                break;
            case MSG_REGIST_OK:
                DebugLog.warning(logTag, "MSG_REGIST_OK");
                int messageID = R.string.reader_msg_save_addressbook_comp;
                // A different completion text is used when the session marks an account exchange.
                // softGuideKeyListener clears that mark before every new registration, so this
                // text appears only if something else sets it in between.
                if (reader.getOcrSession().isExchangeAccount()) {
                    messageID = R.string.reader_msg_save_addressbook_change_comp;
                }
                // Positive opens the contact editor. Neutral and cancel both hide the result
                // screen and set pendingResultDisplay. BUTTON_POSITIVE is passed as the last
                // argument here, while the release question passes BUTTON_NEGATIVE.
                confirmDialog = DialogHelper.showQuestionDialog2(reader,
                        reader.getString(messageID), true, reader.mPopupOnKeyListener,
                        registDoneListener, null, registDoneNeutralListener,
                        resultScreenCancelListener, AlertDialog.BUTTON_POSITIVE);
                break;
            case MSG_REGIST_NG:
                DebugLog.warning(logTag, "MSG_REGIST_NG");
                // Tapping this error's button closes the reader only when lowBattery is set.
                // Cancelling it only dismisses it.
                messageDialog = DialogHelper.showErrorDialog2(
                        reader, reader.getString(R.string.reader_msg_save_addressbook_fail),
                        true, reader.mPopupOnKeyListener,
                        registFailClickListener, registFailCancelListener);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Outcome codes posted to handler. Each value must match one case in ResultHandler; an unknown
     * code is ignored after the progress dialog is closed.
     */
    private final int MSG_SAVE_OK = 0;
    private final int MSG_SAVE_NG = 1;
    private final int MSG_SAVE_NG_FINISH = 2;
    private final int MSG_REGIST_OK = 3;
    private final int MSG_REGIST_NG = 4;

    /**
     * Looked up again on every setupSoftGuideKey call, because setContentView replaces the view
     * tree on each redraw.
     */
    private Button registButton = null;
    /**
     * A single toast is reused for the copy notice. closeDialogMenu, dismissAllDialogs and the
     * back-key paths cancel it and set it to null.
     */
    private Toast toast = null;
    /**
     * Error dialog with a retry button. onDestroy shows it again while the reference is still set.
     */
    private AlertDialog messageDialog = null;
    /**
     * Question dialog for either registration done or data release. It is kept so that onDestroy
     * can show it again.
     */
    private AlertDialog confirmDialog = null;
    /**
     * Wait dialog shared by both worker flows. Neither flow creates a second one while it is set,
     * and ResultHandler dismisses it on every message.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Media-store URI of the saved capture. Once set, a later save refreshes or replaces this
     * entry instead of always inserting a new one.
     */
    private Uri savedImageUri = null;
    /**
     * True while the registration thread runs. registContentProvider and softGuideKeyListener do
     * nothing while it is set.
     */
    private boolean contentProviderBusy = false;
    /**
     * True while the save thread runs. saveImageToSd and softGuideKeyListener do nothing while it
     * is set.
     */
    private boolean savingImage = false;
    /**
     * When true, save and registration results close the reader instead of moving on, and
     * onCancel2 and onRetry skip the redraw.
     */
    private boolean lowBattery = false;
    /**
     * Blocks repeated register taps. onPreviewChanged clears it when focus returns, and onPause
     * also clears it.
     */
    private boolean guideKeyPressed = false;

    /**
     * Open list dialogs. reloadResources and onDestroy reopen them while they are non-null.
     */
    private DialogInterface menuDialog = null;
    private DialogInterface accountDialog = null;
    /**
     * Account the contact is created under. If it is null, the registration thread stops before
     * creating anything.
     */
    private AccountData selectedAccount = null;
    /**
     * Account list from the latest openAccountDialog call. The index checked in the single-choice
     * dialog refers to this list.
     */
    private ArrayList<AccountData> accounts = null;
    /**
     * Id of the raw contact created for this result. A value of 0 or less makes the next
     * registration try to create one; a positive value makes it report success without inserting
     * again.
     */
    private long rawContactId = 0;

    /**
     * Menu last opened, so that reloadResources can reopen the same one. openDialogMenu stores a
     * state only when a dialog opened, and only MAIN opens one.
     */
    private MenuState menuState = MenuState.NONE;
    private static enum MenuState {
        NONE, MAIN, SELECT_ACCOUNT
    }

    /**
     * Dismisses the given dialog and any toast, always returning false. menuDialog is cleared only
     * when a non-null dialog was passed.
     */
    private boolean closeDialogMenu(DialogInterface dialog) {
        DebugLog.warning(logTag, "closeDialogMenu");
        if (dialog != null) {
            dialog.dismiss();
            menuDialog = null;
        }

        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        return false;
    }

    /**
     * Only MAIN builds a dialog. Any other state leaves menuState unchanged and returns false.
     */
    private boolean openDialogMenu(MenuState state) {
        DebugLog.warning(logTag, "openDialogMenu");
        boolean isOpenDialog = false;
        switch (state) {
        case MAIN:
            // Adapter over the reader_menu_ocr_result strings. getView forces every row enabled,
            // which matters because menuItemClickListener ignores clicks on disabled rows.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(reader,
                    R.layout.simple_list_item_1_ex, reader.getResources()
                            .getStringArray(R.array.reader_menu_ocr_result)) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setEnabled(true);
                    return view;
                }
            };
            // menuKeyListener is also given to the account dialog, so both dialogs share the same
            // key rules.
            menuDialog = DialogHelper.showListDialog2(reader,
                    R.string.reader_label_menu_title, adapter, true, menuKeyListener,
                    menuItemClickListener, menuCancelListener, null);
            if (menuDialog != null) {
                isOpenDialog = true;
            }
            break;
        default:
            break;
        }
        if (isOpenDialog) {
            menuState = state;
        }
        return isOpenDialog;
    }

    /**
     * Cancelling the menu goes through closeDialogMenu, so the copy toast is dropped as well.
     */
    private OnCancelListener menuCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            DebugLog.warning(logTag, "onCancel");
            closeDialogMenu(arg0);
        }
    };

    /**
     * Every key-down restarts the no-operation timer. Menu and search are swallowed, and a menu
     * key-up closes the menu. The dialog returns true for these so the keys never reach the reader
     * while it is open.
     */
    private OnKeyListener menuKeyListener = new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(logTag, "onKey");
            boolean isConsume = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.warning(logTag, "onKey ACTION_DOWN updae timer");
                reader.startNoOperationTimer();
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    isConsume = true;
                    break;
                default:
                    break;
                }
            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                DebugLog.warning(logTag, "onKey keyCode up");
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    DebugLog.warning(logTag, "onKey close menu");
                    closeDialogMenu(menuDialog);
                    isConsume = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    // Consume
                    DebugLog.warning(logTag, "onKey keyCode KEYCODE_SEARCH");
                    isConsume = true;
                    break;
                default:
                    break;
                }
            }
            // Checked outside the action test, so volume and camera keys are consumed on both down
            // and up.
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                // Consume
                DebugLog.warning(logTag, "KEYCODE_VolUP/Down");
                isConsume = true;
                break;
            default:
                break;
            }
            return isConsume;
        }
    };

    /**
     * Row 0 is the only action. It closes the menu, then runs the copy handler with a null view,
     * which copyClickListener never reads.
     */
    private OnItemClickListener menuItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.warning(logTag, "onDialogMenuItemSelected position = " + position);
            reader.startNoOperationTimer();
            if (view.isEnabled()) {
                closeDialogMenu(menuDialog);
                switch (position) {
                case 0:
                    copyClickListener.onClick(null);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Counterpart of closeDialogMenu for the account dialog; it leaves the toast alone.
     */
    private boolean closeAccountDialog(DialogInterface dialog) {
        DebugLog.warning(logTag, "closeAccountDialog");
        if (dialog != null) {
            dialog.dismiss();
            accountDialog = null;
        }
        return false;
    }

    /**
     * Reloads the account list on every call. It then either picks an account and starts saving at
     * once, or opens a single-choice dialog. Returns true only when that dialog opened.
     */
    private boolean openAccountDialog(MenuState state) {
        DebugLog.warning(logTag, "openAccountDialog");
        // The previous list is kept because the position checked in an already open dialog indexes
        // that list, not the fresh one.
        ArrayList<AccountData> tempAccounts = accounts;
        AccountUtil accountUtil = new AccountUtil(reader);
        accounts = (ArrayList<AccountData>) accountUtil.getAccounts2();
        boolean isOpenDialog = false;
        // With a light background the default account is taken without asking, and saving starts
        // immediately.
        if (reader.isLightBackground() && !accounts.isEmpty()) {
            int defaultAccountIndex = accountUtil.getDefaultItemIndex(accounts);
            selectedAccount = accounts.get(defaultAccountIndex);
            saveImageToSd();
        } else {
            int accountSize = accounts.size();
            // Example: one account means no dialog; it is selected and saving starts. With zero
            // accounts neither branch runs, nothing is saved and false is returned.
            if (accountSize == 1) {
                if (accountDialog != null && state == MenuState.SELECT_ACCOUNT) {
                    closeAccountDialog(accountDialog);
                }
                selectedAccount = accounts.get(0);
                saveImageToSd();
            } else if (accountSize > 1) {
                int selectIndex = 0;
                // When an open dialog is being rebuilt, the checked account is found again by name
                // and type in the new list. Example: the account checked at position 2 of the old
                // list keeps its check wherever it now sits.
                if (accountDialog != null && state == MenuState.SELECT_ACCOUNT) {
                    AccountData account = tempAccounts.get(DialogHelper.getCheckedPosition());
                    selectIndex = accountUtil.getCurrentSelectedItem(
                            account.getName(), account.getType(), accounts);
                    DialogHelper.reset();
                } else {
                    // A fresh open starts at the index AccountUtil.getSelectedItem picks for the
                    // new list.
                    selectIndex = accountUtil.getSelectedItem(accounts);
                }
                // Any old dialog is closed before the new one is shown, so at most one account
                // dialog is ever tracked.
                closeAccountDialog(accountDialog);
                accountDialog = DialogHelper.showSingleChoiceListDialog2(reader,
                        R.string.reader_change_account,
                        R.string.reader_Dialog_AccontMsg, accounts, selectIndex,
                        true, menuKeyListener, accountSelectListener,
                        accountDialogClickListener, accountDialogCancelListener);
                if (accountDialog != null) {
                    isOpenDialog = true;
                }
            }
        }
        return isOpenDialog;
    }

    /**
     * Handler for the account dialog's other button. It closes the dialog and resets
     * DialogHelper's stored choice, and nothing is saved.
     */
    private OnClickListener accountDialogClickListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            DebugLog.warning(logTag, "onClick");
            closeAccountDialog(arg0);
            DialogHelper.reset();
        }
    };

    /**
     * Cancelling also resets DialogHelper, so a later open does not pick up a stale checked
     * position.
     */
    private OnCancelListener accountDialogCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            DebugLog.warning(logTag, "onAccountCancel");
            closeAccountDialog(arg0);
            DialogHelper.reset();
        }
    };

    /**
     * 連絡先にデータを登録する
     * 
     * @param uri
     *            保存済み画像のURI
     */
    private void registContentProvider(Uri uri) {
        // Passes false, so a missing account is reported to the user as MSG_REGIST_NG.
        registContentProvider(uri, false);
    }

    /**
     * 連絡先にデータを登録する
     * 
     * @param uri
     *            保存済み画像のURI
     * @param notifyComplete
     *            falseならアカウント未選択時に登録失敗を通知する
     */
    private void registContentProvider(final Uri uri, final boolean notifyComplete) {
        DebugLog.warning(logTag, "registContentProvider");
        // Does nothing until the previous registration thread has cleared its busy flag.
        if (contentProviderBusy == false) {
            if (progressDialog == null) {
                // The wait dialog appears before the thread starts and is closed when
                // ResultHandler handles the outcome.
                progressDialog = DialogHelper.showProgressDialog2(reader,
                        reader.getString(R.string.reader_msg_wait), false, reader.mPopupOnKeyListener, null);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    contentProviderBusy = true;
                    // A positive id means the contact already exists for this result, so success
                    // is reported without inserting again. Example: after a first success stores
                    // id 57, a retry goes straight to MSG_REGIST_OK.
                    if (rawContactId <= 0) {
                        if (selectedAccount == null) {
                            if (!notifyComplete) {
                                handler.sendEmptyMessage(MSG_REGIST_NG);
                            } else {
                                // With notifyComplete true no message is posted, so the wait
                                // dialog has to be closed here instead of in ResultHandler.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                            // The busy flag is cleared on every exit path so that a later call can
                            // start a new thread.
                            clearBusy();
                            return;
                        }
                        // setContentProvider returns the new raw contact id, with -1 marking failure. The
                        // id stays stored for startAddressbookEdit, and a -1 lets the next attempt
                        // try again.
                        rawContactId = reader.getOcrSession().setContentProvider(selectedAccount);
                        if (rawContactId == -1) {
                            handler.sendEmptyMessage(MSG_REGIST_NG);
                        } else {
                            handler.sendEmptyMessage(MSG_REGIST_OK);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_REGIST_OK);
                    }
                    clearBusy();
                }

                private void clearBusy() {
                    contentProviderBusy = false;
                }
            });
            if (!t.isAlive()) {
                t.start();
            }
        }
    }

    /**
     * Confirm handler of the account dialog. It reads the checked index, remembers the account
     * through AccountUtil.saveSelectedItem, then starts the save. An index of -1 posts
     * MSG_REGIST_NG instead.
     */
    private OnClickListener accountSelectListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            DebugLog.warning(logTag, "menuAccountListDialogMenuPositiveListener");
            reader.startNoOperationTimer();
            closeAccountDialog(accountDialog);
            int accountNumber = DialogHelper.getCheckedIndex(arg0);
            if (accountNumber != -1 && accountNumber < accounts.size()) {
                selectedAccount = accounts.get(accountNumber);
                if (selectedAccount != null) {
                    AccountUtil.saveSelectedItem(reader, selectedAccount);
                }
                saveImageToSd();
            } else {
                handler.sendEmptyMessage(MSG_REGIST_NG);
            }
            // Always reset, so the next account dialog starts without a carried-over check.
            DialogHelper.reset();
        }
    };

    /**
     * Positive answer to the completion question. It restores the full-screen window, opens the
     * contact editor, and closes the reader afterwards when lowBattery is set.
     */
    private OnClickListener registDoneListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            restoreWindow();

            // コンタクト編集画面
            startAddressbookEdit();

            if (lowBattery) {
                reader.closeReader();
            }
        }
    };

    /**
     * Neutral answer. It hides the result screen and sets pendingResultDisplay, so the next
     * onPreviewChanged moves the reader to state 0.
     */
    private OnClickListener registDoneNeutralListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            restoreWindow();
            RelativeLayout relResult = (RelativeLayout) reader.findViewById(R.id.result_Screen);
            if (relResult != null) {
                relResult.setVisibility(View.INVISIBLE);
            }
            pendingResultDisplay = true;
        }
    };

    /**
     * Cancelling the completion question behaves exactly like the neutral button.
     */
    private OnCancelListener resultScreenCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            reader.startNoOperationTimer();
            restoreWindow();
            RelativeLayout relResult = (RelativeLayout) reader.findViewById(R.id.result_Screen);
            if (relResult != null) {
                relResult.setVisibility(View.INVISIBLE);
            }
            pendingResultDisplay = true;
        }
    };

    /**
     * Dismissing the registration error closes the reader in low battery mode. Otherwise the
     * result screen stays for another attempt.
     */
    private OnClickListener registFailClickListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            if (lowBattery) {
                reader.closeReader();
            }
        }
    };

    /**
     * Cancel only dismisses; unlike the button it never closes the reader.
     */
    private OnCancelListener registFailCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            reader.startNoOperationTimer();
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }
    };

    /**
     * Retry goes to registration, not back to saving. In low battery mode the reader is closed
     * right after the registration thread is started.
     */
    private OnClickListener saveRetryListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
            registContentProvider(savedImageUri);
            if (lowBattery == true) {
                reader.closeReader();
            }
        }
    };

    /**
     * Cancel only dismisses the error, leaving the result screen as it is.
     */
    private OnCancelListener saveErrorCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            reader.startNoOperationTimer();
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }
    };

    /**
     * Both answers to the low battery or electricity dialog save the image. Since lowBattery is
     * already true, the save result then closes the reader.
     */
    private OnClickListener lowBatteryClickListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            DebugLog.warning(logTag, "onClick");
            reader.startNoOperationTimer();
            saveImageToSd();
        }
    };

    private OnCancelListener lowBatteryCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            DebugLog.warning(logTag, "onCancel");
            reader.startNoOperationTimer();
            saveImageToSd();
        }
    };

    /**
     * Confirming the release question hides the result screen and sets pendingResultDisplay, the
     * same as the neutral completion answer.
     */
    private OnClickListener releaseDialogClickListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            restoreWindow();
            RelativeLayout relResult = (RelativeLayout) reader.findViewById(R.id.result_Screen);
            if (relResult != null) {
                relResult.setVisibility(View.INVISIBLE);
            }
            pendingResultDisplay = true;
        }
    };

    /**
     * Declining the release only closes the question and keeps the results on screen.
     */
    private OnClickListener releaseDialogDismissListener = new OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            reader.startNoOperationTimer();
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        }
    };

    private OnCancelListener releaseDialogCancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            reader.startNoOperationTimer();
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        }
    };

    /**
     * Copies the session's result to the clipboard, then shows the completion toast. An existing
     * toast is cancelled and shown again, so only one instance is ever kept.
     */
    private View.OnClickListener copyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reader.startNoOperationTimer();
            ClipboardManager clipboardManager = (ClipboardManager) reader
                    .getSystemService(BusinessCardReader.CLIPBOARD_SERVICE);
            reader.getOcrSession().copyToClipboard(clipboardManager);
            if (toast == null) {
                // コピーが完了しました表示
                toast = DialogHelper.showNotifyDialog2(reader,
                        R.string.reader_msg_copy_complete);
            } else {
                toast.cancel();
                // コピーが完了しました表示
                toast.setText(R.string.reader_msg_copy_complete);
                toast.show();
            }
        }
    };

    /**
     * Inflates ocr_result and adds one TextView per non-null field of the display data to
     * result_item. The fixed order is: names, reading, phones, emails, address parts, address
     * lines, companies, departments, titles, URL, then other lines.
     */
    private void showResultScreen() {

        /** レイアウトを読み込む */
        reader.setContentView(R.layout.ocr_result);

        CardResultData.DisplayData data = reader.getOcrSession().getDisplayData();
        LinearLayout layout_item = (LinearLayout) reader.findViewById(R.id.result_item);
        // On a light background the screen title is drawn in black.
        if (reader.isLightBackground()) {
            TextView textView = (TextView) reader.findViewById(R.id.result_SCREEN_TITLE);
            textView.setTextColor(Color.BLACK);
        }
        reader.controlOrientationFix(false);
        // Split names take priority: if either part exists, the combined name is not shown.
        // Example: lastName set, firstName null and name set shows only lastName.
        if (data.lastName != null || data.firstName != null) {
            if (data.lastName != null) {
                TextView name = new TextView(reader);
                name.setText(data.lastName);
                name.setTextSize(TEXT_SIZE);
                layout_item.addView(name, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
            if (data.firstName != null) {
                TextView name = new TextView(reader);
                name.setText(data.firstName);
                name.setTextSize(TEXT_SIZE);
                layout_item.addView(name, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
        } else if (data.name != null) {
            TextView name = new TextView(reader);
            name.setText(data.name);
            name.setTextSize(TEXT_SIZE);
            layout_item.addView(name, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        // Each single-value field below adds one row when it is non-null, in the order written,
        // each at TEXT_SIZE and full width.
        if (data.yomi != null) {
            TextView yomi = new TextView(reader);
            yomi.setText(data.yomi);
            yomi.setTextSize(TEXT_SIZE);
            layout_item.addView(yomi, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.telephone1 != null) {
            TextView telephone = new TextView(reader);
            telephone.setText(data.telephone1);
            telephone.setTextSize(TEXT_SIZE);
            layout_item.addView(telephone, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.telephone2 != null) {
            TextView telephone = new TextView(reader);
            telephone.setText(data.telephone2);
            telephone.setTextSize(TEXT_SIZE);
            layout_item.addView(telephone, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.telephone3 != null) {
            TextView telephone = new TextView(reader);
            telephone.setText(data.telephone3);
            telephone.setTextSize(TEXT_SIZE);
            layout_item.addView(telephone, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.email1 != null) {
            TextView email = new TextView(reader);
            email.setText(data.email1);
            email.setTextSize(TEXT_SIZE);
            layout_item.addView(email, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.email2 != null) {
            TextView email = new TextView(reader);
            email.setText(data.email2);
            email.setTextSize(TEXT_SIZE);
            layout_item.addView(email, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.email3 != null) {
            TextView email = new TextView(reader);
            email.setText(data.email3);
            email.setTextSize(TEXT_SIZE);
            layout_item.addView(email, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.postalCode != null) {
            TextView address = new TextView(reader);
            address.setText(data.postalCode);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.region != null) {
            TextView address = new TextView(reader);
            address.setText(data.region);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.locality != null) {
            TextView address = new TextView(reader);
            address.setText(data.locality);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.street != null) {
            TextView address = new TextView(reader);
            address.setText(data.street);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.buildingInfo != null) {
            TextView address = new TextView(reader);
            address.setText(data.buildingInfo);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        // Array fields add one row per element in array order. A null or empty array adds no rows.
        if (data.addresses != null) {
            TextView[] address = new TextView[data.addresses.length];
            for (int i = 0; i < data.addresses.length; i++) {
                address[i] = new TextView(reader);
                address[i].setText(data.addresses[i]);
                address[i].setTextSize(TEXT_SIZE);
                layout_item.addView(address[i], LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }
        if (data.companies != null) {
            if (data.companies != null) {
                TextView[] address = new TextView[data.companies.length];
                for (int i = 0; i < data.companies.length; i++) {
                    address[i] = new TextView(reader);
                    address[i].setText(data.companies[i]);
                    address[i].setTextSize(TEXT_SIZE);
                    layout_item.addView(address[i], LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                }
            }
        }
        if (data.departments != null) {
            TextView[] address = new TextView[data.departments.length];
            for (int i = 0; i < data.departments.length; i++) {
                address[i] = new TextView(reader);
                address[i].setText(data.departments[i]);
                address[i].setTextSize(TEXT_SIZE);
                layout_item.addView(address[i], LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }
        if (data.titles != null) {
            TextView[] address = new TextView[data.titles.length];
            for (int i = 0; i < data.titles.length; i++) {
                address[i] = new TextView(reader);
                address[i].setText(data.titles[i]);
                address[i].setTextSize(TEXT_SIZE);
                layout_item.addView(address[i], LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }
        if (data.url != null) {
            TextView address = new TextView(reader);
            address.setText(data.url);
            address.setTextSize(TEXT_SIZE);
            layout_item.addView(address, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        if (data.others != null) {
            TextView[] address = new TextView[data.others.length];
            for (int i = 0; i < data.others.length; i++) {
                address[i] = new TextView(reader);
                address[i].setText(data.others[i]);
                address[i].setTextSize(TEXT_SIZE);
                layout_item.addView(address[i], LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }

        // Focus is moved to the scroll view after all rows exist, so D-pad keys scroll the field
        // list.
        ScrollView scrollview = (ScrollView) reader.findViewById(R.id.result_scroll);
        scrollview.setFocusable(true);
        scrollview.requestFocus();
    }

    /**
     * Hides the ocr_result base layout and switches the window back to full screen. With a light
     * background it also resets the window background to reader_black_bg. Every path that leaves
     * the result view calls it first.
     */
    private void restoreWindow() {
        RelativeLayout baseLayout = (RelativeLayout) reader.findViewById(R.id.ocr_result);
        if (baseLayout != null) {
            baseLayout.setVisibility(View.GONE);
        }

        Window window = reader.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (reader.isLightBackground()) {
            window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
        }
    }

    private void startAddressbookEdit() {
        DebugLog.warning(logTag, "startActivityAdressbookEdit");

        // Targets the raw contact whose id the registration thread stored.
        Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, this.rawContactId);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        // Request code 0. Any failure to start, not only a missing editor, shows the
        // noApplications notice.
        try {
            reader.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showNotifyDialog2(
                    reader, R.string.noApplications);
            DebugLog.verbose(logTag, "startActivityAdressbookEdit ActivityNotFoundException:" + e.toString());
        } catch (Exception e) {
        	DialogHelper.showNotifyDialog2(
                    reader, R.string.noApplications);
            DebugLog.verbose(logTag, "Exception : " + e.toString());
        }
    }

    /**
     * Register button. Taps are ignored while a save or registration thread is busy, and after one
     * accepted tap until focus returns. An accepted tap clears the exchange mark, closes every
     * dialog and starts account selection.
     */
    private View.OnClickListener softGuideKeyListener = new View.OnClickListener() {
        public void onClick(View v) {
            DebugLog.warning(logTag, "mSoftGuideKey1OnClickListener");
            if (savingImage || contentProviderBusy) {
                return;
            }
            reader.getOcrSession().setExchangeAccount(false);
            if (guideKeyPressed == false) {
                reader.startNoOperationTimer();
                reader.resetKeyState();
                dismissAllDialogs();
                openAccountDialog(MenuState.NONE);
                guideKeyPressed = true;
            }
        }
    };

    /**
     * Called from onCaptureStart and onDestroy so the listener is attached after each
     * setContentView; it needs the layout built by showResultScreen.
     */
    private void setupSoftGuideKey() {
        DebugLog.warning(logTag, "setResultSoftGuideKey");
        registButton = (Button) reader.findViewById(R.id.reg_button);
        registButton.setOnClickListener(softGuideKeyListener);
        reader.findViewById(R.id.result_softkeylayout).setVisibility(View.VISIBLE);
    }

    /**
     * Each reference is cleared only if its dialog is showing. A hidden but non-null dialog keeps
     * its reference, which is what lets onDestroy show it again.
     */
    private void dismissAllDialogs() {
        DebugLog.warning(logTag, "dissmisAllDialog");
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        }
        if (menuDialog != null) {
            if (((Dialog) menuDialog).isShowing()) {
                menuDialog.dismiss();
                menuDialog = null;
            }
        }
        if (accountDialog != null) {
            if (((Dialog) accountDialog).isShowing()) {
                accountDialog.dismiss();
                accountDialog = null;
            }
        }
    }

    /**
     * Rebuilds the result screen, then reopens whichever menu or account dialog was open before.
     */
    private void reloadResources() {
        DebugLog.warning(logTag, "reloadResources");
        // 再度showResultScreenを呼び出し
        onCaptureStart();
        if (menuDialog != null) {
            closeDialogMenu(menuDialog);
            openDialogMenu(menuState);
        }

        // SELECT_ACCOUNT keeps the checked account across the rebuild.
        if (accountDialog != null) {
            openAccountDialog(MenuState.SELECT_ACCOUNT);
        }
    }

    /**
     * Set when the user leaves the result view. The next onPreviewChanged uses it once and clears
     * it.
     */
    private boolean pendingResultDisplay = false;




    /**
     * Builds the result screen, restarts the no-operation timer, then wires the register button.
     * The button lookup needs the layout from showResultScreen, so this order must stay.
     */
    @Override
    public void onCaptureStart() {
        if (reader != null) {
            showResultScreen();         // 結果表示

            reader.startNoOperationTimer(); // レディアウトしたのでタイマーを再開

            setupSoftGuideKey(); // 初期化完了後ソフトキーせっと
        }

    }



    /**
     * Only code 1 is handled. If the wait dialog is showing, it is replaced by the cannot-save
     * error with retry; other codes are ignored.
     */
    @Override
    public void onErrorCode(int error) {
        DebugLog.warning(logTag, "state onSdChangeState : " + error);
        switch (error) {
        case 1:
            // レジスト中ならダイアログを表示
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    messageDialog = DialogHelper.showErrorDialog2(
                            reader, reader.getString(R.string.reader_msg_cannot_save_sd_picture),
                            true, reader.mPopupOnKeyListener, saveRetryListener, null);
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Consumes menu and back, and back also cancels any toast. D-pad center falls through to
     * return false, and every other key returns false directly.
     */
    @Override
    public boolean onKeyDown(int pCode, KeyEvent events) {
        DebugLog.warning(logTag, "onHardKeyDown");
        switch (pCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Do not consume
            DebugLog.warning(logTag, "KEYCODE_DPAD_CENTER");
            break;
        case KeyEvent.KEYCODE_MENU:
            DebugLog.warning(logTag, " onHardKeyDown KEYCODE_MENU");
            return true;
        case KeyEvent.KEYCODE_BACK:
            // Consume
            DebugLog.warning(logTag, "KEYCODE_BACK");
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            return true;
        default:
            return false;
        }

        return false;
    }

    /**
     * Menu toggles the options menu unless the reader blocks menus. Back closes all dialogs and
     * asks whether to release the data.
     */
    @Override
    public boolean onKeyMultiple(int pCode, KeyEvent events) {
        DebugLog.warning(logTag, "onHardKeyLongPush");
        switch (pCode) {
        case KeyEvent.KEYCODE_MENU:
            // メニューの開閉
            if (menuDialog == null) {
                if (!reader.isMenuKeyUpPending()) {
                    openDialogMenu(MenuState.MAIN);
                }
            } else {
                closeDialogMenu(menuDialog);
                // Closing returns true here, and opening reaches the same true at the end, so menu
                // is consumed either way.
                return true;
            }
            break;
        case KeyEvent.KEYCODE_BACK:

            DebugLog.warning(logTag, "KEYCODE_BACK");
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            dismissAllDialogs();
            confirmDialog = DialogHelper.showQuestionDialog2(
                    reader, reader.getString(R.string.reader_msg_data_release), true,
                    reader.mPopupOnKeyListener, releaseDialogClickListener,
                    null, releaseDialogDismissListener, releaseDialogCancelListener, AlertDialog.BUTTON_NEGATIVE);

            break;
        default:
            DebugLog.warning(logTag, "KEYCODE_OTHER");
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int pCode, KeyEvent events) {
        return false;
    }

    /**
     * Same menu and back handling as onKeyMultiple. D-pad center and enter are passed on
     * unconsumed.
     */
    @Override
    public boolean onKeyLongPress(int pCode, KeyEvent events) {
        DebugLog.warning(logTag, "onHardKeyPush");
        switch (pCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Do not consume
            DebugLog.warning(logTag, "KEYCODE_DPAD_CENTER");
            return false;
        case KeyEvent.KEYCODE_ENTER:
            // Do not consume
            DebugLog.warning(logTag, "KEYCODE_ENTER");
            return false;
        case KeyEvent.KEYCODE_BACK:

            DebugLog.warning(logTag, "KEYCODE_BACK");
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            dismissAllDialogs();
            confirmDialog = DialogHelper.showQuestionDialog2(
                    reader, reader.getString(R.string.reader_msg_data_release), true,
                    reader.mPopupOnKeyListener, releaseDialogClickListener,
                    null, releaseDialogDismissListener, releaseDialogCancelListener, AlertDialog.BUTTON_NEGATIVE);

            break;
        case KeyEvent.KEYCODE_MENU:
            // メニューの開閉
            if (menuDialog == null) {
                if (!reader.isMenuKeyUpPending()) {
                    openDialogMenu(MenuState.MAIN);
                }
            } else {
                closeDialogMenu(menuDialog);
                break;
            }
            break;
        default:
            DebugLog.warning(logTag, "KEYCODE_OTHER");
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Gaining focus re-enables the register button. When a result is pending, camera parameters
     * are set with Integer.MAX_VALUE and the reader changes to state 0; the flag is then cleared
     * so this runs only once.
     */
    @Override
    public void onPreviewChanged(boolean hasFocus) {
        DebugLog.warning(logTag, "onWindowFocusChanged StateResult");

        if (hasFocus) {
            guideKeyPressed = false;
        }
        if (isPendingResultDisplay()) {
            reader.getCameraController().setCameraParameters(Integer.MAX_VALUE);
            reader.changeState(0);
            clearPendingResultDisplay();
        }
    }

    /**
     * Redraws the screen and reopens any open menu or account dialog through reloadResources,
     * unless lowBattery is set.
     */
    @Override
    public void onCancel2() {
        DebugLog.warning(logTag, "onOrientationChanged StateResult");

        // ロ－バッテリーダイアログ表示中は回転時の再読み込み禁止
        if (lowBattery == false) {
            // 再読み込み処理
            reloadResources();
        }
    }

    /**
     * Same redraw as onCancel2, under the same lowBattery guard.
     */
    @Override
    public void onRetry() {
        DebugLog.warning(logTag, "onFontScaleChanged StateResult");
        // ロ－バッテリーダイアログ表示中はフォントサイズ変更時の再読み込み禁止
        if (lowBattery == false) {
            // 再読み込み処理
            reloadResources();
        }
    }






    /**
     * Resets every per-result field so the next result starts fresh: no saved URI, no account,
     * contact id 0. The progress dialog is dismissed, but message and confirm dialogs are only
     * forgotten. Then the window is restored, the timer stopped, the captured image memory
     * released and the session's result data cleared.
     */
    @Override
    public void onPause() {
        savedImageUri = null;
        lowBattery = false;
        guideKeyPressed = false;
        selectedAccount = null;
        accounts = null;
        rawContactId = 0;
        toast = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        messageDialog = null;
        confirmDialog = null;

        restoreWindow();
        reader.stopNoOperationTimer(); // ルーチンコールバック終了

        reader.getCameraHelper().releaseMemoryFile();
        reader.getOcrSession().clearResultData();

    }

    /**
     * Enters low battery mode. All dialogs close, the window is restored, and the reader's low
     * battery dialog is shown; both of its answers save the image and then close.
     */
    @Override
    public void onResume() {
        DebugLog.warning(logTag, "state onLowBattery");
        lowBattery = true;
        dismissAllDialogs();
        restoreWindow();
        reader.showLowBatteryDialog(lowBatteryClickListener, lowBatteryCancelListener);
    }

    /**
     * Re-attaches the button and shows any dialog still referenced. The account dialog is rebuilt
     * so that its list is fresh.
     */
    @Override
    public void onDestroy() {
        DebugLog.warning(logTag, "state onResume");
        setupSoftGuideKey();
        if (accountDialog != null) {
            openAccountDialog(MenuState.SELECT_ACCOUNT);
        }
        if (confirmDialog != null) {
            confirmDialog.show();
        }
        if (messageDialog != null) {
            messageDialog.show();
        }
    }

    /**
     * Hides the confirm and message dialogs without clearing their references, so onDestroy can
     * show them again. When the activity is finishing, dismissAllDialogs also closes the toast,
     * progress, menu and account dialogs.
     */
    @Override
    public void onStart() {
        DebugLog.warning(logTag, "state onPause");
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        if (reader.isFinishing()) {
            DebugLog.warning(logTag, "state onPause by finishing");
            dismissAllDialogs();
        } else {
            DebugLog.warning(logTag, "state onPause by not finishing");
        }
    }

    /**
     * Releases the captured image memory and closes any dialog that is showing.
     */
    @Override
    public void onStop() {
        DebugLog.warning(logTag, "state onDestroy");
        reader.getCameraHelper().releaseMemoryFile();
        dismissAllDialogs();
    }

    @Override
    public void onFinish() {
    }

    /**
     * Only closes every dialog that is showing.
     */
    @Override
    public void onFocus() {
        DebugLog.warning(logTag, "state onFatalError");
        dismissAllDialogs();
    }

    /**
     * Sets lowBattery and saves at once without asking, so the save result closes the reader.
     */
    @Override
    public void onCaptureDone() {
        DebugLog.warning(logTag, "state onNoOperation");
        lowBattery = true;
        dismissAllDialogs();
        saveImageToSd();
    }

    /**
     * Same as onResume, but shows the reader's electricity dialog with the same two listeners.
     */
    @Override
    public void onReady() {
        DebugLog.warning(logTag, "state onElectricity");
        lowBattery = true;
        dismissAllDialogs();
        restoreWindow();
        reader.showElectricityDialog(lowBatteryClickListener, lowBatteryCancelListener);
    }

    /**
     * Closes everything, then opens the options menu.
     */
    @Override
    public void onBack() {
        DebugLog.warning(logTag, "onMenuSelected");
        dismissAllDialogs();
        openDialogMenu(MenuState.MAIN);
    }

	/**
	 * Saves the captured bytes on a worker thread, reusing the earlier media-store entry when
	 * possible, and posts the outcome to handler. ResultHandler then moves on to registration,
	 * offers a retry, or closes the reader.
	 */
	public void saveImageToSd() {
		// SDカード接続状態チェック
        if ((reader.mCanUseSDCard == true) && ( OcrFileManager.isSdCardMounted() == false ) ) {
            if (lowBattery == false) {
                messageDialog = DialogHelper.showErrorDialog2(
                        reader, reader.getString(R.string.reader_msg_cannot_save_sd_picture),
                        true, reader.mPopupOnKeyListener, saveRetryListener, saveErrorCancelListener);
                return;
            } else {
                // ロ－バッテリーの場合は通知して終了
                handler.sendEmptyMessage(MSG_SAVE_NG_FINISH);
                return;
            }
        }
        // 画像をSDカードに保存
        final byte[] imageData = reader.getCameraHelper().getMemoryFile();
        
        // A save that is already running makes this call do nothing.
        if (savingImage == false) {
            if (imageData != null) {
                // The thread starts only inside this branch, so a call made while the wait dialog
                // is still set neither shows anything nor saves.
                if (progressDialog == null) {
                	progressDialog = DialogHelper.showProgressDialog2(reader,
                            reader.getString(R.string.reader_msg_wait), false,
                            reader.mPopupOnKeyListener, null);
                	
	                Thread saveThread=new Thread(new Runnable() {
	                    public void run() {
	                        savingImage = true;
	                        
	                        // The first save inserts a new entry. Later saves look up the file
	                        // path behind the stored URI.
	                        if (savedImageUri == null) {
	                            savedImageUri = reader.getCameraHelper().saveToMediaStore(imageData, 0);
	                        } else {
	                            // コンテンツ・プロバイダに保存済みなら内容を更新する
	                            String[] columns = new String[] {
	                                MediaStore.Images.ImageColumns.DATA,
	                            };
	                            Cursor cursor = reader.getContentResolver()
                                    .query(savedImageUri, columns, null, null, null);
	                            if (cursor.moveToFirst() == true) {
	                                File f = new File(cursor.getString(0).toString());
	                                String fileName = f.getName();
	                                // A matching file name means the same capture, so only its
	                                // modified date is refreshed. A different name, or an entry
	                                // that is no longer there, gets a new insert instead.
	                                if (fileName.equals(reader.getCameraHelper().getFileName())) {
	                                    // 同じ画像が保存済みの場合は既存画像のmetadataを変更
	                                    reader.getCameraHelper().updateDateModified(savedImageUri);
	                                } else {
	                                    // 同じ画像が保存済みではない場合、新規登録
	                                    savedImageUri = null;
	                                    savedImageUri = reader.getCameraHelper().saveToMediaStore(imageData, 0);
	                                }
	                            } else {
	                                // 画像が削除されている場合、新規登録
	                                savedImageUri = null;
	                                savedImageUri = reader.getCameraHelper().saveToMediaStore(imageData, 0);
	                            }
	                            cursor.close();
	                        }
	                        
	                        // A null URI after any branch counts as a failed save.
	                        if (savedImageUri != null) {
	                            handler.sendEmptyMessage(MSG_SAVE_OK);
	                        } else {
	                            if (lowBattery == false) {
	                            	DebugLog.warning(logTag, "registContentProvider save file NG");
	                                handler.sendEmptyMessage(MSG_SAVE_NG);
	                            } else {
	                                // ロ－バッテリーの場合は通知して終了
	                            	DebugLog.warning(logTag, "registContentProvider low battery save file NG");
	                                handler.sendEmptyMessage(MSG_SAVE_NG_FINISH);                       }
	                        }
	                        savingImage = false;
	                    }
	                });
	                if (!saveThread.isAlive()) {
	                	saveThread.start();
	                }
	                
                }
            } else {
                // 画像取得失敗ダイアログ表示
            	
            	int saveFailMsgId = R.string.reader_msg_save_fail_internal_sd_picture;
                if (reader.mCanUseSDCard) {
                	saveFailMsgId = R.string.reader_msg_save_fail_sd_picture;
                }
                
                messageDialog = DialogHelper.showErrorDialog2(reader,
                		reader.getString(saveFailMsgId),
                        true, reader.mPopupOnKeyListener, saveRetryListener, saveErrorCancelListener);
                
            }
        }
    }

    /**
     * フォーカス待ち受け・ダイアログ非表示状態の保留中かを返す
     */
    public boolean isPendingResultDisplay() {
        // Read by onPreviewChanged to decide whether to leave the result state.
        return pendingResultDisplay;
    }

    /**
     * フォーカス待ち受け・ダイアログ非表示状態の保留を解除する
     */
    public void clearPendingResultDisplay() {
        pendingResultDisplay = false;
    }
}
