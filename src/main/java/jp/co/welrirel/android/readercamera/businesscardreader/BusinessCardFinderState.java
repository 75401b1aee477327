/*
 * Runs the finder screen of the business-card reader. It builds the finder layout and manages the
 * exposure bar, help guide, reader-switch bar, description popup, menus and progress dialogs, and
 * it turns keys, touches and gestures into captures, exposure changes and switches to other
 * readers. A single int subState (INITIALIZE, FINDER, SUBMENU, HELP_GUIDE, EXPOSURE_BAR,
 * CAPTURING, READER_TOUCH_BUTTON) routes every input, and the methods change it through
 * changeSubState, which redraws the soft keys each time. The owning BusinessCardReader calls the
 * ReaderEventListener methods: onCaptureStart must build the views before anything touches them,
 * and onPause drops the view references and resets subState to FINDER directly. Timed hiding,
 * preview start and soft-key presses arrive as messages on FinderHandler, so they run on the
 * thread that constructed this object.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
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

/**
 * Object managing the state of Business Card reader finding business card.
 */
public class BusinessCardFinderState implements ReaderEventListener {

    /** ログタグ */
    private final String LOG_TAG = "OCR_StateFinder";
    /** サブステート：起動中 */
    private final int SUB_STATE_INITIALIZE = 0;
    /** サブステート：起動完了後 */
    private final int SUB_STATE_FINDER = 1;
    /** サブステート：メニュー表示中 */
    private final int SUB_STATE_SUBMENU = 2;
    /** サブステート：ヘルプ表示中 */
    private final int SUB_STATE_HELP_GUIDE = 3;
    /** サブステート：露出補正設定中 */
    private final int SUB_STATE_EXPOSURE_BAR = 4;
    /** サブステート：撮影中 */
    private final int SUB_STATE_CAPTURING = 5;
    /** サブステート：読み取り画面切替ボタン表示中 */
    private final int SUB_STATE_READER_TOUCH_BUTTON = 6;

    /** 露出補正バーの自動非表示時間 */
    private final int EXPOSURE_BAR_TIMEOUT_MS = 3000;

    /** フォーカス状態：IDLE */
    private final int FOCUS_STATE_IDLE = 0;
    /** フォーカス状態：Focusing */
    private final int FOCUS_STATE_FOCUSING = 1;

    /** ソフトキーID：なし */
    private final int SOFT_KEY_NONE = 0;
    /** ソフトキーID：左ソフトキー */
    private final int SOFT_KEY_LEFT = 1;
    /** ソフトキーID：右ソフトキー */
    private final int SOFT_KEY_RIGHT = 2;

    /** メニューID（アイコン更新の指定にも使用） */
    private final int MENU_NONE = 0;
    /**
     * MENU_FIRST and MENU_FOURTH also act as bit masks in updateIcons, where 1 selects the light
     * icon and 4 the exposure icon, so the two masks never overlap.
     */
    private final int MENU_FIRST = 1;
    private final int MENU_SECOND = 2;
    private final int MENU_THIRD = 3;
    private final int MENU_FOURTH = 4;
    private final int MENU_FIFTH = 5;
    private final int MENU_SIXTH = 6;

    /** ズームID */
    private final int ZOOM_NONE = 0;
    private final int ZOOM_ONE = 1;
    private final int ZOOM_FOUR = 4;

    private final int POPUP_WIDTH = 130;
    /** 0を示す定数 */
    private final float ZERO_FLOAT = 0.0f;
    /** 1を示す定数 */
    private final float ONE_FLOAT = 1.0f;

    /** 興味があるMSGの番号 */
    private final int MSG_ON_PREVIEW_STARTED = 0;
    /**
     * Message codes for FinderHandler. Each must stay distinct because removeMessages cancels by
     * code alone, and the popup and reader-switch bar are handed MSG_DESCRIPTION_INVISIBLE and
     * MSG_CHANGE_BUTTON_INVISIBLE to send back when their animations end.
     */
    private final int MSG_EXPOSURE_BAR_NO_OPERATON = 1;
    private final int MSG_CHANGE_BUTTON_INVISIBLE = 2;
    private final int MSG_DESCRIPTION_INVISIBLE = 3;
    private final int MSG_SOFTKEY_PRESSED = 4;
    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that constructs this state, and every delayed hide and soft-key callback runs there.
     */
    private final Handler handler = new FinderHandler();
    /**
     * Density taken from the system display metrics; onScroll divides pixel distances by it to
     * work in density-independent units.
     */
    private final float displayDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Owning activity, set once by the constructor and used for views, camera control, settings,
     * dialogs and timers.
     */
    private BusinessCardReader reader = null;

    /**
     * Attached to the reading progress dialog that shutterClickListener opens; cancelling that
     * dialog undoes the capture through cancelRecognition.
     */
    private final DialogInterface.OnCancelListener recogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            DebugLog.warning(LOG_TAG, "mPopupRecogCancelListener onCancel");
            cancelRecognition();
        }
    };

    /** 露出補正バー画面の背景 */
    private LinearLayout exposureBarBackground = null;

    /** 露出補正バー */
    private SeekBar exposureBar = null;

    /** ライトアイコン表示 */
    private ImageView pictureLightIcon = null;

    /** 露出補正アイコン */
    private ImageView exposureSettingIcon = null;

    /**
     * Callbacks from the custom SeekBar: onStartTrackingTouch and onStopTrackingTouch bracket a
     * drag, and onProgressChanged receives the new progress. Every callback restarts the three-second hide
     * timer, so the bar stays up for as long as it is being used.
     */
    private final SeekBar.SeekBarChangeListener exposureBarListener = new SeekBar.SeekBarChangeListener() {

        // トラッキング開始時
        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            DebugLog.warning(LOG_TAG, "onStartTrackingTouch");
            resetExposureBarTimer();
        }

        // 進捗変更時
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            DebugLog.warning(LOG_TAG, "progress = " + progress);
            DebugLog.warning(LOG_TAG, "CameraSettings.EPROSUREBAR_TABLE[progress] = "
                    + CameraSettings.EXPOSURE_VALUES[progress]);
            // progress indexes CameraSettings.EXPOSURE_VALUES directly, so the bar's maximum must
            // stay below that table's length; updateExposureBarProgress maps back the other way
            // with indexOfExposureValue. Only the exposure icon is refreshed afterwards, and the
            // reader's idle timer is restarted.
            reader.getCameraSettings().setExposureCompensation(CameraSettings.EXPOSURE_VALUES[progress]);
            updateIcons(MENU_FOURTH);
            reader.startNoOperationTimer();
            resetExposureBarTimer(); //タッチする度、現在の時間からExpoSureBar_TIMEOUT_MS秒後にExpoSureバーを消す
        }

        // トラッキング終了時
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            DebugLog.warning(LOG_TAG, "onStopTrackingTouch");
            resetExposureBarTimer(); //タッチを離した時点で、現在の時間からExpoSureBar_TIMEOUT_MS秒後にExpoSureバーを消す
        }
    };

    /** フォーカスの物理位置を丸めで囲う(Focus Frame Image) */
    private ImageView focusFrame = null;

    /** カメラモニターのサーフィスビュー */
    private SurfaceView cameraMonitor = null;

    /** タッチイベント用の変数 */
    private GestureDetector gestureDetector = null;

    /** OCR読み取りのヘルプガイドの管理 */
    private HelpGuide helpGuide = null;

    /** 画面下部のソフトキー */
    private SoftKeyManager softGuideKeys = null;

    /** 前回のフォーカス状態を保持(ID) */
    private int focusedViewId = 0;

    /** 画面下部のソフトキーレイアウト */
    private FrameLayout softKeyLayout = null;

    /** シャッター */
    private FrameLayout shutterButtonFrame = null;
    /**
     * The shutter starts a capture from softGuideTouchListener on finger-up and from
     * softGuideKeyListener on center or enter, because softGuideClickListener has no case for its
     * ID.
     */
    private ImageButton shutterButton = null;

    /** 読み取り画面切替 */
    private FrameLayout readerChangeButtonFrame = null;
    private ImageButton readerChangeButton = null;
    private ImageView readerChangeButtonIcon = null;
    private TextView readerChangeButtonText = null;

    /** ヘルプ */
    private FrameLayout helpButtonFrame = null;
    private ImageButton helpButton = null;
    private ImageView guideIcon = null;
    private TextView guideText = null;

    /** メニュー */
    private FrameLayout menuButtonFrame = null;
    private ImageButton menuButton = null;
    private ImageView menuButtonIcon = null;
    private TextView menuButtonText = null;

    /** 読み取り画面解説ポップアップ説明部分の表示 */
    private ReaderDescription descriptionPopup = null;

    /** 読み取り画面切替ボタン */
    private ReaderChangeButtons changeReaderBar = null;

    /** 進捗ダイアログ */
    private ProgressDialog progressDialog = null;
    /** OCR処理中のダイアログの設定 */
    private ProgressDialog readingDialog = null;
    /** SD関連のエラーダイアログ */
    private AlertDialog sdErrorDialog = null;
    /** メニューの表示ダイアログ */
    private DialogInterface menuDialog = null;

    /** 文字解説ポップアップが表示されている場合true */
    private boolean descriptionShown = false;

    /** ソフトキーが表示されている場合true */
    private boolean softKeyShown = false;

    /** ソフトキータッチ時のOnClick設定 */
    private final View.OnClickListener shutterClickListener = new View.OnClickListener() {
        // Runs while CAPTURING when the push handlers see DPAD_CENTER or ENTER, always with a null
        // view, so the body must not use its argument. It pauses the reader's timer and blanks all
        // soft keys, passing forceShow true. It then opens the reading progress dialog, whose keys
        // go to popupKeyListener and whose cancel goes to recogCancelListener.
        @Override
        public void onClick(final View arg0) {
            // タッチされたら読み取り開始
            DebugLog.warning(LOG_TAG, "mSoftGuideKey1OnClickListener onClick");
            reader.resetKeyState();
            reader.setTimerPaused(true);
            clearSoftGuideKeys(true);
            final String message = reader.getString(R.string.reader_msg_reading);
            readingDialog = DialogHelper.showProgressDialog2(reader, message, true,
                    popupKeyListener, recogCancelListener);
        }
    };

    /** Finderを使用不可能と判断した場合にtrue */
    private boolean finderDisabled = false;

    /** 現在のサブステート */
    private int subState = SUB_STATE_INITIALIZE;

    /** ダイアログキャンセル時のリスナ */
    private final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        // Used for top-level menus opened with CloseType.NONE. Cancelling only closes the dialog,
        // and closeDialogMenu returns subState from SUBMENU to FINDER.
        @Override
        public void onCancel(final DialogInterface dialog) {
            DebugLog.warning(LOG_TAG, "onCancel");
            closeDialogMenu(dialog);
        }
    };

    /** モバイルライト設定の選択時のOnClick設定 */
    private final DialogInterface.OnClickListener menuLightListener = new DialogInterface.OnClickListener() {
        // Row 0 maps to "torch" and row 1 to "off", the same mapping openDialogMenu uses to
        // preselect the current flash mode. Any other row returns early and leaves the dialog
        // open.
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            DebugLog.warning(LOG_TAG, "menuMobileLightSettingOnClickListener menuWhich = " + which);
            reader.startNoOperationTimer();
            String resultdata = null;
            switch (which) {
            case 0:
                resultdata = "torch";
                break;
            case 1:
                resultdata = "off";
                break;
            default:
                return;
            }
            reader.getCameraSettings().setFlashMode(resultdata);
            // Refreshes only the light icon, so the finder shows the new torch state, then closes
            // the dialog, which drops subState back to FINDER.
            updateIcons(MENU_FIRST);
            closeDialogMenu(dialog);
        }
    };

    /** ダイヤログボックスにおけるKeyListener */
    private final DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {
        // Shared by all menu dialogs. MENU is swallowed on key-down and closes the current menu on
        // key-up, SEARCH is swallowed on key-up, and volume and camera keys are swallowed in both
        // directions. Every key-down restarts the idle timer. Other keys, BACK included, return
        // false and go to the dialog's own handling.
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
            DebugLog.warning(LOG_TAG, "onKey");
            boolean keyHandle = false;
            if (KeyEvent.ACTION_DOWN == event.getAction()) {
                DebugLog.warning(LOG_TAG, "onKey ACTION_DOWN updae timer");
                reader.startNoOperationTimer();
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    keyHandle = true;
                    break;
                default:
                    break;
                }
            } else {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    DebugLog.warning(LOG_TAG, "onKey keyCode up");
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        DebugLog.warning(LOG_TAG, "onKey close menu");
                        closeDialogMenu(menuDialog);
                        keyHandle = true;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        DebugLog.warning(LOG_TAG, "onKey keyCode KEYCODE_SEARCH");
                        keyHandle = true;
                        break;
                    default:
                        break;
                    }
                }
            }
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                DebugLog.warning(LOG_TAG, "KEYCODE_VolUP/Down");
                keyHandle = true;
                break;
            default:
                break;
            }
            return keyHandle;
        }
    };

    /** ちらつき低減設定の選択のクリックリスナ */
    private final DialogInterface.OnClickListener antiFlickerListener = new DialogInterface.OnClickListener() {
        // Rows 0, 1 and 2 map to "auto", "50hz" and "60hz", matching the preselection in
        // openDialogMenu. Out-of-range rows return without closing. No icon shows this setting, so
        // updateIcons is not called.
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            DebugLog.warning(LOG_TAG, "menuAntiFlickerSettingOnClickListener menuWhich = " + which);
            reader.startNoOperationTimer();
            String resultdata = null;
            switch (which) {
            case 0:
                resultdata = "auto";
                break;
            case 1:
                resultdata = "50hz";
                break;
            case 2:
                resultdata = "60hz";
                break;
            default:
                return;
            }
            reader.getCameraSettings().setAntibanding(resultdata);
            closeDialogMenu(dialog);
        }
    };

    /** 読み取り中ダイアログ表示時のキーリスナ */
    private final DialogInterface.OnKeyListener popupKeyListener = new DialogInterface.OnKeyListener() {
        // Key handling for the reading progress dialog. BACK on key-up moves subState to FINDER
        // but returns false, so the dialog's own BACK handling still runs. SEARCH on key-up and
        // volume, camera and MENU in either direction are consumed. Every key-down restarts the
        // idle timer.
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
            DebugLog.warning(LOG_TAG, "mPopupOnKeyListener onKey");
            boolean keyHandle = false;
            if (KeyEvent.ACTION_DOWN == event.getAction()) {
                DebugLog.warning(LOG_TAG, "onKey ACTION_DOWN updae timer");
                reader.startNoOperationTimer();
            } else {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        changeSubState(SUB_STATE_FINDER);
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        DebugLog.warning(LOG_TAG, "KEYCODE_SEARCH");
                        keyHandle = true;
                        break;
                    default:
                        break;
                    }
                }
            }
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_MENU:
                keyHandle = true;
                break;
            default:
                break;
            }
            DebugLog.warning(LOG_TAG, "KEYCODE_" + keyCode);
            return keyHandle;
        }
    };

    /** カメラのサーフィスビューでのタッチの設定 */
    private final View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {
        // Touches on the camera preview. In FINDER and EXPOSURE_BAR every event goes to the
        // GestureDetector (scroll for exposure, tap to hide the bar, fling to switch reader). In
        // READER_TOUCH_BUTTON a finger-up anywhere first hides the switch bar and popup, which
        // returns subState to FINDER, and the event still reaches the detector. Other substates, a
        // null event or a detector released by onPause leave the touch unconsumed.
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            DebugLog.warning(LOG_TAG, "mSurfaceViewCameraTouchListener on Touch!");
            boolean touchHandle = false;
            if (event != null) {
                switch (subState) {
                case SUB_STATE_FINDER:
                case SUB_STATE_EXPOSURE_BAR:
                    if (gestureDetector != null) {
                        DebugLog.warning(LOG_TAG, "TouchEvent for GestureDetector.");
                        gestureDetector.onTouchEvent(event); // onTouchEventで処理
                        touchHandle = true;
                    }
                    break;
                case SUB_STATE_READER_TOUCH_BUTTON:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        //解説ポップアップ表示切替ボタンが表示されている場合は、どこをクリックしても解説ポップアップを隠す。
                        setChangeReaderVisible(false, false);
                        updateDescriptionPopup(false, false);
                        touchHandle = true;
                    }
                    if (gestureDetector != null) {
                        gestureDetector.onTouchEvent(event);
                        touchHandle = true;
                    }
                    break;
                default:
                    break;
                }
            }
            return touchHandle;
        }
    };

    /** ソフトキーのタッチリスナ */
    private final View.OnTouchListener softGuideTouchListener = new View.OnTouchListener() {
        // Shared by the four on-screen buttons. Finger-down moves focus to the touched button, so
        // focusChangeListener records it, and finger-up on the shutter starts a capture. Returning
        // false lets normal click handling run afterwards.
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            DebugLog.warning(LOG_TAG, "mSoftGuideOnTouchListener onTouch!");
            if (event != null && v != null) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.requestFocus();
                    break;
                case MotionEvent.ACTION_UP:
                    switch (v.getId()) {
                    case R.id.shutter_button:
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

    /** ソフトキーのフォーカスリスナ */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        // Records which button last gained focus, only in FINDER, SUBMENU and EXPOSURE_BAR and
        // only while isSoftKeyHidden() is false. updateSoftGuideKeys uses focusedViewId to return
        // focus to the reader-switch button, and otherwise to the shutter.
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            DebugLog.warning(LOG_TAG, "mSoftGuideOnFocusChangeListener onFocusChange!");
            if (v != null && hasFocus && !isSoftKeyHidden()) {
                switch (subState) {
                case SUB_STATE_FINDER:
                case SUB_STATE_SUBMENU:
                case SUB_STATE_EXPOSURE_BAR:
                    focusedViewId = v.getId();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /** 読み取り画面切替ボタンのクリック処理 */
    private final View.OnClickListener changeReaderClickListener = new View.OnClickListener() {
        // Clicks on the reader-switch bar. getClickButtonId turns the view ID into a reader ID.
        // IDs 0, 2 and 3 stop the bar's timer, hide the popup and launch that reader without
        // animation. ID 1, the value this class passes as the second argument to
        // ChangeMenuDialog.create and ReaderCamera.getNextActivity, only hides the bar with a
        // message. Nothing happens while the camera is not initialized.
        @Override
        public void onClick(final View v) {
            DebugLog.warning(LOG_TAG, "Change Reader Button OnClick!");
            reader.resetKeyState();
            if (v == null || reader == null || changeReaderBar == null
                    || reader.getCameraController().isCameraInitialized() == false) {
                return;
            }
            final int newReader = changeReaderBar.getClickButtonId(v.getId());
            switch (newReader) {
            case 0:
            case 2:
            case 3:
                changeReaderBar.stopTimer();
                updateDescriptionPopup(false, false);
                launchReader(newReader, false);
                break;
            case 1:
                setChangeReaderVisible(false, true);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Number of exposure notches counted for the current vertical drag, as computed in onScroll;
     * it is reset when the drag changes direction and in onPause.
     */
    private int scrollStep = 0;

    /** メニュー階段のステート */
    private enum MenuState {
        /**
         * MAIN is the top list. CHANGE, MOBILE_LIGHT and ANTI_FLICKER_SETTING are sub-dialogs
         * opened with level-back closing. EXPOSURE_SETTING and GUIDE_DISP are list actions that
         * openDialogMenu will not open as dialogs.
         */
        NONE, MAIN, CHANGE, EXPOSURE_SETTING, MOBILE_LIGHT, ANTI_FLICKER_SETTING, GUIDE_DISP
    }

    /** 現在設定されているメニュー階層 */
    private MenuState currentMenuState = MenuState.NONE;

    /** 前回のY距離 */
    private float lastDistanceY = 0.0f;

    /** X座標スタート位置 */
    private float scrollStartX = 0.0f;

    /** Y座標スタート位置 */
    private float scrollStartY = 0.0f;

    /** 現在のX座標を保持 */
    private float scrollCurX = 0.0f;

    /** 現在のY座標を保持 */
    private float scrollCurY = 0.0f;

    /**
     * Interprets preview gestures passed in by surfaceTouchListener. The scroll fields above carry
     * one drag across onScroll calls, measured from an anchor that moves each time the direction
     * changes.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        /**
         * Called when the down motion event occurs.
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning true in FINDER and EXPOSURE_BAR only becomes the result of
            // GestureDetector.onTouchEvent; surfaceTouchListener ignores that result and marks the
            // touch handled anyway.
            DebugLog.warning(LOG_TAG, "mGestureListener onDown");
            lastDistanceY = ZERO_FLOAT;
            scrollStep = 0;
            boolean handled = false;
            switch (subState) {
            case SUB_STATE_FINDER:
            case SUB_STATE_EXPOSURE_BAR:
                handled = true;
                break;
            default:
                break;
            }
            return handled;
        }

        @Override
        public boolean onScroll(final MotionEvent e, final MotionEvent e2, final float distanceX,
                final float distanceY) {
            DebugLog.warning(LOG_TAG, "mGestureListener onScroll");
            boolean handled = false;
            // Only runs when reader.isDeviceSupportFlag() is true, the same flag that hides the
            // exposure icon in setView and the brightness entry in createMainMenuList.
            if (e != null && e2 != null && reader.isDeviceSupportFlag()) {
                switch (subState) {
                case SUB_STATE_FINDER:
                case SUB_STATE_EXPOSURE_BAR:
                case SUB_STATE_READER_TOUCH_BUTTON:
                    // A sign change between the previous and current distanceY means the drag
                    // reversed, so the anchor moves to the last recorded finger position and
                    // scrollStep restarts at 0. While lastDistanceY still holds its initial 0, the
                    // anchor is the gesture's down point instead.
                    if (lastDistanceY * distanceY < ZERO_FLOAT) {
                        scrollStartX = scrollCurX;
                        scrollStartY = scrollCurY;
                        scrollStep = 0;
                    } else {
                        if (lastDistanceY == ZERO_FLOAT) {
                            scrollStartX = e.getX();
                            scrollStartY = e.getY();
                        }
                    }
                    // Y(水平を基準として)方向に移動して露出を変える
                    final int dX = (int) (e2.getX() - scrollStartX);
                    final int dY = (int) (e2.getY() - scrollStartY);
                    // たて方向動く距離が、横方向動く距離より大きい時のみ実行
                    if (Math.abs(dX) <= Math.abs(dY)) {
                        // 今現在のプログレスを取得する
                        int nowProgress = exposureBar.getProgress();
                        DebugLog.warning(LOG_TAG, "distanceY = " + distanceY);
                        DebugLog.warning(LOG_TAG, "e1.getY() = " + e.getY());
                        DebugLog.warning(LOG_TAG, "e2.getY() = " + e2.getY());
                        DebugLog.warning(LOG_TAG, "diffX = " + dX);
                        DebugLog.warning(LOG_TAG, "diffY = " + dY);
                        DebugLog.warning(LOG_TAG, "nowProg = " + nowProgress);
                        // Distances become dp. With density 2.0 and a 1600 px preview, quarterHeightDp is
                        // (int)(1600/2/4) = 200, so each notch needs quarterHeightDp - 10 = 190 dp. A drag of
                        // dY = 450 px gives diffY = 225 and scrollValue = 225/190 = 1, so
                        // scrollStep changes from 0 to 1 and the bar moves one notch. The next
                        // notch comes at 380 dp, which is 760 px. The check above skips drags
                        // whose horizontal movement exceeds their vertical movement.
                        final int diffY = (int) (dY / displayDensity);
                        final int quarterHeightDp = (int) (cameraMonitor.getHeight() / displayDensity / 4);
                        //カメラモニタの領域を 、密度で割り、さらに露出1段階上がるたびに、かかる距離の10pixel分Offsetを与えて、どのくらい露出が上がるか計算で算出する。
                        //しかし、キャストする時に小数点以下が削除されるため、小数点以下は無視される事に注意する。
                        final int scrollValue = Math.abs(diffY / (quarterHeightDp - 10));
                        DebugLog.warning(LOG_TAG, "calc prog = " + scrollValue);
                        // The bar moves exactly one notch whenever scrollValue differs from
                        // scrollStep, so a fast drag that jumps from 0 to 2 still moves one notch.
                        // GestureDetector's distanceY is the previous Y minus the current Y, so a
                        // positive value (finger moving up) lowers the progress and a negative one
                        // raises it.
                        if (scrollStep != scrollValue) {
                            scrollStep = scrollValue;
                            showExposureBar();
                            if (distanceY >= ZERO_FLOAT) {
                                exposureBar.setProgress(--nowProgress);
                            } else {
                                exposureBar.setProgress(++nowProgress);
                            }
                        }
                        // Stored only for drags that passed the vertical check, so sideways
                        // movement never becomes the next anchor or direction reference.
                        lastDistanceY = distanceY;
                        scrollCurX = e2.getX();
                        scrollCurY = e2.getY();
                        handled = true;
                    }
                    break;
                default:
                    break;
                }
            }
            return handled;
        }

        // A confirmed single tap in FINDER or EXPOSURE_BAR restarts the idle timer and hides the
        // exposure bar; hideExposureBar changes views and substate only while subState is
        // EXPOSURE_BAR.
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            DebugLog.warning(LOG_TAG, "mGestureListener onSingleTapConfirmed");
            boolean handled = false;
            switch (subState) {
            case SUB_STATE_FINDER:
            case SUB_STATE_EXPOSURE_BAR:
                //カメラモニター領域をタッチしたら
                reader.startNoOperationTimer();
                hideExposureBar();
                handled = true;
                break;
            default:
                break;
            }
            return handled;
        }

        // Flings switch reader unless the reader uses the light background.
        // ReaderCamera.getNextActivity picks the target from the two events, and launchReader
        // ignores any result other than 0, 2 or 3. The method always returns false.
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            DebugLog.warning(LOG_TAG, "mGestureListener onFling");
            //フリックによる画面切り替え
            if (e1 != null && e2 != null) {
                if (!reader.isLightBackground()) { // ライトバックグラウンドの時だけ画面遷移しない
                    switch (subState) {
                    case SUB_STATE_FINDER:
                    case SUB_STATE_EXPOSURE_BAR:
                    case SUB_STATE_READER_TOUCH_BUTTON:
                        final int newReader = ReaderCamera
                                .getNextActivity(reader, 1, e1, e2);
                        launchReader(newReader, true);
                        break;
                    default:
                        break;
                    }
                }
            }
            return false;
        }

    };

    /** メニュー項目ごとのメニュー種別 */
    private MenuState[] menuItemStates = { MenuState.NONE, MenuState.NONE, MenuState.NONE, MenuState.NONE,
            MenuState.NONE, MenuState.NONE };

    /**
     * Click handler of all four on-screen buttons. It restarts the idle timer and resets key state
     * first. The reader-switch button then toggles the switch bar, the help button closes the help
     * guide, and the menu button opens the main menu. A null view, as FinderHandler passes while
     * CAPTURING, stops after the timer and key-state reset.
     */
    private View.OnClickListener softGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            DebugLog.warning(LOG_TAG, "SoftGuideKey on Click!");
            reader.startNoOperationTimer();
            reader.resetKeyState();
            if (v != null) {
                switch (v.getId()) {
                case R.id.reader_change_button:
                    DebugLog.warning(LOG_TAG, "SoftGuideKey [Change] is Clicked!");
                    switch (subState) {
                    case SUB_STATE_FINDER:
                    case SUB_STATE_EXPOSURE_BAR:
                        setChangeReaderVisible(true, true);
                        break;
                    case SUB_STATE_READER_TOUCH_BUTTON:
                        setChangeReaderVisible(false, true);
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.help_button:
                    DebugLog.warning(LOG_TAG, "SoftGuideKey [help] is Clicked!");
                    hideHelpGuide();
                    break;
                case R.id.menu_button:
                    DebugLog.warning(LOG_TAG, "SoftGuideKey [menu] is Clicked!");
                    openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * OK on the storage error dialog closes the reader only when finderDisabled is set; otherwise
     * this listener does nothing.
     */
    private DialogInterface.OnClickListener sdOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (finderDisabled) {
                reader.closeReader();
            }
        }
    };

    /**
     * Row click in the CHANGE sub-dialog. The row position is handed to launchReader as the reader
     * ID, so rows must follow reader-ID order. Disabled rows are ignored, and the menu closes
     * before the launch.
     */
    private AdapterView.OnItemClickListener changeReaderItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3) {
            // 読み取り画面切替ボタン押下時の画面遷移
            DebugLog.warning(LOG_TAG, "mChangeReaderClickListener : position = " + position);
            reader.startNoOperationTimer();
            if (arg1.isEnabled()) {
                closeDialogMenu(menuDialog);
                launchReader(position, false);
            }
        }
    };

    /** LEVEL BACK OnCancelListener */
    private final DialogInterface.OnCancelListener levelBackCancelListener = new DialogInterface.OnCancelListener() {
        // Cancel handler of sub-dialogs opened with CloseType.LEBEL_BACK: cancelling one returns
        // to the main menu instead of the finder. closeDialogMenu runs first, so subState briefly
        // goes to FINDER before openDialogMenu sets SUBMENU again.
        @Override
        public void onCancel(final DialogInterface dialog) {
            DebugLog.warning(LOG_TAG, "onLevelBackCancel");
            closeDialogMenu(dialog);

            //全ての場合に共通する挙動として、キャンセルされたら、親を表示するようにしている。
            openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
        }
    };

    /** メニュー起動時リスナー */
    private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {
        // Main-menu row click. menuItemStates[position] decides the action, because
        // createMainMenuList leaves out unsupported items and row positions therefore shift
        // between devices. Disabled rows, such as the greyed light item, are ignored. Otherwise
        // the main menu closes first, and then the chosen sub-dialog, exposure bar or help guide
        // opens.
        @Override
        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long id) {
            DebugLog.warning(LOG_TAG, "onDialogMenuItemSelected position = " + position);
            reader.startNoOperationTimer();
            if (arg1.isEnabled()) {
                closeDialogMenu(menuDialog);
                switch (menuItemStates[position]) {
                case CHANGE: //読み取り画面切替表示
                    openDialogMenu(MenuState.CHANGE, DialogHelper.CloseType.LEBEL_BACK);
                    break;
                case EXPOSURE_SETTING: // 露出補正表示
                    showExposureBar();
                    break;
                case MOBILE_LIGHT: // モバイルライト設定
                    openDialogMenu(MenuState.MOBILE_LIGHT, DialogHelper.CloseType.LEBEL_BACK);
                    break;
                case ANTI_FLICKER_SETTING: // ちらつき低減設定
                    openDialogMenu(MenuState.ANTI_FLICKER_SETTING, DialogHelper.CloseType.LEBEL_BACK);
                    break;
                case GUIDE_DISP: // ヘルプ表示
                    showHelpGuide();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /** シャッターボタンのキーリスナ */
    private View.OnKeyListener softGuideKeyListener = new View.OnKeyListener() {
        // Hardware key listener on the shutter only: DPAD_CENTER or ENTER on key-up starts a
        // capture. It returns false, so the key is still reported as unhandled.
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            DebugLog.warning(LOG_TAG, "mSoftGuideOnKeyListener : keyCode = " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    startCapture();
                    break;
                default:
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Only stores the reader. No views exist until onCaptureStart calls setView, and subState
     * starts at SUB_STATE_INITIALIZE.
     */
    public BusinessCardFinderState(final BusinessCardReader rd) {
        reader = rd;
    }

    /**
     * Hides the exposure bar and sets both the camera surface and the ocr_finder layout to GONE;
     * onFocus and finishFinder use it. cameraMonitor must already have been looked up by
     * setupCameraSurface.
     */
    private void hideFinderView() {
        hideExposureBar();
        cameraMonitor.setVisibility(View.GONE);

        final RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.ocr_finder);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes only the ocr_finder layout visible again; FinderHandler calls it once the preview has
     * started.
     */
    private void showFinderView() {
        final RelativeLayout layout = (RelativeLayout) reader.findViewById(R.id.ocr_finder);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes a capture. It releases the orientation lock and re-enables the orientation listener
     * that startCapture turned off, and it resumes the reader's timer. When the controller reports
     * that the picture was not taken successfully, it also cancels recognition, refreshes both
     * status icons and restarts the preview on the reader's surface holder. subState is left to
     * the callers.
     */
    private void cancelRecognition() {
        DebugLog.warning(LOG_TAG, "RecogCancelListner");

        reader.controlOrientationFix(false);
        reader.setOrientationListenerState(true);
        reader.setTimerPaused(false);
        if (!reader.getCameraController().isTakePictureSuccess()) {
            final CameraInterface cameraController = reader.getCameraController();
            DebugLog.warning(LOG_TAG, "cancelRecognition!!!!!");
            cameraController.cancelRecognition();
            final SurfaceHolder surfaceHolder = reader.getSurfaceHolder();
            resetIcons();
            cameraController.startCameraPreview(surfaceHolder);
        }
    }

    /**
     * 露出補正バー表示が消えるまでの時間を、満タンに戻す。
     */
    private void resetExposureBarTimer() {
        // Acts only while the bar's background is on screen: the pending hide message is removed
        // and posted again, so the bar disappears three seconds after the latest call. isShown
        // also requires every ancestor view to be visible.
        if (exposureBarBackground != null && exposureBarBackground.isShown()) {
            cancelExposureBarTimer();
            handler.sendEmptyMessageDelayed(MSG_EXPOSURE_BAR_NO_OPERATON, EXPOSURE_BAR_TIMEOUT_MS);
        }
    }

    /**
     * 露出補正バー表示が消えるまでの時間の制限を、無制限にする。
     */
    private void cancelExposureBarTimer() {
        // Removes every pending MSG_EXPOSURE_BAR_NO_OPERATON, whoever posted it, so no delayed
        // hide fires afterwards.
        handler.removeMessages(MSG_EXPOSURE_BAR_NO_OPERATON);
    }

    /**
     * 露出補正バーを表示させる。
     * <ul>
     * <li>レイアウトのVISIBILITYをVISIBLEにする。</li>
     * <li>露出補正のサブステートに遷移する。</li>
     * <li>露出補正バーを非表示にするまでの時間をリセットする。</li>
     * </ul>
     */
    private void showExposureBar() {
        // The leading reset only extends the timeout of a bar that is already visible; the block
        // below runs only when both views are hidden. In that case the switch bar and popup are
        // closed, the bar is synced to the stored exposure, a fresh three-second timer is posted,
        // and subState becomes EXPOSURE_BAR. Calling it again while the bar is visible therefore
        // never changes subState.
        resetExposureBarTimer();
        if (exposureBarBackground != null && exposureBar != null) {
            if (!exposureBarBackground.isShown() && !exposureBar.isShown()) {
                setChangeReaderVisible(false, false);
                updateDescriptionPopup(false, false);
                exposureBarBackground.setVisibility(View.VISIBLE);
                exposureBar.setVisibility(View.VISIBLE);
                updateExposureBarProgress();
                handler.sendEmptyMessageDelayed(MSG_EXPOSURE_BAR_NO_OPERATON, EXPOSURE_BAR_TIMEOUT_MS); // 露出補正バータイマーセット
                changeSubState(SUB_STATE_EXPOSURE_BAR);
            }
        }
    }

    /**
     * 露出補正バーを非表示にさせる。
     * <ul>
     * <li>露出補正のバーが消えるまでのタイマーをキャンセルする。</li>
     * <li>レイアウトのVISIBILITYをINVISIBLEにする。</li>
     * <li>ファインダーのサブステートに遷移する。</li>
     * </ul>
     */
    private void hideExposureBar() {
        // The timer is cancelled in every state, but the views are hidden and subState returns to
        // FINDER only while subState is EXPOSURE_BAR, so callers may invoke it from any state.
        // Hiding uses INVISIBLE, which keeps the layout space, whereas setView starts the
        // background GONE.
        cancelExposureBarTimer();
        if (exposureBarBackground != null && exposureBar != null) {
            if (subState == SUB_STATE_EXPOSURE_BAR) { // サブステートが露出補正の時だけ、レイアウトを消すようにする
                if (exposureBarBackground.isShown() && exposureBar.isShown()) {
                    exposureBarBackground.setVisibility(View.INVISIBLE);
                    exposureBar.setVisibility(View.INVISIBLE);
                }
                changeSubState(SUB_STATE_FINDER);
            }
        }
    }

    /**
     * ヘルプを表示させる。
     * <ul>
     * <li>露出補正バーを非表示にする。</li>
     * <li>ヘルプガイドを表示する。</li>
     * <li>ヘルプガイドのサブステートに遷移する。</li>
     * </ul>
     */
    private void showHelpGuide() {
        // Does nothing until setView has created the guide. It closes the exposure bar, switch bar
        // and popup before showing the guide, and it shows the keyboard list exactly when
        // isSoftKeyHidden() is false. Calling it again while the guide is shown re-applies that
        // choice, which onFinish and onCancel2 rely on.
        if (helpGuide != null) {
            hideExposureBar();
            setChangeReaderVisible(false, false);
            updateDescriptionPopup(false, false);
            helpGuide.setVisible(true);
            final boolean showKeyboardList = !isSoftKeyHidden();
            helpGuide.setKeyboardListVisible(showKeyboardList);
            changeSubState(SUB_STATE_HELP_GUIDE);
        }
    }

    /**
     * ヘルプを非表示にさせる。
     * <ul>
     * <li>ヘルプガイドに非表示にするように命令を送る。</li>
     * <li>ファインダーのサブステートに遷移する。</li>
     * </ul>
     */
    private void hideHelpGuide() {
        // Hides the guide and returns to FINDER whatever the current substate; onCancel2 pairs it
        // with showHelpGuide to rebuild the guide after a rotation.
        if (helpGuide != null) {
            helpGuide.setVisible(false);
            changeSubState(SUB_STATE_FINDER);
        }
    }

    /**
     * カメラ表示用のサーフェイスビューを設定する。
     */
    private void setupCameraSurface() {
        // Looks up the preview surface and attaches the gesture touch listener; it must run after
        // setView. Only on the very first start, while subState is still INITIALIZE, is the
        // background made opaque; FinderHandler swaps it for the transparent color once the
        // preview reports that it started.
        DebugLog.warning(LOG_TAG, "setFinderSurfaceViewCamera");
        cameraMonitor = (SurfaceView) reader.findViewById(R.id.camera_monitor);
        cameraMonitor.setOnTouchListener(surfaceTouchListener);
        if (subState == SUB_STATE_INITIALIZE) { // 初回起動時は背景色を設定する
            cameraMonitor.setBackgroundResource(R.color.reader_black_opaque);
        }
    }

    /**
     * Redraws the bottom controls for subState. Either the SoftKeyManager bar, which appears only
     * in portrait and only while isSoftKeyHidden() is false, or the on-screen button row is shown,
     * never both. softKeyShown records SoftKeyManager.setVisible's result and decides which one.
     * The button fields are read at once, so this must not run before setView.
     */
    private void updateSoftGuideKeys() {
        DebugLog.warning(LOG_TAG, "setFinderSoftGuideKey");
        boolean softKeysUsable;
        // softKeysUsable is the inverse of isSoftKeyHidden(). It gates SoftKeyManager display,
        // button focusability and the final focus request.
        softKeysUsable = !isSoftKeyHidden();
        // Default focus target: the reader-switch button if focusChangeListener last recorded it,
        // otherwise the shutter. Light-background readers use the SCAN_SENIOR center key instead
        // of SCAN.
        ImageButton focusView = (focusedViewId == readerChangeButton.getId()) ? readerChangeButton : shutterButton;
        SoftKeyManager.SoftKeyId softKeyCenterId = SoftKeyManager.SoftKeyId.SCAN;
        if (reader.isLightBackground()) {
            softKeyCenterId = SoftKeyManager.SoftKeyId.SCAN_SENIOR;
        }

        SoftKeyManager.SoftKeyId softKeyLeftId = SoftKeyManager.SoftKeyId.NONE;
        SoftKeyManager.SoftKeyId softKeyRightId = SoftKeyManager.SoftKeyId.CHANGE;
        int cmTextId;
        int menuVisibility;
        int shutterVisibility;
        int cmIconId;
        int readerChangeVisibility;
        // INITIALIZE and READER_TOUCH_BUTTON show the close icon and label on the switch button
        // with a CLOSE right key. HELP_GUIDE keeps only a left HELP key and focuses the help
        // button. CAPTURING hides every button and key. FINDER, SUBMENU and EXPOSURE_BAR take the
        // defaults with the shutter visible.
        switch (subState) {
        case SUB_STATE_INITIALIZE:
            softKeyCenterId = SoftKeyManager.SoftKeyId.NONE;
            softKeyRightId = SoftKeyManager.SoftKeyId.CLOSE;
            cmIconId = R.drawable.ic_guide_app_change_close;
            readerChangeVisibility = View.VISIBLE;
            shutterVisibility = View.INVISIBLE;
            menuVisibility = View.VISIBLE;
            focusView = null;
            cmTextId = R.string.reader_label_softguide_close;
            break;
        case SUB_STATE_HELP_GUIDE:
            softKeyCenterId = SoftKeyManager.SoftKeyId.NONE;
            softKeyLeftId = SoftKeyManager.SoftKeyId.HELP;
            softKeyRightId = SoftKeyManager.SoftKeyId.NONE;
            focusView = helpButton;
            cmTextId = R.string.reader_label_softguide_switch;
            menuVisibility = View.INVISIBLE;
            shutterVisibility = View.INVISIBLE;
            cmIconId = R.drawable.ic_guide_app_change_open;
            readerChangeVisibility = View.INVISIBLE;
            break;
        case SUB_STATE_CAPTURING:
            softKeyCenterId = SoftKeyManager.SoftKeyId.NONE;
            softKeyRightId = SoftKeyManager.SoftKeyId.NONE;
            menuVisibility = View.INVISIBLE;
            shutterVisibility = View.INVISIBLE;
            focusView = null;
            cmTextId = R.string.reader_label_softguide_switch;
            cmIconId = R.drawable.ic_guide_app_change_open;
            readerChangeVisibility = View.INVISIBLE;
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            softKeyCenterId = SoftKeyManager.SoftKeyId.CENTER;
            softKeyRightId = SoftKeyManager.SoftKeyId.CLOSE;
            cmIconId = R.drawable.ic_guide_app_change_close;
            readerChangeVisibility = View.VISIBLE;
            shutterVisibility = View.INVISIBLE;
            menuVisibility = View.VISIBLE;
            focusView = null;
            cmTextId = R.string.reader_label_softguide_close;
            break;
        default:
            cmTextId = R.string.reader_label_softguide_switch;
            menuVisibility = View.VISIBLE;
            shutterVisibility = View.VISIBLE;
            cmIconId = R.drawable.ic_guide_app_change_open;
            readerChangeVisibility = View.VISIBLE;
            break;
        }

        // Light-background readers never offer switching: this removes the right key and the
        // switch button after the per-state choice, overriding every substate.
        if (reader.isLightBackground()) {
            softKeyRightId = SoftKeyManager.SoftKeyId.NONE;
            readerChangeVisibility = View.INVISIBLE;
        }
        if (softGuideKeys != null) {
            if (softKeysUsable && isPortrait()) {
                softGuideKeys.setSoftKeyIds(softKeyLeftId, softKeyCenterId, softKeyRightId);
                softKeyShown = softGuideKeys.setVisible(true);
            } else {
                softKeyShown = softGuideKeys.setVisible(false);
            }
        }

        // When SoftKeyManager is visible the on-screen row is hidden entirely. Otherwise each
        // frame gets its per-state visibility, with the help frame always INVISIBLE, and focus is
        // requested only when a target exists.
        if (softKeyLayout != null) {
            if (softKeyShown) {
                softKeyLayout.setVisibility(View.INVISIBLE);
            } else {
                softKeyLayout.setVisibility(View.VISIBLE);
                if (shutterButtonFrame != null) {
                    shutterButtonFrame.setVisibility(shutterVisibility);
                }
                if (shutterButton != null) {
                    shutterButton.setFocusable(softKeysUsable);
                    shutterButton.setFocusableInTouchMode(softKeysUsable);
                }
                if (readerChangeButtonFrame != null) {
                    readerChangeButtonFrame.setVisibility(readerChangeVisibility);
                    if (readerChangeVisibility == View.VISIBLE) {
                        if (readerChangeButtonIcon != null) {
                            readerChangeButtonIcon.setImageResource(cmIconId);
                        }
                        if (readerChangeButtonText != null) {
                            readerChangeButtonText.setText(cmTextId);
                        }
                    }
                }
                if (readerChangeButton != null) {
                    readerChangeButton.setFocusable(softKeysUsable);
                    readerChangeButton.setFocusableInTouchMode(softKeysUsable);
                }
                if (helpButtonFrame != null) {
                    helpButtonFrame.setVisibility(View.INVISIBLE);
                }
                if (helpButton != null) {
                    helpButton.setFocusable(softKeysUsable);
                    helpButton.setFocusableInTouchMode(softKeysUsable);
                }
                if (menuButtonFrame != null) {
                    menuButtonFrame.setVisibility(menuVisibility);
                }
                if (menuButton != null) {
                    menuButton.setFocusable(softKeysUsable);
                    menuButton.setFocusableInTouchMode(softKeysUsable);
                }
                if (softKeysUsable && focusView != null) {
                    DebugLog.warning(LOG_TAG, "  +-- requestFocus getId: " + Integer.toHexString(focusView.getId()));
                    focusView.requestFocus();
                }
            }
        }
    }

    /**
     * Refuses to start while autofocus is running or the controller is not ready for capture.
     * Otherwise it locks orientation, closes the exposure bar, switch bar and popup, calls
     * reader.changeState(2), triggers the capture, clears the reader's suspended flag and enters
     * CAPTURING. SoftKeyManager's keys are removed whichever branch below runs.
     */
    private void startCapture() {
        DebugLog.warning(LOG_TAG, "startCaptureImage");
        if (reader.getCameraController().getFocusState() == FOCUS_STATE_FOCUSING
                || !reader.getCameraController().isReadyForCapture()) { // オートフォーカス中または撮影準備未完了
            return;
        }

        // cancelRecognition and onPreviewStarted both undo this orientation lock and listener
        // change.
        reader.controlOrientationFix(true);
        reader.setOrientationListenerState(false);
        hideExposureBar();
        setChangeReaderVisible(false, false);
        updateDescriptionPopup(false, false);

        if (reader.getCameraController().getFocusState() != FOCUS_STATE_FOCUSING) { // オートフォーカス中ではない
            reader.changeState(2);
            reader.getCameraController().capture();
            reader.setSuspended(false);
            changeSubState(SUB_STATE_CAPTURING);
        } else {
            updateSoftGuideKeys();
        }
        if (softGuideKeys != null) {
            softGuideKeys.removeSoftKey();
        }
    }

    /**
     * 現在Activityが表示しているダイアログをすべて消す。
     */
    private void dismissAllDialogs() {
        // Dismisses each dialog that is still showing and drops its reference; a dialog that
        // exists but is not showing keeps its reference. menuDialog is cast to Dialog to ask
        // isShowing, so it must always hold a Dialog.
        DebugLog.warning(LOG_TAG, "dissmisAllDialog");
        if (progressDialog != null && progressDialog.isShowing() == true) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (readingDialog != null && readingDialog.isShowing() == true) {
            // まだ読み取り中のダイアログが開いておりかつまだ表示されていたら
            readingDialog.dismiss();
            readingDialog = null;
        }
        if (sdErrorDialog != null && sdErrorDialog.isShowing() == true) {
            // SDダイアログが開いておりかつまだ表示されたいたら
            sdErrorDialog.dismiss();
            sdErrorDialog = null;
        }
        if (menuDialog != null && ((Dialog) menuDialog).isShowing() == true) {
            // メニュー用ダイアログが開いておりかつまだ表示されていたら
            menuDialog.dismiss();
            menuDialog = null;
        }
    }

    /**
     * Rebuilds the open menu after a rotation or font change: it closes the dialog, then reopens
     * the same level. Sub-dialogs reopen with level-back cancelling, and any other recorded state,
     * NONE included, becomes MAIN. For example, rotating with the anti-flicker dialog open reopens
     * that dialog with its current setting preselected.
     */
    private void reloadMenu() {
        DebugLog.warning(LOG_TAG, "reloadResources");
        closeDialogMenu(menuDialog);

        DialogHelper.CloseType closeType = DialogHelper.CloseType.NONE;
        switch (currentMenuState) {
        case CHANGE:
        case MOBILE_LIGHT:
        case ANTI_FLICKER_SETTING:
            closeType = DialogHelper.CloseType.LEBEL_BACK;
            break;
        default:
            currentMenuState = MenuState.MAIN;
            break;
        }
        openDialogMenu(currentMenuState, closeType);
    }

    /**
     * Builds the main-menu labels from reader_menu_ocr_finder in resource order, keeping only
     * entries the device supports. Light is kept if the controller reports mobile light,
     * anti-flicker if it reports antibanding, brightness if the device flag is set, help whenever
     * its string resolves, and switch only on light-background readers. Each kept entry writes its
     * action into menuItemStates at the same index, so the list and that six-slot array stay
     * aligned.
     */
    private String[] createMainMenuList() {
        String[] result;
        DebugLog.warning(LOG_TAG, "createMainMenuList");
        // Each array element is a string resource ID, and the switch below compares those IDs, so
        // an element matching no case is dropped silently.
        final TypedArray menuArray = reader.getResources().obtainTypedArray(R.array.reader_menu_ocr_finder);
        final int[] menuResIds = new int[menuArray.length()];

        final ArrayList<String> list = new ArrayList<String>();
        String menuString;
        int menuIndex = 0;

        for (int i = 0; i < menuResIds.length; i++) {
            final int menuResId = menuArray.getResourceId(i, 0);
            menuString = reader.getResources().getString(menuResId);
            DebugLog.warning(LOG_TAG, "menuResId :" + menuResId + " : " + menuString);

            switch (menuResId) {
            case R.string.reader_label_mobile_light:
                if (reader.getCameraController().isMobileLight() && menuString != null) {
                    list.add(menuString);
                    menuItemStates[menuIndex] = MenuState.MOBILE_LIGHT;
                    menuIndex++;
                }
                break;
            case R.string.reader_label_anti_flicker:
                if (reader.getCameraController().isAntibanding() && menuString != null) {
                    list.add(menuString);
                    menuItemStates[menuIndex] = MenuState.ANTI_FLICKER_SETTING;
                    menuIndex++;
                }
                break;
            case R.string.reader_label_brightness:
                if (reader.isDeviceSupportFlag() && menuString != null) {
                    list.add(menuString);
                    menuItemStates[menuIndex] = MenuState.EXPOSURE_SETTING;
                    menuIndex++;
                }
                break;
            case R.string.reader_label_help:
                if (menuString != null) {
                    list.add(menuString);
                    menuItemStates[menuIndex] = MenuState.GUIDE_DISP;
                    menuIndex++;
                }
                break;
            case R.string.reader_label_switch:
                if (reader.isLightBackground() && menuString != null) {
                    list.add(menuString);
                    menuItemStates[menuIndex] = MenuState.CHANGE;
                    menuIndex++;
                }
                break;
            default:
                break;
            }
        }
        result = list.toArray(new String[0]);
        return result;
    }

    /**
     * 引数で指定されたリーダーを起動する
     * @param newReader 読み取りモードのID
     * @param animation trueのときアニメーションあり falseのときアニメーションなし
     */
    private void launchReader(final int newReader, final boolean animation) {
        // Switches only if the camera is initialized and the ID is 0, 2 or 3; any other ID does
        // nothing. The preview is stopped and keepCamera called before the new activity starts,
        // then the transition effect is applied and this reader is closed. A null intent changes
        // nothing beyond the exposure bar already hidden.
        final CameraInterface cameraInterface = reader.getCameraController();
        if (!cameraInterface.isCameraInitialized()) {
            return;
        }
        switch (newReader) {
        case 0:
        case 2:
        case 3:
            CameraInterface cameraController = null;
            hideExposureBar();
            final Intent intent = ReaderCamera.createReaderIntent(reader, newReader);
            if (intent != null) {
                cameraController = reader.getCameraController();
                if (cameraController != null) {
                    cameraController.stopCameraPreview();
                    cameraController.keepCamera();
                }
                reader.startActivity(intent);
                ReaderCamera
                .applyTransitionEffect(reader, 1, newReader, animation);
                reader.closeReader();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 解説ポップアップのアニメーションを表示あるいは非表示にする。
     * @param visibility 表示させる場合はtrue、非表示にさせる場合はfalseを指定する。
     * @param useMessage アニメーションの終了時にMessageを送る場合true。
     */
    private void updateDescriptionPopup(final boolean visibility, final boolean useMessage) {
        // descriptionShown takes whatever ReaderDescription.setVisible returns, which may differ
        // from the requested visibility; onCancel2 uses the flag to show the popup again after
        // rebuilding the views. With no popup, as on light-background readers, the flag is left
        // unchanged.
        if (descriptionPopup != null) {
            if (descriptionPopup.setVisible(visibility, useMessage)) {
                descriptionShown = true;
            } else {
                descriptionShown = false;
            }
        }
    }

    /**
     * ダイアログメニュを閉じる
     * @param dialogMenu ダイアログ
     * @return 常にfalseを返す。
     */
    private boolean closeDialogMenu(final DialogInterface dialogMenu) {
        // Dismisses the given dialog but always clears menuDialog, whichever dialog was passed,
        // and returns a SUBMENU substate to FINDER. A null argument does nothing.
        DebugLog.warning(LOG_TAG, "closeDialogMenu");
        if (dialogMenu != null) {
            dialogMenu.dismiss();
            menuDialog = null;
            if (subState == SUB_STATE_SUBMENU) {
                changeSubState(SUB_STATE_FINDER);
            }
        }
        return false;
    }

    /**
     * ダイアログメニューを開く.
     * @param newMenuState 開くメニューの種類
     * @param closeType クローズ時の挙動タイプ
     * @return メニューを開いた場合はtrue、開かなかった場合はfalse
     */
    private boolean openDialogMenu(final MenuState newMenuState, final DialogHelper.CloseType closeType) {
        // The cancel behaviour is chosen first: LEBEL_BACK makes cancelling return to the main
        // menu, and anything else just closes. Only MAIN, MOBILE_LIGHT, CHANGE and
        // ANTI_FLICKER_SETTING open a dialog. For those the overlays are hidden, subState becomes
        // SUBMENU, and currentMenuState is recorded for reloadMenu. The other states return false
        // and change nothing.
        DebugLog.warning(LOG_TAG, "openDialogMenu");

        boolean actionPerformed = true;

        DialogInterface.OnCancelListener cancelListener;

        if (closeType == DialogHelper.CloseType.LEBEL_BACK) { // Level backとして閉じる。
            cancelListener = levelBackCancelListener;
        } else { // Level backとして閉じる以外のキャンセル
            cancelListener = dialogCancelListener;
        }
        switch (newMenuState) {
        case MAIN:
            final String[] menuItems = createMainMenuList();
            // getView greys out the light row while the controller reports a light limitation, and
            // menuItemListener checks isEnabled on the clicked row, so a greyed row cannot be
            // chosen.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(reader,
                    R.layout.simple_list_item_1_ex, menuItems) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final boolean enabled;

                    View v = super.getView(position, convertView, parent);
                    switch (menuItemStates[position]) {
                    case MOBILE_LIGHT:
                        if (reader.getCameraController().isLightLimitation()) {
                            DebugLog.warning(LOG_TAG, "MENU_ITEM_MOBILE_LIGHT greyout");
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        break;
                    default:
                        enabled = true;
                        break;
                    }
                    v.setEnabled(enabled);
                    return v;
                }
            };
            menuDialog = DialogHelper.showListDialog2(reader, R.string.reader_label_menu_title, adapter, true,
                    menuKeyListener, menuItemListener, cancelListener, null);
            break;
        case MOBILE_LIGHT: // モバイルライト設定
        {
            // Preselects row 0 when the flash mode is "torch" and row 1 for any other mode,
            // matching menuLightListener.
            int mobileLightIndex = (reader.getCameraSettings().getFlashMode()
                    .equals("torch")) ? 0 : 1;
            menuDialog = DialogHelper.showSingleChoiceDialog2(reader, DialogHelper.MenuItem2.MOBILE_LIGHT,
                    mobileLightIndex, true, menuKeyListener, menuLightListener, cancelListener, null);
        }
        break;
        case CHANGE: // 読み取り画面切替
            menuDialog = ChangeMenuDialog.create(reader, 1, menuKeyListener, changeReaderItemListener,
                    cancelListener);
            break;
        case ANTI_FLICKER_SETTING: // ちらつき低減設定
        {
            // Preselection: "50hz" gives row 1, "60hz" gives row 2, and any other value, "auto"
            // included, gives row 0.
            int flickerIndex = 0;
            final String antiBandingMode = reader.getCameraSettings().getAntibanding();
            if (antiBandingMode.equals("50hz")) {
                flickerIndex = 1;
            } else if (antiBandingMode.equals("60hz")) {
                flickerIndex = 2;
            }
            menuDialog = DialogHelper.showSingleChoiceDialog2(reader, DialogHelper.MenuItem2.ANTI_FLICKER,
                    flickerIndex, true, menuKeyListener, antiFlickerListener, cancelListener, null);
        }
        break;
        case EXPOSURE_SETTING:
        case GUIDE_DISP:
        case NONE:
        default:
            actionPerformed = false;
            break;
        }

        if (actionPerformed) {
            hideExposureBar();
            setChangeReaderVisible(false, false);
            updateDescriptionPopup(false, false);
            changeSubState(SUB_STATE_SUBMENU);
            currentMenuState = newMenuState;
        }
        return actionPerformed;
    }

    /**
     * 読み取り画面切替える
     * @param visibility 表示するときはtrue、非表示にするときはfalse
     * @param useMessage 読み取り画面切替を非表示にするメッセージを送るときはtrue、送らないときはfalseを指定する。
     */
    private void setChangeReaderVisible(final boolean visibility, final boolean useMessage) {
        // Showing the bar closes the exposure bar and enters READER_TOUCH_BUTTON. Hiding it
        // returns to FINDER only from INITIALIZE or READER_TOUCH_BUTTON, so hiding it during a
        // menu, help or capture leaves that substate alone. With no switch bar, as on
        // light-background readers, nothing happens at all, substate included.
        if (changeReaderBar != null) {
            if (visibility) {
                hideExposureBar();
                changeSubState(SUB_STATE_READER_TOUCH_BUTTON);
            } else {
                switch (subState) {
                case SUB_STATE_INITIALIZE:
                case SUB_STATE_READER_TOUCH_BUTTON:
                    changeSubState(SUB_STATE_FINDER);
                    break;
                default:
                    break;
                }
            }
            changeReaderBar.setVisible(visibility, useMessage);
        }
    }

    /**
     * ライトアイコンと露出補正バーのアイコンを更新する。
     * @param iconsetting ライトアイコン、露出補正バーのアイコンを設定するかの指定。<ul>
     * <li>MENU_NONE := 両方設定する。</li>
     * <li>MENU_FIRST := ライトアイコンを設定する。</li>
     * <li>MENU_FOURTH := 露出アイコンを設定する。</li>
     * </ul>
     */
    private void updateIcons(final int iconsetting) {
        DebugLog.warning(LOG_TAG, "updateIcon");

        if ((iconsetting & MENU_NONE) == MENU_NONE) { // (iconsetting & 0) は常に0のため、常に全てのアイコンを更新する。
            updateFlashIcon();
            updateExposureIcon();
        } else {
            if ((iconsetting & MENU_FIRST) == MENU_FIRST) {
                updateFlashIcon();
            }
            if ((iconsetting & MENU_FOURTH) == MENU_FOURTH) {
                updateExposureIcon();
            }
        }
    }

    /**
     * ファインダー以外のサブステートでのタッチイベント処理。
     */
    private boolean handleTouchSubState(final MotionEvent event) {
        // EXPOSURE_BAR consumes every event. READER_TOUCH_BUTTON consumes only finger-up, which
        // hides the switch bar and popup; its other actions fall through to the default and are
        // not consumed. All other substates return false.
        boolean consume = true;
        switch (subState) {
        case SUB_STATE_EXPOSURE_BAR:
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setChangeReaderVisible(false, false);
                updateDescriptionPopup(false, false);
                break;
            }
            // ACTION_UP以外は処理しない
        default:
            consume = false;
            break;
        }
        return consume;
    }

    /**
     * Key-down handling outside FINDER; it returns whether the key was consumed. BACK in
     * INITIALIZE closes the reader, and SUBMENU leaves keys to the dialog listeners. In
     * READER_TOUCH_BUTTON and EXPOSURE_BAR, up and down show the bar and move it one notch (up
     * lowers the progress, for example 2 to 1), the camera key starts a capture, and MENU is
     * swallowed. HELP_GUIDE and CAPTURING swallow only MENU.
     */
    private boolean onHardKeyDownSubState(final int keyCode, final KeyEvent event) {
        boolean keyHandled = true;
        DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:KeyEvent[" + event + "]");
        switch (subState) {
        case SUB_STATE_INITIALIZE:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[INITIALIZE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                reader.closeReader();
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        case SUB_STATE_SUBMENU:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[SUBMENU]");
            // ダイアログなのでコールバックを利用する。
            keyHandled = false;
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[READER_CHANGE_BUTTON]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() + 1);
                break;
            case KeyEvent.KEYCODE_CAMERA:
                startCapture();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        case SUB_STATE_HELP_GUIDE:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[HELP_GUIDE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        case SUB_STATE_CAPTURING:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[TAKEPICTURE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        case SUB_STATE_EXPOSURE_BAR:
            DebugLog.warning(LOG_TAG, "onHardKeyDownSubState:SubState[EXPOSUREBAR]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            case KeyEvent.KEYCODE_CAMERA:
                startCapture();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        default:
            keyHandled = false;
        }
        return keyHandled;
    }

    /**
     * Long-press handling in EXPOSURE_BAR and READER_TOUCH_BUTTON. Up and down move the bar one
     * notch and also call decreaseExposure or increaseExposure on the settings. FOCUS closes the
     * exposure bar, switch bar and popup unless the reader is suspended. Every other substate or
     * key returns false.
     */
    private boolean onHardKeyLongDownSubState(final int keyCode, final KeyEvent event) {
        boolean keyHandled = true;

        switch (subState) {
        case SUB_STATE_EXPOSURE_BAR:
        case SUB_STATE_READER_TOUCH_BUTTON:
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                //長押しの制御ここで行う。
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() - 1);
                reader.getCameraSettings().decreaseExposure();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() + 1);
                reader.getCameraSettings().increaseExposure();
                break;
            case KeyEvent.KEYCODE_FOCUS:
                if (!reader.isSuspended()) {
                    //一時停止の場合以外だけこのキーアクションで解説ポップアップの表示を変更する。
                    hideExposureBar();
                    setChangeReaderVisible(false, false);
                    updateDescriptionPopup(false, false);
                }
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        default:
            keyHandled = false;
            break;
        }
        return keyHandled;
    }

    /**
     * Key-push handling outside FINDER. In CAPTURING, BACK cancels recognition and returns to
     * FINDER, and center or enter run shutterClickListener. READER_TOUCH_BUTTON and EXPOSURE_BAR
     * share up/down nudges, camera and focus clearing the suspended flag, H opening help while a
     * menu key-up is pending, and MENU opening the main menu when none is pending. They differ on
     * the right soft key, which closes versus opens the switch bar, and on BACK, which closes the
     * bar versus the reader.
     */
    private boolean onHardKeyPushSubState(final int keyCode, final KeyEvent event) {
        boolean keyHandled = false;
        DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:KeyEvent[" + event + "]");
        switch (subState) { // サブステートにより場合分け
        case SUB_STATE_INITIALIZE:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[INITIALIZE]");
            //ここでは何もしない。
            break;
        case SUB_STATE_CAPTURING:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[TAKEPICTURE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelRecognition();
                changeSubState(SUB_STATE_FINDER);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                shutterClickListener.onClick(null);
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        case SUB_STATE_SUBMENU:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[SUBMENU]");
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[READER_CHANGE_BUTTON]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (softKeyShown && softGuideKeys != null) {
                    // checkPressableKey tells whether SoftKeyManager currently offers this key;
                    // the right soft key acts only then, so it is ignored while the on-screen row
                    // is shown instead.
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(false, true);
                        keyHandled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK: //読み取り画面切替を閉じる。
                setChangeReaderVisible(false, false);
                updateDescriptionPopup(false, false);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() - 1);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showExposureBar();
                exposureBar.setProgress(exposureBar.getProgress() + 1);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                reader.setSuspended(false);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_H:
                if (reader.isMenuKeyUpPending()) {
                    showHelpGuide();
                    keyHandled = true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                    openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                }
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        case SUB_STATE_HELP_GUIDE:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[HELP_GUIDE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        hideHelpGuide();
                        keyHandled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK: //ヘルプガイドを閉じる
                hideHelpGuide();
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        case SUB_STATE_EXPOSURE_BAR:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[EXPOSUREBAR]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(true, true);
                        keyHandled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK: //終了
                reader.closeReader();
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With SoftKeyManager visible, center and enter capture only if it accepts the
                // key; with the on-screen row showing, they capture directly.
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        startCapture();
                        keyHandled = true;
                    }
                } else {
                    startCapture();
                    keyHandled = true;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                reader.setSuspended(false);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_H:
                if (reader.isMenuKeyUpPending()) {
                    showHelpGuide();
                    keyHandled = true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                    openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                }
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return keyHandled;
    }

    /**
     * Long-push counterpart of onHardKeyPushSubState with the same actions minus up/down and H. In
     * READER_TOUCH_BUTTON every key is reported consumed, including keys it does not act on. In
     * HELP_GUIDE the left soft key counts only if SoftKeyManager accepts it, and MENU is
     * swallowed. In EXPOSURE_BAR center and enter capture only when SoftKeyManager is shown and
     * accepts them.
     */
    private boolean onHardKeyLongPushSubState(final int keyCode, final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "onHardKeyLongPushSubState");
        boolean keyHandled = false;
        switch (subState) {
        case SUB_STATE_CAPTURING:
            DebugLog.warning(LOG_TAG, "onHardKeyPushSubState:SubState[TAKEPICTURE]");
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelRecognition();
                changeSubState(SUB_STATE_FINDER);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                shutterClickListener.onClick(null);
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(false, true);
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK: //読み取り画面切替を閉じる。
                setChangeReaderVisible(false, false);
                updateDescriptionPopup(false, false);
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                reader.setSuspended(false);
                break;
            case KeyEvent.KEYCODE_MENU:
                if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                    openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                }
                break;
            default:
                break;
            }
            keyHandled = true;
            break;
        case SUB_STATE_HELP_GUIDE:
            keyHandled = true;
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                if (softKeyShown && softGuideKeys != null
                        && softGuideKeys.checkPressableKey(keyCode, false, event)) {
                    hideHelpGuide();
                } else {
                    keyHandled = false;
                }
                break;
            case KeyEvent.KEYCODE_BACK: //ヘルプガイドを閉じる
                hideHelpGuide();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                keyHandled = false;
                break;
            }
            break;
        case SUB_STATE_EXPOSURE_BAR:
            switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(true, true);
                        keyHandled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK: //終了
                reader.closeReader();
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (softKeyShown && softGuideKeys != null) {
                    if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        startCapture();
                        keyHandled = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                reader.setSuspended(false);
                keyHandled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                    openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                }
                keyHandled = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return keyHandled;
    }

    /**
     * Inflates ocr_finder and looks up every control. It runs on each onCaptureStart, including
     * after rotation through onCancel2, so all view fields are replaced each time. The decor
     * view's parent is told to clear its child focus right after the new content is set. Left and
     * right focus links join the shutter, switch and menu buttons into one row.
     */
    private void setView() {
        DebugLog.warning(LOG_TAG, "setView");
        reader.setContentView(R.layout.ocr_finder);
        DebugLog.warning(LOG_TAG, "getWindow() = " + reader.getWindow());
        DebugLog.warning(LOG_TAG, "getDecorView() = " + reader.getWindow().getDecorView());
        DebugLog.warning(LOG_TAG, "getParent() = " + reader.getWindow().getDecorView().getParent());
        if (reader.getWindow().getDecorView().getParent() != null) {
            reader.getWindow().getDecorView().getParent().clearChildFocus(null);
        }

        // Help Guide Display
        helpGuide = new HelpGuide();
        if (helpGuide != null) {
            // The help guide receives showFlick true only on readers without the light
            // background.
            final boolean showFlick = !reader.isLightBackground();
            helpGuide.create(reader, showFlick, false);
        }

        pictureLightIcon = (ImageView) reader.findViewById(R.id.picture_light);
        exposureSettingIcon = (ImageView) reader.findViewById(R.id.exposure_setting);
        if (!reader.isDeviceSupportFlag()) {
            exposureSettingIcon.setVisibility(View.GONE);
        }

        exposureBar = (SeekBar) reader.findViewById(R.id.BrightnessBar);
        if (exposureBar != null) {
            exposureBar.setOnSeekBarChangeListener(exposureBarListener);
        }

        exposureBarBackground = (LinearLayout) reader.findViewById(R.id.BrightnessBarBackground);
        if (exposureBarBackground != null) {
            exposureBarBackground.setVisibility(View.GONE);
        }

        // Synced once both exposure views are looked up, so the bar already matches the stored
        // exposure before it is first shown.
        updateExposureBarProgress();

        focusFrame = (ImageView) reader.findViewById(R.id.focus_flame);
        if (focusFrame != null) {
            focusFrame.setVisibility(View.VISIBLE);
        }
        // サーフィスビュー
        reader.setSurface();

        // シャッター
        shutterButtonFrame = (FrameLayout) reader.findViewById(R.id.shutter_button_frm);
        shutterButton = (ImageButton) reader.findViewById(R.id.shutter_button);
        if (shutterButton != null) {
            shutterButton.setFocusable(true);
            shutterButton.setFocusableInTouchMode(false);
            shutterButton.setNextFocusLeftId(R.id.shutter_button);
            shutterButton.setNextFocusRightId(R.id.reader_change_button);
            shutterButton.setOnClickListener(softGuideClickListener);
            shutterButton.setOnTouchListener(softGuideTouchListener);
            shutterButton.setOnFocusChangeListener(focusChangeListener);
            shutterButton.setOnKeyListener(softGuideKeyListener);
        }

        // 読み取り画面切替
        readerChangeButtonFrame = (FrameLayout) reader.findViewById(R.id.reader_change_button_frm);
        readerChangeButton = (ImageButton) reader.findViewById(R.id.reader_change_button);
        if (readerChangeButton != null) {
            readerChangeButton.setFocusable(true);
            readerChangeButton.setFocusableInTouchMode(false);
            readerChangeButton.setNextFocusLeftId(R.id.shutter_button);
            readerChangeButton.setNextFocusRightId(R.id.reader_change_button);
            readerChangeButton.setOnClickListener(softGuideClickListener);
            readerChangeButton.setOnTouchListener(softGuideTouchListener);
            readerChangeButton.setOnFocusChangeListener(focusChangeListener);
        }
        readerChangeButtonIcon = (ImageView) reader.findViewById(R.id.reader_change_button_icon);
        readerChangeButtonText = (TextView) reader.findViewById(R.id.reader_change_button_text);

        // ヘルプ
        helpButtonFrame = (FrameLayout) reader.findViewById(R.id.help_button_frm);
        helpButton = (ImageButton) reader.findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setFocusable(true);
            helpButton.setFocusableInTouchMode(false);
            helpButton.setOnClickListener(softGuideClickListener);
            helpButton.setOnTouchListener(softGuideTouchListener);
            helpButton.setOnFocusChangeListener(focusChangeListener);
        }

        // メニュー
        menuButtonFrame = (FrameLayout) reader.findViewById(R.id.menu_button_frm);
        menuButton = (ImageButton) reader.findViewById(R.id.menu_button);
        if (menuButton != null) {
            menuButton.setFocusable(true);
            menuButton.setFocusableInTouchMode(false);
            menuButton.setNextFocusLeftId(R.id.shutter_button);
            menuButton.setNextFocusRightId(R.id.reader_change_button);
            menuButton.setOnClickListener(softGuideClickListener);
            menuButton.setOnTouchListener(softGuideTouchListener);
            menuButton.setOnFocusChangeListener(focusChangeListener);
        }
        menuButtonIcon = (ImageView) reader.findViewById(R.id.menu_button_icon);
        menuButtonText = (TextView) reader.findViewById(R.id.menu_button_text);

        TextView nameLabel = (TextView) reader.findViewById(R.id.reader_name_label);
        if (nameLabel != null) {
            nameLabel.setText(R.string.reader_label_business_card_reader);
        }

        softKeyLayout = (FrameLayout) reader.findViewById(R.id.finder_softkeylayout);
        // SoftKeyManager reports presses by posting MSG_SOFTKEY_PRESSED to this handler, with the
        // pressed key's view ID in arg1.
        softGuideKeys = SoftKeyManager.create(handler, MSG_SOFTKEY_PRESSED);
        if (softGuideKeys != null) {
            softGuideKeys.attachToActivity(reader, R.id.ocr_finder);
        }

        if (!reader.isLightBackground()) { //ライトバックグランドならコントロールは不要な仕様
            // 文字解説ポップアップ
            descriptionPopup = new ReaderDescription(this.reader, this.handler, MSG_DESCRIPTION_INVISIBLE);
            if (descriptionPopup != null) {
                descriptionPopup.create(reader);
                // Only on the first start are the popup and switch bar shown immediately, both
                // without a hide message; later rebuilds leave them hidden unless onCancel2
                // restores them.
                if (subState == SUB_STATE_INITIALIZE) {
                    updateDescriptionPopup(true, false);
                }
            }

            // 画面切替ボタン
            changeReaderBar = new ReaderChangeButtons(this.reader, this.handler, MSG_CHANGE_BUTTON_INVISIBLE);
            if (changeReaderBar != null) {
                changeReaderBar.create(reader, changeReaderClickListener);
                if (subState == SUB_STATE_INITIALIZE) {
                    changeReaderBar.setVisible(true, false);
                    if (guideIcon != null && guideText != null) {
                        guideIcon.setImageResource(R.drawable.ic_guide_app_change_close);
                        guideText.setText(R.string.reader_label_softguide_close);
                    }
                }
            }
        }
    }

    /**
     * ライトの設定状態からライトアイコンの状態を更新する。
     */
    private void updateFlashIcon() {
        // A light limitation always shows the light-off icon. Otherwise the light-on icon appears
        // only for flash mode "torch", and any other mode, a null mode or a missing controller
        // hides the icon.
        final CameraInterface cameraController = reader.getCameraController();
        String flash = null;
        CameraSettings cameraSettings = reader.getCameraSettings();
        if (cameraSettings != null) {
            flash = cameraSettings.getFlashMode();
        }
        if (pictureLightIcon != null) {
            if (cameraController != null) {
                if (reader.getCameraController().isLightLimitation() == true) {
                    pictureLightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_off);
                    pictureLightIcon.setVisibility(View.VISIBLE);
                } else {
                    if (flash != null) {
                        if (flash.equals("torch")) {
                            pictureLightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_on);
                            pictureLightIcon.setVisibility(View.VISIBLE);
                        } else {
                            pictureLightIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        pictureLightIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                pictureLightIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 露出補正の設定状態から端末の'露出補正設定アイコン'の状態を更新する。
     */
    private void updateExposureIcon() {
        // Picks one of five icons for exposure values -2 to 2; any other value leaves the icon
        // unchanged, and missing settings show the 0 icon. Nothing happens on devices without the
        // support flag, where setView hid the icon.
        CameraSettings cameraSettings = reader.getCameraSettings();
        if (reader.isDeviceSupportFlag() && exposureSettingIcon != null) {
            if (cameraSettings != null) {
                switch (cameraSettings.getExposureValue()) {
                case 2:
                    exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_plus2);
                    break;
                case 1:
                    exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_plus1);
                    break;
                case 0:
                    exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_0);
                    break;
                case -1:
                    exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_minus1);
                    break;
                case -2:
                    exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_minus2);
                    break;
                default:
                    break;
                }
            } else {
                exposureSettingIcon.setImageResource(R.drawable.ocr_camerasetting_icon_exposure_0);
            }
        }
    }

    /** 露出補正のシークバーの現在の露出レベルに応じて、シークバーの位置を合わせる。 */
    private void updateExposureBarProgress() {
        // Progress becomes the position of the current exposure value in the settings table, the
        // same index exposureBarListener reads back. With no settings object, progress 2 is used.
        CameraSettings cameraSettings = reader.getCameraSettings();
        int progressValue = 2;
        if (exposureBar != null) {
            if (cameraSettings != null) {
                progressValue = cameraSettings.indexOfExposureValue(cameraSettings.getExposureValue());
            }
            exposureBar.setProgress(progressValue);
        }
    }

    /**
     * Same as hideExposureBar; onAutoFocus calls it.
     */
    private void hideExposureBarNow() {
        hideExposureBar();
    }

    /**
     * Builds the finder, with setView first because everything after it reads the new views. A
     * fresh GestureDetector is made for this layout and the idle timer is started. In FINDER only
     * the soft keys are redrawn, a leftover CAPTURING becomes FINDER, and INITIALIZE is kept until
     * the preview starts. Then the camera surface is set up, the reader's timer resumed, and the
     * help guide's OK button wired to close the guide.
     */
    @Override
    public void onCaptureStart() {
        DebugLog.warning(LOG_TAG, "openState");

        if (reader != null) {
            // 画面作成
            setView();

            gestureDetector = new GestureDetector(reader, gestureListener);
            reader.startNoOperationTimer();

            switch (subState) {
            case SUB_STATE_FINDER:
                updateSoftGuideKeys();
                break;
            case SUB_STATE_CAPTURING:
                changeSubState(SUB_STATE_FINDER);
                break;
            default:
                break;
            }

            setupCameraSurface();

            reader.setTimerPaused(false);

            // ヘルプを隠す
            final Button okButton = (Button) reader.findViewById(R.id.help_OK_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    helpGuide.setVisible(false);
                    changeSubState(SUB_STATE_FINDER);
                    updateSoftGuideKeys();
                }
            });
        }
    }

    /**
     * Only code 1 is handled, and only while the reading dialog is up: that dialog is replaced by
     * the storage error dialog, whose OK goes to sdOkListener. Other codes, or code 1 with no
     * reading dialog, are ignored.
     */
    @Override
    public void onErrorCode(int message) {
        DebugLog.warning(LOG_TAG, "state onSdChangeState");
        switch (message) {
        case 1:
            if (readingDialog != null && readingDialog.isShowing() == true) {
                readingDialog.dismiss();
                readingDialog = null;

                // 通知ダイアログ表示
                final String message1 = reader.getString(R.string.reader_msg_cannot_save_sd_picture);
                sdErrorDialog = DialogHelper.showErrorDialog2(reader, message1, true,
                        reader.mPopupOnKeyListener, sdOkListener, null);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onPreviewChanged(boolean enable) {
    }

    /**
     * During autofocus every key except BACK is passed on unconsumed, apart from a MENU repeat
     * with repeat count 1, which is consumed. Otherwise a key accepted by the visible
     * SoftKeyManager is consumed with no further action, and other substates go to
     * onHardKeyDownSubState. In FINDER, up, down, MENU and center are swallowed on key-down, and
     * the camera key starts a capture.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "onHardKeyDown:KeyCode[" + keyCode + "]");
        boolean consume = true;
        if (reader.getCameraController().getFocusState() == FOCUS_STATE_FOCUSING && keyCode != KeyEvent.KEYCODE_BACK) {
            DebugLog.warning(LOG_TAG, "onHardKeyDown FOCUS_STATE_FOCUSING");
            if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1) {
                // メニューの長押しを判別したい
                DebugLog.warning(LOG_TAG, "onHardKeyDown KEYCODE_MENU - LONG PUSH");
                return consume;
            }
            consume = false;
        } else {
            if (softKeyShown && softGuideKeys != null) {
                if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                    return consume;
                }
            }

            if (subState != SUB_STATE_FINDER) {
                DebugLog.warning(LOG_TAG, "mSubState onHardKeyDown");
                consume = onHardKeyDownSubState(keyCode, event);
            } else {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    startCapture();
                    break;
                default:
                    consume = false;
                    break;
                }
            }
        }
        return consume;
    }

    /**
     * Always reports the raw key event as not consumed.
     */
    @Override
    public boolean onKeyEvent(final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "dispatchKeyEvent RepeatCount = " + event.getRepeatCount());
        boolean consume = false;
        return consume;
    }

    /**
     * Touches reach handleTouchSubState only outside FINDER and when autofocus is not running;
     * otherwise they are reported unconsumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        DebugLog.warning(LOG_TAG, "onTouchEvent");
        boolean consume = false;
        if (reader.getCameraController().getFocusState() != FOCUS_STATE_FOCUSING && subState != SUB_STATE_FINDER) {
            DebugLog.warning(LOG_TAG, "onTouchEvent");
            consume = handleTouchSubState(event);
        }
        return consume;
    }

    /**
     * Leaves the finder. It hides and removes the soft keys, stops the idle and exposure-bar
     * timers and dismisses every dialog. View references, the gesture detector and the help guide
     * are then dropped, so code touching them must null-check or wait until onCaptureStart
     * rebuilds them. finderDisabled is cleared here as well.
     */
    @Override
    public void onPause() {
        // ステートから出るときの処理
        DebugLog.warning(LOG_TAG, "closeState");

        finderDisabled = false;
        clearSoftGuideKeys(false);

        if (softKeyLayout != null) {
            softKeyLayout.setVisibility(View.INVISIBLE);
        }
        if (focusFrame != null) {
            focusFrame.setVisibility(View.INVISIBLE);
        }
        if (softGuideKeys != null) {
            softGuideKeys.removeSoftKey();
        }
        reader.stopNoOperationTimer();
        cancelExposureBarTimer(); //非表示にするタイマーを全てキャンセルする。

        dismissAllDialogs();
        // Assigned directly, so no soft-key redraw happens here; because subState is now FINDER,
        // the next setView will not show the popup and switch bar at start.
        subState = SUB_STATE_FINDER;
        scrollStep = 0;

        exposureBarBackground = null;
        exposureBar = null;
        pictureLightIcon = null;
        exposureSettingIcon = null;
        descriptionPopup = null;
        changeReaderBar = null;

        gestureDetector = null;
        helpGuide = null;
    }

    /**
     * Sets subState and immediately redraws the soft keys, so the bottom controls always follow
     * the current substate. setView must already have run, because updateSoftGuideKeys reads the
     * button fields.
     */
    public void changeSubState(final int newSubState) {
        DebugLog.warning(LOG_TAG, "changeSubState before mSubState = " + subState);
        DebugLog.warning(LOG_TAG, "changeSubState after subState = " + newSubState);
        subState = newSubState;
        updateSoftGuideKeys();
    }

    /**
     * Posts MSG_ON_PREVIEW_STARTED so the view updates run on the handler's thread, then releases
     * the orientation lock that startCapture set.
     */
    public void onPreviewStarted(boolean enable) {
        DebugLog.warning(LOG_TAG, "onPreviewStarted");
        handler.sendEmptyMessage(MSG_ON_PREVIEW_STARTED);
        reader.controlOrientationFix(false);
        reader.setOrientationListenerState(true);
    }

    /**
     * Long-press routing, skipped during autofocus unless the key is BACK. Outside FINDER it
     * defers to onHardKeyLongDownSubState. In FINDER, up and down nudge both the bar and the
     * stored exposure, and BACK, MENU and FOCUS are swallowed without action.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "onHardKeyLongDown:KeyCode[" + keyCode + "]");
        boolean consume = false;
        if (reader.getCameraController().getFocusState() != FOCUS_STATE_FOCUSING || keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.subState != SUB_STATE_FINDER) {
                DebugLog.warning(LOG_TAG, "mSubState onHardKeyLongDown");

                consume = onHardKeyLongDownSubState(keyCode, event);
            } else {
                consume = true;
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    //長押しの制御ここで行う。
                    showExposureBar();
                    exposureBar.setProgress(exposureBar.getProgress() - 1);

                    reader.getCameraSettings().decreaseExposure();

                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    showExposureBar();
                    exposureBar.setProgress(exposureBar.getProgress() + 1);

                    reader.getCameraSettings().increaseExposure();

                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_FOCUS:
                    break;
                default:
                    DebugLog.warning(LOG_TAG, "event.getKeyCode() = " + event.getKeyCode());
                    consume = false;
                    break;
                }
            }
        }
        return consume;
    }

    /**
     * Always returns false, so generic motion events are never consumed here.
     */
    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        DebugLog.warning(LOG_TAG, "dispatchTouchEvent event.getAction() = " + event.getAction());
        boolean consume = false;
        return consume;
    }

    /**
     * Shuts the finder down and shows the low-battery dialog. finderDisabled is set first, so the
     * rotation, font and keyboard callbacks stop rebuilding the finder, and OK on a later storage
     * error closes the reader.
     */
    @Override
    public void onResume() {
        DebugLog.warning(LOG_TAG, "state onLowBattery");
        finderDisabled = true;
        finishFinder();
        reader.showLowBatteryDialog(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    /**
     * Every autofocus result, success or not, closes the exposure bar if subState is EXPOSURE_BAR.
     */
    public void onAutoFocus(boolean success) {
        DebugLog.warning(LOG_TAG, "onAutoFocus");
        hideExposureBarNow();
    }

    /**
     * Key-push routing, skipped during autofocus unless the key is BACK; outside FINDER it goes to
     * onHardKeyPushSubState. In FINDER the right soft key opens the switch bar, BACK closes the
     * reader, and up and down nudge the bar. Center and enter capture, through SoftKeyManager when
     * it is shown. Camera and focus clear the suspended flag, H opens help while a menu key-up is
     * pending, and MENU toggles the main menu.
     */
    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "onHardKeyPush:KeyCode[" + keyCode + "]");
        boolean consume = false;

        if (reader.getCameraController().getFocusState() != FOCUS_STATE_FOCUSING || keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.subState != SUB_STATE_FINDER) {
                DebugLog.warning(LOG_TAG, "mSubState onHardKeyPush");
                consume = onHardKeyPushSubState(keyCode, event);
            } else {
                consume = true;
                switch (keyCode) { // サブステート別のキー動作
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    if (softKeyShown && softGuideKeys != null
                            && softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(true, true);
                    } else {
                        consume = false;
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    reader.closeReader();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    showExposureBar();
                    exposureBar.setProgress(exposureBar.getProgress() - 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    showExposureBar();
                    exposureBar.setProgress(exposureBar.getProgress() + 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (softKeyShown && softGuideKeys != null) {
                        if (softGuideKeys.checkPressableKey(keyCode, false, event)) {
                            startCapture();
                        } else {
                            consume = false;
                        }
                    } else {
                        startCapture();
                    }
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_FOCUS:
                    reader.setSuspended(false);
                    break;
                case KeyEvent.KEYCODE_H:
                    if (reader.isMenuKeyUpPending()) {
                        showHelpGuide();
                    } else {
                        consume = false;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                {
                    // A non-null menuDialog means a menu is open, so MENU closes it; otherwise
                    // MENU opens the main menu unless a menu key-up is still pending.
                    if (menuDialog == null) {
                        if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                            openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                        }
                    } else {
                        closeDialogMenu(menuDialog);
                    }
                }
                break;
                default:
                    DebugLog.warning(LOG_TAG, "event.getKeyCode() = " + event.getKeyCode());
                    consume = false;
                    break;
                }
            }
        }
        return consume;
    }

    /**
     * Restarts the exposure-bar timer if the bar is still on screen, redraws the soft keys and
     * re-enables the orientation listener; it needs the views that setView created.
     */
    @Override
    public void onDestroy() {
        DebugLog.warning(LOG_TAG, "state onResume");
        resetExposureBarTimer();
        updateSoftGuideKeys();
        reader.setOrientationListenerState(true);
    }

    /**
     * Hides the on-screen row and every button frame, and sets all three SoftKeyManager keys to
     * NONE. The empty SoftKeyManager bar stays visible only when forceShow is true,
     * isSoftKeyHidden() is false and reader.getOrientation() returns 1, and softKeyShown follows
     * the result. onPause passes false, and shutterClickListener passes true.
     */
    public void clearSoftGuideKeys(final boolean forceShow) {
        DebugLog.warning(LOG_TAG, "setFinderSoftGuideKeyAllClear");
        if (softKeyLayout != null) {
            softKeyLayout.setVisibility(View.INVISIBLE);

            if (shutterButtonFrame != null) {
                shutterButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (readerChangeButtonFrame != null) {
                readerChangeButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (helpButtonFrame != null) {
                helpButtonFrame.setVisibility(View.INVISIBLE);
            }
            if (menuButtonFrame != null) {
                menuButtonFrame.setVisibility(View.INVISIBLE);
            }
        }
        if (softGuideKeys != null) {
            softGuideKeys.setSoftKeyIds(SoftKeyManager.SoftKeyId.NONE, SoftKeyManager.SoftKeyId.NONE,
                    SoftKeyManager.SoftKeyId.NONE);
            if (!isSoftKeyHidden() && reader.getOrientation() == 1) {
                softKeyShown = softGuideKeys.setVisible(forceShow);
            } else {
                softKeyShown = softGuideKeys.setVisible(false);
            }
        }
    }

    /**
     * Long-push routing, skipped during autofocus unless the key is BACK. In FINDER it mirrors
     * onKeyLongPress without up/down and H, and center and enter capture only when SoftKeyManager
     * is shown and accepts them.
     */
    @Override
    public boolean onKeyMultiple(final int keyCode, final KeyEvent event) {
        DebugLog.warning(LOG_TAG, "onHardKeyLongPush:KeyCode[" + keyCode + "]");
        boolean consume = false;
        if (reader.getCameraController().getFocusState() != FOCUS_STATE_FOCUSING || keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.subState != SUB_STATE_FINDER) {
                DebugLog.warning(LOG_TAG, "mSubState onHardKeyLongPush");
                consume = onHardKeyLongPushSubState(keyCode, event);
            } else {
                consume = true;
                switch (keyCode) {
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    if (softKeyShown && softGuideKeys != null
                            && softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        setChangeReaderVisible(true, true);
                    } else {
                        consume = false;
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    reader.closeReader();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (softKeyShown && softGuideKeys != null
                            && softGuideKeys.checkPressableKey(keyCode, false, event)) {
                        startCapture();
                    } else {
                        consume = false;
                    }
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_FOCUS:
                    reader.setSuspended(false);
                    break;
                case KeyEvent.KEYCODE_MENU:
                {
                    if (menuDialog == null) {
                        if (!reader.isMenuKeyUpPending()) { // メニューボタンの二重押し対策
                            openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
                        }
                    } else {
                        closeDialogMenu(menuDialog);
                    }
                }
                break;
                default:
                    DebugLog.warning(LOG_TAG, "event.getKeyCode() = " + event.getKeyCode());
                    consume = false;
                    break;
                }
            }
        }
        return consume;
    }

    /**
     * Suspends the finder. It disables the orientation listener, cancels an unfinished recognition
     * and its progress dialog, stops a running preview, clears the suspended flag, closes all
     * overlays and cancels the bar timer. A capture in progress falls back to FINDER, while other
     * substates, an open menu included, are kept.
     */
    @Override
    public void onStart() {
        DebugLog.warning(LOG_TAG, "state onPause");
        reader.setOrientationListenerState(false);
        final CameraInterface cameraController = reader.getCameraController();

        if (!cameraController.isTakePictureSuccess()) {
            cameraController.cancelRecognition();
            if (readingDialog != null && readingDialog.isShowing() == true) {
                readingDialog.dismiss();
                readingDialog = null;
            }
        }

        if (cameraController.isPreviewEnabled()) {
            cameraController.stopCameraPreview();
        }

        reader.setSuspended(false);

        hideExposureBar();
        setChangeReaderVisible(false, false);
        updateDescriptionPopup(false, false);
        cancelExposureBarTimer(); //非表示にするタイマーを全てキャンセルする。
        if (subState == SUB_STATE_CAPTURING) {
            changeSubState(SUB_STATE_FINDER);
        }
        DebugLog.warning(LOG_TAG, "state onPause   end");
    }

    /**
     * Dismisses only the dialogs that are still showing; views and substate are untouched.
     */
    @Override
    public void onStop() {
        DebugLog.warning(LOG_TAG, "state onDestroy");
        dismissAllDialogs();
    }

    /**
     * Dismisses every dialog and hides the finder layout and camera surface; subState is not
     * changed.
     */
    @Override
    public void onFocus() {
        DebugLog.warning(LOG_TAG, "state onFatalError");
        dismissAllDialogs();
        hideFinderView();
    }

    /**
     * Marks the finder disabled and closes the reader at once, without the preview shutdown that
     * finishFinder performs.
     */
    @Override
    public void onCaptureDone() {
        DebugLog.warning(LOG_TAG, "state onNoOperation");
        finderDisabled = true;
        reader.closeReader();
    }

    /**
     * Follows the same path as onResume, but shows the electricity dialog; both use the reader's
     * common finish listeners.
     */
    @Override
    public void onReady() {
        DebugLog.warning(LOG_TAG, "state onElectricity");
        finderDisabled = true;
        finishFinder();
        reader.showElectricityDialog(reader.mCommonFinishPositiveListener, reader.mCommonFinishCancelListener);
    }

    /**
     * Rebuilds the finder for a new orientation unless it is disabled. onCaptureStart recreates
     * all views, and the camera controller receives the new configuration. The substate's overlay
     * is then restored: a menu reopens, help is re-shown with the right keyboard list, or the
     * switch bar appears without its hide timer. The description popup is shown again if it was
     * visible before.
     */
    @Override
    public void onCancel2() {
        DebugLog.warning(LOG_TAG, "onOrientationChanged StateFinder");
        if (reader == null) {
            return;
        }

        if (finderDisabled) {
            return;
        }
        onCaptureStart();
        final Configuration configuration = reader.getResources().getConfiguration();
        reader.getCameraController().adjustOrientation(configuration);

        switch (subState) {
        case SUB_STATE_SUBMENU:
            reloadMenu();
            break;
        case SUB_STATE_HELP_GUIDE:
            hideHelpGuide();
            showHelpGuide();
            break;
        case SUB_STATE_READER_TOUCH_BUTTON:
            setChangeReaderVisible(true, false);
            break;
        default:
            updateSoftGuideKeys();
            break;
        }

        if (descriptionShown) {
            updateDescriptionPopup(true, false);
        }
    }

    /**
     * Does nothing when the finder is disabled or no menu is open; otherwise reloadMenu reopens
     * the same menu level.
     */
    @Override
    public void onRetry() {
        DebugLog.warning(LOG_TAG, "onFontScaleChanged StateFinder");
        if (reader == null) {
            return;
        }
        if (finderDisabled) {
            return;
        }

        // メニュー表示中は文字サイズ変更に対応してメニューを開き直す。
        if (subState == SUB_STATE_SUBMENU) {
            reloadMenu();
        }
    }

    /**
     * Opens the main menu from any substate except HELP_GUIDE, dismissing all dialogs first, so at
     * most one menu is showing.
     */
    @Override
    public void onBack() {
        DebugLog.warning(LOG_TAG, "onMenuSelected");
        if (subState != SUB_STATE_HELP_GUIDE) {
            dismissAllDialogs();
            openDialogMenu(MenuState.MAIN, DialogHelper.CloseType.NONE);
        }
    }

    /**
     * Help is re-shown so its keyboard list follows isSoftKeyHidden(). An ongoing capture is
     * abandoned, with recognition cancelled if the picture did not succeed, and the finder
     * restored. Other substates just redraw the soft keys.
     */
    @Override
    public void onFinish() {
        DebugLog.warning(LOG_TAG, "onHardKeyboardHiddenChanged StateFinder");
        // 読み取り画面中のみキーボードの開閉に対応する。
        if (finderDisabled) {
            return;
        }

        switch (subState) {
        case SUB_STATE_HELP_GUIDE:
            showHelpGuide();
            break;
        case SUB_STATE_CAPTURING:
        {
            final CameraInterface cameraController = reader.getCameraController();
            if (!cameraController.isTakePictureSuccess()) {
                DebugLog.warning(LOG_TAG, "cancelRecognition!!!!!");
                cameraController.cancelRecognition();
                if (readingDialog != null && readingDialog.isShowing() == true) {
                    readingDialog.dismiss();
                    readingDialog = null;
                }
            }
            changeSubState(SUB_STATE_FINDER);
            updateSoftGuideKeys();
        }
        break;
        default: // ソフトキー再描画
            updateSoftGuideKeys();
            break;
        }
    }

    /**
     * Cancels an unfinished recognition and its progress dialog, closes any open menu, hides the
     * finder and stops the preview. Both callers set finderDisabled before calling it.
     */
    public void finishFinder() {
        DebugLog.warning(LOG_TAG, "finderPreFinish");
        final CameraInterface cameraController = reader.getCameraController();

        if (!cameraController.isTakePictureSuccess()) {
            DebugLog.warning(LOG_TAG, "cancelRecognition!!!!!");
            cameraController.cancelRecognition();
            if (readingDialog != null && readingDialog.isShowing() == true) {
                readingDialog.dismiss();
                readingDialog = null;
            }
        }
        if (menuDialog != null && ((Dialog) menuDialog).isShowing() == true) {
            menuDialog.dismiss();
            menuDialog = null;
        }

        hideFinderView();
        cameraController.stopCameraPreview();
    }

    /**
     * For devices with the support flag, shows and refreshes the exposure icon through
     * runOnUiThread, so the view is touched only on the UI thread; it does nothing if the icon has
     * not been looked up.
     */
    public void setExposureIconVisible() {
        if (reader.isDeviceSupportFlag() == true) {
            reader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (exposureSettingIcon != null) {
                        exposureSettingIcon.setVisibility(View.VISIBLE);
                        updateExposureIcon();
                    }
                }
            });
        }
    }

    /**
     * Removes the exposure item from the help guide. The guide must exist, so before setView or
     * after onPause this does nothing.
     */
    public void createExposureHelpGuide() {
        DebugLog.warning(LOG_TAG, "createExposureHelpGuide : start");
        if ((reader != null) && (helpGuide != null)) {
            helpGuide.removeExposureItem(reader);
        }
    }

    public void resetIcons() {
        updateIcons(MENU_NONE); //MENU_NONE = すべてのアイコンを更新する。
    }

    /**
     * Makes the preview fully transparent; FinderHandler restores alpha 1 when the preview next
     * reports a start.
     */
    public void fadeCameraSurface() {
        if (cameraMonitor != null) {
            cameraMonitor.setAlpha(ZERO_FLOAT);
        }
    }

    public boolean isCapturing() {
        return subState == SUB_STATE_CAPTURING;
    }

    /**
     * True when reader.getKeyboardState() returns 2. updateSoftGuideKeys, clearSoftGuideKeys,
     * showHelpGuide and focusChangeListener all branch on it.
     */
    public boolean isSoftKeyHidden() {
        return reader.getKeyboardState() == 2;
    }

    public boolean isPortrait() {
        return reader.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 内部ハンドラークラス
     */
    private class FinderHandler extends Handler {
        /**
         * MSG_ON_PREVIEW_STARTED replaces a non-transparent preview background with the
         * transparent color and restores alpha 1. Unless the activity is finishing, it leaves
         * INITIALIZE, going straight to FINDER on light-background readers and otherwise showing
         * the switch bar. Then it shows the finder layout and redraws the soft keys. The three
         * hide messages close the exposure bar, switch bar and popup.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ON_PREVIEW_STARTED:
                DebugLog.warning(LOG_TAG, "MSG_ON_PREVIEW_STARTED");
                if (cameraMonitor != null) {
                    final Drawable background = cameraMonitor.getBackground();
                    if (background != null && android.graphics.PixelFormat.TRANSPARENT != background.getOpacity()) {
                        cameraMonitor.setBackgroundResource(R.color.reader_black_transparent);
                    }
                    cameraMonitor.setAlpha(1.0f);
                }

                if (!reader.isFinishing() && subState == SUB_STATE_INITIALIZE) {
                    if (reader.isLightBackground()) {
                        changeSubState(SUB_STATE_FINDER);
                    } else {
                        // 読み取り画面切替表示
                        setChangeReaderVisible(true, false);
                    }
                }
                showFinderView();
                updateSoftGuideKeys();
                break;
            case MSG_EXPOSURE_BAR_NO_OPERATON:
                DebugLog.warning(LOG_TAG, "MSG_EXPOSURE_BAR_NO_OPERATON");
                hideExposureBar();
                break;
            case MSG_CHANGE_BUTTON_INVISIBLE:
                DebugLog.warning(LOG_TAG, "MSG_CHANGE_BUTTON_INVISIBLE");
                setChangeReaderVisible(false, true);
                break;
            case MSG_DESCRIPTION_INVISIBLE:
                DebugLog.warning(LOG_TAG, "MSG_DESCRIPTION_INVISIBLE");
                updateDescriptionPopup(false, true);
                break;
            // arg1 carries the soft key's view ID. Left closes help, center-def clicks the focused
            // switch-bar button, center captures in FINDER or EXPOSURE_BAR, and right toggles the
            // switch bar.
            case MSG_SOFTKEY_PRESSED:
                switch (msg.arg1) {
                case R.id.softkey_left:
                    switch (subState) {
                    case SUB_STATE_HELP_GUIDE:
                        hideHelpGuide();
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_center_def:
                    switch (subState) {
                    case SUB_STATE_READER_TOUCH_BUTTON:
                        if (changeReaderBar != null) {
                            final View focusedView = changeReaderBar.getFocusedChild();
                            if (focusedView != null) {
                                changeReaderClickListener.onClick(focusedView);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_center:
                    switch (subState) {
                    case SUB_STATE_FINDER:
                    case SUB_STATE_EXPOSURE_BAR:
                        startCapture();
                        break;
                    case SUB_STATE_CAPTURING:
                        // Passes a null view, so softGuideClickListener only restarts the idle
                        // timer and resets key state.
                        softGuideClickListener.onClick(null);
                        break;
                    default:
                        break;
                    }
                    break;
                case R.id.softkey_right:
                    switch (subState) {
                    case SUB_STATE_FINDER:
                    case SUB_STATE_EXPOSURE_BAR:
                        setChangeReaderVisible(true, true);
                        break;
                    case SUB_STATE_READER_TOUCH_BUTTON:
                        setChangeReaderVisible(false, true);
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

}
