/*
 * Drives the camera preview step of the information reader: it sets up the recognize button and
 * on-screen soft keys, shows a progress dialog when the user starts reading, and moves the reader
 * to state 1 on success or back to state 0 on cancel or failure. The subState field ties things
 * together. onShow sets it to 1. Camera callbacks later record 2, 3 or 4. A result that
 * arrives before the user presses recognize is only recorded, and the press replays it. Dialog
 * fields are cleared whenever a dialog is dismissed or closed, so each kind of dialog is shown at
 * most once at a time.
 */
package jp.co.welrirel.android.readercamera.informationreader;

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

public class StatePreview implements KeyHandler {
    private static final String TAG = "InformationReader_StatePreview";

    private final int                   initialState            = 0;

    private InformationReader       reader                  = null;

    private FrameLayout     softKeyLayout             = null;

    private FrameLayout     recognButtonFrame         = null;
    private ImageButton     recognButton              = null;

    private SoftKeyManager  softKeys                  = null;

    /**
     * Set to 1 on enter, 2 by onTakePictureOCR, 3 by onReadingSuccess, 4 by onReadingFailure, and
     * 0 on exit. Back and progress-cancel handling cancel recognition in every value except 1.
     */
    private int             subState                  = 0;

    private AlertDialog     sdErrorDialog             = null;
    private AlertDialog     warningDialog             = null;
    private AlertDialog     failDialog                = null;
    private ProgressDialog  progressDialog            = null;

    /**
     * Holds the last value returned by softKeys.setVisible. When true, hard Enter and centre keys
     * go to the OCR finder and the recognize button layout is hidden.
     */
    private boolean         recognitionActive         = false;
    /**
     * Stays false until the user presses recognize. Until then, success or failure callbacks only
     * record subState and change no screen.
     */
    private boolean         readingStarted            = false;
    /**
     * Set by low battery, electricity and no-operation events and cleared on exit. While set,
     * keyboard changes do not rebuild the soft keys, and the SD error OK button closes the reader.
     */
    private boolean         suspended                 = false;

//  popup dialog key action
    public DialogInterface.OnKeyListener popupKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "mPopupOnKeyListener onKey");
            boolean result = false;
            // Any key press on a dialog restarts the no-operation timer, so a user working with a
            // popup is not timed out.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                reader.startNoOperationTimer();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        DebugLog.warning(TAG, "KEYCODE_SEARCH");
                        result = true;
                        break;
                    default:
                        break;
                };
            };

            // these keys are always consumed
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_MENU:
                    result = true;
                    break;
                default:
                    break;
            };
            DebugLog.warning(TAG, "KEYCODE_" + keyCode);
            return result;
        }
    };

//  SD card error OK button action
    private DialogInterface.OnClickListener sdSaveOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Closes the reader only after a suspending event. Otherwise OK just dismisses the
            // dialog and preview continues.
            if (suspended) {
                reader.closeReader3();
            };
        }
    };

//  progress dialog cancel action
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "onCancel");
            reader.startNoOperationTimer();
            progressDialog = null;

            // Substate 1 is left out, so cancelling before any capture state is recorded only
            // restarts the timer and clears the dialog reference.
            switch (subState) {
                case 0:
                case 2:
                case 3:
                case 4:
                    recogCancel();
                    break;
                default:
                    break;
            };
        }
    };

//  fail read back key action
    private final DialogInterface.OnCancelListener failCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "mFailReadCancelListener");
            // Clearing failDialog after cancelFailRead lets onReadingFailure show a new dialog
            // later and lets onReadingSuccess go ahead again.
            cancelFailRead();
            failDialog = null;
        }
    };

//  fail read OK button action
    private final DialogInterface.OnClickListener failPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            DebugLog.warning(TAG, "mFailReadPositiveListener onClick");
            reader.startNoOperationTimer();
            cancelFailRead();
            failDialog = null;
        }
    };

//  soft key action
    private View.OnClickListener softGuideKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.warning(TAG, "mSoftGuideKey1OnClickListener");
            reader.startNoOperationTimer();
            // Start of the recognize action, shared by the button, the centre soft key message and
            // Enter or centre hard keys. It runs only once per reading, because progressDialog
            // stays non-null until it is dismissed.
            reader.resetKeyState();
            readingStarted = true;

            reader.getFinderState().clearAllSoftKeys(true);
            if (progressDialog == null) {
                progressDialog = DialogHelper.showProgressDialog2(reader,
                        reader.getString(R.string.reader_msg_reading),
                        true,
                        popupKeyListener,
                        cancelListener
                        );
                // Replays a result that arrived before the press. For example, if
                // onRecognized(true) ran first, subState is 3 and readingStarted was false, so
                // nothing happened then. Now readingStarted is true, and onReadingSuccess switches
                // the reader to state 1. State 4 likewise shows the failure dialog now.
                switch (subState) {
                    case 3:
                        onReadingSuccess();
                        break;
                    case 4:
                        changeSubState(4);
                        onReadingFailure();
                        break;
                    default:
                        break;
                }
            };
        }
    };

    private final Handler previewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.warning(TAG, "PreviewHandler handleMessage:" + msg);
            // Only what 0 with arg1 equal to the centre soft key id is handled. It behaves exactly
            // like pressing the recognize button.
            switch (msg.what) {
                case 0:
                    switch (msg.arg1) {
                        case R.id.softkey_center:
                            softGuideKeyListener.onClick(null);
                            break;
                        default:
                            break;
                    };
                    break;
                default:
                    break;
            };
        };
    };

// Constructor
    public StatePreview(InformationReader informationReader) {
        reader = informationReader;
    }

// Method
    private void setView() {
        DebugLog.warning(TAG, "setView");
        // Looks up views on the reader each time the state is entered. focus, light and exposure
        // controls are hidden in this state.
        softKeyLayout = (FrameLayout)reader.findViewById(R.id.finder_softkeylayout);
        View focus_type = reader.findViewById(R.id.focus_type);
        focus_type.setVisibility(View.GONE);

        View pictureLightIcon = reader.findViewById(R.id.picture_light);
        pictureLightIcon.setVisibility(View.GONE);

        View exposureIcon = reader.findViewById(R.id.exposure_setting);
        exposureIcon.setVisibility(View.GONE);

        recognButtonFrame = (FrameLayout)reader.findViewById(R.id.recogn_button_frm);
        if (recognButtonFrame != null) {
            // Kept invisible and non-focusable here. setPreviewSoftGuideKey decides later whether
            // to show it.
            recognButtonFrame.setVisibility(View.INVISIBLE);
        };
        recognButton = (ImageButton)reader.findViewById(R.id.recogn_button);
        if (recognButton != null) {
            recognButton.setFocusable(false);
            recognButton.setOnClickListener(softGuideKeyListener);
        };

        // A fresh SoftKeyManager is created on every entry and replaces the previous reference.
        // Its messages arrive at previewHandler.
        softKeys = SoftKeyManager.create(previewHandler, 0);
        if (softKeys != null) {
           softKeys.attachToActivity(reader, R.id.ocr_finder);
        };
    }

    private void hideOcrFinder() {
        RelativeLayout ocrFinderLayout = (RelativeLayout) reader.findViewById(R.id.ocr_finder);
        if (ocrFinderLayout != null) {
            ocrFinderLayout.setVisibility(View.GONE);
        };
    }

    private void recogCancel() {
        DebugLog.warning(TAG, "recogCancel");
        // Stops recognition, hides the finder and returns the reader to state 0. The soft key is
        // removed last.
        reader.getCameraController().cancelRecognition();

        hideOcrFinder();
        reader.changeState(0);

        if (softKeys != null) {
            softKeys.removeSoftKey();
        }
    }


    private void cancelFailRead() {
        DebugLog.warning(TAG, "FailReadCancelView onClick");
        // Used by both ways of closing the failure dialog. It frees the captured image memory and
        // the camera session before returning to state 0.
        reader.getReaderSystemHelper().releaseMemoryFile();

        reader.getCameraSession().clearResultData();

        reader.startNoOperationTimer();
        reader.changeState(0);
    }


    private void setPreviewSoftGuideKey() {
        DebugLog.warning(TAG, "setPreviewSoftGuideKey");
        // A keyboard hidden state of 2 makes the recognize button non-focusable in touch mode and
        // skips the focus request below.
        boolean focusableInTouchMode = true;
        if (isKeyboardHidden()) {
            focusableInTouchMode = false;
        }
        // Takes the same reference as recognButton. It is focused again after the visibility
        // change when focusing is allowed.
        ImageButton previousButton = recognButton;

        reader.getFinderState().clearAllSoftKeys(false);

        if (softKeys != null) {
            // The centre recognize soft key is offered only when the keyboard hidden state and the
            // orientation both equal 1. The light theme uses the senior key variant. In every
            // other case the finder is hidden.
            if ((reader.getKeyboardHiddenState() == 1)
            && (reader.getOrientation()   == 1)) {
                if (reader.getUseLightTheme()) {
                    softKeys.setSoftKeyIds(SoftKeyManager.SoftKeyId.NONE,
                            SoftKeyManager.SoftKeyId.RECOGNIZE_SENIOR, SoftKeyManager.SoftKeyId.NONE);
                } else {
                    softKeys.setSoftKeyIds(SoftKeyManager.SoftKeyId.NONE,
                            SoftKeyManager.SoftKeyId.RECOGNIZE, SoftKeyManager.SoftKeyId.NONE);
                };
                recognitionActive = softKeys.setVisible(true);
            } else {
                // If softKeys is null, recognitionActive keeps its previous value.
                recognitionActive = softKeys.setVisible(false);
            }
        };

        if (softKeyLayout != null) {
            // The soft key layout and the on-screen recognize button are shown only when the
            // finder soft key is not active.
            if (recognitionActive) {
                softKeyLayout.setVisibility(View.INVISIBLE);
            } else {
                softKeyLayout.setVisibility(View.VISIBLE);
                if (recognButtonFrame != null) {
                    recognButtonFrame.setVisibility(View.VISIBLE);
                };
                if (recognButton != null) {
                    recognButton.setFocusable(focusableInTouchMode);
                    recognButton.setFocusableInTouchMode(focusableInTouchMode);
                }
            }
            if (focusableInTouchMode && previousButton != null) {
                    previousButton.requestFocus();
            };
        }
    }

    private void dismissAllDialog() {
        DebugLog.warning(TAG, "dissmisAllDialog");
        // Only dialogs that are currently showing are dismissed and nulled. A reference to a
        // dialog that is no longer showing is left as it is, and onHide clears those
        // afterwards.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        };

        if ((sdErrorDialog != null) && (sdErrorDialog.isShowing())) {
            sdErrorDialog.dismiss();
            sdErrorDialog = null;
        };

        if ((warningDialog != null) && (warningDialog.isShowing())) {
            warningDialog.dismiss();
            warningDialog = null;
        };

        if ((failDialog != null) && (failDialog.isShowing())) {
            failDialog.dismiss();
            failDialog = null;
        };
    }


    private void onReadingFailure() {
        DebugLog.warning(TAG, "onReadingFailer");
        // Failure is always recorded as 4, even before the user has pressed recognize. The dialog
        // appears only once reading has started, and replacing progressDialog with the failure
        // dialog ends the reading attempt.
        changeSubState(4);
        if (readingStarted) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            };

            // Guarded so repeated failure callbacks show just one failure dialog.
            if (failDialog == null) {
                failDialog = DialogHelper.showErrorDialog2(reader,
                        reader.getString(R.string.reader_msg_reading_failure),
                        true,
                        reader.mPopupOnKeyListener,
                        failPositiveListener,
                        failCancelListener
                        );
            }
        }
    }

    private void onReadingSuccess() {
        DebugLog.warning(TAG, "onReadingSuccess");

        // while the failure dialog is shown, a late success only releases the read data
        if (failDialog == null) {

            changeSubState(3);
            // If the user has not yet pressed recognize, subState 3 is only recorded, and the
            // button press replays it.
            if (readingStarted) {
                reader.changeState(1);
                if (softKeys != null) {
                    softKeys.removeSoftKey();
                }
            }
        } else {
            reader.getReaderSystemHelper().releaseMemoryFile();
            changeSubState(4);
        }
    }

// Public API
    public void changeSubState(int substate) {
        DebugLog.warning(TAG, "changeSubState before mSubState = "+ subState);
        DebugLog.warning(TAG, "changeSubState after subState = "+ substate);
        subState = substate;
    }

    /**
     * Old soft keys are removed before setView replaces softKeys. setView must run before
     * setPreviewSoftGuideKey, which reads the views it looks up.
     */
    @Override
    public void onShow() {
        if(reader != null) {
            if ( softKeys != null ){
                 softKeys.removeSoftKey();
            };

            setView();
            reader.startNoOperationTimer();

            setPreviewSoftGuideKey();
            changeSubState(1);
            readingStarted = false;
        };
    }

    @Override
    public void onHide() {
        // Clears suspended and every dialog reference, whether or not the dialog was showing, so
        // the next entry starts fresh. The no-operation timer is stopped because the next state
        // manages its own.
        suspended = false;
        dismissAllDialog();
        progressDialog = null;
        warningDialog = null;
        sdErrorDialog = null;
        failDialog = null;

        hideOcrFinder();
        if ( softKeys != null ) {
            softKeys.removeSoftKey();
        };

        changeSubState(0);
        reader.stopNoOperationTimer();
    }

    @Override
    public void onReset() {
        DebugLog.warning(TAG, "state onLowBattery");
        // Marks the state as suspended before showing the reader's low battery dialog. The
        // reader's own listeners then handle finishing.
        suspended = true;
        dismissAllDialog();
        hideOcrFinder();
        reader.showLowBatteryDialog3(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    @Override
    public void onRelease() {
        DebugLog.warning(TAG, "state onResume");
        reader.startNoOperationTimer();
        hideOcrFinder();
        // Resuming always leaves preview for state 0 and drops the soft key, whatever subState
        // was.
        reader.changeState(0);
        if (softKeys != null) {
            softKeys.removeSoftKey();
        }
    }

    @Override
    public void onPause() {
        DebugLog.warning(TAG, "state onPause");
        dismissAllDialog();
        // Frees the captured image memory and the camera session when paused. The dialogs are
        // dismissed first.
        reader.getReaderSystemHelper().releaseMemoryFile();
    	reader.getCameraSession().clearResultData();
    }

    @Override
    public void onResume() {
        DebugLog.warning(TAG, "state onDestroy");
        reader.getReaderSystemHelper().releaseMemoryFile();
        dismissAllDialog();
    }

    @Override
    public void onStart() {
        DebugLog.warning(TAG, "state onFatalError");
        dismissAllDialog();
    }

    @Override
    public void onStop() {
        DebugLog.warning(TAG, "state onNoOperation");
        suspended = true;
        dismissAllDialog();
        // Time-out with no operation closes the reader directly after the dialogs are dismissed.
        reader.closeReader3();
    }

    @Override
    public void onDestroy() {
        DebugLog.warning(TAG, "state onElectricity");
        suspended = true;
        dismissAllDialog();
        hideOcrFinder();
        reader.showElectricityDialog(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    @Override
    public void onFocusGained() {
        DebugLog.warning(TAG, "onOrientationChanged StatePreview");
        return;
    }

    @Override
    public void onFocusLost() {
        return;
    }

    @Override
    public void onBackPressed() {
        DebugLog.warning(TAG, "onMenuSelected");
        return;
    }

    @Override
    public void onMenuPressed() {
        DebugLog.warning(TAG, "onHardKeyboardHiddenChanged StatePreview");
        // Ignored while suspended, so a low battery or electricity dialog is not covered by
        // rebuilt soft keys.
        if (!suspended){
            setPreviewSoftGuideKey();
        }
    }

    public boolean isKeyboardHidden() {
        // Keyboard hidden state 2 counts as hidden. setPreviewSoftGuideKey tests state 1
        // separately.
        return (reader.getKeyboardHiddenState() == 2);
    }

    @Override
    public void setEnabled(boolean valid) {
        return;
    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchMotion(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyCode(int keyCode, KeyEvent event) {
    	DebugLog.warning(TAG, "onHardKeyDown");
    	boolean consumed = true;

    	// Returns true without checking the key if the active finder accepts it. Otherwise Menu,
    	// centre and Back are consumed and all other keys are passed on. The actual actions happen
    	// in onKeyUpCode.
    	if (!recognitionActive || null == softKeys || false == softKeys.checkPressableKey(keyCode, false, event) ) {
    	switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                DebugLog.warning(TAG, " onHardKeyDown KEYCODE_MENU");
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
    	        DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
    	    	break;
            case KeyEvent.KEYCODE_BACK:
                DebugLog.warning(TAG, "KEYCODE_BACK");
                break;
            default:
                consumed = false;
                break;
    	}
        	};
        return (consumed);
    }

    @Override
    public boolean onKeyDownCode(int keyCode, KeyEvent event) {
        return(false);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return(false);
    }

    @Override
    public boolean onKeyUpCode(int keyCode, KeyEvent event){
        boolean consumed = true;
        DebugLog.warning(TAG, "onHardKeyPush");

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                DebugLog.warning(TAG, "KEYCODE_ENTER");
                // Enter starts a reading only when the finder soft key is active and the finder
                // accepts the key. Otherwise the key is not consumed.
                if (recognitionActive && (softKeys != null)) {
                    if (softKeys.checkPressableKey(keyCode, false, event)) {
                        softGuideKeyListener.onClick(null);
                        break;
                    } else {
                        consumed = false;
                        break;
                    }
                } else {
                    consumed = false;
                    break;
                }

            case KeyEvent.KEYCODE_DPAD_CENTER:
                DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
                if (recognitionActive && (softKeys != null)) {
                    if (softKeys.checkPressableKey(keyCode, false, event)) {
                        softGuideKeyListener.onClick(null);
                        break;
                    } else {
                        consumed = false;
                        break;
                    }
                } else {
                    consumed = false;
                    break;
                }

            case KeyEvent.KEYCODE_BACK:
                DebugLog.warning(TAG, "KEYCODE_BACK");
                // There is deliberately no break after recogCancel, so every subState returns
                // true. In subState 1, Back is consumed without cancelling anything.
                switch (subState) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        recogCancel();
                    default:
                        consumed = true;
                        break;
                }
                break;
            default:
                DebugLog.warning(TAG, "KEYCODE_OTHER");
                consumed = false;
                break;
        };
        return ( consumed );
    }

    @Override
    public boolean onLongKeyCode(int keyCode, KeyEvent event) {
        // Behaves the same as onKeyUpCode: a long press of Enter, centre or Back does what a
        // short press does.
        boolean consumed = true;
        DebugLog.warning(TAG, "onHardKeyLongPush");

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                DebugLog.warning(TAG, "KEYCODE_ENTER");
                if (recognitionActive && (softKeys != null)) {
                    if (softKeys.checkPressableKey(keyCode, false, event)) {
                        softGuideKeyListener.onClick(null);
                        break;
                    } else {
                        consumed = false;
                        break;
                    }
                } else {
                    consumed = false;
                    break;
                }

            case KeyEvent.KEYCODE_DPAD_CENTER:
                DebugLog.warning(TAG, "KEYCODE_DPAD_CENTER");
                if (recognitionActive && (softKeys != null)) {
                    if (softKeys.checkPressableKey(keyCode, false, event)) {
                        softGuideKeyListener.onClick(null);
                        break;
                    } else {
                        consumed = false;
                        break;
                    }
                } else {
                    consumed = false;
                    break;
                }

            case KeyEvent.KEYCODE_BACK:
                DebugLog.warning(TAG, "KEYCODE_BACK");
                // Falls through as in onKeyUpCode. Back is always consumed and cancels in
                // subStates 0, 2, 3 and 4.
                switch (subState) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        recogCancel();
                    default:
                        consumed = true;
                        break;
                }
                break;
            default:
                DebugLog.warning(TAG, "KEYCODE_OTHER");
                consumed = false;
                break;
        };
        return ( consumed );
    }

    @Override
    public void setMode(int state) {
        DebugLog.warning(TAG, "state onSdChangeState : " + state);
        switch(state){
            case 1:
                // SD state 1 matters only while a reading is in progress. It replaces the progress
                // dialog with an SD error dialog, which has no cancel listener.
                if(progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                    sdErrorDialog = DialogHelper.showErrorDialog2(reader,
                            reader.getString(R.string.reader_msg_cannot_save_sd_picture),
                            true,
                            reader.mPopupOnKeyListener,
                            sdSaveOkListener,
                            null
                            );
                }
                break;
            default:
                break;
        } ;
    }

    public void onTakePictureOCR(boolean isSuccess) {
        DebugLog.warning(TAG, "onTakePictureOCR");
        if (isSuccess) {
            // A shot that started records subState 2, so Back or progress-dialog cancel will cancel
            // recognition.
            changeSubState(2);
        };
    }

    public void onPictureTaken(boolean succeeded) {
        DebugLog.warning(TAG, "onPictureTaken");
         if (succeeded) {
             // With no memory file the capture counts as failed. With a file but no recognition
             // result yet, nothing happens here, and onRecognized later reports the outcome.
             if (null == reader.getReaderSystemHelper().getMemoryFile()) {
                DebugLog.verbose(TAG, "MemoryFile NG on onPictureTaken");
                onReadingFailure();
             } else if (reader.getCameraController().isTakePictureSuccess()) {
                DebugLog.warning(TAG, "changeState StateResult on onPictureTaken");
                onReadingSuccess();
             }
         } else {
            DebugLog.warning(TAG, "not success on onRecognized");
            onReadingFailure();
        }
    }

    public void onRecognized(boolean succeeded) {
        DebugLog.warning(TAG, "onRecognized");
        if (succeeded) {
            // A success without a recognition result changes nothing. Only failure is acted on
            // without a result.
            if (reader.getCameraController().isTakePictureSuccess()) {
                onReadingSuccess();
            }
        } else {
            DebugLog.warning(TAG, "not success on onRecognized");
            onReadingFailure();
        }
    }
}
