/*
 * Drives the camera finder screen of the information reader. It builds the finder layout on the
 * host InformationReader, then routes hard keys, touches, gestures and soft-key messages through
 * one integer sub state, mSubState, which decides what each input does. Every sub state change
 * goes through changeSubState, which re-lays out the soft keys and finder buttons through
 * updateSoftKeys, so overlays (exposure bar, help guide, reader change panel, option dialogs) move
 * the state as they open or close. A MessageHandler carries preview-start, auto-hide and soft-key
 * events back into the same state machine. The host must call onShow before input arrives, because
 * setView there looks up the views every handler uses; onHide releases them again.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.ui.ChangeMenuDialog;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.HelpGuide;
import jp.co.welrirel.android.readercamera.ui.ReaderChangeButtons;
import jp.co.welrirel.android.readercamera.ui.ReaderDescription;
import jp.co.welrirel.android.readercamera.ui.SeekBar;
import jp.co.welrirel.android.readercamera.ui.SoftKeyManager;
import jp.co.welrirel.android.readercamera.ui.SoftKeyManager.SoftKeyId;

public class StateFinder implements KeyHandler {
    private final String TAG = "InformationReader_StateFinder";
    private final int INITIALIZE = 0;
    private final int IDLE = 1;
    private final int SUBMENU = 2;
    private final int HELP_GUIDE = 3;
    private final int EXPOSUREBAR = 4;

    /**
     * Delay in milliseconds before message 1 hides an untouched exposure bar;
     * resetNoOperationTimer and showExposureBar both schedule with it.
     */
    private final int NO_OPERATION_START_TIME = 3000;

    private final int mOffswitch = 0;
    private final int mOnswitch = 1;

    private final int MENU = 0;
    private final int SEARCH = 1;

    private final int AN_FLICKER_OFF_MENU  = 0;
    private final int AN_FLICKER_50HZ_MENU = 1;
    private final int AN_FLICKER_60HZ_MENU = 2;

    private final int TOP_MENU = 0;
    private final int FLASH_SETTING = 1;
    private final int FOCUS_SETTING = 2;
    private final int WHITE_BALANCE_SETTING = 3;
    private final int EV_SETTING = 4;
    private final int GUIDE_DISP = 5;
    private final int MENU_ITEM_MAX = 6;

    /**
     * Flags for updateIcons: PICTURE_LIGHT_SETTINGS, FOCUS_SETTINGS and EV_SETTINGS are the single
     * bits 1, 2 and 4, tested by masking, while ALL_ITEM_SETTINGS selects the branch that
     * refreshes all three icons.
     */
    private final int ALL_ITEM_SETTINGS = 0;
    private final int PICTURE_LIGHT_SETTINGS = 1; // Index of Picture Light Setting
    private final int FOCUS_SETTINGS = 2;
    private final int EV_SETTINGS = 4;

    private final int REQUESTCODE = 130;

    /**
     * Camera monitor alpha: fadeOutCamera drops it to MIN_ALPHA and the preview-started message
     * restores MAX_ALPHA.
     */
    private final float MIN_ALPHA = 0.0f;
    private final float MAX_ALPHA = 1.0f;

    // Sub states: 0 INITIALIZE, 1 IDLE, 2 SUBMENU, 3 HELP_GUIDE, 4 EXPOSUREBAR, 5 take picture, 6 reader change button
    private int mSubState = INITIALIZE;

    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that constructs StateFinder; every delayed or posted message below runs there.
     */
    private final Handler mHandler = new MessageHandler();

    /**
     * Pixels per density-independent pixel of the system display, used by onScroll to turn drag
     * distances and the monitor height into dp before computing brightness steps.
     */
    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    private InformationReader mReader = null;

    /**
     * Cancel listener given to the reading progress dialog opened by mStartReadingListener;
     * cancelling that dialog unlocks orientation and, unless the capture already succeeded,
     * restarts the preview.
     */
    private final DialogInterface.OnCancelListener mPopupRecogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.debug(TAG, "mPopupRecogCancelListener onCancel");
            onRecognitionCancelled();
        }
    };

    private LinearLayout mBrightnessBarBackground = null;
    private SeekBar mBrightnessBar = null;
    private ImageView mFocusTypeIcon = null;
    private ImageView mPictureLightIcon = null;
    private ImageView mExposureSettingIcon = null;

    /**
     * Listener on the brightness bar. The bar's progress is an index into
     * CameraSettings.EXPOSURE_VALUES, and every reported change writes that table entry as the
     * exposure compensation, so key, scroll and touch adjustments all end up here.
     */
    private final SeekBar.SeekBarChangeListener mBrightnessBarOnSeekBarChangeListener = new SeekBar.SeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
            DebugLog.debug(TAG, "onStartTrackingTouch");
            // Touching the bar pushes back its three-second auto-hide.
            resetNoOperationTimer();
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress,
                boolean fromUser) {
            DebugLog.debug(TAG, "progress = " + progress);
            DebugLog.debug(TAG, "CameraSettings.EPROSUREBAR_TABLE[progress] = " + CameraSettings.EXPOSURE_VALUES[progress]);
            // progress must stay a valid index of EXPOSURE_VALUES; the table value, not the
            // index, is what the camera receives.
            mReader.getCameraParameters().setExposureCompensation(CameraSettings.EXPOSURE_VALUES[progress]);
            // Refreshes only the exposure icon, so it shows the value just written.
            updateIcons(EV_SETTINGS);
            // Both the reader-wide no-operation timer and the bar's own auto-hide timer restart on
            // each change.
            mReader.startNoOperationTimer();
            resetNoOperationTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            DebugLog.debug(TAG, "onStopTrackingTouch");
            resetNoOperationTimer();
        }
    };

    private SurfaceView mCameraMonitor = null;
    private GestureDetector mGestureDetector = null;
    private HelpGuide mExposureHelpGuide = null;
    private SoftKeyManager mSoftKeyLayout = null;
    /**
     * Id of the last soft-guide button that took focus in IDLE, SUBMENU or EXPOSUREBAR;
     * updateSoftKeys uses it to put focus back on the change button instead of the shutter.
     */
    private int mFocusedViewId = 0;
    private FrameLayout mFinderSoftKeyLayout = null;
    private FrameLayout mShutterButtonFrame = null;
    private ImageButton mShutterButton = null;
    private FrameLayout mReaderChangeButtonFrame = null;
    private ImageButton mReaderChangeButton = null;
    private ImageView mReaderChangeButtonIcon = null;
    private TextView mReaderChangeButtonText = null;
    private FrameLayout mHelpButtonFrame = null;
    private ImageButton mHelpButton = null;
    private ImageView mChangeGuideIcon = null;
    private TextView mChangeGuideText = null;
    private FrameLayout mMenuButtonFrame = null;
    private ImageButton mMenuButton = null;
    private ImageView mMenuButtonIcon = null;
    private TextView mMenuButtonText = null;
    private ReaderDescription mDescriptionView = null;
    private ReaderChangeButtons mChangeButton = null;

    /**
     * Dialog references are kept so that dismissAllDialogs, onPause, setMode and finishFinder can
     * close whatever is on screen; each is nulled only after it is dismissed.
     */
    private ProgressDialog mProgressDialog = null;
    private ProgressDialog mGuideProgressDialog = null;
    private AlertDialog mAlertDialog = null;

    /**
     * Currently open option menu, or null. onKeyUpCode uses null versus non-null to decide
     * whether MENU opens or closes the menu.
     */
    private DialogInterface mDialogMenu = null;
    /**
     * Last result of mDescriptionView.setVisible, kept so onFocusGained can show the
     * description again after the layout is rebuilt.
     */
    private boolean mIsDescriptionShown = false;
    /**
     * True when SoftKeyManager accepted being shown. While set, the finder's own buttons are
     * hidden and hard keys are first offered to checkPressableKey.
     */
    private boolean mSoftKeyEnable = false;

    /**
     * Set by onReset, onDestroy and onStop when the reader is shutting down. It stops
     * the orientation, font and keyboard handlers from rebuilding the screen and lets
     * sdErrorClickListener close the reader; onHide clears it.
     */
    private boolean mFinishRequested = false;

    /**
     * Constructor
     */
    public StateFinder(InformationReader reader) {
        super();
        // Only the host is stored; no views are touched until onShow.
        mReader = reader;
    }

    /**
     * Undoes a capture. It releases the orientation lock taken by startCapture and re-enables the
     * orientation listener. Then, only if the controller reports no successful picture, it cancels
     * recognition, refreshes the icons and restarts the preview on the reader's surface holder.
     * Called from the reading dialog's cancel and from BACK in sub state 5.
     */
    private void onRecognitionCancelled() {
        DebugLog.debug(TAG, "RecogCancelListner");
        CameraController cameraController;
        SurfaceHolder surfaceHolder;

        mReader.controlOrientationFix(false);
        mReader.setOrientationListenerState(true);

        // The cleanup flag goes back to false, undoing mStartReadingListener setting it to true.
        mReader.setCleanupDone(false);
        if (!mReader.getCameraController().isTakePictureSuccess()) {
            cameraController = mReader.getCameraController();
            DebugLog.debug(TAG, "cancelRecognition!!!!!");
            cameraController.cancelRecognition();
            surfaceHolder = mReader.getSurfaceHolder();
            updateAllIcons();
            cameraController.startCameraPreview(surfaceHolder);
        }
    }

    /**
     * Called when auto-focus completes; it only hides the exposure bar.
     */
    private void resetExposureBar() {
        hideExposureBar();
    }

    /**
     * Restarts the three-second auto-hide only while the bar background is on screen. With the bar
     * hidden nothing is scheduled, which is why showExposureBar schedules again after making the
     * bar visible.
     */
    private void resetNoOperationTimer() {
        if ((mBrightnessBarBackground != null) && (mBrightnessBarBackground.isShown())) {
            cancelNoOperationTimer();
            // 1: exposure bar no-operation message
            mHandler.sendEmptyMessageDelayed(1, NO_OPERATION_START_TIME);
        }
    }

    private void cancelNoOperationTimer() {
        // Removes every pending message 1, so a stale auto-hide cannot close a bar that was
        // reopened since.
        mHandler.removeMessages(1);
    }

    /**
     * Shows the brightness bar when both its views exist and are hidden. It hides the change panel
     * and description first and syncs the bar to the current exposure; when the bar is already up,
     * it only restarts the auto-hide timer. Key and scroll handlers call it before stepping
     * progress, so the first press both opens the bar and moves it.
     */
    private void showExposureBar() {
        resetNoOperationTimer();

        if ((mBrightnessBarBackground != null) && (mBrightnessBar != null)
            && (!mBrightnessBarBackground.isShown()) && (!mBrightnessBar.isShown())) {

            // These calls may switch the sub state to IDLE; changeSubState(EXPOSUREBAR) below runs
            // last, so the final state is EXPOSUREBAR.
            setChangeButtonVisible(false, false);
            setDescriptionVisible(false, false);

            mBrightnessBarBackground.setVisibility(View.VISIBLE);
            mBrightnessBar.setVisibility(View.VISIBLE);
            // Syncing before use makes key steps start from the camera's current exposure rather
            // than a stale bar position.
            syncBrightnessBar();

            mHandler.sendEmptyMessageDelayed(1, NO_OPERATION_START_TIME);
            changeSubState(EXPOSUREBAR);
        }
    }

    /**
     * Hides the exposure bar, the camera monitor and the ocr_finder layout. Used on fatal errors
     * and when finishing; showFinder, run from the preview-started message, makes ocr_finder
     * visible again.
     */
    private void hideFinder() {
        hideExposureBar();
        mCameraMonitor.setVisibility(View.GONE);
        RelativeLayout fl = (RelativeLayout)mReader.findViewById(R.id.ocr_finder);
        if (fl != null) {
            fl.setVisibility(View.GONE);
        }
    }
    private void showFinder() {
        RelativeLayout fl = (RelativeLayout)mReader.findViewById(R.id.ocr_finder);
        if (fl != null) {
            fl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always cancels the auto-hide timer, but changes the views and the state only in EXPOSUREBAR.
     * In other sub states the bar and the state are left as they are.
     */
    private void hideExposureBar() {

        cancelNoOperationTimer();

        if ((mBrightnessBarBackground != null) && (mBrightnessBar != null)
                && (mSubState == EXPOSUREBAR)) {

            // INVISIBLE keeps the bar's space in the layout; setView starts it as GONE instead.
            if (mBrightnessBarBackground.isShown() && mBrightnessBar.isShown()) {
                mBrightnessBarBackground.setVisibility(View.INVISIBLE);
                mBrightnessBar.setVisibility(View.INVISIBLE);
            }

            changeSubState(IDLE);
        }
    }

    /**
     * Shows the help guide over the finder after clearing the exposure bar, change panel and
     * description. The keyboard key list is shown only outside dual screen mode. Does nothing
     * before setView has created the guide.
     */
    private void showHelpGuide() {
        if (mExposureHelpGuide != null) {
            hideExposureBar();
            setChangeButtonVisible(false, false);
            setDescriptionVisible(false, false);

            mExposureHelpGuide.setVisible(true);
            mExposureHelpGuide.setKeyboardListVisible(!isDualScreen());
            changeSubState(HELP_GUIDE);
        }
    }

    /**
     * Hides the guide and returns to IDLE; changeSubState then restores the shutter, menu and
     * change buttons that HELP_GUIDE hid.
     */
    private void hideHelpGuide() {
        if (mExposureHelpGuide != null) {
            mExposureHelpGuide.setVisible(false);
            changeSubState(IDLE);
        }
    }

    /**
     * Must run after setView, because the camera monitor is looked up from the freshly set layout.
     * During INITIALIZE the monitor gets an opaque black background, which message 0 swaps for a
     * transparent one once the preview runs.
     */
    private void setupCameraView() {
        DebugLog.debug(TAG, "setFinderSurfaceViewCamera");

        mCameraMonitor = (SurfaceView) mReader.findViewById(R.id.camera_monitor);
        mCameraMonitor.setOnTouchListener(mSurfaceViewCameraTouchListener);

        if(mSubState == INITIALIZE) {
            mCameraMonitor.setBackgroundResource(R.color.reader_black_opaque);
        }
    }

    /**
     * Camera surface touches. IDLE and EXPOSUREBAR feed the gesture detector (scroll for
     * brightness, fling to switch reader, tap to focus). In sub state 6, a finger lift closes the
     * change panel and description first, then the same event still reaches the detector. Other
     * sub states leave the touch unconsumed.
     */
    private final View.OnTouchListener mSurfaceViewCameraTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean bRet = false;
            DebugLog.debug(TAG, "mSurfaceViewCameraTouchListener on Touch!");
            if(event != null){
                switch(mSubState){
                case IDLE:
                case EXPOSUREBAR:
                    // for GestureDetector
                    if(mGestureDetector != null){
                        DebugLog.debug(TAG, "TouchEvent for GestureDetector.");
                        mGestureDetector.onTouchEvent(event);
                        bRet = true;
                    }
                    break;
                case 6: // reader change button
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        // Hiding the panel moves the sub state to IDLE, so the detector below
                        // already sees IDLE for this event.
                        setChangeButtonVisible(false, false);
                        setDescriptionVisible(false, false);
                        bRet = true;
                    }

                    // for GestureDetector
                    if(mGestureDetector != null){
                        mGestureDetector.onTouchEvent(event);
                        bRet = true;
                    }
                    break;
                default:
                    break;
                }
            }
            return bRet;
        }
    };

    /**
     * Recomputes the soft-key labels and the finder's own buttons from mSubState. It starts from
     * the IDLE layout (scan center key, change right key, all buttons visible), lets the switch
     * override it per state, then lets the light theme remove the change key. SoftKeyManager is
     * used only in portrait outside dual screen mode. If the soft keys show, the finder buttons
     * are hidden; otherwise the buttons are set up and focus goes to firstAutoFocusTarget.
     */
    private void updateSoftKeys() {
        DebugLog.debug(TAG, "setFinderSoftGuideKey");

        boolean buttonsFocusable = true;

        // In dual screen mode the finder buttons stay on screen but are made non-focusable, and no
        // focus is requested.
        if(isDualScreen()) {
            buttonsFocusable = false;
        }

        // Focus returns to the change button only if it was the last focused view recorded by
        // mSoftGuideOnFocusChangeListener; otherwise the shutter gets it.
        ImageButton firstAutoFocusTarget = (mFocusedViewId == mReaderChangeButton.getId()) ? mReaderChangeButton : mShutterButton;

        SoftKeyId centerSoftKey = SoftKeyId.SCAN;
        if(mReader.getUseLightTheme()) {
            centerSoftKey = SoftKeyId.SCAN_SENIOR;
        }
        SoftKeyId leftSoftKey  = SoftKeyId.NONE;
        SoftKeyId rightSoftKey = SoftKeyId.CHANGE;

        int shutterButton = View.VISIBLE;
        int changeButton  = View.VISIBLE;
        int menuButton = View.VISIBLE;

        int changeTextId = R.string.reader_label_softguide_switch;
        int changeIconId = R.drawable.ic_guide_app_change_open;

        // INITIALIZE and 6 both turn the change button into a close button and hide the shutter.
        // HELP_GUIDE keeps only the help key. Sub state 5 clears every key and button while the
        // capture runs.
        switch(mSubState) {
        case INITIALIZE:    // for softkey after plugging camera
            centerSoftKey   = SoftKeyId.NONE;
            rightSoftKey    = SoftKeyId.CLOSE;
            changeTextId = R.string.reader_label_softguide_close;
            changeIconId = R.drawable.ic_guide_app_change_close;
            shutterButton = View.INVISIBLE;
            firstAutoFocusTarget = null;
            break;
        case HELP_GUIDE:
            centerSoftKey = SoftKeyId.NONE;
            leftSoftKey   = SoftKeyId.HELP;
            rightSoftKey  = SoftKeyId.NONE;

            firstAutoFocusTarget = mHelpButton;
            menuButton           = View.INVISIBLE;
            shutterButton        = View.INVISIBLE;

            changeButton = View.INVISIBLE;
            break;
        case 5: // take picture
            centerSoftKey = SoftKeyId.NONE;
            rightSoftKey  = SoftKeyId.NONE;
            menuButton    = View.INVISIBLE;
            shutterButton = View.INVISIBLE;
            firstAutoFocusTarget = null;

            changeButton = View.INVISIBLE;
            break;
        case 6: // reader change button
            centerSoftKey = SoftKeyId.CENTER;
            rightSoftKey  = SoftKeyId.CLOSE;
            changeTextId = R.string.reader_label_softguide_close;
            changeIconId = R.drawable.ic_guide_app_change_close;
            shutterButton = View.INVISIBLE;
            firstAutoFocusTarget = null;
            break;
        default:
            break;
        }

        // The light theme has no change panel, so the right key and the change button are removed
        // after the per-state choice, whatever it was.
        if(mReader.getUseLightTheme()) {
            rightSoftKey = SoftKeyId.NONE;
            changeButton = View.INVISIBLE;
        }

        if (mSoftKeyLayout != null) {
            if(buttonsFocusable && isPortrait()) {
                mSoftKeyLayout.setSoftKeyIds(leftSoftKey, centerSoftKey, rightSoftKey);
                // setVisible reports whether the soft keys really appeared, and that result
                // decides which of the two layouts below is used.
                mSoftKeyEnable = mSoftKeyLayout.setVisible(true);

            } else {
                mSoftKeyEnable = mSoftKeyLayout.setVisible(false);
            }
        }
        if (mFinderSoftKeyLayout != null) {
            if(mSoftKeyEnable) {
                mFinderSoftKeyLayout.setVisibility(View.INVISIBLE);
            } else {
                mFinderSoftKeyLayout.setVisibility(View.VISIBLE);
                if (mShutterButtonFrame != null) {
                    mShutterButtonFrame.setVisibility(shutterButton);
                }
                if(mShutterButton != null) {
                    mShutterButton.setFocusable(buttonsFocusable);
                    mShutterButton.setFocusableInTouchMode(buttonsFocusable);
                }
                if (mReaderChangeButtonFrame != null) {
                    mReaderChangeButtonFrame.setVisibility(changeButton);
                    // Icon and text change only while the change button is shown, so a hidden
                    // button keeps its old label until the next visible update.
                    if(changeButton == View.VISIBLE) {
                        if(mReaderChangeButtonIcon != null) {
                            mReaderChangeButtonIcon.setImageResource(changeIconId);
                        }
                        if(mReaderChangeButtonText != null) {
                            mReaderChangeButtonText.setText(changeTextId);
                        }
                    }
                }
                if(mReaderChangeButton != null) {
                    mReaderChangeButton.setFocusable(buttonsFocusable);
                    mReaderChangeButton.setFocusableInTouchMode(buttonsFocusable);
                }
                if (mHelpButtonFrame != null) {
                    // The help frame is always hidden here, even in HELP_GUIDE. In that state,
                    // leaving the guide goes through the soft left key, BACK or the guide's OK
                    // button.
                    mHelpButtonFrame.setVisibility(View.INVISIBLE);
                }
                if(mHelpButton != null) {
                    mHelpButton.setFocusable(buttonsFocusable);
                    mHelpButton.setFocusableInTouchMode(buttonsFocusable);
                }
                if (mMenuButtonFrame != null) {
                    mMenuButtonFrame.setVisibility(menuButton);
                }
                if(mMenuButton != null) {
                    mMenuButton.setFocusable(buttonsFocusable);
                    mMenuButton.setFocusableInTouchMode(buttonsFocusable);
                }

                // Focus is requested only when the buttons are focusable. A null target
                // (INITIALIZE, 5, 6) leaves focus where it is.
                if(buttonsFocusable) {
                    if(firstAutoFocusTarget != null) {
                        DebugLog.debug(TAG, "  +-- requestFocus getId: " + Integer.toHexString(firstAutoFocusTarget.getId()));
                        firstAutoFocusTarget.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * Starts a capture unless the camera is focusing (focus state 1) or not ready for capture. It
     * locks orientation and clears the overlays. Then, re-checking focus, it tells the reader to
     * change to state 2, captures, disables preview and enters sub state 5. The soft keys are
     * removed afterwards in either branch.
     */
    private void startCapture() {
        DebugLog.debug(TAG, "startCaptureImage");
        // focus state 1: focusing
        if (mReader.getCameraController().getFocusState() != 1) {
            if (mReader.getCameraController().isReadyForCapture()) {
                mReader.controlOrientationFix(true);
                mReader.setOrientationListenerState(false);

                hideExposureBar();
                setChangeButtonVisible(false, false);
                setDescriptionVisible(false, false);

                // Focus is checked a second time because the overlay calls above run first; if
                // focusing began meanwhile, only the soft keys are refreshed.
                if (mReader.getCameraController().getFocusState() != 1) {
                    mReader.changeState(2);
                    mReader.getCameraController().capture();
                    mReader.setPreviewEnabled(false);
                    changeSubState(5);
                }else{
                    updateSoftKeys();
                }

                if(mSoftKeyLayout != null) {
                    mSoftKeyLayout.removeSoftKey();
                }
            }
        }
    }

    /**
     * Starts reading the captured image. It resets key state, marks cleanup done, blanks every key
     * while allowing the soft-key bar to stay, and shows the reading progress dialog, whose cancel
     * runs onRecognitionCancelled. Invoked with a null view from DPAD_CENTER and ENTER in sub
     * state 5, which is fine because the view is never read.
     */
    private final View.OnClickListener mStartReadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.debug(TAG, "mSoftGuideKey1OnClickListener onClick");
            mReader.resetKeyState();

            mReader.setCleanupDone(true);
            clearAllSoftKeys(true);

            mGuideProgressDialog = DialogHelper.showProgressDialog2(mReader,
                    mReader.getString(R.string.reader_msg_reading), true, popupKeyListener,
                    mPopupRecogCancelListener);
        }
    };

    /**
     * Dismisses each dialog that is currently showing and forgets it; a dialog that exists but is
     * not showing keeps its reference. mDialogMenu must be a Dialog for the cast to hold.
     */
    private void dismissAllDialogs() {
        DebugLog.debug(TAG, "dissmisAllDialog");
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if ((mGuideProgressDialog != null) && (mGuideProgressDialog.isShowing())) {
            mGuideProgressDialog.dismiss();
            mGuideProgressDialog = null;
        }

        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if ((mDialogMenu != null) && ((Dialog) mDialogMenu).isShowing()) {
            mDialogMenu.dismiss();
            mDialogMenu = null;
        }
    }

    /**
     * A plain cancel of a top-level menu closes it and, from SUBMENU, returns to IDLE.
     */
    private final DialogInterface.OnCancelListener mDialogMenuCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.debug(TAG, "onCancel");
            closeDialogMenu(dialog);
        }
    };

    /**
     * OK on the SD error dialog closes the reader only when a finish was already requested;
     * otherwise the dialog just goes away.
     */
    private DialogInterface.OnClickListener sdErrorClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mFinishRequested) {
                mReader.closeReader3();
            }
        }
    };

    /**
     * Entry point when this state becomes active or the layout must be rebuilt. It inflates and
     * wires all views, creates the gesture detector, restarts the reader's no-operation timer and
     * refreshes the soft keys. A sub state 5 carried over is turned into IDLE, which also
     * refreshes the keys through changeSubState.
     */
    @Override
    public void onShow() {
        if (mReader != null) {
            setView();
            mGestureDetector = new GestureDetector(mReader, mGestureListener);
            mReader.startNoOperationTimer();

            switch(mSubState) {
            case IDLE:
                updateSoftKeys();
                break;
            case 5: // take picture
                changeSubState(IDLE);
                break;
            default:
                break;
            }
            // Runs after setView, since it looks up the new camera monitor.
            setupCameraView();

            mReader.setCleanupDone(false);

            // help_OK_button lives in the freshly set layout, so its listener is attached on every
            // onShow.
            Button helpOK_Button = (Button)mReader.findViewById(R.id.help_OK_button);
            helpOK_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExposureHelpGuide.setVisible(false);
                    changeSubState(IDLE);
                    updateSoftKeys();
                }
            });
        }
    }

    @Override
    public void setMode(int mode) {
        DebugLog.debug(TAG, "state onSdChangeState");

        // Only mode 1 is handled, and only while the reading progress dialog is up. That dialog is
        // replaced by the SD save error dialog, whose OK goes to sdErrorClickListener.
        switch (mode) {
        case 1:
            if((mGuideProgressDialog != null) && (mGuideProgressDialog.isShowing())) {
                mGuideProgressDialog.dismiss();
                mGuideProgressDialog = null;
                mAlertDialog = DialogHelper.showErrorDialog2(mReader,
                        mReader.getString(R.string.reader_msg_cannot_save_sd_picture),
                        true, mReader.mPopupOnKeyListener, sdErrorClickListener, null);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Enabling is not tracked by this state, so the call has no effect.
     */
    @Override
    public void setEnabled(boolean enable) {
    }

    /**
     * Records which soft-guide button took focus, only in IDLE, SUBMENU and EXPOSUREBAR and never
     * in dual screen mode, so updateSoftKeys can restore it after a relayout.
     */
    private final View.OnFocusChangeListener mSoftGuideOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            DebugLog.debug(TAG, "mSoftGuideOnFocusChangeListener onFocusChange!");

            if( (v != null) && (hasFocus) && (!isDualScreen()) ) {
                switch(mSubState){
                case IDLE:
                case SUBMENU:
                case EXPOSUREBAR:
                    mFocusedViewId = v.getId();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Touch on a soft-guide button. ACTION_DOWN pulls focus to it, and ACTION_UP on the shutter
     * starts a capture. Returning false lets the button's click listener and normal press handling
     * still run.
     */
    private final View.OnTouchListener mSoftGuideOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event){
            DebugLog.debug(TAG, "mSoftGuideOnTouchListener onTouch!");
            if((event != null) && (v != null)){
                switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    v.requestFocus();
                    break;
                case MotionEvent.ACTION_UP:
                    switch(v.getId()){
                    case R.id.shutter_button: // capture
                        startCapture();
                        break;
                    default:
                        break;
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
     * Key-down handling once mSubState is not IDLE; returns true to consume. INITIALIZE lets BACK
     * close the reader, SUBMENU passes everything on, and HELP_GUIDE and 5 only swallow MENU.
     * EXPOSUREBAR and 6 step the brightness bar with up and down and capture on CAMERA. An unknown
     * sub state consumes nothing.
     */
    private boolean onHardKeyDownSubState(int keyCode, KeyEvent event) {
        boolean bRet = true;
        DebugLog.debug(TAG, "onHardKeyDownSubState:KeyEvent["+event+"]");

        switch(mSubState) {
        case INITIALIZE:
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[INITIALIZE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mReader.closeReader3();
                break;
            default:
                bRet = false;
                break;
            }
            break;
        case SUBMENU:
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[SUBMENU]");
            bRet = false;
            break;
        case HELP_GUIDE:
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[HELP_GUIDE]");

            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                bRet = false;
                break;
            }
            break;
        case EXPOSUREBAR:
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[EXPOSUREBAR]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                // UP lowers progress by one and DOWN raises it; the bar's change listener applies
                // the new index to the camera.
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_CAMERA:
                startCapture();
                break;
            default:
                bRet = false;
                break;
            }
            break;
        case 5: // take picture
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[TAKEPICTURE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                bRet = false;
                break;
            }
            break;

        case 6: // reader change button
            DebugLog.debug(TAG, "onHardKeyDownSubState:SubState[READER_CHANGE_BUTTON]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                break;
            case KeyEvent.KEYCODE_CAMERA:
                startCapture();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                bRet = false;
                break;
            }
            break;
        default:
            bRet = false;
            break;
        }
        return bRet;
    }

    /**
     * Long key-down handling for EXPOSUREBAR and sub state 6 only. Up and down step the bar and
     * also call increaseExposure or decreaseExposure. FOCUS, while preview is disabled, clears the
     * overlays, auto-focuses and re-enables preview. All other states and keys return false.
     */
    private boolean onHardKeyLongDownSubState(int keyCode, KeyEvent event) {
        boolean bRet = true;

        switch (mSubState) {
        case EXPOSUREBAR:
        case 6: // reader change button

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                mReader.getCameraParameters().increaseExposure();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                mReader.getCameraParameters().decreaseExposure();
                break;
            case KeyEvent.KEYCODE_FOCUS:
                if(!mReader.getPreviewEnabled()) {
                    hideExposureBar();
                    setChangeButtonVisible(false, false);
                    setDescriptionVisible(false, false);
                    mReader.getCameraController().autoFocus();
                    mReader.setPreviewEnabled(true);
                }
                break;
            default:
                bRet = false;
                break;
            }
            break;
        default:
            bRet = false;
            break;
        }
        return bRet;
    }

    /**
     * Key-up (push) handling outside IDLE; returns true only where an action ran. Soft keys count
     * only when SoftKeyManager is shown and confirms the key through checkPressableKey.
     */
    private boolean onHardKeyPushSubState(int keyCode, KeyEvent event) {
        boolean bRet = false;
        DebugLog.debug(TAG, "onHardKeyPushSubState:KeyEvent["+event+"]");

        switch(mSubState){
        case INITIALIZE:
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[INITIALIZE]");
            break;
        case SUBMENU:
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[SUBMENU]");
            break;
        case HELP_GUIDE:
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[HELP_GUIDE]");
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    hideHelpGuide();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                hideHelpGuide();
                bRet = true;
                break;
            default:
                break;
            }
            break;
        case EXPOSUREBAR:
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[EXPOSUREBAR]");
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    setChangeButtonVisible(true, true);
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                mReader.closeReader3();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // When soft keys are shown, they must accept the key before it captures; without
                // them, DPAD_CENTER and ENTER capture directly.
                if(mSoftKeyEnable && mSoftKeyLayout != null) {
                    if(mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                        startCapture();
                        bRet = true;
                    }
                } else {
                    startCapture();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Releasing CAMERA or FOCUS clears the preview-enabled flag, which lets the
                // long-down FOCUS handler auto-focus on the next hold.
                mReader.setPreviewEnabled(false);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_H:
                // H opens the help guide only while the reader reports the search key as held.
                if(mReader.getSearchKeyPressed()){
                    showHelpGuide();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // MENU is always consumed, but opens the menu only when search is not held.
                if(!mReader.getSearchKeyPressed()){
                    openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                }
                bRet = true;
                break;
            default:
                break;
            }

            break;
        case 5: // take picture

            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[TAKEPICTURE]");
            switch(keyCode){
            case KeyEvent.KEYCODE_BACK: // cancel recognition
                // onRecognitionCancelled restarts the preview; the sub state is then forced to
                // IDLE to leave the capture key handling.
                onRecognitionCancelled();
                changeSubState(IDLE);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Runs mStartReadingListener with a null view, which it never reads.
                mStartReadingListener.onClick(null);
                bRet = true;
                break;
            default:
                break;
            }
            break;
        case 6: // reader change button
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[READER_CHANGE_BUTTON]");
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    // Soft right in sub state 6 closes the change panel with animation, returning
                    // to IDLE.
                    setChangeButtonVisible(false, true);
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                setChangeButtonVisible(false, false);
                setDescriptionVisible(false, false);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                mReader.setPreviewEnabled(false);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_H:
                if(mReader.getSearchKeyPressed()){
                    showHelpGuide();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if(!mReader.getSearchKeyPressed()){
                    openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                }
                bRet = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return bRet;
    }

    /**
     * Long push handling mirrors onHardKeyPushSubState with these differences: DPAD_CENTER and
     * ENTER in EXPOSUREBAR capture only when the soft keys confirm them, there is no H or up/down
     * handling, and sub state 6 consumes every key whether or not an action ran.
     */
    private boolean onHardKeyLongPushSubState(int keyCode, KeyEvent event) {
        boolean bRet = false;
        DebugLog.debug(TAG, "onHardKeyLongPushSubState");

        switch(mSubState){
        case HELP_GUIDE:
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    hideHelpGuide();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                hideHelpGuide();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                bRet = true;
                break;
            default:
                break;
            }
            break;
        case EXPOSUREBAR:
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    setChangeButtonVisible(true, true);
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                mReader.closeReader3();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    startCapture();
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                mReader.setPreviewEnabled(false);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                if(!mReader.getSearchKeyPressed()){
                    openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                }
                bRet = true;
                break;
            default:
                break;
            }
            break;
        case 5: // take picture
            DebugLog.debug(TAG, "onHardKeyPushSubState:SubState[TAKEPICTURE]");
            switch(keyCode){
            case KeyEvent.KEYCODE_BACK: // cancel recognition
                onRecognitionCancelled();
                changeSubState(IDLE);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mStartReadingListener.onClick(null);
                bRet = true;
                break;
            default:
                break;
            }
            break;
        case 6: // reader change button
            switch(keyCode){
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    setChangeButtonVisible(false, true);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                setChangeButtonVisible(false, false);
                setDescriptionVisible(false, false);
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                mReader.setPreviewEnabled(false);
                break;
            case KeyEvent.KEYCODE_MENU:
                if(!mReader.getSearchKeyPressed()){
                    openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                }
                break;
            default:
                break;
            }
            // Set after the switch, so every long push in sub state 6 is consumed.
            bRet = true;
            break;
        default:
            break;
        }
        return bRet;
    }

    /**
     * Click listener shared by the shutter, change, help and menu buttons. Each click restarts the
     * no-operation timer and resets key state before dispatching by id. Shutter clicks fall to
     * default, because mSoftGuideOnTouchListener and mSoftGuideOnKeyListener start the capture
     * instead.
     */
    private final View.OnClickListener mSoftGuideKeyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.debug(TAG, "SoftGuideKey on Click!");
            mReader.startNoOperationTimer();
            mReader.resetKeyState();
            if (v == null) { return; }

            switch (v.getId()) {
            // The change button toggles: it opens the panel from IDLE or EXPOSUREBAR and closes it
            // from sub state 6.
            case R.id.reader_change_button:
                DebugLog.debug(TAG,"SoftGuideKey [Change] is Clicked!");
                switch(mSubState){
                case IDLE: // through
                case EXPOSUREBAR:
                    setChangeButtonVisible(true, true);
                    break;
                case 6: // reader change button
                    setChangeButtonVisible(false, true);
                    break;
                default:
                    break;
                }
                break;
            case R.id.menu_button:
                DebugLog.debug(TAG,"SoftGuideKey [menu] is Clicked!");
                openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                break;
            case R.id.help_button:
                DebugLog.debug(TAG,"SoftGuideKey [help] is Clicked!");
                hideHelpGuide();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Key listener on the shutter only: releasing DPAD_CENTER or ENTER starts a capture. It
     * returns false even then, so the key still reaches the button's default handling.
     */
    private View.OnKeyListener mSoftGuideOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            DebugLog.debug(TAG, "mSoftGuideOnKeyListener : "
                    + "keyCode = " + keyCode);
            boolean bRet = false;
            if(event.getAction() == KeyEvent.ACTION_UP) {
                switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    startCapture();
                    break;
                default:
                    break;
                }
            }
            return bRet;
        }
    };

    /**
     * Touches outside IDLE. EXPOSUREBAR consumes them without action, and sub state 6 closes the
     * change panel and description on ACTION_UP; everything else returns false.
     */
    private boolean handleTouchSubState(MotionEvent event){
        boolean bRet = true;
        switch(mSubState){
        case EXPOSUREBAR:
            break;
        case 6: // reader change button
            if(event.getAction() == MotionEvent.ACTION_UP){
                setChangeButtonVisible(false, false);
                setDescriptionVisible(false, false);
                break;
            }
            // other actions are not handled
        default :
            bRet = false;
            break;
        }
        return bRet;
    }

    /**
     * Key-down entry. While the camera is focusing (focus state 1), only BACK gets through.
     * Otherwise the soft-key bar gets first refusal, non-IDLE states go to onHardKeyDownSubState,
     * and IDLE swallows up, down, center and MENU downs and captures on CAMERA. While focusing, a
     * MENU down with a repeat count of exactly 1 is consumed.
     */
    @Override
    public boolean onKeyCode(int keyCode, KeyEvent event) {
        DebugLog.debug(TAG, "onHardKeyDown:KeyCode[" + keyCode + "]");
        // focus state 1: focusing
        if (mReader.getCameraController().getFocusState() != 1 || keyCode == KeyEvent.KEYCODE_BACK) {
            if(mSoftKeyEnable && mSoftKeyLayout != null) {
                // A key the soft-key bar accepts is consumed here, before any sub state sees the
                // down event.
                if(mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    return true;
                }
            }

            if (mSubState != IDLE) {
                DebugLog.debug(TAG, "mSubState onHardKeyDown");
                return onHardKeyDownSubState(keyCode, event);
            }

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                startCapture();
                return true;
            default:
                break;
            }
        }else{
            DebugLog.debug(TAG, "onHardKeyDown FOCUS_STATE_FOCUSING");
            if(keyCode == KeyEvent.KEYCODE_MENU){
                if(event.getRepeatCount() == 1){
                    DebugLog.debug(TAG, "onHardKeyDown KEYCODE_MENU - LONG PUSH");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Never consumes, so events continue through the reader's own dispatch.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        DebugLog.debug(TAG, "dispatchKeyEvent RepeatCount = " + event.getRepeatCount());
        return false;
    }

    /**
     * Touches go to handleTouchSubState only outside IDLE and while not focusing. In IDLE, the
     * camera monitor's own listener and the gesture detector handle input.
     */
    @Override
    public boolean onMotionEvent(MotionEvent event) {
        DebugLog.debug(TAG, "onTouchEvent");
        boolean bRet = false;
        if (mReader.getCameraController().getFocusState() != 1 && mSubState != IDLE) {
            DebugLog.debug(TAG, "onTouchEvent");
            bRet = handleTouchSubState(event);
        }
        return bRet;
    }

    /**
     * Tears down on leaving this state. It clears the finish flag, hides all keys, stops both
     * timers, dismisses the dialogs and drops view references, so handlers see null until the next
     * onShow. The sub state is reset to IDLE, not INITIALIZE, so a later onShow skips the
     * first-launch description, panel and black monitor background.
     */
    @Override
    public void onHide() {
        DebugLog.debug(TAG, "closeState");
        mFinishRequested = false;
        clearAllSoftKeys(false);
        if (mFinderSoftKeyLayout != null) {
            mFinderSoftKeyLayout.setVisibility(View.INVISIBLE);
        }
        if (mSoftKeyLayout != null) {
            mSoftKeyLayout.removeSoftKey();
        }
        mReader.stopNoOperationTimer();
        cancelNoOperationTimer();
        dismissAllDialogs();
        mSubState = IDLE;
        // The step is reset so the next drag counts brightness steps from zero.
        mScrollStep = 0;
        mBrightnessBarBackground = null;
        mBrightnessBar = null;
        mFocusTypeIcon = null;
        mPictureLightIcon = null;
        mExposureSettingIcon = null;
        mDescriptionView = null;
        mChangeButton = null;
        mGestureDetector = null;
        mExposureHelpGuide = null;
    }

    /**
     * The single place besides onHide that writes the sub state. Every change re-lays out the
     * keys, so callers need not call updateSoftKeys themselves.
     */
    public void changeSubState(int subState) {
        DebugLog.debug(TAG, "changeSubState before mSubState = " + mSubState);
        DebugLog.debug(TAG, "changeSubState after subState = " + subState);

        mSubState = subState;

        updateSoftKeys();
    }

    /**
     * Called when the camera preview runs. The UI work is posted as message 0 so it executes on
     * the handler's thread, while the orientation lock from a capture is released here directly.
     */
    public void onPreviewStarted(boolean isTakePictureEnabled) {
        DebugLog.debug(TAG, "onPreviewStarted");
        mHandler.sendEmptyMessage(0);
        mReader.controlOrientationFix(false);
        mReader.setOrientationListenerState(true);
    }

    /**
     * Long key-down entry with the same focusing guard as onKeyCode. In IDLE, BACK and MENU
     * are consumed without action, and up and down step the bar and also call increaseExposure or
     * decreaseExposure. FOCUS auto-focuses and re-enables preview only when preview is disabled.
     */
    @Override
    public boolean onKeyDownCode(int keyCode, KeyEvent event) {
        DebugLog.debug(TAG, "onHardKeyLongDown:KeyCode[" + keyCode + "]");
        boolean bRet = false;
        if (mReader.getCameraController().getFocusState() != 1 || keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSubState != IDLE) {
                DebugLog.debug(TAG, "mSubState onHardKeyLongDown");
                return onHardKeyLongDownSubState(keyCode, event);
            }

            bRet = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                mReader.getCameraParameters().increaseExposure();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                mReader.getCameraParameters().decreaseExposure();
                break;
            case KeyEvent.KEYCODE_FOCUS:
                if(!mReader.getPreviewEnabled()) {
                    mReader.getCameraController().autoFocus();
                    mReader.setPreviewEnabled(true);
                }
                break;
            default:
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    @Override
    public boolean onTouchMotion(MotionEvent event) {
        DebugLog.debug(TAG, "dispatchTouchEvent event.getAction() = " + event.getAction());
        return false;
    }

    /**
     * Logged as low battery. It requests the finish, stops the finder and preview, then shows the
     * reader's low-battery dialog with its finish listeners.
     */
    @Override
    public void onReset() {
        DebugLog.debug(TAG, "state onLowBattery");
        mFinishRequested = true;
        finishFinder();
        mReader.showLowBatteryDialog3(mReader.mCommonFinishPositiveListener, mReader.mCommonFinishCancelListener);
    }

    /**
     * Any auto-focus result hides the exposure bar; success and failure are treated alike.
     */
    public void onAutoFocus(boolean isSuccess) {
        DebugLog.debug(TAG, "onAutoFocus");
        resetExposureBar();
    }

    /**
     * Key-up entry in IDLE. Soft right opens the change panel, BACK closes the reader, and up and
     * down step the brightness bar. Center and enter capture, through soft-key confirmation when
     * the soft keys are shown. CAMERA and FOCUS clear preview-enabled, search plus H opens help,
     * and MENU toggles the option menu. Returns false for keys it did not act on.
     */
    @Override
    public boolean onKeyUpCode(int keyCode, KeyEvent event) {
        DebugLog.debug(TAG, "onHardKeyPush:KeyCode[" + keyCode + "]");
        boolean bRet = false;
        if (mReader.getCameraController().getFocusState() != 1 || keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSubState != IDLE) {
                DebugLog.debug(TAG, "mSubState onHardKeyPush");
                return onHardKeyPushSubState(keyCode, event);
            }

            bRet = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    setChangeButtonVisible(true, true);
                } else {
                    bRet = false;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                mReader.closeReader3();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mSoftKeyEnable && mSoftKeyLayout != null) {
                    if(mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                        startCapture();
                    } else {
                        bRet = false;
                    }
                } else {
                    startCapture();
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                mReader.setPreviewEnabled(false);
                break;
            case KeyEvent.KEYCODE_H:
                if(mReader.getSearchKeyPressed()){
                    showHelpGuide();
                } else {
                    bRet = false;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // MENU toggles: it opens the main menu when none is recorded and otherwise closes
                // the recorded one.
                if (mDialogMenu == null) {
                    if (!mReader.getSearchKeyPressed()) {
                        openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                    }
                } else {
                    closeDialogMenu(mDialogMenu);
                }
                break;
            default:
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    /**
     * On resume, the exposure bar timer restarts if the bar is still up, the keys are re-laid out,
     * and orientation tracking resumes after onPause turned it off.
     */
    @Override
    public void onRelease() {
        DebugLog.debug(TAG, "state onResume");
        resetNoOperationTimer();
        updateSoftKeys();
        mReader.setOrientationListenerState(true);
    }

    /**
     * Hides every finder button and blanks the soft-key labels. The soft-key bar itself takes the
     * given visibility only outside dual screen mode and when the reader reports screen
     * orientation 1; otherwise it is hidden. mSoftKeyEnable follows the result.
     */
    public void clearAllSoftKeys(boolean visible) {
        DebugLog.debug(TAG, "setFinderSoftGuideKeyAllClear");
        if (mFinderSoftKeyLayout != null) {
            mFinderSoftKeyLayout.setVisibility(View.INVISIBLE);
            if (mShutterButtonFrame != null) {
                mShutterButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (mReaderChangeButtonFrame != null) {
                mReaderChangeButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (mHelpButtonFrame != null) {
                mHelpButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (mMenuButtonFrame != null) {
                mMenuButtonFrame.setVisibility(View.INVISIBLE);
            }
        }
        if (mSoftKeyLayout != null) {
            mSoftKeyLayout.setSoftKeyIds(SoftKeyId.NONE, SoftKeyId.NONE, SoftKeyId.NONE);
            if (!isDualScreen() && mReader.getOrientation() == 1) {
                mSoftKeyEnable = mSoftKeyLayout.setVisible(visible);
            } else {
                mSoftKeyEnable = mSoftKeyLayout.setVisible(false);
            }
        }
    }

    /**
     * Long push entry in IDLE. It works like onKeyUpCode but has no up/down or H handling, and
     * center and enter capture only when the soft keys are shown and confirm the key.
     */
    @Override
    public boolean onLongKeyCode(int keyCode, KeyEvent event) {
        DebugLog.debug(TAG, "onHardKeyLongPush:KeyCode[" + keyCode + "]");
        boolean bRet = false;
        if (mReader.getCameraController().getFocusState() != 1 || keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSubState != IDLE ) {
                DebugLog.debug(TAG, "mSubState onHardKeyLongPush");
                return onHardKeyLongPushSubState(keyCode, event);
            }

            bRet = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    setChangeButtonVisible(true, true);
                } else {
                    bRet = false;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                mReader.closeReader3();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mSoftKeyEnable && mSoftKeyLayout != null && mSoftKeyLayout.checkPressableKey(keyCode, false, event)) {
                    startCapture();
                } else {
                    bRet = false;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                mReader.setPreviewEnabled(false);
                break;
            case KeyEvent.KEYCODE_MENU:
                if (mDialogMenu == null) {
                    if (!mReader.getSearchKeyPressed()) {
                        openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
                    }
                } else {
                    closeDialogMenu(mDialogMenu);
                }
                break;
            default:
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    /**
     * Pausing cancels an unfinished recognition and its progress dialog, stops a running preview
     * and clears preview-enabled. It also hides every overlay, cancels the bar timer and drops a
     * capture in progress back to IDLE.
     */
    @Override
    public void onPause() {
        DebugLog.debug(TAG, "state onPause");
        mReader.setOrientationListenerState(false);
        CameraController cameraController = mReader.getCameraController();
        if (!cameraController.isTakePictureSuccess()) {
            cameraController.cancelRecognition();
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
        if (cameraController.isPreviewEnabled()) {
            cameraController.stopPreview();
        }
        mReader.setPreviewEnabled(false);
        hideExposureBar();
        setChangeButtonVisible(false, false);
        setDescriptionVisible(false, false);
        cancelNoOperationTimer();
        if (mSubState == 5) {
            changeSubState(IDLE);
        }
        DebugLog.debug(TAG, "state onPause   end");
    }

    /**
     * Only dialogs are dismissed here; onHide releases the view references.
     */
    @Override
    public void onResume() {
        DebugLog.debug(TAG, "state onDestroy");
        dismissAllDialogs();
    }

    /**
     * A fatal error closes all dialogs and hides the finder and the monitor; nothing here restarts
     * them.
     */
    @Override
    public void onStart() {
        DebugLog.debug(TAG, "state onFatalError");
        dismissAllDialogs();
        hideFinder();
    }

    /**
     * Inactivity timeout: it marks the finish so later callbacks stay quiet, then closes the
     * reader.
     */
    @Override
    public void onStop() {
        DebugLog.debug(TAG, "state onNoOperation");
        mFinishRequested = true;
        mReader.closeReader3();
    }

    /**
     * Same shutdown path as onReset, but with the reader's electricity dialog.
     */
    @Override
    public void onDestroy() {
        DebugLog.debug(TAG, "state onElectricity");
        mFinishRequested = true;
        finishFinder();
        mReader.showElectricityDialog(mReader.mCommonFinishPositiveListener, mReader.mCommonFinishCancelListener);
    }

    /**
     * Rebuilds the whole layout through onShow, passes the new configuration to the camera
     * controller, then restores the overlay the sub state had. An open menu is reopened, the help
     * guide is hidden and shown again for the new layout, and sub state 6 shows the change panel
     * again without animation. Skipped once a finish is requested.
     */
    @Override
    public void onFocusGained() {
        DebugLog.debug(TAG, "onOrientationChanged StateFinder");
        if (mReader != null && !mFinishRequested) {
            onShow();
            Configuration configuration = mReader.getResources().getConfiguration();
            mReader.getCameraController().applyOrientation(configuration);
            switch (mSubState) {
            case SUBMENU:
                reloadResources();
                break;
            case HELP_GUIDE:
                hideHelpGuide();
                showHelpGuide();
                break;
            case 6: // reader change button
                setChangeButtonVisible(true, false);
                break;
            default:
                updateSoftKeys();
                break;
            }
            // The description is shown again because setView replaced it; mIsDescriptionShown
            // still holds the value from before the rebuild unless setView changed it.
            if (mIsDescriptionShown) {
                setDescriptionVisible(true, false);
            }
        }
    }

    /**
     * Font scale only matters for an open menu, which is closed and reopened with the new
     * resources.
     */
    @Override
    public void onFocusLost() {
        DebugLog.debug(TAG, "onFontScaleChanged StateFinder");
        if (mReader != null && !mFinishRequested) {
            switch (mSubState) {
            case SUBMENU:
                reloadResources();
                break;
            default:
                break;
            }
        }
    }

    /**
     * A menu request from the reader dismisses other dialogs and opens the main menu, except while
     * the help guide is shown.
     */
    @Override
    public void onBackPressed() {
        DebugLog.debug(TAG, "onMenuSelected");
        if (mSubState != HELP_GUIDE) {
            dismissAllDialogs();
            openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
        }
    }

    /**
     * The keyboard state decides isDualScreen. The help guide is shown again to refresh its key
     * list, an in-progress capture is cancelled back to IDLE, and other states only re-lay out the
     * keys.
     */
    @Override
    public void onMenuPressed() {
        DebugLog.debug(TAG, "onHardKeyboardHiddenChanged StateFinder");
        if (!mFinishRequested) {
            switch (mSubState) {
            case HELP_GUIDE:
                showHelpGuide();
                break;
            case 5: // take picture
            {
                CameraController cameraController = mReader.getCameraController();
                if (!cameraController.isTakePictureSuccess()) {
                    DebugLog.debug(TAG, "cancelRecognition!!!!!");
                    cameraController.cancelRecognition();
                    if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
                changeSubState(IDLE);
                updateSoftKeys();
                break;
            }
            default:
                updateSoftKeys();
                break;
            }
        }
    }

    /**
     * Shutdown path for onReset and onDestroy. It cancels an unfinished recognition and its
     * progress dialog, closes the option menu, hides the finder and stops the preview. The preview
     * is stopped without the isPreviewEnabled check that onPause makes.
     */
    public void finishFinder() {
        DebugLog.debug(TAG, "finderPreFinish");
        CameraController cameraController = mReader.getCameraController();

        if (!cameraController.isTakePictureSuccess()) {
            DebugLog.debug(TAG, "cancelRecognition!!!!!");
            cameraController.cancelRecognition();
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();

                mProgressDialog = null;
            }
        }

        if ((mDialogMenu != null) && ((Dialog) mDialogMenu).isShowing()){
            mDialogMenu.dismiss();
            mDialogMenu = null;
        }
        hideFinder();
        cameraController.stopPreview();
    }

    /**
     * Runs on mHandler's thread. Codes 2 and 3 match those given to ReaderChangeButtons and
     * ReaderDescription in setView. Code 4 matches the one given to SoftKeyManager, and those
     * messages carry the pressed key's view id in arg1.
     */
    private final class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 0: // preview started
                DebugLog.debug(TAG, "MSG_ON_PREVIEW_STARTED");
                if(mCameraMonitor != null) {
                    // The opaque background set during INITIALIZE is swapped for the transparent
                    // color so the preview shows through; alpha is restored in case fadeOutCamera
                    // dimmed the monitor.
                    Drawable drawable = mCameraMonitor.getBackground();
                    if(drawable != null) {
                        if(drawable.getOpacity() != PixelFormat.TRANSPARENT) {
                            mCameraMonitor.setBackgroundResource(R.color.reader_black_transparent);
                        }
                    }
                    mCameraMonitor.setAlpha(MAX_ALPHA);
                }
                // First preview after launch: the light theme goes straight to IDLE, and otherwise
                // the change panel opens (sub state 6).
                if((!mReader.isFinishing()) && (mSubState == INITIALIZE)) {
                    if(mReader.getUseLightTheme()) {
                        changeSubState(IDLE);
                    } else {
                        setChangeButtonVisible(true, false);
                    }
                }

                showFinder();
                updateSoftKeys();
                break;
            case 1: // exposure bar no operation
                DebugLog.debug(TAG, "MSG_EXPOSURE_BAR_NO_OPERATON");
                hideExposureBar();
                break;
            case 2: // change button invisible
                DebugLog.debug(TAG, "MSG_CHANGE_BUTTON_INVISIBLE");
                setChangeButtonVisible(false, true);
                break;
            case 3: // description invisible
                DebugLog.debug(TAG, "MSG_DESCRIPTION_INVISIBLE");
                setDescriptionVisible(false, true);
                break;
            case 4: // soft key event
                // Soft keys map per sub state: left closes the help guide, center-def clicks the
                // focused change button in sub state 6, center captures in IDLE or EXPOSUREBAR,
                // and right toggles the change panel.
                switch(msg.arg1) {
                case R.id.softkey_left:
                    switch(mSubState){
                    case HELP_GUIDE:
                        hideHelpGuide();
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_center_def:
                    switch(mSubState){
                    case 6: // reader change button
                        if(mChangeButton != null) {
                            // Only the panel button holding focus is activated; with no focused
                            // child, the key does nothing.
                            View focusedView = mChangeButton.getFocusedChild();
                            if(focusedView != null) {
                                mChangeButtonClickListener.onClick(focusedView);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_center:
                    switch(mSubState){
                    case IDLE:
                    case EXPOSUREBAR:
                        startCapture();
                        break;
                    case 5: // take picture
                        mSoftGuideKeyOnClickListener.onClick(null);
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_right:
                    switch(mSubState) {
                    case IDLE:
                    case EXPOSUREBAR:
                        setChangeButtonVisible(true, true);
                        break;
                    case 6: // reader change button
                        setChangeButtonVisible(false, true);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Identifies which option dialog is open. mMenuMode remembers it for reloadResources, and
     * mMenuItemModes maps main menu rows to it. EXPOSURE_SETTING and GUIDE_DISP open no dialog of
     * their own.
     */
    private enum MenuMode {
        NONE,
        MAIN,
        CHANGE,
        EXPOSURE_SETTING,
        MOBILE_LIGHT,
        FOCUS_SETTING,
        ANTI_FLICKER_SETTING,
        GUIDE_DISP,
    }

    private MenuMode mMenuMode = MenuMode.NONE;

    /**
     * Dismisses the given dialog and clears mDialogMenu; leaving SUBMENU goes to IDLE. A null
     * dialog changes nothing. Always returns false.
     */
    private boolean closeDialogMenu(DialogInterface dialog) {
        DebugLog.debug(TAG, "closeDialogMenu");
        if (dialog != null) {
            dialog.dismiss();
            mDialogMenu = null;
            if(mSubState == SUBMENU) {
                changeSubState(IDLE);
            }
        }
        return false;
    }

    /**
     * Dual screen is read from the reader's keyboard-hidden state equalling 2. It hides the help
     * key list, stops focus tracking and keeps the soft-key bar off.
     */
    private boolean isDualScreen() {
        return mReader.getKeyboardHiddenState() == 2;
    }

    private boolean isPortrait() {
        boolean isPortrait = false;

        if(mReader.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }

        return isPortrait;
    }

    /**
     * Cancelling a second-level dialog, one opened with LEBEL_BACK, goes back up to the main menu
     * instead of just closing.
     */
    private final DialogInterface.OnCancelListener levelBackCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.debug(TAG, "onLevelBackCancel");
            closeDialogMenu(dialog);
            openDialogMenu(MenuMode.MAIN, DialogHelper.CloseType.NONE);
        }
    };

    /**
     * Key handling inside option dialogs. Any key down restarts the no-operation timer. MENU is
     * consumed on down and closes the menu on up, search up is swallowed, and volume and camera
     * keys are always consumed.
     */
    private final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.debug(TAG, "onKey");
            boolean bRet = false;
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.debug(TAG, "onKey ACTION_DOWN updae timer");
                mReader.startNoOperationTimer();
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    bRet = true;
                }
            } else if(KeyEvent.ACTION_UP == event.getAction()) {
                DebugLog.debug(TAG, "onKey keyCode up");
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    DebugLog.debug(TAG, "onKey close menu");
                    closeDialogMenu(mDialogMenu);
                    bRet = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    DebugLog.debug(TAG, "onKey keyCode KEYCODE_SEARCH");
                    bRet = true;
                    break;
                default:
                    break;
                }
            }
            switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                bRet = true;
                DebugLog.debug(TAG, "KEYCODE_VolUP/Down");
                break;
            default:
                break;
            }
            return bRet;
        }
    };

    /**
     * Key handling for the reading progress dialog. BACK up returns to IDLE but is not consumed,
     * so the dialog's own BACK handling still runs. Volume, camera and MENU are always consumed,
     * and search up is swallowed.
     */
    private final DialogInterface.OnKeyListener popupKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.debug(TAG, "mPopupOnKeyListener onKey");
            boolean bRet = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.debug(TAG, "onKey ACTION_DOWN updae timer");
                mReader.startNoOperationTimer();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    changeSubState(IDLE);
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    DebugLog.debug(TAG, "KEYCODE_SEARCH");
                    bRet = true;
                    break;
                default:
                    break;
                }
            }
            switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_MENU:
                bRet = true;
                break;
            default:
                break;
            }
            DebugLog.debug(TAG, "KEYCODE_" + keyCode);
            return bRet;
        }
    };

    /**
     * Scroll tracking for brightness drags: the anchor point from which steps are measured, the
     * last move for spotting a change of direction, and the last step count.
     */
    private float mLastScrollDistanceY = 0f;
    private float mScrollStartX = 0f;
    private float mScrollStartY = 0f;
    private float mLastScrollX = 0f;
    private float mLastScrollY = 0f;

    private int mScrollStep = 0;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            DebugLog.debug(TAG, "mGestureListener onDown");
            // A new gesture starts its brightness steps from its own down point.
            mLastScrollDistanceY = 0f;
            mScrollStep = 0;
            boolean ret = false;
            switch (mSubState) {
            case IDLE:
            case EXPOSUREBAR:
                ret = true;
                break;
            default:
                break;
            }
            return ret;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // A fling in IDLE, EXPOSUREBAR or sub state 6 asks ReaderCamera.getNextActivity for a
            // reader id from the two events and launches it with the gesture transition. The light
            // theme disables flinging.
            DebugLog.debug(TAG, "mGestureListener onFling");
            if((e1 != null) && (e2 != null) && (!mReader.getUseLightTheme())) {
                switch (mSubState) {
                case IDLE:
                case EXPOSUREBAR:
                case 6: // reader change button
                    int nextActivityId = ReaderCamera.getNextActivity(mReader, 3, e1, e2);
                    launchReader(nextActivityId, true);
                    break;
                default:
                    break;
                }
            }
            return false;
        }

        // Turns vertical drags into brightness steps when rotation is allowed, and ignores drags
        // that move more sideways than vertically. The step count is the vertical distance in dp
        // divided by a quarter of the monitor height in dp minus 10. Each time the count changes,
        // the bar moves by one.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            DebugLog.debug(TAG, "mGestureListener onScroll");
            boolean ret = false;
            int currentProgress;
            int calcProg;
            int diffX;
            int diffY;

            if((e1 != null) && (e2 != null) && (mReader.getRotationAllowed())) {
                switch (mSubState) {
                case IDLE:
                case EXPOSUREBAR:
                case 6: // reader change button

                    // A sign flip of distanceY means the finger reversed, so the anchor moves to
                    // the last point and the count restarts at 0. A zero last distance, as on the
                    // first scroll, anchors at the down point.
                    if(mLastScrollDistanceY * distanceY < 0) {
                        mScrollStartX = mLastScrollX;
                        mScrollStartY = mLastScrollY;
                        mScrollStep = 0;
                    } else if(mLastScrollDistanceY == 0) {
                        mScrollStartX = e1.getX();
                        mScrollStartY = e1.getY();
                    }

                    diffX = (int)(e2.getX() - mScrollStartX);
                    diffY = (int)(e2.getY() - mScrollStartY);

                    if(Math.abs(diffX) > Math.abs(diffY)) {
                        // In case of horizontal swipe
                        return false;
                    }

                    currentProgress = mBrightnessBar.getProgress();

                    DebugLog.debug(TAG, "distanceY = " + distanceY);
                    DebugLog.debug(TAG, "e1.getY() = " + e1.getY());
                    DebugLog.debug(TAG, "e2.getY() = " + e2.getY());
                    DebugLog.debug(TAG, "diffX = " + diffX);
                    DebugLog.debug(TAG, "diffY = " + diffY);
                    DebugLog.debug(TAG, "nowProg = " + currentProgress);
                    // Example: density 2 and a monitor height of 1600 px give 800 dp; a quarter is
                    // 200, and minus 10 gives 190. A drag of 400 px is 200 dp, and 200 / 190 = 1
                    // step, so the step changes about every 190 dp of drag.
                    calcProg = Math.abs((int)(diffY/mDensity) / ((int)((mCameraMonitor.getHeight()/mDensity)/4.0f)-10));

                    DebugLog.debug(TAG, "calc prog = " + calcProg);
                    if(mScrollStep != calcProg) {
                        mScrollStep = calcProg;
                        showExposureBar();

                        // GestureDetector's distanceY is the previous y minus the current y, so a
                        // non-negative value means an upward move, which lowers progress.
                        if(distanceY >= 0) {
                            mBrightnessBar.setProgress(currentProgress - 1);
                        } else {
                            mBrightnessBar.setProgress(currentProgress + 1);
                        }
                    }
                    mLastScrollDistanceY = distanceY;
                    mLastScrollX = e2.getX();
                    mLastScrollY = e2.getY();

                    ret = true;
                    break;
                default:
                    break;
                }
            }
            return ret;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DebugLog.debug(TAG, "mGestureListener onSingleTapConfirmed");
            boolean ret = false;

            switch (mSubState) {
            case IDLE:
            case EXPOSUREBAR:
                mReader.startNoOperationTimer();

                hideExposureBar();

                if(mReader.getCameraController() != null) {
                    mReader.getCameraController().autoFocusStandalone();
                }
                ret = true;
                break;
            default:
                break;
            }
            return ret;
        }
    };

    /**
     * Change panel clicks, ignored until the camera controller is initialized. getClickButtonId
     * maps the view to 0 to 2 for a reader, which stops the panel timer, hides the description and
     * launches that reader, or to 3, which closes the panel.
     */
    private final View.OnClickListener mChangeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.debug(TAG, "Change Reader Button OnClick!");
            mReader.resetKeyState();
            if((v != null)
                && (mReader != null)
                && (mChangeButton != null)
                && (mReader.getCameraController().isInitialized())) {
                int clickId = mChangeButton.getClickButtonId(v.getId());
                switch(clickId) {
                case 0:
                case 1:
                case 2: // reader buttons
                    mChangeButton.stopTimer();
                    setDescriptionVisible(false, false);

                    launchReader(clickId, false);
                    break;
                case 3: // close
                    setChangeButtonVisible(false, true);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * The single way the change panel opens or closes. Opening hides the exposure bar and enters
     * sub state 6. Closing returns INITIALIZE or 6 to IDLE and leaves other states alone. With no
     * panel (light theme, or after onHide), nothing happens, including to the sub state.
     */
    private void setChangeButtonVisible(boolean visible, boolean anim) {
        if(mChangeButton != null) {
            if(visible) {
                hideExposureBar();
                changeSubState(6);
            } else {
                switch(mSubState) {
                case INITIALIZE:
                case 6: // reader change button
                    changeSubState(IDLE);
                    break;
                default:
                    break;
                }
            }
            mChangeButton.setVisible(visible, anim);
        }
    }

    /**
     * Opens the dialog for menuMode with a cancel listener chosen by closeType. MAIN builds the
     * row list and greys the mobile-light row while the camera has a light limitation, CHANGE uses
     * ChangeMenuDialog, and the setting dialogs preselect the item matching the current camera
     * parameter. Modes without a case return false and change nothing. On success, the overlays
     * are cleared, the state becomes SUBMENU and the mode is remembered.
     */
    private boolean openDialogMenu(MenuMode menuMode, DialogHelper.CloseType closeType) {
        DebugLog.debug(TAG, "openDialogMenu");
        boolean ret = false;

        DialogInterface.OnCancelListener cancelListener;

        if( closeType == DialogHelper.CloseType.LEBEL_BACK) {
            cancelListener = levelBackCancelListener;
        } else {
            cancelListener = mDialogMenuCancelListener;
        }

        switch (menuMode) {
        case MAIN:
            {
                String[] menuItems = buildMainMenuItems();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mReader, R.layout.simple_list_item_1_ex, menuItems) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        boolean enabled = true;
                        // mMenuItemModes is indexed by row, so it must have been filled by the
                        // buildMainMenuItems call that produced menuItems.
                        if(mMenuItemModes[position] == MenuMode.MOBILE_LIGHT) {
                            if(mReader.getCameraController().isLightLimitation()){
                                DebugLog.debug(TAG, "MENU_ITEM_MOBILE_LIGHT greyout");
                                enabled = false;
                            }
                        }

                        view.setEnabled(enabled);

                        return view;
                    }

                };

                mDialogMenu = DialogHelper.showListDialog2(mReader, R.string.reader_label_menu_title, adapter,
                        true, dialogKeyListener, mainMenuItemClickListener, cancelListener, null);
                ret = true;
                break;
            }
        case CHANGE:
            {
                mDialogMenu = ChangeMenuDialog.create(mReader, 3, dialogKeyListener,
                        mChangeReaderClickListener, cancelListener);
                ret = true;
                break;
            }
        case MOBILE_LIGHT:
        {
            // torch preselects item 0 and any other flash mode item 1, matching
            // menuMobileLightSettingOnClickListener.
            int defaultCheckedItem = mReader.getCameraParameters().getFlashMode().equals("torch") ? 0 : 1;

            mDialogMenu = DialogHelper.showSingleChoiceDialog2(mReader, DialogHelper.MenuItem2.MOBILE_LIGHT, defaultCheckedItem,
                    true, dialogKeyListener, menuMobileLightSettingOnClickListener, cancelListener, null);
            ret = true;
            break;
        }
        case FOCUS_SETTING:
        {
            int defaultCheckedItem = mReader.getCameraParameters().getFocusMode().equals("auto") ? 0 : 1;

            mDialogMenu = DialogHelper.showSingleChoiceDialog2(mReader, DialogHelper.MenuItem2.FOCUS_SETTING, defaultCheckedItem,
                    true, dialogKeyListener, menuFocusSettingOnClickListener, cancelListener, null);
            ret = true;
            break;
        }
        case ANTI_FLICKER_SETTING:
        {
            // 50hz and 60hz select items 1 and 2; any other value, auto included, selects the off
            // item 0, which the click listener writes back as auto.
            String antiflicker = mReader.getCameraParameters().getAntibanding();
            int defaultCheckedItem = AN_FLICKER_OFF_MENU;

            if(antiflicker.equals("50hz")) {
                defaultCheckedItem = AN_FLICKER_50HZ_MENU;
            } else if(antiflicker.equals("60hz")) {
                defaultCheckedItem = AN_FLICKER_60HZ_MENU;
            }

            mDialogMenu = DialogHelper.showSingleChoiceDialog2(mReader, DialogHelper.MenuItem2.ANTI_FLICKER, defaultCheckedItem,
                    true, dialogKeyListener, menuAntiFlickerSettingOnClickListener, cancelListener, null);
            ret = true;
            break;
        }
        default:
            break;
        }
        if (ret) {
            hideExposureBar();
            setChangeButtonVisible(false, false);
            setDescriptionVisible(false, false);

            // Set after the overlay calls, which may themselves switch to IDLE.
            changeSubState(SUBMENU);

            mMenuMode = menuMode;
        }
        return ret;
    }

    /**
     * Main menu row clicks. Greyed rows are ignored. Otherwise the menu closes first (SUBMENU to
     * IDLE), then the row's mode opens a second-level dialog with LEBEL_BACK, the exposure bar or
     * the help guide.
     */
    private final AdapterView.OnItemClickListener mainMenuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.debug(TAG, "onDialogMenuItemSelected position = " + position);
            mReader.startNoOperationTimer();
            if(!view.isEnabled()) {
                return;
            }

            closeDialogMenu(mDialogMenu);

            switch(mMenuItemModes[position]) {
            case CHANGE:
                openDialogMenu(MenuMode.CHANGE, DialogHelper.CloseType.LEBEL_BACK);
                break;
            case EXPOSURE_SETTING:
                showExposureBar();
                break;
            case MOBILE_LIGHT:
                openDialogMenu(MenuMode.MOBILE_LIGHT, DialogHelper.CloseType.LEBEL_BACK);
                break;
            case FOCUS_SETTING:
                openDialogMenu(MenuMode.FOCUS_SETTING, DialogHelper.CloseType.LEBEL_BACK);
                break;
            case ANTI_FLICKER_SETTING:
                openDialogMenu(MenuMode.ANTI_FLICKER_SETTING, DialogHelper.CloseType.LEBEL_BACK);
                break;
            case GUIDE_DISP:
                showHelpGuide();
                break;
            default:
                break;
            }
        }
    };

    /**
     * The row position doubles as the request type passed to launchReader, which acts only on 0 to
     * 2.
     */
    private AdapterView.OnItemClickListener mChangeReaderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.debug(TAG, "mChangeReaderClickListener : position = " + position);
            mReader.startNoOperationTimer();
            if(!view.isEnabled()) {
                return;
            }
            closeDialogMenu(mDialogMenu);
            launchReader(position, false);
        }
    };

    /**
     * Switches to another reader when the camera controller is initialized and requestType is 0, 1
     * or 2. It stops the preview and keeps the camera before starting the new activity, then
     * applies the transition and closes this reader. If ReaderCamera returns no intent, nothing
     * else happens.
     */
    private void launchReader(int requestType, boolean fromGestureEvent) {

        CameraController cameraController;

        if(mReader.getCameraController().isInitialized()) {
            switch(requestType) {
            case 0:
            case 1:
            case 2: // reader ids
                hideExposureBar();

                Intent intent;
                intent = ReaderCamera.createReaderIntent(mReader, requestType);

                if(intent != null) {
                    cameraController = mReader.getCameraController();
                    if(cameraController != null) {
                        cameraController.stopPreview();
                        cameraController.keepCamera();
                    }
                    mReader.startActivity(intent);
                    ReaderCamera.applyTransitionEffect(mReader, 3, requestType, fromGestureEvent);
                    mReader.closeReader3();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Item 0 sets flash mode torch and item 1 off; other items return without closing the dialog.
     * The light icon is refreshed before the dialog closes.
     */
    private final DialogInterface.OnClickListener menuMobileLightSettingOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(TAG, "menuMobileLightSettingOnClickListener menuWhich = " + which);
            mReader.startNoOperationTimer();

            String param = null;

            switch(which) {
            case 0:
                param = "torch";
                break;
            case 1:
                param = "off";
                break;
            default:
                return;
            }

            mReader.getCameraParameters().setFlashMode(param);
            updateIcons(PICTURE_LIGHT_SETTINGS);
            closeDialogMenu(dialog);
        }
    };

    /**
     * Item 0 sets focus mode auto and item 1 macro, matching the preselection in openDialogMenu;
     * other items return without closing the dialog.
     */
    private final DialogInterface.OnClickListener menuFocusSettingOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(TAG, "menuFocusSettingOnClickListener menuWhich = " + which);
            mReader.startNoOperationTimer();

            String param = null;

            switch(which) {
            case 0:
                param = "auto";
                break;
            case 1:
                param = "macro";
                break;
            default:
                return;
            }

            mReader.getCameraParameters().setFocusMode(param);
            updateIcons(FOCUS_SETTINGS);
            closeDialogMenu(dialog);
        }
    };

    /**
     * Writes antibanding only; no icon reflects it.
     */
    private final DialogInterface.OnClickListener menuAntiFlickerSettingOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(TAG, "menuAntiFlickerSettingOnClickListener menuWhich = " + which);
            mReader.startNoOperationTimer();
            String param = null;

            switch(which) {
            case AN_FLICKER_OFF_MENU:
                param = "auto";
                break;
            case AN_FLICKER_50HZ_MENU:
                param = "50hz";
                break;
            case AN_FLICKER_60HZ_MENU:
                param = "60hz";
                break;
            default:
                return;
            }

            mReader.getCameraParameters().setAntibanding(param);
            closeDialogMenu(dialog);
        }
    };

    /**
     * Row-to-mode table for the main menu, filled by buildMainMenuItems. It has six slots, so at
     * most six rows can be mapped.
     */
    private MenuMode[] mMenuItemModes = {
            MenuMode.NONE,
            MenuMode.NONE,
            MenuMode.NONE,
            MenuMode.NONE,
            MenuMode.NONE,
            MenuMode.NONE,
    };

    /**
     * Builds the main menu from the reader_menu_ocr_finder resource array, in its order, keeping
     * only what applies: anti-flicker when antibanding exists, brightness when rotation is
     * allowed, mobile light when supported, switch only in the light theme, and focus and help
     * always. Each kept label also records its mode in the next mMenuItemModes slot, so row
     * positions map to actions.
     */
    private String[] buildMainMenuItems() {
        DebugLog.debug(TAG, "createMainMenuList");

        TypedArray menuArray = mReader.getResources().obtainTypedArray(R.array.reader_menu_ocr_finder);
        // menuLen equals the array's length.
        int menuLen = new int[menuArray.length()].length;
        ArrayList<String> menuList = new ArrayList<String>();
        int iIndex = 0;
        for (int i = 0; i < menuLen; i++) {
            int menuResId = menuArray.getResourceId(i, 0);
            String name = mReader.getResources().getString(menuResId);

            DebugLog.debug(TAG, "menuResId :" + menuResId + " : " + name);

            switch(menuResId) {

            case R.string.reader_label_anti_flicker:
                if(mReader.getCameraController().isAntibanding()) {
                    if(name != null) {
                        menuList.add(name);
                        mMenuItemModes[iIndex] = MenuMode.ANTI_FLICKER_SETTING;
                        iIndex++;
                    }
                }
                break;

            case R.string.reader_label_brightness:
                if(mReader.getRotationAllowed()) {
                    if(name != null) {
                        menuList.add(name);
                        mMenuItemModes[iIndex] = MenuMode.EXPOSURE_SETTING;
                        iIndex++;
                    }
                }
                break;

            case R.string.reader_label_focus_setting:
                if(name != null) {
                    menuList.add(name);
                    mMenuItemModes[iIndex] = MenuMode.FOCUS_SETTING;
                    iIndex++;
                }
                break;

            case R.string.reader_label_help:
                if(name != null) {
                    menuList.add(name);
                    mMenuItemModes[iIndex] = MenuMode.GUIDE_DISP;
                    iIndex++;
                }
                break;

            case R.string.reader_label_mobile_light:
                if(mReader.getCameraController().isMobileLightSupported()) {
                    if(name != null) {
                        menuList.add(name);
                        mMenuItemModes[iIndex] = MenuMode.MOBILE_LIGHT;
                        iIndex++;
                    }
                }
                break;

            case R.string.reader_label_switch:
                if(mReader.getUseLightTheme()) {
                    if(name != null) {
                        menuList.add(name);
                        mMenuItemModes[iIndex] = MenuMode.CHANGE;
                        iIndex++;
                    }
                }
                break;

            default:
                break;
            }
        }

        menuArray.recycle();

        return menuList.toArray(new String[0]);
    }

    /**
     * Reopens the current menu after a layout or font change. Second-level dialogs come back with
     * LEBEL_BACK, and anything else, including NONE, falls back to MAIN.
     */
    private void reloadResources() {
        DebugLog.debug(TAG, "reloadResources");
        closeDialogMenu(mDialogMenu);

        DialogHelper.CloseType closeType = DialogHelper.CloseType.NONE;

        switch(mMenuMode) {
        case CHANGE:
        case MOBILE_LIGHT:
        case FOCUS_SETTING:
        case ANTI_FLICKER_SETTING:
            closeType = DialogHelper.CloseType.LEBEL_BACK;
            break;
        default:
            mMenuMode = MenuMode.MAIN;
            break;
        }

        openDialogMenu(mMenuMode, closeType);
    }

    /**
     * mIsDescriptionShown follows the view's own report rather than the requested visibility, and
     * stays unchanged when there is no description view.
     */
    private void setDescriptionVisible(boolean visible, boolean anim) {
        if(mDescriptionView != null) {
            if(mDescriptionView.setVisible(visible, anim)) {
                mIsDescriptionShown = true;
            } else {
                mIsDescriptionShown = false;
            }
        }
    }

    /**
     * Refreshes the settings icons selected by targetSettings; the bit tests in the else branch
     * allow PICTURE_LIGHT_SETTINGS, FOCUS_SETTINGS and EV_SETTINGS to be combined.
     */
    private void updateIcons(int targetSettings) {
        DebugLog.debug(TAG, "updateIcon");

        if((targetSettings & ALL_ITEM_SETTINGS) == ALL_ITEM_SETTINGS){
            updateFlashIcon();
            updateFocusIcon();
            updateExposureIcon();
        } else {
            if((targetSettings & PICTURE_LIGHT_SETTINGS) == PICTURE_LIGHT_SETTINGS){
                updateFlashIcon();
            }
            if((targetSettings & FOCUS_SETTINGS) == FOCUS_SETTINGS) {
                updateFocusIcon();
            }
            if((targetSettings & EV_SETTINGS) == EV_SETTINGS){
                updateExposureIcon();
            }
        }
    }

    /**
     * Inflates the ocr_finder layout into the reader and wires every view this class holds. onShow
     * calls it each time, so all view fields are replaced, listeners are reattached, and the help
     * guide, soft-key bar, description and change panel are created anew. The description and
     * change panel open on their own only on first launch (INITIALIZE).
     */
    private void setView() {
        DebugLog.debug(TAG, "setView");

        mReader.setContentView(R.layout.ocr_finder);

        DebugLog.debug(TAG, "getWindow() = " + mReader.getWindow());
        DebugLog.debug(TAG, "getDecorView() = " + mReader.getWindow().getDecorView());
        DebugLog.debug(TAG, "getParent() = " + mReader.getWindow().getDecorView().getParent());

        // Clears leftover child focus in the window's view parent after the content is replaced.
        if(mReader.getWindow().getDecorView().getParent() != null) {
            mReader.getWindow().getDecorView().getParent().clearChildFocus(null);
        }

        mExposureHelpGuide = new HelpGuide();
        if(mExposureHelpGuide != null) {
            mExposureHelpGuide.create(mReader, (!mReader.getUseLightTheme()), true);
        }

        mFocusTypeIcon = (ImageView)mReader.findViewById(R.id.focus_type);
        mPictureLightIcon = (ImageView)mReader.findViewById(R.id.picture_light);
        mExposureSettingIcon = (ImageView)mReader.findViewById(R.id.exposure_setting);

        // Without rotation permission the exposure icon is removed from layout; updateExposureIcon
        // and showExposureIcon check the same flag.
        if(!mReader.getRotationAllowed()) {
            mExposureSettingIcon.setVisibility(View.GONE);
        }

        mBrightnessBar = (SeekBar)mReader.findViewById(R.id.BrightnessBar);

        if(mBrightnessBar != null) {
            mBrightnessBar.setOnSeekBarChangeListener(mBrightnessBarOnSeekBarChangeListener);
        }

        mBrightnessBarBackground = (LinearLayout)mReader.findViewById(R.id.BrightnessBarBackground);
        if(mBrightnessBarBackground != null) {
            mBrightnessBarBackground.setVisibility(View.GONE);
        }

        syncBrightnessBar();

        mReader.setSurface();

        mShutterButtonFrame = (FrameLayout)mReader.findViewById(R.id.shutter_button_frm);
        mShutterButton = (ImageButton)mReader.findViewById(R.id.shutter_button);
        if(mShutterButton != null) {
            mShutterButton.setFocusable(true);
            mShutterButton.setFocusableInTouchMode(false);
            // Left/right focus moves between the shutter and the change button; the help button
            // gets no such links.
            mShutterButton.setNextFocusLeftId(R.id.shutter_button);
            mShutterButton.setNextFocusRightId(R.id.reader_change_button);
            mShutterButton.setOnClickListener(mSoftGuideKeyOnClickListener);
            mShutterButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mShutterButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
            mShutterButton.setOnKeyListener(mSoftGuideOnKeyListener);
        }
        mReaderChangeButtonFrame = (FrameLayout)mReader.findViewById(R.id.reader_change_button_frm);
        mReaderChangeButton = (ImageButton)mReader.findViewById(R.id.reader_change_button);
        if(mReaderChangeButton != null) {
            mReaderChangeButton.setFocusable(true);
            mReaderChangeButton.setFocusableInTouchMode(false);
            mReaderChangeButton.setNextFocusLeftId(R.id.shutter_button);
            mReaderChangeButton.setNextFocusRightId(R.id.reader_change_button);
            mReaderChangeButton.setOnClickListener(mSoftGuideKeyOnClickListener);
            mReaderChangeButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mReaderChangeButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }
        mReaderChangeButtonIcon = (ImageView) mReader.findViewById(R.id.reader_change_button_icon);
        mReaderChangeButtonText = (TextView) mReader.findViewById(R.id.reader_change_button_text);
        mHelpButtonFrame = (FrameLayout)mReader.findViewById(R.id.help_button_frm);
        mHelpButton = (ImageButton)mReader.findViewById(R.id.help_button);
        if(mHelpButton != null) {
            mHelpButton.setFocusable(true);
            mHelpButton.setFocusableInTouchMode(false);
            mHelpButton.setOnClickListener(mSoftGuideKeyOnClickListener);
            mHelpButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mHelpButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }
        mMenuButtonFrame = (FrameLayout)mReader.findViewById(R.id.menu_button_frm);
        mMenuButton = (ImageButton)mReader.findViewById(R.id.menu_button);
        if(mMenuButton != null) {
            mMenuButton.setFocusable(true);
            mMenuButton.setFocusableInTouchMode(false);
            mMenuButton.setNextFocusLeftId(R.id.shutter_button);
            mMenuButton.setNextFocusRightId(R.id.reader_change_button);
            mMenuButton.setOnClickListener(mSoftGuideKeyOnClickListener);
            mMenuButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mMenuButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }
        mMenuButtonIcon = (ImageView)mReader.findViewById(R.id.menu_button_icon);
        mMenuButtonText = (TextView)mReader.findViewById(R.id.menu_button_text);

        TextView readerLabel = (TextView) mReader.findViewById(R.id.reader_name_label);
        if(readerLabel != null) {
            readerLabel.setText(R.string.reader_label_info_reader);
        }

        mFinderSoftKeyLayout = (FrameLayout)mReader.findViewById(R.id.finder_softkeylayout);

        // 4: soft key event message
        mSoftKeyLayout = SoftKeyManager.create(mHandler, 4);
        // The bar is attached inside the ocr_finder layout.
        if (mSoftKeyLayout != null) {
            mSoftKeyLayout.attachToActivity(mReader, R.id.ocr_finder);
        }

        // Do not display description and change button for light theme
        if(!mReader.getUseLightTheme()) {
            // The description and change panel get mHandler with codes 3 and 2, which
            // MessageHandler answers by hiding them with animation.
            mDescriptionView = new ReaderDescription(mReader, mHandler, 3);
            if(mDescriptionView != null) {
                mDescriptionView.create(mReader);
                if(mSubState == INITIALIZE) {
                    setDescriptionVisible(true, false);
                }
            }
            mChangeButton = new ReaderChangeButtons(mReader, mHandler, 2);
            if(mChangeButton != null) {
                mChangeButton.create(mReader, mChangeButtonClickListener);

                if(mSubState == INITIALIZE) {
                    mChangeButton.setVisible(true, false);
                    if(mChangeGuideIcon != null && mChangeGuideText != null) {
                        mChangeGuideIcon.setImageResource(R.drawable.ic_guide_app_change_close);
                        mChangeGuideText.setText(R.string.reader_label_softguide_close);
                    }
                }
            }
        }
    }

    /**
     * Moves the bar to the index of the current exposure value, falling back to index 2 with no
     * camera parameters. Does nothing when the bar is absent.
     */
    private void syncBrightnessBar(){
        CameraSettings param = mReader.getCameraParameters();

        int progress = 2;

        if(mBrightnessBar != null){

            if(param != null) {
                int value = param.getExposureValue();
                progress = param.exposureIndex(value);

            }
            mBrightnessBar.setProgress(progress);
        }
    }

    /**
     * Light limitation wins: the off icon shows whatever the flash mode. Otherwise torch shows the
     * on icon, while any other mode, a missing mode or a missing controller hides the icon.
     */
    private void updateFlashIcon() {
        CameraController cameraController = mReader.getCameraController();
        CameraSettings camParam = mReader.getCameraParameters();

        String flashMode = null;

        if(camParam != null) {
            flashMode = camParam.getFlashMode();
        }

        if(mPictureLightIcon != null) {

            if(cameraController != null) {
                if(mReader.getCameraController().isLightLimitation()) {
                    mPictureLightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_off);
                    mPictureLightIcon.setVisibility(View.VISIBLE);
                } else if(flashMode != null) {

                    if(flashMode.equals("torch")) {
                        mPictureLightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_on);
                        mPictureLightIcon.setVisibility(View.VISIBLE);
                    } else {
                        mPictureLightIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mPictureLightIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                mPictureLightIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * auto and macro pick their icons; any other or missing focus mode leaves the previous image.
     */
    private void updateFocusIcon() {
        CameraSettings camParam = mReader.getCameraParameters();
        String focusSettings = null;

        if(mFocusTypeIcon != null) {
            if(camParam != null) {
                focusSettings = camParam.getFocusMode();
                if(focusSettings != null) {
                    if(focusSettings.equals("auto")) {
                        mFocusTypeIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_centeraf);
                    } else if (focusSettings.equals("macro")) {
                        mFocusTypeIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_macro);
                    }
                }
            }
        }
    }

    /**
     * Maps exposure values -2 to 2 to their icons. Other values keep the current image, and
     * missing parameters show the 0 icon. Does nothing when rotation is not allowed.
     */
    private void updateExposureIcon() {
        CameraSettings camParam = mReader.getCameraParameters();
        if(mReader.getRotationAllowed()) {

            if(mExposureSettingIcon != null) {
                if(camParam != null) {
                    switch(camParam.getExposureValue()) {
                    case -2:
                        mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_minus2);
                        break;
                    case -1:
                        mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_minus1);
                        break;
                    case 0:
                        mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_0);
                        break;
                    case 1:
                        mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_plus1);
                        break;
                    case 2:
                        mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_plus2);
                        break;
                    default :
                        break;
                    }
                } else {
                    mExposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_0);
                }
            }
        }
    }

    /**
     * Refreshes the flash, focus and exposure icons together, as used by onRecognitionCancelled.
     */
    public void updateAllIcons() {
        updateIcons(ALL_ITEM_SETTINGS);
    }

    /**
     * Makes the monitor fully transparent; message 0 restores full alpha when the next preview
     * starts.
     */
    public void fadeOutCamera() {
        if(mCameraMonitor != null) {
            mCameraMonitor.setAlpha(MIN_ALPHA);
        }
    }

    /**
     * True while a capture is in progress, that is, in sub state 5.
     */
    public boolean isTakingPicture() {
        return mSubState == 5;
    }

    /**
     * Posts to the UI thread, so it may be called from other threads.
     */
    public void showExposureIcon() {
        if(mReader.getRotationAllowed()) {
            mReader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mExposureSettingIcon != null) {
                        mExposureSettingIcon.setVisibility(View.VISIBLE);
                        updateExposureIcon();
                    }
                }
            });
        }
    }

    /**
     * Adds the exposure entry to the help guide created by setView; nothing happens before onShow
     * or after onHide.
     */
    public void createExposureHelpGuide() {
        DebugLog.debug(TAG, "createExposureHelpGuide : start");
        if (mReader != null) {
            if (mExposureHelpGuide != null) {
                mExposureHelpGuide.removeExposureItem(mReader);
            }
        }
    }
}
