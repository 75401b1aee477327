/*
 * Drives the result screen, which shows recognized text fields and lets the user copy them or save
 * the captured image and a new contact. A guide-button press picks an account, then registerImage
 * writes the image to the media store on a worker thread. That worker posts a what code to
 * ResultHandler; on success the handler starts registerContact, whose worker saves the contact and
 * posts again so the handler can offer to open the contacts editor. The dialog fields, the cached
 * imageUri and contactId, and the saving, registering and guideBusy flags are shared by the
 * listeners, the workers and the lifecycle callbacks. When closeOnDismiss is set, a finished save
 * closes the reader instead of going on to the contact.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.OcrFileManager;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.account.AccountUtil;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * Every callback here works against the one InformationReader passed to the constructor; only
 * onShow checks it for null.
 */
public class ResultStateController implements KeyHandler {
	
	private final String tag = "InformationReader_StateResult";
	
	/**
	 * What codes posted to handler by the save and registration workers. ResultHandler switches on
	 * them, and every one first closes the progress dialog.
	 */
	private final int msgSaveOk = 0;
	private final int msgSaveNg = 1;
	private final int msgSaveNgFinish = 2;
	private final int msgRegistOk = 3;
	private final int msgRegistNg = 4;
	
	/**
	 * Size for each result TextView; TextView.setTextSize(float) reads it in scaled pixels.
	 */
	private final float textSize = 22.5f;
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates this controller. This lets the worker threads hand their results back for
	 * dialog work.
	 */
	private final Handler handler = new ResultHandler();
	
	private InformationReader reader = null;
	private Button guideButton = null;
	private Toast toast = null;
	private AlertDialog errorDialog = null;
	private AlertDialog questionDialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Cached URI of the last saved image. A later save reuses it when the stored file still
	 * matches, and onHide clears it.
	 */
	private Uri imageUri = null;

	/**
	 * Set when a hide path makes the result layout invisible. setEnabled reads it on the next
	 * focus change to leave this state, then clears it.
	 */
	private boolean resultHidden = false;
	/**
	 * Cancelling the registered-contact question hides the result the same way the negative button
	 * does.
	 */
	private final DialogInterface.OnCancelListener hideResultListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	        reader.startNoOperationTimer();
	        
	        resetWindow();
	        
	        RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.result_Screen);
	        if ( layout != null ) layout.setVisibility(View.INVISIBLE);
	        resultHidden = true;
	    }
	};
	
	/**
	 * When true, a finished save or retry closes the reader instead of moving on. onReset, onStop
	 * and onDestroy set it, onHide clears it, and while it is set focus changes do not rebuild the
	 * screen.
	 */
	private boolean closeOnDismiss = false;
	
	/**
	 * Blocks repeat presses of the guide button after it has opened the account flow; setEnabled
	 * clears it when the window regains focus.
	 */
	private boolean guideBusy = false;
	
	/**
	 * Each holds its open list dialog or null. A non-null value is what tells reloadResources and
	 * onRelease to reopen that dialog.
	 */
	private DialogInterface menuDialog = null;
	private DialogInterface accountDialog = null;
	private AccountData selectedAccount = null;
	/**
	 * Accounts shown by the last account dialog, kept so a reopened dialog can map the old checked
	 * position onto the refreshed list.
	 */
	private ArrayList<AccountData> accounts = null;
	/**
	 * Raw contact id from the last successful save; zero means none. Once it is positive,
	 * registration reports success again without saving a second contact.
	 */
	private long contactId = 0L;

	/**
	 * Menu kind last opened successfully, so reloadResources can reopen the same one.
	 */
	private ResultMenu currentMenu = ResultMenu.NONE;
	
	private enum ResultMenu {
		NONE,
		MAIN,
		SELECT_ACCOUNT,
	}
	/**
	 * True while a contact worker runs; it is set at the start of run and cleared on every exit
	 * path.
	 */
	private boolean registering = false;
	/**
	 * Registers with closeOnFinish false, so a missing account is reported as a registration
	 * failure.
	 */
	private void registerContact(Uri data) {
        registerContact(data, false);
    }
    /**
     * Shows the wait dialog if none is open, then saves the contact for selectedAccount on a new
     * thread and reports through handler. With closeOnFinish true and no account chosen, the
     * worker only closes the wait dialog and posts nothing. The whole call is skipped while
     * registering is set.
     */
    private void registerContact(Uri data, boolean closeOnFinish) {
        DebugLog.debug(tag, "registContentProvider");
        if (!registering) {
            if (progressDialog == null)
                progressDialog = DialogHelper.showProgressDialog2(reader, reader.getString(R.string.reader_msg_wait), false, reader.mPopupOnKeyListener, null);
            Thread thread = new Thread(new Runnable() {
                void clearRegistering() {
                    registering = false;
                }
                
                @Override
                public void run() {
                    registering = true;
                    // A positive contactId means this result was already saved, so the worker goes
                    // straight to success.
                    if (contactId <= 0) {
                        if (selectedAccount == null) {
                            if (!closeOnFinish)
                                handler.sendEmptyMessage(msgRegistNg);
                            else {
        		                if (progressDialog != null) {
        		                    progressDialog.dismiss();
        		                    progressDialog = null;
        		                }
                            }
                            clearRegistering();
                            return;
                        }
                        // A result of -1 is reported as failure; any other value is kept as the
                        // raw contact id. For example, 57 leads to msgRegistOk and later to an
                        // edit intent for raw contact 57.
                        contactId = reader.getCameraSession().insertContact(selectedAccount);
                        if (contactId == -1L)
                            handler.sendEmptyMessage(msgRegistNg);
                        else
                            handler.sendEmptyMessage(msgRegistOk);
                    }
                    else
                        handler.sendEmptyMessage(msgRegistOk);
                    clearRegistering();
                }
            });
            
            // A freshly built thread is never alive, so it is always started here.
            if (!thread.isAlive())
                thread.start();
        }
    }
	private boolean saving = false;
	/**
	 * Saves the held image on a worker and posts the outcome to handler. When featureEnabled is
	 * set and no SD card is mounted, an error dialog with retry is shown, unless closeOnDismiss is
	 * on. No new worker starts while saving is set or a progress dialog is already open. A null
	 * image shows a save-failure dialog.
	 */
	public void registerImage() {
        if (reader.featureEnabled) {
            if (!OcrFileManager.isSdCardMounted()) {
                if (!closeOnDismiss) {
                    errorDialog = DialogHelper.showErrorDialog2(
                    		reader, reader.getString(R.string.reader_msg_cannot_save_sd_picture),
                            true, reader.mPopupOnKeyListener, saveRetryListener, saveCancelListener);
                    return;
                }
                else {
                    handler.sendEmptyMessage(msgSaveNgFinish);
                    return;
                }
            }
        }
        // Image bytes held by the helper. onHide and onResume release them, so a save after that
        // finds null and takes the failure branch.
        byte[] image = reader.getReaderSystemHelper().getMemoryFile();
        if (!saving)
            if (image != null) {
                if (progressDialog == null) {
                    progressDialog = DialogHelper.showProgressDialog2(reader, reader.getString(R.string.reader_msg_wait), false, reader.mPopupOnKeyListener, null);
                    final byte[] data = image;
                    Thread thread = new Thread(new Runnable() {
                        void clearSaving() {
                            saving = false;
                        }
                        
                        @Override
                        public void run() {
                            saving = true;
                            // The first save for this result writes a new media store entry from
                            // the bytes.
                            if (imageUri == null)
                            imageUri = reader.getReaderSystemHelper().saveToMediaStore(data, 0);
                            // DateModifiedを更新する
                            else {
                                // On a later save, the stored path is read back. The entry is only
                                // refreshed when it still points at the helper's current file
                                // name; otherwise, or when no row comes back, the image is written
                                // again.
                                String[] columns = {MediaStore.Images.Media.DATA};
                                Cursor c = reader.getContentResolver().query(imageUri, columns, null, null, null);
                                if (c.moveToFirst()) {
                                    File imgFile = new File(c.getString(0).toString());
                                    if (imgFile.getName().equals(reader.getReaderSystemHelper().getFileName()))
                                        reader.getReaderSystemHelper().updateDateModified(imageUri);
                                    else {
                                        imageUri = null;
                                        imageUri = reader.getReaderSystemHelper().saveToMediaStore(data, 0);
                                    }
                                }
                                else {
                                    imageUri = null;
                                    imageUri = reader.getReaderSystemHelper().saveToMediaStore(data, 0);
                                }
                                c.close();
                            }

                            // A null imageUri after the save means it failed. With closeOnDismiss
                            // set, the failure notice also closes the reader.
                            if ( imageUri != null ){
                                handler.sendEmptyMessage(msgSaveOk);
                            } else {
                                if (!closeOnDismiss) {
                                    DebugLog.debug(tag, "registContentProvider save file NG");
                                    handler.sendEmptyMessage(msgSaveNg);
                                } else {
                                    DebugLog.debug(tag, "registContentProvider low battery save file NG");
                                    handler.sendEmptyMessage(msgSaveNgFinish);
                                }
                            }
                            clearSaving();
                        }
                    });

                    if (!thread.isAlive())
                        thread.start();
                }
            }
            else {
                // Uses the internal-storage message when featureEnabled is false and the SD
                // message otherwise.
                int dialogStringTitle = !reader.featureEnabled ? R.string.reader_msg_save_fail_internal_sd_picture : R.string.reader_msg_save_fail_sd_picture;
                errorDialog =
                        DialogHelper.showErrorDialog2(reader,
                                reader.getString(dialogStringTitle), true, reader.mPopupOnKeyListener, saveRetryListener, saveCancelListener);
            }
	} 
	/**
	 * Positive answer to the leave-result question shown after Back. It hides the result layout
	 * and marks resultHidden, so the next focus change leaves this state.
	 */
	private final DialogInterface.OnClickListener dataReleaseListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        reader.startNoOperationTimer();
	        
	        resetWindow();

	        RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.result_Screen);
	        if ( layout != null ) layout.setVisibility(View.INVISIBLE);
	        resultHidden = true;
	    }
	};
	/**
	 * A negative answer or a cancel of that question only closes it, keeping the result on screen.
	 */
	private final DialogInterface.OnClickListener dataReleaseNegativeListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        reader.startNoOperationTimer();
	        
	        if ( questionDialog != null ){
	            questionDialog.dismiss();
	            questionDialog = null;
	        }
	    }
	};
	
	private final DialogInterface.OnCancelListener dataReleaseCancelListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	        reader.startNoOperationTimer();
	        
	        if ( questionDialog != null ){
	            questionDialog.dismiss();
	            questionDialog = null;
	        }
	    }
	};
	
	/**
	 * Retry on a save error closes the error dialog and calls registerContact with the cached URI.
	 * When closeOnDismiss is set, the reader is closed straight after.
	 */
	private final DialogInterface.OnClickListener saveRetryListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which ) {
			reader.startNoOperationTimer();
			if ( errorDialog != null ) {
				errorDialog.dismiss();
				errorDialog = null;
			}
			registerContact(imageUri);
	        if (closeOnDismiss)
	            reader.closeReader3();
		}
	};

	/**
	 * Cancel only drops the error dialog; nothing is run again.
	 */
	private final DialogInterface.OnCancelListener saveCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			reader.startNoOperationTimer();
			if ( errorDialog != null ){
				errorDialog.dismiss();
				errorDialog = null;
			}
		}
	};
	/**
	 * Cancelling the menu goes through closeDialogMenu, so menuDialog and any copy toast are
	 * cleared as well.
	 */
	private final DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel( DialogInterface dialog ){
			DebugLog.debug(tag, "onCancel");
			closeDialogMenu(dialog);
		}
	};
	
	/**
	 * Shared by the menu and account dialogs, and each down event restarts the no-operation timer.
	 * Menu is consumed on both down and up, and the up event closes the menu; Search is consumed
	 * on up. Volume and camera keys are consumed for every action, e.g. a Volume Up down event
	 * returns true so the dialog swallows it.
	 */
	private final DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			DebugLog.debug(tag, "onKey");
			boolean bRet = false;
			if ( KeyEvent.ACTION_DOWN == event.getAction() ) {
				DebugLog.debug(tag, "onKey ACTION_DOWN updae timer");

				
				reader.startNoOperationTimer();
				
				if(KeyEvent.KEYCODE_MENU == keyCode){
					bRet = true;
				}
			} else if ( KeyEvent.ACTION_UP == event.getAction()) {
				DebugLog.debug(tag, "onKey keyCode up");
				switch ( keyCode ) {
					case KeyEvent.KEYCODE_MENU:
						DebugLog.debug(tag, "onKey close menu");
						closeDialogMenu(menuDialog);
						bRet = true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						DebugLog.debug(tag, "onKey keyCode KEYCODE_SEARCH");
						bRet = true;
						break;
				}
			}
			switch ( keyCode ) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_CAMERA:
					DebugLog.debug(tag, "KEYCODE_VolUP/Down");
					bRet = true;
					break;
			}
			return bRet;
		}
	};
	
	/**
	 * Cancelling the account dialog, or its Cancel button, closes it and resets DialogHelper's
	 * checked state without saving anything.
	 */
	private final DialogInterface.OnCancelListener accountCancelListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	        DebugLog.debug(tag, "onAccountCancel");
	        closeAccountDialog(dialog);
        	DialogHelper.reset();
	    }
	};
    private final DialogInterface.OnClickListener accountNegativeListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "onClick");
        	closeAccountDialog(dialog);
        	DialogHelper.reset();
        }
    };
	    
	/**
	 * Builds the dialog for the given kind. Only MAIN has one, so any other kind returns false and
	 * leaves currentMenu unchanged. The adapter forces every row enabled, which lets the isEnabled
	 * check in menuItemClickListener pass.
	 */
	private boolean openDialogMenuFor(ResultMenu which) {
		boolean bRet = false;
		DebugLog.debug(tag, "openDialogMenu");

		switch ( which ) {
			case MAIN:
				menuDialog = DialogHelper.showListDialog2(
						reader,
						R.string.reader_label_menu_title,
						new ArrayAdapter<String>(
								reader,
								R.layout.simple_list_item_1_ex,
								reader.getResources().getStringArray( R.array.reader_menu_ocr_result )
						) {
							@Override
	                        public View getView(int position, View convertView, ViewGroup parent) {
	                            View listItem = super.getView(position, convertView, parent);
	                            listItem.setEnabled(true);
	                            return listItem;
	                        }
						},
						true, menuKeyListener, menuItemClickListener, menuCancelListener, null);
				if ( menuDialog != null ){
					bRet = true;
				}
				break;
			default:
				break;
		}
		if ( bRet ){
			currentMenu = which;
		}
		return bRet;
	}
	
	/**
	 * Always returns false. It clears menuDialog whenever any dialog is passed and cancels any
	 * copy toast.
	 */
	private boolean closeDialogMenu(DialogInterface dialog) {
		DebugLog.debug(tag, "closeDialogMenu");
		if ( dialog != null ){
			dialog.dismiss();
			menuDialog = null;
		}
		if ( toast != null ){
			toast.cancel();
			toast = null;
		}
		return false;
	}
	
	/**
	 * Position 0 runs the copy action; other rows only close the menu. Every click also restarts
	 * the no-operation timer.
	 */
	private final AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			DebugLog.debug(tag, "onDialogMenuItemSelected position = " + position);
			
			reader.startNoOperationTimer();
			
			if ( v.isEnabled() ){
				closeDialogMenu(menuDialog);
				switch ( position ){
					case 0:
						copyClickListener.onClick(null);
						break;
				}
			}
		}
	};
	/**
	 * Always returns false; it clears accountDialog whenever any dialog is passed.
	 */
	private boolean closeAccountDialog(DialogInterface dialog) {
	    DebugLog.debug(tag, "closeAccountDialog");
	    if ( dialog != null ) {
	        dialog.dismiss();
	        accountDialog = null;
	    }
	    return false;
	}
	
    /**
     * Reloads the account list and picks an account. With the light theme the default account is
     * chosen and the save starts without a dialog. With no accounts nothing happens, and with one
     * account it is chosen and saved. With more, a single-choice dialog opens, and true is
     * returned only if it was shown. which is SELECT_ACCOUNT when an open dialog is being rebuilt.
     */
    private boolean openAccountDialog(final ResultMenu which) {
        boolean bRet = false;
        DebugLog.debug(tag, "openAccountDialog");
        
        // Keeps the previous list, because the checked position from the old dialog indexes into
        // it and not into the refreshed one.
        ArrayList<AccountData> lastAccounts = accounts;
        AccountUtil acc = new AccountUtil(reader);
        accounts = (ArrayList<AccountData>)acc.getAccounts2();
        if(reader.getUseLightTheme() && !accounts.isEmpty()){
            int selectedAccountIndex = acc.getDefaultItemIndex(accounts);
            selectedAccount = accounts.get(selectedAccountIndex);
            registerImage();
        }
        else{
        
            switch ( accounts.size() ) {
                case 0:
                    //アカウント設定メニューなし
                    break;
                    
                case 1:
                    //アカウントが１つのみの場合
                    if (accountDialog != null && which == ResultMenu.SELECT_ACCOUNT)
                        closeAccountDialog(accountDialog);
                    selectedAccount = accounts.get(0);
                    registerImage();
                    break;
                    
                default:
                    //アカウントが２つ以上の場合
                    int selectedAccountIndex;
                    // When an open dialog is rebuilt, the account checked in the old list is
                    // looked up in the new list by name and type, so a reordered list keeps the
                    // same choice. For example, old position 1 holding account B maps to wherever
                    // B now sits.
                    if (accountDialog != null && which == ResultMenu.SELECT_ACCOUNT) {
                        AccountData selected = lastAccounts.get(DialogHelper.getCheckedPosition());
                        selectedAccountIndex = acc.getCurrentSelectedItem(selected.getName(), selected.getType(), accounts);
                        DialogHelper.reset();
                    }
                    else
                        selectedAccountIndex = acc.getSelectedItem(accounts);
                    // The old dialog is closed before the new one is shown, so only one is ever
                    // open.
                    closeAccountDialog(accountDialog);
                    accountDialog =
                            DialogHelper.showSingleChoiceListDialog2(
                                    reader, R.string.reader_change_account, R.string.reader_Dialog_AccontMsg, accounts, selectedAccountIndex, true,
                                    menuKeyListener, accountPositiveListener, accountNegativeListener, accountCancelListener);
                    if ( accountDialog != null )
                        bRet = true;
                    break;
            }
        }
        return bRet;
    }
    /**
     * OK on the account dialog reads the checked row, saves it as the stored choice and starts the
     * image save. No checked row (-1) is reported as a registration failure.
     */
    private final DialogInterface.OnClickListener accountPositiveListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(tag, "menuAccountListDialogMenuPositiveListener");
            reader.startNoOperationTimer();
            
            closeAccountDialog(accountDialog);
            
            int checkedItem = DialogHelper.getCheckedIndex(dialog);
            
            if ( checkedItem != -1 && checkedItem < accounts.size() ) {
                selectedAccount = accounts.get( checkedItem );
                if ( selectedAccount != null ) {
                    AccountUtil.saveSelectedItem(reader, selectedAccount);
                }
                registerImage();
            } else
                handler.sendEmptyMessage(msgRegistNg);
            
        	DialogHelper.reset();
            
        }
    };
	    
	/**
	 * Yes on the registered-contact question opens the contacts editor for contactId. It then
	 * closes the reader if closeOnDismiss is set.
	 */
	private final DialogInterface.OnClickListener registOkListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        reader.startNoOperationTimer();

	        resetWindow();
	        startAddressbookEdit();
	        if (closeOnDismiss)
	            reader.closeReader3();
	    }
	};
	/**
	 * No hides the result and marks resultHidden, the same as the leave-result question.
	 */
	private final DialogInterface.OnClickListener registOkNegativeListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        reader.startNoOperationTimer();

	        resetWindow();

	        RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.result_Screen);
	        if ( layout != null ) layout.setVisibility(View.INVISIBLE);
	        resultHidden = true;
	    }
	};
	
	/**
	 * Closes the registration error dialog and, when closeOnDismiss is set, the reader; nothing is
	 * run again here.
	 */
	private final DialogInterface.OnClickListener registNgCloseListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        reader.startNoOperationTimer();
	        
	        if ( errorDialog != null ) {
                errorDialog.dismiss();
                errorDialog = null;
            }
	        if (closeOnDismiss)
	            reader.closeReader3();
	    }
	};

	private final DialogInterface.OnCancelListener registNgCancelListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	        reader.startNoOperationTimer();
	        
	        if ( errorDialog != null ){
	            errorDialog.dismiss();
	            errorDialog = null;
	        }
	    }
	};
	
	/**
	 * Both answers to the low-battery or electricity dialog save the image. onReset and onDestroy
	 * set closeOnDismiss first, so a successful save then closes the reader.
	 */
	private final DialogInterface.OnClickListener lowBatteryListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        DebugLog.debug(tag, "onClick");
	        reader.startNoOperationTimer();

	            registerImage();
	        
	    }
	};

	private final DialogInterface.OnCancelListener lowBatteryCancelListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(DialogInterface dialog) {
	        DebugLog.debug(tag, "onCancel");
	        reader.startNoOperationTimer();

	            registerImage();
	    }
	};
	
	/**
	 * Copies the result through the camera session to the clipboard and shows a completion toast.
	 * The existing toast is reused, so repeated copies replace the toast rather than stack.
	 */
	private final View.OnClickListener copyClickListener = new View.OnClickListener() {
	    
	    @Override
        public void onClick(View v) {
            reader.startNoOperationTimer();
            
            ClipboardManager cm = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
            reader.getCameraSession().copyToClipboard(cm);
            
            if (toast == null)
                toast = DialogHelper.showNotifyDialog2(reader, R.string.reader_msg_copy_complete);
            else {
                toast.cancel();
                toast.setText(R.string.reader_msg_copy_complete);
                toast.show();
            }
        }
    };

    /**
     * Runs the dialog side of each worker outcome on the handler's thread. msgSaveOk moves on to
     * contact registration, or closes the reader when closeOnDismiss is set. msgSaveNg shows a
     * retry dialog, and msgSaveNgFinish shows a notice and closes the reader. msgRegistOk asks
     * whether to open the editor, and msgRegistNg shows an error.
     */
    private class ResultHandler extends Handler
    {
        @Override
        public void handleMessage( Message msg ){
            if ( progressDialog != null ){
                progressDialog.dismiss();
                progressDialog = null;
            }
            
            // Message for both save-failure cases: internal storage when featureEnabled is false,
            // SD card otherwise.
            int dialogStringRes;
            if (!reader.featureEnabled)
                dialogStringRes = R.string.reader_msg_save_fail_internal_sd_picture;
            else
                dialogStringRes = R.string.reader_msg_save_fail_sd_picture;
            
            switch( msg.what ){
                case msgSaveOk:
                    DebugLog.debug( tag, "MSG_SAVE_OK" );
                    // Passes closeOnFinish true, so a missing account ends quietly instead of
                    // showing an error.
                    if (!closeOnDismiss)
                        registerContact(imageUri, true);
                    else {
                        DebugLog.debug(tag, "startActivityAdressbook low battery save OK");
                        reader.closeReader3();
                    }
                    break;
                case msgSaveNg:
                    DebugLog.debug( tag, "MSG_SAVE_NG" );
                    
                    errorDialog =
                            DialogHelper.showErrorDialog2(reader,
                                    reader.getString(dialogStringRes), true, reader.mPopupOnKeyListener, saveRetryListener, saveCancelListener);
                    break;
                case msgSaveNgFinish:
                    DebugLog.debug( tag, "MSG_SAVE_NG_FINISH" );
                    DialogHelper.showNotifyDialog2(reader, dialogStringRes);
                    reader.closeReader3();
                    break;
                case msgRegistOk:
                    DebugLog.debug(tag, "MSG_REGIST_OK");
                    questionDialog =
                            DialogHelper.showQuestionDialog2(reader,
                                    reader.getString(R.string.reader_msg_save_addressbook_comp), true, reader.mPopupOnKeyListener, registOkListener, null, registOkNegativeListener, hideResultListener, DialogInterface.BUTTON_POSITIVE);
                    break;
                case msgRegistNg:
                    DebugLog.debug(tag, "MSG_REGIST_NG");
                    
                    errorDialog =
                            DialogHelper.showErrorDialog2(reader,
                                    reader.getString(R.string.reader_msg_save_addressbook_fail), true, reader.mPopupOnKeyListener, registNgCloseListener, registNgCancelListener);
                    break;
            }
        }
    }
	
	/**
	 * Only state 1 acts: if the wait dialog is showing, it is replaced by an SD error with a retry
	 * button. Other states are ignored.
	 */
	@Override
	public void setMode(int state) {
        DebugLog.debug(tag, "state onSdChangeState : " + state);

        switch ( state ) {
        case 1:
        	if ( progressDialog != null && progressDialog.isShowing() ) {
        		progressDialog.dismiss();
        		progressDialog = null;
        		errorDialog =
						DialogHelper.showErrorDialog2(reader, 
				        		reader.getString(R.string.reader_msg_cannot_save_sd_picture), true, reader.mPopupOnKeyListener, saveRetryListener, null);
        	}
        	break;
        default:
        	break;
        }
	}
	
	public ResultStateController( InformationReader parent ){
		reader = parent;
	}
	
	@Override
	public void onShow() {
		if ( reader != null ) {
			buildResultView();
			reader.startNoOperationTimer();
		     
			setupSoftGuideKey();
		}
	}
	
	/**
	 * Gaining focus re-arms the guide button. If a hide path set resultHidden, the camera
	 * parameters are set and the reader changes to state 0. The flag is then cleared, so this
	 * happens only once.
	 */
	@Override
	public void setEnabled(boolean focus) {
		DebugLog.debug(tag, "onWindowFocusChanged StateResult");
		
		if ( focus ) {
		    guideBusy = false;
		}
		if ( isResultHidden() ) {
			reader.getCameraController().setCameraParameters(CameraSettings.CAMERA_PARAM_ALL);
			reader.changeState(0);
			clearResultHidden();
		}
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean ret = false;
		return ret;
	}

	/**
	 * Returns true for Back and Menu, claiming them for this state, and Back also cancels a copy
	 * toast. Center and all other keys return false.
	 */
	@Override
	public boolean onKeyCode(int keyCode, KeyEvent event) {
		boolean ret = true;
		DebugLog.debug(tag, "onHardKeyDown");
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			DebugLog.debug(tag, "KEYCODE_DPAD_CENTER");
			ret = false;
			break;
			
		case KeyEvent.KEYCODE_BACK:
			DebugLog.debug(tag, "KEYCODE_BACK");
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			break;
			
		case KeyEvent.KEYCODE_MENU:
			DebugLog.debug(tag, " onHardKeyDown KEYCODE_MENU");
			break;

		default:
			ret = false;
			break;
		}
		
		return ret;
	}

	@Override
	public boolean onKeyDownCode(int keyCode, KeyEvent event) {
		boolean ret = false;
		return ret;
	}

	/**
	 * Back replaces every dialog with the leave-result question, with the negative button as
	 * default. Menu toggles the main menu unless Search is held. Center, Enter and other keys
	 * return false.
	 */
	@Override
	public boolean onKeyUpCode(int keyCode, KeyEvent event) {
		boolean ret = true;
		DebugLog.debug(tag, "onHardKeyPush");
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			DebugLog.debug(tag, "KEYCODE_DPAD_CENTER");
			ret = false;
            break;
            
		case KeyEvent.KEYCODE_BACK:
			{
			DebugLog.debug(tag, "KEYCODE_BACK");
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			dismissAllDialogs();
	
            questionDialog = DialogHelper.showQuestionDialog2(reader,
            		reader.getString(R.string.reader_msg_data_release), true, reader.mPopupOnKeyListener, dataReleaseListener, null, dataReleaseNegativeListener, dataReleaseCancelListener, DialogInterface.BUTTON_NEGATIVE);
            }
            break;
            
		case KeyEvent.KEYCODE_ENTER:
			DebugLog.debug(tag, "KEYCODE_ENTER");
			ret = false;
			break;
			
		case KeyEvent.KEYCODE_MENU:
			{
			if ( menuDialog == null ){
                if (!reader.getSearchKeyPressed() ) {
                    openDialogMenuFor(ResultMenu.MAIN);
                }
			} else {
				closeDialogMenu(menuDialog);
			}
			}
			break;
		default:
			DebugLog.debug(tag, "KEYCODE_OTHER");
			ret = false;
		}
		return ret;
	}

	/**
	 * Long presses of Back and Menu behave like the same keys in onKeyUpCode.
	 */
	@Override
	public boolean onLongKeyCode(int keyCode, KeyEvent event) {
		boolean ret = true;
		DebugLog.debug(tag, "onHardKeyLongPush");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			{
			DebugLog.debug(tag, "KEYCODE_BACK");
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			dismissAllDialogs();
	
            questionDialog = DialogHelper.showQuestionDialog2(reader,
            		reader.getString(R.string.reader_msg_data_release), true, reader.mPopupOnKeyListener, dataReleaseListener, null, dataReleaseNegativeListener, dataReleaseCancelListener, DialogInterface.BUTTON_NEGATIVE);
            }
            break;
            
		case KeyEvent.KEYCODE_MENU:
			{
            if (menuDialog == null) {
                if (!reader.getSearchKeyPressed()) {
                    openDialogMenuFor(ResultMenu.MAIN);
                }
            } else {
                closeDialogMenu(menuDialog);
            }
            }
            break;
		default:
			DebugLog.debug(tag, "KEYCODE_OTHER");
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean onTouchMotion(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onMotionEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Clears everything tied to the shown result, so the next one starts without a cached image,
	 * contact or account. It then stops the no-operation timer and releases the image bytes and
	 * result data.
	 */
	@Override
	public void onHide() {
		imageUri = null;
		closeOnDismiss = false;
		guideBusy = false;
		selectedAccount = null;
		accounts = null;
		contactId = 0L;
		
		toast = null;
		if ( progressDialog != null ) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		errorDialog = null;
		questionDialog = null;
		resetWindow();
		reader.stopNoOperationTimer();
		reader.getReaderSystemHelper().releaseMemoryFile();
		reader.getCameraSession().clearResultData();
	}

	/**
	 * Both rebuild the screen unless closeOnDismiss is set.
	 */
	@Override
	public void onFocusGained() {
		DebugLog.debug(tag, "onOrientationChanged StateResult");
		
		if (!closeOnDismiss)
		    reloadResources();
	}

	@Override
	public void onFocusLost() {
		DebugLog.debug(tag, "onFontScaleChanged StateResult");
		
		if (!closeOnDismiss)
		    reloadResources();
	}

	/**
	 * Closes the other dialogs first, so the main menu opens alone.
	 */
	@Override
	public void onBackPressed() {
		DebugLog.debug(tag, "onMenuSelected");
		
		dismissAllDialogs();
		openDialogMenuFor(ResultMenu.MAIN);
	}

	/**
	 * The question and error dialogs are dismissed but their fields are kept, so onRelease can show
	 * them again. When finishing, dismissAllDialogs runs too, but its isShowing checks skip these
	 * two because they are already dismissed.
	 */
	@Override
	public void onPause() {
		DebugLog.debug(tag, "state onPause");

        if (questionDialog != null)
            questionDialog.dismiss();
        
        if (errorDialog != null)
            errorDialog.dismiss();
        
		if ( reader.isFinishing() ) {
			DebugLog.debug(tag, "state onPause by finishing");
			dismissAllDialogs();
		} else {
			DebugLog.debug(tag, "state onPause by not finishing");
		}
	}

	/**
	 * Re-wires the guide button, rebuilds an open account dialog with its checked account kept,
	 * and shows again the dialogs kept by onPause.
	 */
	@Override
	public void onRelease() {
		DebugLog.debug(tag, "state onResume");
		 setupSoftGuideKey();
		 if (accountDialog != null)
		     openAccountDialog(ResultMenu.SELECT_ACCOUNT);
		 
        if (questionDialog != null)
            questionDialog.show();
        
        if (errorDialog != null)
            errorDialog.show();
	}

	@Override
	public void onMenuPressed() {
	}
	
	/**
	 * Sets closeOnDismiss before showing the low-battery dialog, so either answer saves the image
	 * and then closes the reader.
	 */
	@Override
	public void onReset() {
		DebugLog.debug(tag, "state onLowBattery");
		
        closeOnDismiss = true;

        dismissAllDialogs();
        resetWindow();
        reader.showLowBatteryDialog3(lowBatteryListener, lowBatteryCancelListener);
	}

	@Override
	public void onResume() {
		DebugLog.debug(tag, "state onDestroy");

		reader.getReaderSystemHelper().releaseMemoryFile();
		dismissAllDialogs();
	}

    @Override
    public void onStart() {
        DebugLog.debug(tag, "state onFatalError");
        
        dismissAllDialogs();
    }

	/**
	 * Sets closeOnDismiss and saves at once, so a successful save closes the reader.
	 */
	@Override
	public void onStop() {
		DebugLog.debug(tag, "state onNoOperation");

		closeOnDismiss = true;
		
		dismissAllDialogs();
		
		registerImage();
	}

	/**
	 * Follows the same steps as onReset, but with the electricity dialog.
	 */
	@Override
	public void onDestroy() {
		DebugLog.debug(tag, "state onElectricity");

		closeOnDismiss = true;

		dismissAllDialogs();
		resetWindow();
		reader.showElectricityDialog(lowBatteryListener, lowBatteryCancelListener);
	}
	
	/**
	 * Ignored while a save or registration worker runs, or while an earlier press is still
	 * pending. Otherwise it clears the other dialogs and starts account selection with a fresh
	 * account list.
	 */
	private final View.OnClickListener guideClickListener = new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	        DebugLog.debug(tag, "mSoftGuideKey1OnClickListener");

	        if (saving || registering || guideBusy)
	            return;
	        
			reader.startNoOperationTimer();
			reader.resetKeyState();
	        dismissAllDialogs();
			openAccountDialog(ResultMenu.NONE);
			guideBusy = true;
	    }
	};

	/**
	 * Inflates the result layout and adds one TextView per non-null field in a fixed order, ending
	 * with each entry of otherTexts, so absent fields leave no empty rows. It must run before
	 * setupSoftGuideKey, which looks up views in this layout.
	 */
	private void buildResultView() {
		reader.setContentView( R.layout.ocr_result );

		ResultData.DisplayData displayData = reader.getCameraSession().getDisplayData();

		LinearLayout ll = (LinearLayout) reader.findViewById( R.id.result_item );

		if(reader.getUseLightTheme()){
			TextView topLabel = ((TextView) reader.findViewById( R.id.result_SCREEN_TITLE ) );
			topLabel.setTextColor(Color.BLACK);
		}
		
		//スクリーンの向き制限
		reader.controlOrientationFix(false);		
		
		if ( displayData.shopNameText != null ){
			TextView tv = new TextView( reader );
			tv.setText( displayData.shopNameText );
			tv.setTextSize(textSize);
			ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		if ( displayData.phoneText1 != null ){
			TextView tv = new TextView( reader );
			tv.setText( displayData.phoneText1 );
			tv.setTextSize(textSize);
			ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
        if ( displayData.phoneText2 != null ){
            TextView tv = new TextView( reader );
            tv.setText( displayData.phoneText2 );
            tv.setTextSize(textSize);
            ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.phoneText3 != null ){
            TextView tv = new TextView( reader );
			tv.setText( displayData.phoneText3 );
			tv.setTextSize(textSize);
            ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.emailText1 != null ){
            TextView tv = new TextView( reader );
            tv.setText( displayData.emailText1 );
            tv.setTextSize(textSize);
            ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.emailText2 != null ){
            TextView tv = new TextView( reader );
            tv.setText( displayData.emailText2 );
            tv.setTextSize(textSize);
            ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.emailText3 != null ){
            TextView tv = new TextView( reader );
            tv.setText( displayData.emailText3 );
            tv.setTextSize(textSize);
            ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.addressText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.addressText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.urlText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.urlText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.timeText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.timeText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.dayOffText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.dayOffText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.accessText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.accessText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.parkingText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.parkingText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.seatText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.seatText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.chargeText != null ){
        	TextView tv = new TextView(reader);
        	tv.setText(displayData.chargeText);
        	tv.setTextSize(textSize);
        	ll.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if ( displayData.otherTexts != null ) {
        	TextView [] others = new TextView[ displayData.otherTexts.length ];
        	for ( int i = 0; i < displayData.otherTexts.length; i++ ){
        		others[ i ] = new TextView( reader );
        		others[ i ].setText( displayData.otherTexts[ i ] );
	             others[i].setTextSize(textSize);
        		ll.addView(others[ i ], LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	}
        }
        // Focus goes to the scroll view, so keys scroll the result.
        ScrollView sv = (ScrollView) reader.findViewById( R.id.result_scroll );
        sv.setFocusable(true);
        sv.requestFocus();
	}
	
	/**
	 * Hides the result layout and switches the window to fullscreen; with the light theme the
	 * black background is set as well.
	 */
	private void resetWindow()
	{
	    RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.ocr_result);
        if ( layout != null ) layout.setVisibility(View.GONE);
        
        Window window = reader.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(reader.getUseLightTheme()){
            window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
        }

	}
	
	/**
	 * Opens the editor for the raw contact saved earlier; e.g. contactId 57 gives
	 * RawContacts.CONTENT_URI with 57 appended. A missing editor, or any other failure to launch,
	 * shows a notice instead of throwing.
	 */
	private void startAddressbookEdit() {
		DebugLog.debug(tag, "startActivityAdressbookEdit");
		Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
				this.contactId);
		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		try {
			reader.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			// 編集アプリケーションなし
			DialogHelper.showNotifyDialog2(reader, R.string.noApplications);
			DebugLog.verbose(tag, "startActivityAdressbookEdit ActivityNotFoundException:" + e.toString());
		} catch (Exception e) {
			DialogHelper.showNotifyDialog2(reader, R.string.noApplications);
			DebugLog.verbose(tag, "Exception : " + e.toString());
		}
	}
	
    /**
     * Looks up views in the current content view, so it only works after buildResultView has set
     * the result layout.
     */
    private void setupSoftGuideKey() {
        DebugLog.debug(tag, "setResultSoftGuideKey");
        
        guideButton = (Button) reader.findViewById(R.id.reg_button);
        guideButton.setOnClickListener(guideClickListener);
        
        reader.findViewById(R.id.result_softkeylayout).setVisibility(View.VISIBLE);
    }
    
    /**
     * Dismisses each dialog only if it is showing and clears only those fields, so a dialog that
     * was already dismissed keeps its reference.
     */
    private void dismissAllDialogs() {
        DebugLog.debug(tag, "dissmisAllDialog");
        
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        
        if (questionDialog != null && questionDialog.isShowing()) {
            questionDialog.dismiss();
            questionDialog = null;
        }
        
        if (menuDialog != null && ((Dialog) menuDialog).isShowing()) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        
        if (accountDialog != null && ((Dialog) accountDialog).isShowing()) {
            accountDialog.dismiss(); 
            accountDialog = null;
        }
    }
    
    /**
     * Rebuilds the screen, then reopens whichever menu or account dialog was open, so it matches
     * the new layout.
     */
    private void reloadResources() {
        DebugLog.debug(tag, "reloadResources");
        
        onShow();

        if (menuDialog != null) {
            closeDialogMenu(menuDialog);
            openDialogMenuFor(currentMenu);
        }
        
        if (accountDialog != null)
            openAccountDialog(ResultMenu.SELECT_ACCOUNT);
    }
	
    /**
     * Read and cleared by setEnabled.
     */
    public boolean isResultHidden() {
        return resultHidden;
    }
    
    public void clearResultHidden() {
        resultHidden = false;
    }
}
