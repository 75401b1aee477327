/*
 * Runs the camera-preview screen of the barcode reader: it builds the views, tracks which
 * sub-state the screen is in (idle, scanning, menu, help or reader-change buttons) and sends keys,
 * touches, swipes, soft keys and dialog choices to the matching transition. Barcode decoding is
 * started and cancelled through the reader's CameraManager, and the result arrives in
 * barcodeCallback, which opens error, next-data or completion handling. The fields subState,
 * scanEnabled, active and barcodeDecoded are shared by every handler and together decide whether
 * startRecognition may run. The expected order is enter, then onPreviewReady, whose
 * posted message moves the screen out of STATE_IDLE and starts decoding. Timed or cross-thread
 * work (auto-hide timeouts, soft-key touches, camera and recognition errors) is posted to
 * FinderHandler so it runs on the handler's looper.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import jp.co.welrirel.android.readercamera.ui.ChangeMenuDialog;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.HelpGuide;
import jp.co.welrirel.android.readercamera.ui.ReaderChangeButtons;
import jp.co.welrirel.android.readercamera.ui.ReaderDescription;
import jp.co.welrirel.android.readercamera.ui.SeekBar;
import jp.co.welrirel.android.readercamera.ui.SoftKeyManager;

/**
 * The main Barcode reading state - camera preview with reticle, description, mode selection (OCR, QR, Barcode).
 */
public class BarcodeFinderState implements ReaderState {
    private final String TAG = "StateFinder";

    /**
     *  Reference to the BarcodeReader
     */
    private BarcodeReader reader = null;

    /**
     * Handles tap and scroll gestures on the preview
     */
    private GestureDetector gestureDetector = null;

    /**
     * Generic handler for UI stuff
     */
    private Handler handler = new FinderHandler();

    /**
     * Main finder menu
     */
    private AlertDialog menuDialog = null;
    /**
     * The menu currently on screen. onOrientationChanged and onFontScaleChanged pass it back to
     * openMenu to rebuild the
     * same dialog while subState is STATE_MENU. dismissDialog and dismissMenus reset it to NONE.
     */
    private MenuType menuType = MenuType.NONE;
    /**
     * Maps each row of the main menu list to its action. createMainMenuList writes one entry per
     * string it adds, in the same order, and sets the remaining slots to NONE. The adapter's
     * getView and menuClickListener both look up a row by its list position here, so the array and
     * the shown list must always be rebuilt together.
     */
    private MenuType[] menuItems = new MenuType[]{MenuType.NONE, MenuType.NONE, MenuType.NONE,
            MenuType.NONE, MenuType.NONE, MenuType.NONE};

    /**
     * Secondary, confirmation dialog
     */
    private AlertDialog secondDialog = null;

    /**
     * Debounce of successful barcode recognition (barcode decoded)
     */
    private boolean barcodeDecoded = false;

    /**
     * Visibility toggle of mode selection strip
     */
    private boolean descriptionVisible = false;

    /**
     * Visibility toggle of soft key bar
     */
    private boolean softkeyVisible = false;

    /**
     * Guard flag for multiple initialize events
     */
    private boolean initializing = false;

    /**
     * App visible and focused
     */
    private boolean active = true;

    /**
     * MOBILE_LIGHT menu item eligibility
     */
    private boolean mobileLightSupported = false;    // シャープ端末ランプの有無


    /**
     * Finder states
     * Finder may have several "sub-states", ie: scanning, menu list, etc.
     */
    private final int STATE_IDLE = 0;      // Initial state
    /**
     * Only STATE_SCANNING allows startRecognition to run. The other states either pause decoding
     * (help, change buttons) or only hold it while a dialog is open.
     */
    private final int STATE_SCANNING = 1;  // "live" mode with focus
    private final int STATE_MENU = 2;      // Menu dialog shown
    private final int STATE_HELP = 3;      // Help shown, scanning is stopped
    private final int STATE_CHANGE = 4;    // Change reader buttons shown, scanning is stopped
    /**
     * Starts at STATE_IDLE. It leaves idle when the preview-started message is handled, or earlier
     * through setHelpVisible, openMenu or hiding the change buttons. setChangeButtonVisible
     * deliberately keeps STATE_IDLE when it shows the buttons.
     */
    private int subState = STATE_IDLE;     // current substate


    /**
     * Menu choices
     */
    private enum MenuType { NONE, MAIN, CHANGE, PAUSE, BRIGHTNESS, MOBILE_LIGHT, DATALIST, FLICKER, HELP }

    /**
     * Finder messages for handler
     */
    private final int MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR = 0;
    /**
     * ReaderDescription and ReaderChangeButtons receive these ids together with the handler, so
     * their own timeouts come back here as hide requests.
     */
    private final int MESSAGE_ID_INVISIBLE_DESCRIPTION = 1;
    private final int MESSAGE_ID_INVISIBLE_CHANGEBUTTON = 2;
    /**
     * The handler is also given to SoftKeyManager.create. For this message, arg1 carries the view
     * id of the soft key that was touched.
     */
    private final int MESSAGE_ID_TOUCH_SOFTKEY = 3;
    /**
     * Posted by onPreviewReady and onCameraError so that the work runs on the handler's looper,
     * not on the calling thread.
     */
    private final int MESSAGE_ID_PREVIEW_STARTED = 4;
    private final int MESSAGE_ID_CAMERA_ERROR = 5;
    private final int MESSAGE_ID_RECOGNITION_ERROR = 6;

    /**
     * Timeout value for hiding the brightness bar
     */
    private final int DELAY_MILLIS = 3000;


    /**
     * Brightness bar icons
     */
    private final int[] EXPOSURE_ICONS = {
            R.drawable.ocr_camerasetting_icon_exposure_plus2,
            R.drawable.ocr_camerasetting_icon_exposure_plus1,
            R.drawable.ocr_camerasetting_icon_exposure_0,
            R.drawable.ocr_camerasetting_icon_exposure_minus1,
            R.drawable.ocr_camerasetting_icon_exposure_minus2 };


    /**
     * Placeholder in the "next data" message that is replaced by the progress text
     */
    private final String PLACEHOLDER = "*****";

    /**
     * Progress text "(count/total)" shown in the "next data" message
     */
    private String countText = null;

    /**
     * Reticle views
     */
    private FrameLayout readingLayout = null;      // Reticle frame
    /**
     * Exactly one of these two captions is shown: updateSoftguideKeys picks the scanning caption
     * when scanEnabled is true and the paused caption otherwise.
     */
    private LinearLayout readingTextRecog = null;  // Reticle caption scanning
    private LinearLayout readingTextPause = null;  // Reticle caption "Paused"

    /**
     * Softkey bar views
     */
    private FrameLayout softguideLayout = null;  // Soft guide ("softkey") container

    /**
     * The change-reader soft guide button, with its icon and label. updateSoftguideKeys switches
     * the icon and label between "open" and "close" depending on whether the change buttons are
     * showing.
     */
    private FrameLayout changeButtonFrame = null;  // Change reader soft guide button container
    private ImageButton changeButton = null;       // Change reader soft guide button
    private ImageView changeButtonIcon = null;     // Change reader soft guide icon
    private TextView changeButtonText = null;      // Change reader soft guide label

    /**
     * Menu soft guide button parts. The frame is hidden while the change buttons are shown. The
     * button is the default focus target when no other button was remembered.
     */
    private FrameLayout menuButtonFrame = null;    // Menu soft guide button container
    private ImageButton menuButton = null;         // Menu soft guide button
    private ImageView menuButtonIcon = null;       // Menu soft guide icon
    private TextView menuButtonText = null;        // Menu soft guide label

    /**
     * The close button ends help. The normal and help containers are shown in turn, depending on
     * whether subState is STATE_HELP.
     */
    private ImageButton closeButton = null;        // Close soft guide button
    private FrameLayout softkeyNormal = null;      // Softkey container (during scanning)
    private FrameLayout softkeyHelp = null;        // Softkey container (during help)

    /**
     * Other views
     */
    private ReaderChangeButtons changeButtons = null;  // Reader selection buttons
    /**
     * Created only when the reader is neither in intercept mode nor using a light background, so
     * every use of these two is null-guarded.
     */
    private ReaderDescription descriptionView = null;  // Title and mode selection text (QR Code, OCR, Barcode)
    /**
     * When this bar reports itself visible, it replaces the on-screen soft guide layout, and key
     * presses are first offered to it in onKeyPressed and onKeyUp.
     */
    private SoftKeyManager softkeyBar = null;          // Softkey bar instance
    private SurfaceView surfaceView = null;            // Camera preview container
    private ImageView focusFlame = null;               // "Aiming guide" frame
    /**
     * The container that is shown and hidden for the brightness bar. The bar itself keeps its
     * progress while hidden.
     */
    private LinearLayout brightnessBarBackground = null;
    private SeekBar brightnessBar = null;              // Brightness/camera exposure selection bar
    private ImageView brightnessIcon = null;           // Brightness icon
    private ImageView lightIcon = null;                // Torch icon
    private HelpGuide helpGuide = null;                // Help guide view (text instructions)


    /**
     * Scanner has been enabled
     */
    private boolean scanEnabled = true;

    /**
     * Converts dp value to pixels for this phone (through pixel density).
     */
    private final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    // Scroll tracking for the brightness gesture, last focused soft guide button
    private int scrollStep = 0;
    /**
     * Id of the soft guide button that last gained focus while scanning with no navigation
     * available. updateSoftguideKeys puts focus back on the change button only when this matches
     * its id; otherwise the menu button gets focus.
     */
    private int focusedViewId = 0;
    /**
     * Signed vertical distance of the last accepted scroll step. A sign change against the next
     * distanceY marks a reversal, and zero (its initial value) marks the first scroll.
     */
    private float lastScrollDistance = 0;
    /**
     * Anchor point from which onScroll measures the drag. It restarts at the last position
     * whenever the vertical direction reverses.
     */
    private float scrollOriginX = 0;
    private float scrollOriginY = 0;
    /**
     * Last touch position of an accepted vertical scroll, used as the new anchor when the
     * direction reverses.
     */
    private float lastX = 0;
    private float lastY = 0;

    /**
     * Only stores the reader. No views or listeners are attached until enter runs.
     */
    public BarcodeFinderState(BarcodeReader reader) {
        this.reader = reader;
    }

    /**
     * Change scanner state
     *
     * @param next Next desired state
     */
    private void setSubState(int next) {
        DebugLog.warning(TAG, "changeSubState : now = " + subState + "   next : " + next);
        subState = next;
    }

    /**
     * キャメラモード変更
     *
     * @param mode       変更後のモード
     * @param isGestured ジェスチャー操作の場合 true
     */
    private void changeCameraMode(final int mode, boolean isGestured) {
        // This value is passed as the "from" mode of the transition. The same 0 identifies this
        // screen in getNextActivity and in the getCurrentMode check in autoFocus.
        final int FINDER_MODE = 0;

        DebugLog.warning(TAG, "changeCameraMode : " + mode);

        // Does nothing unless the camera is ready. Only modes 1 to 3 lead to a switch; any other
        // value, including whatever getNextActivity returns for a swipe, is ignored.
        if (reader != null && reader.isCameraReady()) {
            switch (mode) {
                case 1:
                case 2:
                case 3: {
                    // 明るさバー非表示
                    setBrightnessBarVisible(false);
                    // モード変更
                    Intent intent = ReaderCamera.createReaderIntent(reader, mode);
                    // The order is: stop the preview, keep the camera, start the other reader,
                    // play the transition, then finish this screen. If startActivity throws, the
                    // exception is only logged and finishApplication still runs.
                    if (intent != null) {
                        reader.stopPreview();
                        reader.keepCamera();

                        try {
                            reader.startActivity(intent);
                            // フェードアニメーション
                            ReaderCamera.applyTransitionEffect(reader, FINDER_MODE, mode, isGestured);
                        } catch (Exception e) {
                            DebugLog.warning(TAG, "changeCameraMode : " + e.toString());
                        }

                        reader.finishApplication();
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Dismiss menu dialogs
     *
     * @param dialog Dialog
     */
    private void dismissDialog(AlertDialog dialog) {
        // Is dialog valid?
        if (dialog != null) {
            // Dismiss dialog and reset menu state and references
            dialog.dismiss();
            // Both menuDialog and secondDialog are cleared here, whichever dialog was passed in,
            // and the menu type is reset.
            menuType = MenuType.NONE;
            menuDialog = null;
            secondDialog = null;
        }

        // Are we currently in "menu" mode?
        if (subState == STATE_MENU) {
            // Switch to 'scanning' mode
            setSubState(STATE_SCANNING);
        }
    }

    /**
     * Create, and show menu dialog
     * @param type Menu identifier
     */
    private void openMenu(MenuType type) {
        // Every menu type goes through this method. Anything already open is closed first, so at
        // most one menu dialog is tracked in menuDialog.
        DebugLog.warning(TAG, "openMenu : " + type);

        // Close currently active menu if any
        dismissMenus();

        // Create alert dialog now
        menuType = type;

        // Types without a case here (for example NONE, coming back from a resume) create no
        // dialog, yet the code below still switches to STATE_MENU.
        switch (type) {
            case MAIN: {                // Main menu
                // Obtain list of displayable menu items
                String[] menuItems = createMainMenuList();
                // createMainMenuList returns null when a resource lookup fails. The method then
                // leaves without entering STATE_MENU, so the screen stays in whatever state
                // dismissMenus left.
                if (menuItems == null) {
                    menuType = MenuType.NONE;
                    return;
                }

                // Create menu item list
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(reader,
                        R.layout.simple_list_item_1_ex, menuItems) {

                    // Subclass the list adapter to disable items if needed
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Rows are disabled rather than removed, so list positions still line up
                        // with menuItems. menuClickListener ignores clicks on disabled rows.
                        View v = super.getView(position, convertView, parent);

                        // MOBILE_LIGHT is disabled while the camera setting layout is set
                        v.setEnabled(!(BarcodeFinderState.this.menuItems[position] == MenuType.MOBILE_LIGHT
                                && BarcodeFinderState.this.reader.getLightSettings().isLayoutSet()));

                        return v;
                    }
                };

                // Create full menu
                menuDialog = DialogHelper.showListDialog2(reader, R.string.reader_label_menu_title,
                        adapter, true, menuKeyListener, menuClickListener, menuCancelListener, null);
            }
            break;

            case MOBILE_LIGHT: {        // Use add-on mobile light
                // Row 0 is "on" and row 1 is "off", the same indices that lightMenuClickListener
                // maps back. For example, with the torch lit, row 0 is preselected.
                int selected = reader.getLightSettings().isTorchOn() ? 0 : 1;

                // Create dialog
                menuDialog = DialogHelper.showSingleChoiceDialog2(reader, DialogHelper.MenuItem2.MOBILE_LIGHT,
                        selected, true, menuKeyListener, lightMenuClickListener, secondMenuCancelListener, null);
            }
            break;

            case FLICKER: {                // Use flicker/anti-banding menu
                String flickerMode = reader.getLightSettings().getFlickerMode();
                // 50 Hz maps to row 1, 60 Hz to row 2, and anything else (auto included) to row 0.
                // For example, ANTIBANDING_60HZ preselects row 2, and choosing row 2 again applies
                // ANTIBANDING_60HZ.
                int selected = flickerMode.equals(Camera.Parameters.ANTIBANDING_50HZ) ? 1 : (
                        flickerMode.equals(Camera.Parameters.ANTIBANDING_60HZ) ? 2 : 0);

                // Create flicker menu
                menuDialog = DialogHelper.showSingleChoiceDialog2(reader, DialogHelper.MenuItem2.ANTI_FLICKER,
                        selected, true, menuKeyListener, flickerMenuClickListener, secondMenuCancelListener, null);
            }
            break;

            // Rows 1 to 3 of this dialog switch reader through changeReaderClickListener.
            // Cancelling it returns to the main menu.
            case CHANGE: {                // Change reader
                // Create menu
                menuDialog = ChangeMenuDialog.create(reader, 0, menuKeyListener, changeReaderClickListener, secondMenuCancelListener);
            }
            break;

            default:
                break;
        }

        // Change currently visible menu
        setBrightnessBarVisible(false);
        // The sub-state must become STATE_MENU before the change buttons are hidden.
        // setChangeButtonVisible moves STATE_IDLE or STATE_CHANGE to scanning and restarts
        // decoding, but it leaves STATE_MENU alone.
        setSubState(STATE_MENU);
        setDescriptionVisible(false, false);
        setChangeButtonVisible(false, false);
    }

    // Menu dialog listeners

    private DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログをキャンセルした時に呼ばれる
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "MenuCancelListener");

            // Every dialog interaction resets the reader's idle timer before doing anything else.
            reader.resetIdleTimer();

            // Dismiss menu immediately
            dismissDialog((AlertDialog) dialog);
        }
    };

    /**
     * Handles the torch on/off choice. It also updates the on-screen light icon, which showFinder
     * otherwise sets from the settings.
     */
    private DialogInterface.OnClickListener lightMenuClickListener = new DialogInterface.OnClickListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログの項目をクリックした時に呼ばれる
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "LightMenuClickListener");

            reader.resetIdleTimer();

            // While the camera setting layout is set, the choice is ignored but the dialog still
            // closes. An index other than 0 or 1 returns early and leaves the dialog open.
            if (!reader.getLightSettings().isLayoutSet()) {
                switch (which) {
                    // On
                    case 0:
                        reader.getLightSettings().setLight(true);
                        lightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_on);
                        lightIcon.setVisibility(View.VISIBLE);
                        break;

                    // Off
                    case 1:
                        reader.getLightSettings().setLight(false);
                        // INVISIBLE rather than GONE keeps the icon's space in the layout.
                        lightIcon.setVisibility(View.INVISIBLE);
                        break;

                    default:
                        return;
                }
            }

            dismissDialog((AlertDialog) dialog);
        }
    };

    /**
     * Converts the chosen row back into an anti-banding constant, using the same indices openMenu
     * used to preselect it.
     */
    private DialogInterface.OnClickListener flickerMenuClickListener = new DialogInterface.OnClickListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログの項目をクリックした時に呼ばれる
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "FlickerMenuClickListener");

            reader.resetIdleTimer();

            // Determine which flicker mode to use
            String flickerMode;
            switch (which) {
                // AUTO
                case 0:
                    flickerMode = Camera.Parameters.ANTIBANDING_AUTO;
                    break;

                // 50Hz
                case 1:
                    flickerMode = Camera.Parameters.ANTIBANDING_50HZ;
                    break;

                // 60Hz
                case 2:
                    flickerMode = Camera.Parameters.ANTIBANDING_60HZ;
                    break;

                default:
                    return;
            }

            // The dialog is dismissed (returning to scanning) before the new flicker mode is
            // handed to the light settings.
            dismissDialog((AlertDialog) dialog);
            reader.getLightSettings().setFlicker(flickerMode);
        }
    };

    /**
     * Handles the reader-change dialog. Its row positions are passed straight to changeCameraMode
     * as target modes.
     */
    private AdapterView.OnItemClickListener changeReaderClickListener = new AdapterView.OnItemClickListener() {
        /**
         * {@inheritDoc} <br>
         * <dt><b>機能概要 : </b></dt> <dd>アイテム選択時に呼ばれるメソッド</dd>
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.warning(TAG, "mChangeReaderClickListener : position = " + position);
            reader.resetIdleTimer();

            // The menu is dismissed first, so the sub-state is back to scanning before the
            // activity switch. Row 0, or any row outside 1 to 3, only closes the dialog.
            if (view.isEnabled()) {
                dismissDialog(menuDialog);
                switch (position) {
                    case 1:
                    case 2:
                    case 3:
                        changeCameraMode(position, false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Returning true consumes the key inside the dialog. MENU is swallowed on key-down, and on
     * key-up it closes the dialog only when that dialog is the tracked menuDialog. SEARCH is
     * swallowed on key-up. Volume and camera keys are swallowed on every action.
     */
    private DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログのキーイベントを検出した時に呼ばれる
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "MenuKeyListener");

            boolean result = false;
            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                reader.resetIdleTimer();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        result = true;
                        break;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU: {
                        // アラートダイアログを閉じる
                        if ((dialog == menuDialog)) {
                            dismissDialog(menuDialog);
                            result = true;
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                }
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_CAMERA:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }
    };

    /**
     * Used by the light, flicker and change submenus. Cancelling one of them reopens the main menu
     * instead of closing everything; openMenu dismisses the submenu first because it is the
     * current menuDialog.
     */
    private DialogInterface.OnCancelListener secondMenuCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログをキャンセルした時に呼ばれる
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "SecondMenuCancelListener");

            reader.resetIdleTimer();

            // Open main menu
            openMenu(MenuType.MAIN);
        }
    };

    private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        /**
         * {@inheritDoc} <br>
         * Item clicked
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.warning(TAG, "MenuClickListener : position = " + position);

            reader.resetIdleTimer();

            // Is enabled and valid
            if (view.isEnabled()) {
                // Hide menu
                dismissDialog(menuDialog);

                // The clicked position indexes menuItems, which was filled by the
                // createMainMenuList call that built this very list.
                switch (menuItems[position]) {

                    case CHANGE:           // Change reader item?
                        openMenu(MenuType.CHANGE);
                        break;

                    // Toggles scanning. For example, with scanEnabled true the flag becomes false
                    // and decoding is cancelled. The next main menu then lists the rescan entry
                    // instead of pause, because createMainMenuList picks the entry from
                    // scanEnabled.
                    case PAUSE:          // Pause or rescan item?
                    {
                        // switch between rescan and pause camera accordingly
                        if (scanEnabled) {
                            scanEnabled = false;
                            cancelRecognition();       // Cancel recognition process
                        } else {
                            scanEnabled = true;
                            startRecognition();
                        }
                        dismissDialog(menuDialog);
                        updateSoftguideKeys();
                    }
                    break;

                    case BRIGHTNESS:       // brightness menu item?
                        // The menu was already dismissed, so the sub-state is scanning when the
                        // bar appears and starts its three-second auto-hide.
                        setBrightnessBarVisible(true);  // Display brightness bar
                        break;

                    case MOBILE_LIGHT:     // MOBILE_LIGHT menu item?
                        // Valid to display light menu?
                        if (!reader.getLightSettings().isLayoutSet()) {
                            openMenu(MenuType.MOBILE_LIGHT);   // Open mobile light menu
                        }
                        break;

                    case DATALIST:           // Show results as a list
                        // Hands control to the reader's other mode; the mode number is passed
                        // through unchanged.
                        reader.switchMode(2);
                        break;

                    case FLICKER:           // Flicker menu selected?
                        openMenu(MenuType.FLICKER);
                        break;

                    case HELP:              // Show help selected?
                        setHelpVisible(true);
                        break;

                    case NONE:
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    };


    //--- "Soft Guide" buttons ---

    private View.OnClickListener softguideClickListener = new View.OnClickListener() {
        // Shared by the menu, change and close soft guide buttons, which are told apart by view
        // id.
        @Override
        public void onClick(View view) {
            DebugLog.warning(TAG, "SoftguideClickListener");

            reader.resetIdleTimer();
            // Clears the reader's key state so a half-handled hardware key does not carry over
            // after a touch on a soft guide button.
            reader.resetKeyState();

            if (view != null) {
                switch (view.getId()) {
                    // Acts as a toggle: from scanning it shows the change buttons, and from the
                    // change state it hides them. In other sub-states the press is ignored.
                    case R.id.reader_change_button: // Change reader button
                        switch (subState) {
                            // Show change reader buttons
                            case STATE_SCANNING:
                                setChangeButtonVisible(true, true);
                                break;

                            // Hide change reader buttons
                            case STATE_CHANGE:
                                setChangeButtonVisible(false, true);
                                break;

                            default:
                                break;
                        }
                        break;

                    case R.id.menu_button: // APP MENU is opened
                        openMenu(MenuType.MAIN);
                        break;

                    case R.id.close_button:         // Close help
                        setHelpVisible(false);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Touch normally does not move focus. Requesting it on ACTION_DOWN lets focusChangeListener
     * record the touched button.
     */
    private View.OnTouchListener softguideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            DebugLog.warning(TAG, "SoftguideTouchListener");

            if (view != null && event != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                }
            }

            // Returning false lets the click still reach softguideClickListener.
            return false;
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            DebugLog.warning(TAG, "SoftguideFocusChangeListener : " + b);

            // Remembers the button only when focus is gained, navigation is unavailable and the
            // screen is scanning. updateSoftguideKeys later restores focus from this id.
            if (view != null && b) {
                if (!reader.isNavigationAvailable()) {
                    if (subState == STATE_SCANNING) {
                        focusedViewId = view.getId();
                    }
                }
            }
        }
    };


    /**
     * Handles taps on the reader selection buttons themselves. The soft key handler also calls it
     * directly, with the focused child, for the center key.
     */
    private View.OnClickListener changeButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.warning(TAG, "ChangeButtonsClickListener");

            if (view != null && reader != null && changeButtons != null) {
                reader.resetKeyState();

                if (reader.isCameraReady()) {
                    // getClickButtonId turns the tapped view's id into 0 (close) or 1 to 3 (target
                    // reader).
                    int buttonId = changeButtons.getClickButtonId(view.getId());
                    switch (buttonId) {
                        case 0:       // Hide change reader buttons
                            setChangeButtonVisible(false, true);
                            break;

                        case 1:
                        case 2:
                        case 3:
                            // Change camera mode
                            changeButtons.stopTimer();
                            setDescriptionVisible(false, false);
                            changeCameraMode(buttonId, false);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Update mode description TextView
     *
     * @param visible  Visibility toggle
     * @param sendFlag Delayed execution flag
     */
    private void setDescriptionVisible(boolean visible, boolean sendFlag) {
        // sendFlag is passed on to ReaderDescription.setVisible, which decides any delayed hiding
        // itself.
        DebugLog.warning(TAG, "setDescriptionVisible : " + visible);

        if (descriptionView != null) {
            // Stores what the view reports as its resulting visibility, not the requested value.
            // onOrientationChanged re-shows the description from this flag.
            descriptionVisible = descriptionView.setVisible(visible, sendFlag);
        }
    }

    /**
     * Update change buttons visibility
     *
     * @param visible  Visibility toggle
     * @param sendFlag Auto-delayed execution flag
     */
    private void setChangeButtonVisible(boolean visible, boolean sendFlag) {
        // The change buttons pause decoding while shown, and hiding them resumes it. This method
        // therefore also drives the sub-state.
        DebugLog.warning(TAG, "setChangeButtonVisible : " + visible);

        if (changeButtons != null) {
            // True means the buttons are now visible: hide the brightness bar, enter STATE_CHANGE
            // (unless still idle, as during enter) and cancel decoding. Otherwise, if
            // the state was idle or change, switch to scanning and try to start decoding. From
            // STATE_MENU or STATE_HELP the sub-state is left as it is.
            if (changeButtons.setVisible(visible, sendFlag)) {
                setBrightnessBarVisible(false); // Hide brightness bar

                if (subState != STATE_IDLE) {
                    setSubState(STATE_CHANGE); // Show change buttons
                }

                cancelRecognition();            // Cancel barcode decoding (auto-pause)
            } else if (subState == STATE_IDLE || subState == STATE_CHANGE) {
                setSubState(STATE_SCANNING);       // Switch to scanning mode
                startRecognition();             // Start barcode decoding
            }

            // Runs after every call, whatever the result, so soft key labels and focus follow the
            // new state.
            updateSoftguideKeys();      // Update soft key descriptions and focus elements
        }
    }

    /**
     * Display and auto-hide (timeout) the manual exposure adjustment bar
     * @param visible Should the brightness bar be shown
     */
    private void setBrightnessBarVisible(boolean visible) {
        DebugLog.warning(TAG, "setBrightnessBarVisible : visible = " + visible);

        // Stop timeout now
        handler.removeMessages(MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR);

        int visibility = View.INVISIBLE;
        if (visible) {
            // Hide other elements now
            setDescriptionVisible(false, false);
            // Showing the bar hides the description and the change buttons. If the screen was in
            // STATE_CHANGE, this also returns it to scanning.
            setChangeButtonVisible(false, false);

            // Show for a few seconds
            handler.sendEmptyMessageDelayed(MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR, DELAY_MILLIS);
            visibility = View.VISIBLE;
        }

        // Only the background container is toggled; the bar's progress and the exposure icon are
        // unchanged.
        if (brightnessBarBackground != null) {
            brightnessBarBackground.setVisibility(visibility);
        }
    }

    /**
     * Show context help pane
     *
     * @param visible Whether the help pane should be displayed or not
     */
    private void setHelpVisible(boolean visible) {
        // helpGuide.setVisible reports whether help is now shown. helpGuide exists only after
        // enter has run.
        DebugLog.warning(TAG, "setHelpVisible");

        if (helpGuide.setVisible(visible)) {
            // The keyboard shortcut list is shown only when navigation is unavailable, matching
            // the rule used for soft key focus.
            helpGuide.setKeyboardListVisible(!reader.isNavigationAvailable());

            setBrightnessBarVisible(false);
            setDescriptionVisible(false, false);
            setChangeButtonVisible(false, false);
            // This comes after the hide calls because hiding the change buttons from STATE_CHANGE
            // restarts decoding. Cancelling here stops it again before entering STATE_HELP.
            cancelRecognition();
            setSubState(STATE_HELP);            // Switch to help substate

            // Register callback for help button
            Button OKButton = (Button) reader.findViewById(R.id.help_OK_button);
            // A fresh listener is attached each time help opens. The OK button returns to scanning
            // and refreshes the soft keys.
            OKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helpGuide.setVisible(false); // Dismiss help
                    setSubState(STATE_SCANNING);             // Switch to scanning substate
                    startRecognition();
                    updateSoftguideKeys();
                }
            });
        } else {
            // Leaving help always returns to scanning. Decoding restarts only if the user had not
            // paused it.
            setSubState(STATE_SCANNING);
            if (scanEnabled) {
                startRecognition();
            }
        }

        updateSoftguideKeys();
    }

    /**
     * Check whether any recognition processes are active
     * @return Whether barcode decoding is active or not
     */
    private boolean isRecognizing() {
        // Returns false when the reader has no camera manager, so callers treat a missing manager
        // as "not recognizing".
        boolean ret = false;

        CameraManager cameraManager = reader.getCameraManager();
        if (cameraManager != null) {
            ret = cameraManager.isRecognitionExecute();

            DebugLog.warning(TAG, "isRecognition : " + ret);
        }

        return ret;
    }

    /**
     * Autofocus callback
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Auto-focus routine complete
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Focus completion is only logged. Nothing waits on the result.
            DebugLog.warning(TAG, "AutoFocusCallback : " + success);
        }
    };

    /**
     * Focus the camera
     */
    private void autoFocus() {
        // Focuses only when the reader's current mode is 0 (this finder), a camera exists and its
        // manager reports the preview as running.
        if (reader.getCurrentMode() == reader.MODE_PREVIEW) {
            Camera camera = reader.getCamera();
            if (camera != null) {
                CameraManager manager = reader.getCameraManager();
                if (manager != null && manager.previewEnabled()) {
                    // Hide brightness slider
                    setBrightnessBarVisible(false);

                    // Focus and set callback
                    //noinspection deprecation
                    camera.autoFocus(autoFocusCallback);
                    DebugLog.warning(TAG, "autoFocus");
                }
            }
        }
    }

    /**
     * Builds the main menu entries.<br> リーダーモードに従ってメニューを生成する。
     */
    private String[] createMainMenuList() {
        // Reads the ordered list of menu string ids from the resource array and keeps the ones
        // whose conditions hold now, storing each action in menuItems at the same index as its
        // label. For example, with scanEnabled false and the array [pause, rescan, help], the
        // result is labels [rescan, help] and menuItems [PAUSE, HELP, NONE, NONE, NONE, NONE]. Any
        // resource failure returns null.
        String[] result = null;

        DebugLog.warning(TAG, "createMainMenuList");

        TypedArray typedArray;
        try {
            // BARCODE modeのメニュー一覧を取得
            typedArray = reader.getResources().obtainTypedArray(R.array.reader_menu_barcode_finder);
        } catch (Exception e) {
            DebugLog.warning(TAG, "createMainMenuList : " + e.toString());
            return result;
        }

        int resCount = typedArray.length();
        ArrayList<String> tmpMenuList = new ArrayList<String>();
        int settingsNum = 0;

        // settingsNum counts only the accepted entries, so it is both the next list position and
        // the next menuItems slot.
        for (int resourceId, i = 0; i < resCount; i++) {
            resourceId = typedArray.getResourceId(i, 0);
            boolean isAdd = false;

            switch (resourceId) {
                case R.string.reader_label_switch: {
                    // The change entry needs intercept mode off and the light background on,
                    // exactly as written here.
                    if (!reader.isInterceptMode() && reader.isLightBackground()) {
                        menuItems[settingsNum++] = MenuType.CHANGE;
                        isAdd = true;
                    }
                    break;
                }
                case R.string.reader_label_help: { // ヘルプ
                    menuItems[settingsNum++] = MenuType.HELP;
                    isAdd = true;
                    break;
                }

                // mobileLightSupported is set from hasFlash when the preview first starts, so
                // menus opened before that point never include this entry.
                case R.string.reader_label_mobile_light: {                // シャープ端末ランプ
                    // シャープ端末ランプが有効であれば、追加
                    if (mobileLightSupported) {
                        menuItems[settingsNum++] = MenuType.MOBILE_LIGHT;
                        isAdd = true;
                    }

                    break;
                }

                // Listed only when a camera is open and DeviceFeatures reports anti-banding
                // support in its parameters.
                case R.string.reader_label_anti_flicker: // フリッカー防止選択メニュー
                {
                    // Camera supports anti flicker?
                    if (reader.getCamera() != null && DeviceFeatures.supportsAntibanding(reader.getCamera().getParameters())) {
                        menuItems[settingsNum++] = MenuType.FLICKER;
                        isAdd = true;
                    }
                }
                break;

                case R.string.reader_label_brightness: // 明るさメニュー
                {
                    // The brightness entry follows the same isBarcodeModeSupported check that
                    // gates the scroll gesture and the exposure icon.
                    if (reader.isBarcodeModeSupported()) {
                        menuItems[settingsNum++] = MenuType.BRIGHTNESS;
                        isAdd = true;
                    }
                }
                break;

                // Pause and rescan both map to PAUSE but are mutually exclusive on scanEnabled, so
                // the list shows exactly one of the two labels.
                case R.string.reader_label_softguide_pause: // PAUSE -> Disable reading
                {
                    // Currently enabled?
                    if (scanEnabled) {
                        menuItems[settingsNum++] = MenuType.PAUSE;
                        isAdd = true;
                    }
                }
                break;

                case R.string.reader_label_softguide_rescan: // RESCAN -> Enable recognition
                {
                    if (!scanEnabled) {
                        menuItems[settingsNum++] = MenuType.PAUSE;
                        isAdd = true;
                    }
                }
                break;

                // The data list entry is hidden in intercept mode.
                case R.string.reader_label_confirm_data: // Data list
                {
                    if (!reader.isInterceptMode()) {
                        menuItems[settingsNum++] = MenuType.DATALIST;
                        isAdd = true;
                    }
                }
                break;

                default:
                    break;
            }

            // The label is looked up after menuItems has already been written. A failing lookup
            // returns null with the slots up to this point already overwritten.
            if (isAdd) {
                // 新規登録
                try {
                    String menuString = reader.getResources().getString(resourceId);
                    tmpMenuList.add(menuString);
                } catch (Exception e) {
                    DebugLog.warning(TAG, "createMainMenuList : " + e.toString());
                    typedArray.recycle();
                    return result;
                }
            }
        }

        typedArray.recycle();

        // Fill invalid menu with NONE items
        for (int i = settingsNum; i < menuItems.length; i++) {
            // Clears the slots past the last accepted entry, so positions from an earlier, longer
            // menu cannot map to stale actions.
            menuItems[i] = MenuType.NONE;
        }

        // メニュー表示用の配列に成功時のみ変換する
        try {
            // An empty list gives an empty array, not null, so openMenu still opens a dialog with
            // no rows.
            result = tmpMenuList.toArray(new String[0]);
        } catch (Exception e) {
            DebugLog.warning(TAG, "createMainMenuList : " + e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Dismiss/close menu dialogs, no matter the order
     */
    private void dismissMenus() {
        // Unlike dismissDialog, this closes both dialogs independently and never restarts
        // decoding. It only drops STATE_MENU back to scanning.
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
            menuType = MenuType.NONE;
        }

        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
        if (subState == STATE_MENU) {
            setSubState(STATE_SCANNING);
        }
    }

    /**
     * ソフトキーの表示・非表示切り替えを行う
     */
    private void updateSoftguideKeys() {
        // Works out icons, labels, visibilities and hardware soft key ids from subState,
        // scanEnabled, intercept/light-background mode, navigation and orientation. It then
        // applies either the hardware soft key bar or the on-screen soft guide, never both. The
        // defaults declared below are the scanning layout.
        DebugLog.warning(TAG, "setSoftguideKey : " + subState);

        int normalVisibility = View.VISIBLE;
        int helpVisibility = View.INVISIBLE;

        int menuFrameVisibility = View.VISIBLE;

        int changeFrameVisibility = View.VISIBLE;

        int readingVisibility = View.VISIBLE;
        int recogVisibility = View.VISIBLE;
        int pauseVisibility = View.VISIBLE;

        int changeIcon = R.drawable.ic_guide_app_change_open;
        int changeText = R.string.reader_label_softguide_switch;

        SoftKeyManager.SoftKeyId leftId = SoftKeyManager.SoftKeyId.PAUSE;
        SoftKeyManager.SoftKeyId centerId = SoftKeyManager.SoftKeyId.NONE;
        SoftKeyManager.SoftKeyId rightId = SoftKeyManager.SoftKeyId.CHANGE;

        // Without navigation, soft guide buttons take focus and the hardware soft key bar may be
        // used. With navigation, neither happens.
        boolean enable = !reader.isNavigationAvailable();
        View defaultFocusedView = menuButton;

        switch (subState) {
            case STATE_IDLE:
            // In idle and change states the reticle and menu frame are hidden, and the change
            // button shows its close icon and label. The center key is offered only in
            // STATE_CHANGE, where it clicks the focused reader button.
            case STATE_CHANGE: {
                // Change buttons shown
                helpVisibility = View.GONE;
                readingVisibility = View.INVISIBLE;
                menuFrameVisibility = View.INVISIBLE;
                changeIcon = R.drawable.ic_guide_app_change_close;
                changeText = R.string.reader_label_softguide_close;

                leftId = SoftKeyManager.SoftKeyId.NONE;
                rightId = SoftKeyManager.SoftKeyId.CLOSE;
                if (subState == STATE_CHANGE) {
                    centerId = SoftKeyManager.SoftKeyId.CENTER;
                }

                defaultFocusedView = null; // No default focused view
            }
            break;

            case STATE_SCANNING:
            case STATE_MENU: {
                helpVisibility = View.GONE;

                // Only logs the recognition state
                if (subState == STATE_SCANNING) {
                    // The result is ignored; the call only writes the recognition state to the
                    // log.
                    isRecognizing();
                }

                // Focus goes to the change button only if it was the last focused button;
                // otherwise it stays on the menu button.
                if (changeButton != null && focusedViewId == changeButton.getId()) {
                    defaultFocusedView = changeButton;
                }
            }
            break;

            case STATE_HELP: {
                // Help hides the normal container and shows the help container, whose close button
                // takes focus and whose left soft key closes help.
                normalVisibility = View.GONE;
                defaultFocusedView = closeButton;

                leftId = SoftKeyManager.SoftKeyId.CLOSE;
                rightId = SoftKeyManager.SoftKeyId.NONE;
            }
            break;

            default:
                break;
        }

        // Set visibility of recognition and pause captions
        if (scanEnabled) {
            // The caption follows scanEnabled in every sub-state, not only while scanning.
            pauseVisibility = View.GONE;
        } else {
            recogVisibility = View.GONE;
        }

        // In these modes the change frame and the right soft key are removed in every sub-state.
        // This includes idle and change, where the right key would otherwise be CLOSE.
        if (reader.isInterceptMode() || reader.isLightBackground()) {
            changeFrameVisibility = View.INVISIBLE;
            rightId = SoftKeyManager.SoftKeyId.NONE;
        }

        // Set softkey visibility
        if (softkeyBar != null) {
            boolean softkeyEnabled;
            // The hardware bar is used only with focus enabled and an orientation value of 1.
            // softkeyVisible takes the bar's own report and gates key routing in onKeyPressed and
            // onKeyUp.
            if (enable && reader.getOrientation() == 1) {
                softkeyBar.setSoftKeyIds(leftId, centerId, rightId);
                softkeyEnabled = true;
            } else {
                softkeyEnabled = false;
            }
            softkeyVisible = softkeyBar.setVisible(softkeyEnabled);
        }

        // Update layout visibilities
        if (softguideLayout != null) {
            // When the hardware bar is shown, the on-screen guide is hidden and none of its
            // children are updated.
            if (softkeyVisible) {
                softguideLayout.setVisibility(View.INVISIBLE);
            } else {
                softguideLayout.setVisibility(View.VISIBLE);

                if (softkeyNormal != null) {
                    softkeyNormal.setVisibility(normalVisibility);
                }

                if (softkeyHelp != null) {
                    softkeyHelp.setVisibility(helpVisibility);
                }

                if (menuButton != null) {
                    menuButton.setFocusable(enable);
                    menuButton.setFocusableInTouchMode(enable);
                }

                // "MENU" item button frame (not the button icon itself)
                if (menuButtonFrame != null) {
                    menuButtonFrame.setVisibility(menuFrameVisibility);
                }

                if (menuButtonIcon != null) {
                    menuButtonIcon.setImageResource(R.drawable.ic_guide_menu);
                }

                if (menuButtonText != null) {
                    menuButtonText.setText(R.string.reader_label_menu_title);
                }

                if (changeButton != null) {
                    changeButton.setFocusable(enable);
                    changeButton.setFocusableInTouchMode(enable);
                }

                if (changeButtonFrame != null) {
                    changeButtonFrame.setVisibility(changeFrameVisibility);
                }

                // "CHANGE" button icon
                if (changeButtonIcon != null) {
                    changeButtonIcon.setImageResource(changeIcon);
                }

                // "CHANGE" button text
                if (changeButtonText != null) {
                    changeButtonText.setText(changeText);
                }

                if (closeButton != null) {
                    closeButton.setFocusable(enable);
                    closeButton.setFocusableInTouchMode(enable);
                }

                // Reticle views
                if (readingLayout != null) {
                    readingLayout.setVisibility(readingVisibility);
                }

                if (readingTextRecog != null) {
                    readingTextRecog.setVisibility(recogVisibility);
                }

                if (readingTextPause != null) {
                    readingTextPause.setVisibility(pauseVisibility);
                }

                // Default focus
                if (enable && defaultFocusedView != null) {
                    // The focus request comes last, after visibility changes, so the target is not
                    // hidden by a later step.
                    defaultFocusedView.requestFocus();
                }
            }
        }
    }

    /**
     * Hide certain finder elements
     */
    private void hideFinderViews() {
        // Hides the preview surface and the whole finder layout. Used when stopping, on an
        // explicit hide request and after camera or recognition errors.
        if (reader != null) {
            if (surfaceView != null) {
                surfaceView.setVisibility(View.GONE);
            }

            RelativeLayout parentLayout = (RelativeLayout) reader.findViewById(R.id.BarcodeFinderScreen);
            if (parentLayout != null) {
                parentLayout.setVisibility(View.GONE);
            }
        }
    }

    private View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            DebugLog.warning(TAG, "SurfaceTouchListener");

            if (view != null && event != null) {
                // In STATE_CHANGE, lifting the finger hides the description and buttons (moving to
                // scanning), and the same touch is then fed to the gesture detector. In other
                // sub-states the touch is not consumed.
                switch (subState) {
                    case STATE_CHANGE:
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            setDescriptionVisible(false, false);
                            setChangeButtonVisible(false, false);
                        }
                        // falls through

                    case STATE_SCANNING:
                        // Pass the touch on to the gesture detector
                        if (gestureDetector != null) {
                            gestureDetector.onTouchEvent(event);
                            return true;
                        }
                        break;

                    default:
                        break;
                }
            }

            return false;
        }
    };

    //--- Brightness seekbar callback ---
    private SeekBar.SeekBarChangeListener brightnessListener = new SeekBar.SeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancel timeout
            DebugLog.warning(TAG, "SeekBarChangeListener : onStartTrackingTouch");
            // The bar stays on screen while the user drags it. onStopTrackingTouch re-arms the
            // same timeout.
            handler.removeMessages(MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean sendFlag) {
            // Set new camera exposure
            DebugLog.warning(TAG, "SeekBarChangeListener : onProgressChanged");

            reader.resetIdleTimer();

            // The bar's maximum is 4, so progress 0 to 4 indexes the five icons, from plus two
            // down to minus two. For example, progress 3 shows the minus-one icon. Out-of-range
            // values change nothing.
            if (progress >= 0 && progress < EXPOSURE_ICONS.length) {
                if (seekBar == brightnessBar) {
                    // Only the brightness bar writes the exposure setting. The icon is updated for
                    // any bar reporting an in-range value.
                    reader.getLightSettings().setBrightness(progress);
                }

                brightnessIcon.setImageResource(EXPOSURE_ICONS[progress]); // Set matching icon
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reset timeout
            DebugLog.warning(TAG, "SeekBarChangeListener : onStopTrackinTouch");
            // Restarts the three-second auto-hide once the finger leaves the bar.
            handler.sendEmptyMessageDelayed(MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR, DELAY_MILLIS);
        }
    };

    /**
     * Gesture listener
     * Handles finder-based swipe actions
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            DebugLog.warning(TAG, "GestureListener : onDown");
            // A new drag measures its brightness steps from its own down point.
            lastScrollDistance = 0;
            scrollStep = 0;

            // Reports the down event as handled only while scanning.
            return subState == STATE_SCANNING;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DebugLog.warning(TAG, "GestureListener : onSingleTapConfirmed");

            // A tap toggles focus mode. Continuous becomes auto plus one immediate focus when
            // scanning; auto becomes continuous again. Any other focus mode is left as it is.
            Camera camera = reader.getCamera();
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); // Auto focus
                    camera.setParameters(parameters);

                    // Focus once immediately
                    if (subState == STATE_SCANNING) {
                        reader.resetIdleTimer();
                        autoFocus();
                        // Returns true only for the continuous-to-auto switch made while scanning;
                        // every other path reports the tap as unhandled.
                        return true; // Tap consumed
                    }
                } else if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); // Continuous focus
                    camera.setParameters(parameters);
                }
            }

            return false; // Tap was unhandled
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DebugLog.warning(TAG, "GestureListener : onFling");

            // Swipes switch reader only outside intercept and light-background modes, and only
            // from the scanning or change state.
            if (e1 != null && e2 != null) {
                // Is gesture allowed in current state?
                if (!reader.isInterceptMode() && !reader.isLightBackground()) {
                    // Determine which reader the swipe switches to
                    switch (subState) {
                        case STATE_SCANNING:
                        case STATE_CHANGE: {
                            // getNextActivity turns the swipe into a target mode relative to this
                            // screen's index 0. changeCameraMode then ignores targets outside 1 to
                            // 3.
                            int next = ReaderCamera.getNextActivity(reader, 0, e1, e2);
                            changeCameraMode(next, true);
                        }
                        break;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            DebugLog.warning(TAG, "GestureListener : onScroll");

            boolean result = false;
            // Vertical drags step the exposure bar one notch at a time. The drag is measured from
            // an anchor point, and a step is taken only when the distance crosses into a new band.
            if (e1 != null && e2 != null && reader.isBarcodeModeSupported()) {
                switch (subState) {
                    case STATE_SCANNING:
                    case STATE_CHANGE: {
                        // 一度目と方向が異なる場合は初期化
                        if (lastScrollDistance * distanceY < 0) {
                            scrollOriginX = lastX;
                            scrollOriginY = lastY;
                            scrollStep = 0;
                        }
                        // 初回・アクティビティ復活時は初期化
                        else if (lastScrollDistance == 0) {
                            // スクロール開始位置を取得
                            scrollOriginX = e1.getX();
                            scrollOriginY = e1.getY();
                        }

                        // Both differences are measured from the anchor, not from the previous
                        // event, so the band number grows with total travel.
                        int diffX = (int) (e2.getX() - scrollOriginX);
                        int diffY = (int) (e2.getY() - scrollOriginY);

                        // 垂直方向の距離が水平方向の距離を超えた場合
                        if (Math.abs(diffX) <= Math.abs(diffY)) {
                            // 垂直方向の移動量を、一定間隔ごとに切り捨て
                            int y = (int) (diffY / DENSITY);
                            // Band size is a quarter of the preview height in dp, minus 10. For
                            // example, with density 2 and an 1600 px tall preview this is 800/4−10
                            // = 190 dp; a 400 px drag is 200 dp, which gives band 1.
                            y = Math.abs(y / ((int) (surfaceView.getHeight() / DENSITY / 4.f) - 10));

                            // 前回と段数が異なる場合は、1段ずつ移動
                            if (y != scrollStep) {
                                // Only one notch is moved per change of band, however many bands
                                // were crossed.
                                scrollStep = y;

                                // 明るさ変更バーを表示
                                setBrightnessBarVisible(true);

                                // 明るさ変更バーを上下させる
                                y = brightnessBar.getProgress();
                                // A positive distanceY means the finger moved up. Progress then
                                // goes down, towards index 0, the plus-two exposure icon. For
                                // example, progress 2 becomes 1.
                                y += distanceY >= 0 ? -1 : 1;
                                brightnessBar.setProgress(y);
                            }

                            lastScrollDistance = distanceY;
                            lastX = e2.getX();
                            lastY = e2.getY();
                            // The event is reported as handled only for vertical drags. Mostly
                            // horizontal moves return false, so a fling can still switch reader.
                            result = true;
                        }
                    }
                    break;

                    default:
                        break;
                }
            }

            // 画面の上下スクロールのみ、処理する
            return result;
        }
    };

    /**
     * Restarts recognition after an error or "next data" dialog
     */
    private DialogInterface.OnClickListener recognitionClickListener = new DialogInterface.OnClickListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログの項目をクリックした時に呼ばれる
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Tied to the error dialog, to the continue choice of the next-data dialog and to the
            // stay choice of the exit question. In each case decoding resumes once the dialog
            // closes.
            DebugLog.warning(TAG, "RecognitionClickListener");

            reader.resetIdleTimer();

            // アラートダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // 再度認識開始
            startRecognition();
        }
    };
    /**
     * Cancelling these dialogs behaves the same as choosing their button: close, then resume
     * decoding.
     */
    private DialogInterface.OnCancelListener recognitionCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログをキャンセルした時に呼ばれる
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "RecognitionCancelListener");

            reader.resetIdleTimer();

            // アラートダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // 再度認識開始
            startRecognition();
        }
    };

    // アプリ終了ダイアログ リスナ
    private DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログの項目をクリックした時に呼ばれる
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Either answer to the fatal-error dialog, or the confirming answer to the exit
            // question, finishes the application.
            DebugLog.warning(TAG, "FinishClickListener");

            reader.finishApplication();
        }

    };
    private DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {
        /**
         * {@inheritDoc} <br>
         * 表示しているアラートダイアログをキャンセルした時に呼ばれる
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "FinishCancelListener");

            reader.finishApplication();
        }
    };

    // データクリア用ダイアログ リスナ
    private DialogInterface.OnClickListener clearDataClickListener = new DialogInterface.OnClickListener() {
        // Confirms the release of stored data: the result store is reset, the camera manager's
        // barcode entry is cleared and decoding starts again from scratch.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "ClearDataClickListener");

            reader.resetIdleTimer();

            // ダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // ResultStoreの解放を行う
            reader.getResultStore().reset();

            // バーコードエントリをクリアする
            CameraManager cm = reader.getCameraManager();
            if (cm != null) {
                cm.clearBarcode();
            }

            // 再度解析開始する
            startRecognition();
        }
    };

    // 「次のデータ」ダイアログ リスナ
    private DialogInterface.OnClickListener readNextClickListener = new DialogInterface.OnClickListener() {
        // Returns from the release question to the next-data dialog. The total passed is 0, so
        // countText keeps the progress text built by the last real result.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "ReadNextDataClickListener");

            reader.resetIdleTimer();

            // ダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // 次のデータダイアログを表示する
            showNextData(0);
        }
    };
    private DialogInterface.OnCancelListener readNextCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "ReadNextDataCancelListener");

            reader.resetIdleTimer();

            // ダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // 次のデータダイアログを表示する
            showNextData(0);
        }
    };

    // データ解放確認ダイアログ表示 リスナ
    private DialogInterface.OnClickListener releaseClickListener = new DialogInterface.OnClickListener() {
        // The release choice in the next-data dialog opens a second question. Clearing goes to
        // clearDataClickListener, while the other choice or a cancel reopens the next-data dialog,
        // so the two dialogs alternate until the user clears or continues.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "ReleaseDataClickListener");

            reader.resetIdleTimer();

            // 次のデータダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // データ解放確認ダイアログを表示する
            secondDialog = DialogHelper.showQuestionDialog2(reader, reader.getString(R.string.reader_msg_data_release), true,
                    reader.mDialogKeyListener, clearDataClickListener, null, readNextClickListener, readNextCancelListener,
                    DialogInterface.BUTTON_NEGATIVE);
        }
    };
    private DialogInterface.OnCancelListener releaseCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "ReleaseCancelListener");

            reader.resetIdleTimer();

            // 次のデータダイアログを閉じる
            dismissDialog((AlertDialog) dialog);

            // データ解放確認ダイアログを表示する
            secondDialog = DialogHelper.showQuestionDialog2(reader, reader.getString(R.string.reader_msg_data_release), true,
                    reader.mDialogKeyListener, clearDataClickListener, null, readNextClickListener, readNextCancelListener,
                    DialogInterface.BUTTON_NEGATIVE);
        }
    };

    /**
     * Recognition callback, handling error and success results
     */
    private final CameraManager.BarcodeCallback barcodeCallback = new CameraManager.BarcodeCallback() {
        /**
         * {@inheritDoc} <br>
         * Recognition callback
         */
        @Override
        public void onBarcodeRecognized(CameraManager.BarcodeResult result, byte[] image) {
            // Runs when decoding produces a result. Decoding is not restarted here; the dialog
            // listeners or the mode switch decide what happens next.
            DebugLog.warning(TAG, "BarcodeCallback");

            if (reader != null && result != null) {
                // A null result is ignored, without the idle reset and without setting
                // barcodeDecoded.
                reader.resetIdleTimer();

                // 説明モードビュー・切り替えボタンを非表示とする
                setDescriptionVisible(false, false);
                setChangeButtonVisible(false, false);

                // Set success flag
                barcodeDecoded = true;

                // Play decode confirmation sound
                reader.playScanSound();

                // 懐中電灯がONの場合は一旦OFFにする
                boolean isLight = reader.getLightSettings().isTorchOn();
                if (isLight) {
                    reader.getLightSettings().setLight(false);
                }

                reader.mDisplayMode = result.rotation;

                // Type 7 clears the stored data and then falls into the error branch below. The
                // decoded type's names appear in the log lines chosen for each case.
                switch (result.decodedType) {
                    // Connection failure
                    case 7:
                        // Clear barcode data in ResultStore and this barcode entry
                        reader.getResultStore().reset();
                        CameraManager manager = reader.getCameraManager();
                        if (manager != null) {
                            manager.clearBarcode();
                        }
                    // ID error, already read, cannot decode - 認識失敗ダイアログを表示する
                    case 0:
                    case 1:
                    case 4: {
                        String msg = null;

                        // Determine proper error for dialog
                        if (result.decodedType == 7) {
                            DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_CONNECTION_FAILURE");
                            msg = reader.getString(R.string.reader_msg_connect_failure);
                        } else if (result.decodedType == 0) {
                            DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_ID_ERROR");
                            msg = reader.getString(R.string.reader_msg_parity_error);
                        } else if (result.decodedType == 1) {
                            DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_ALREADY_ERROR");
                            msg = reader.getString(R.string.reader_msg_already_read_error);
                        } else {
                            DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_CAN_NOT_DECODE");
                            msg = reader.getString(R.string.reader_msg_reading_failure);
                        }

                        // Error dialog
                        secondDialog = DialogHelper.showErrorDialog2(reader, msg, true,
                                reader.mDialogKeyListener, recognitionClickListener, recognitionCancelListener);
                    }
                    break;

                    // Continue - 次のデータダイアログを表示する
                    case 2: {
                        DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_CONTINUE");

                        // 認識回数をインクリメント
                        reader.getResultStore().incrementCount();
                        // The count is incremented before showNextData, so for example the second
                        // part of five reads "(2/5)".
                        reader.setFinishDialog(true);

                        // 次のデータの表示を行う
                        showNextData(result.totalCount);
                    }
                    break;

                    // Complete - 結果を保存してモードを切り替える
                    case 3: {
                        DebugLog.warning(TAG, "onBarcodeRecognized : DECODEDTYPE_COMPLETE");

                        // データがある場合は保存する
                        if (image != null) {
                            reader.getResultStore().setResultData(image);

                            reader.setFinishDialog(true);

                            reader.switchMode(reader.MODE_RESULT);
                        }
                    }
                    break;

                    default:
                        break;
                }

                // 懐中電灯を点灯状態に再設定する
                if (isLight) {
                    reader.getLightSettings().setLight(true);
                }
            }
        }
    };

    /**
     * 次のデータダイアログ表示
     *
     * @param total 全件数
     */
    private void showNextData(int total) {
        // データ件数表示用文字列を生成
        if (total > 0) {
            // Builds the progress text from the stored count and the reported total, for example
            // count 2 and total 5 give "(2/5)". A total of 0 keeps the previous text, and while
            // the text is still null the message is shown with its placeholder unreplaced.
            countText = "(" + String.valueOf(reader.getResultStore().getCount()) + "/" + String.valueOf(total) + ")";
        }

        String msg = reader.getString(R.string.reader_msg_next);
        if (countText != null) {
            // Only the placeholder inside the message resource is replaced; the rest of the text
            // is kept.
            msg = msg.replace(PLACEHOLDER, countText);
        }

        // 次のデータダイアログを表示する
        secondDialog = DialogHelper.showQuestionDialog2(reader, msg, true,
                reader.mDialogKeyListener, recognitionClickListener, null, releaseClickListener, releaseCancelListener,
                DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Is application active?
     * @param active Whether the application is in the foreground
     */
    @Override
    public void onWindowFocusChanged(boolean active) {
        // アプリ内/外 フラグを更新する
        this.active = active;

        // 必要リソースが使用できない場合は戻る
        if (reader != null && reader.getCamera() != null) {
            // Nothing is done while the reader or its camera is missing, although the active flag
            // is still recorded.
            CameraManager manager = reader.getCameraManager();

            // On becoming active, decoding restarts only when nothing is already running, the
            // screen is scanning and no result has just been decoded.
            if (active) {
                // アプリ内になった場合
                if (manager == null || !manager.isRecognitionExecute()) {
                    switch (subState) {
                        case STATE_SCANNING:
                            if (!barcodeDecoded) {
                                // 解析開始
                                startRecognition();

                                updateSoftguideKeys();
                            }
                            break;

                        default:
                            break;
                    }
                }
            } else if (manager != null) {
                // アプリ外になった場合
                if (manager.isRecognitionExecute()) {
                    // 解析停止要求
                    scanEnabled = true; // Allow resume
                    cancelRecognition();
                } else if (subState != STATE_HELP) {
                    if (barcodeDecoded) {
                        // 次の解析再開ができるようにフラグを更新
                        scanEnabled = true;
                        barcodeDecoded = false;
                    } else if (menuDialog == null) {
                        scanEnabled = false;
                    }
                }
            }
        }
    }

    /**
     * Sets up the finder screen and its views
     */
    @Override
    public void enter() {
        // Inflates the finder layout, looks up every view, attaches listeners and creates the
        // gesture detector, help guide, soft key bar, description and change buttons.
        // onOrientationChanged calls it again, so each run replaces the previous view references.
        DebugLog.warning(TAG, "initializeState : start");

        if (reader != null) {
            // スクリーン接続
            reader.setContentView(R.layout.barcode_reader_finder);

            // Preview and viewfinder
            surfaceView = (SurfaceView) reader.findViewById(R.id.Finder);
            focusFlame = (ImageView) reader.findViewById(R.id.focus_flame);

            // Brightness bar
            brightnessBar = (SeekBar) reader.findViewById(R.id.BrightnessBar);
            brightnessBarBackground = (LinearLayout) reader.findViewById(R.id.BrightnessBarBackground);
            brightnessIcon = (ImageView) reader.findViewById(R.id.BrightnessIcon);
            lightIcon = (ImageView) reader.findViewById(R.id.LightIcon);

            // Softguide views
            softguideLayout = (FrameLayout) reader.findViewById(R.id.FinderSoftGuideLayout);

            softkeyNormal = (FrameLayout) reader.findViewById(R.id.finder_softkeylayout_normal);
            softkeyHelp = (FrameLayout) reader.findViewById(R.id.finder_softkeylayout_help);

            changeButtonFrame = (FrameLayout) reader.findViewById(R.id.reader_change_button_frm); // Change button container
            menuButtonFrame = (FrameLayout) reader.findViewById(R.id.menu_button_frm);            // Menu button container

            menuButton = (ImageButton) reader.findViewById(R.id.menu_button);                   // Menu button
            menuButtonIcon = (ImageView) reader.findViewById(R.id.menu_button_icon);
            menuButtonText = (TextView) reader.findViewById(R.id.menu_button_text);

            changeButton = (ImageButton) reader.findViewById(R.id.reader_change_button);        // Change button
            changeButtonIcon = (ImageView) reader.findViewById(R.id.reader_change_button_icon);
            changeButtonText = (TextView) reader.findViewById(R.id.reader_change_button_text);

            closeButton = (ImageButton) reader.findViewById(R.id.close_button);                 // Close button

            // Reticle views
            readingLayout = (FrameLayout) reader.findViewById(R.id.reading_layout);         // Reticle frame
            readingTextRecog = (LinearLayout) reader.findViewById(R.id.reading_text_recog); // Reading caption
            readingTextPause = (LinearLayout) reader.findViewById(R.id.reading_text_pause); // Paused caption

            // Update preview window, attach listeners, etc.
            if (surfaceView != null) {
                // カメラを構成する
                reader.setupPreview(surfaceView);
                // Preview setup and the touch listener are attached only when the layout provides
                // the surface.
                surfaceView.setOnTouchListener(surfaceTouchListener);

                // onOrientationChanged sets initializing, so the surface is forced black only on a
                // fresh setup, not when rebuilding.
                if (!initializing) {
                    setSurfaceBackground(true);
                }
            }

            // Initial view visibility
            if (focusFlame != null) {
                focusFlame.setVisibility(View.GONE);
            }

            // Brightness Settings
            if (brightnessBar != null) {
                // A maximum of 4 gives five positions, one for each exposure icon.
                brightnessBar.setMax(4);
                brightnessBar.setOnSeekBarChangeListener(brightnessListener);
            }

            if (brightnessBarBackground != null) {
                // The bar, brightness icon and light icon start hidden. showFinder reveals the
                // icons once the preview is ready.
                brightnessBarBackground.setVisibility(View.GONE);
            }

            if (brightnessIcon != null) {
                brightnessIcon.setVisibility(View.GONE);
            }

            if (lightIcon != null) {
                lightIcon.setVisibility(View.GONE);
            }

            // ソフトガイドの設定
            if (menuButton != null) {
                menuButton.setOnClickListener(softguideClickListener);
                menuButton.setOnTouchListener(softguideTouchListener);
                menuButton.setOnFocusChangeListener(focusChangeListener);
            }

            // ソフトガイドボタンのフォーカスの設定
            if (changeButton != null) {
                changeButton.setOnClickListener(softguideClickListener);
                changeButton.setOnTouchListener(softguideTouchListener);
                changeButton.setOnFocusChangeListener(focusChangeListener);
            }

            // ソフトガイドボタンのフォーカスの設定
            if (closeButton != null) {
                closeButton.setOnClickListener(softguideClickListener);
                closeButton.setOnTouchListener(softguideTouchListener);
            }

            ImageButton readingImageButton = (ImageButton) reader.findViewById(R.id.reading_image);
            if (readingImageButton != null) {
                // Keeps the reticle image out of key focus, so D-pad focus moves only among the
                // soft guide buttons.
                readingImageButton.setFocusable(false);
                readingImageButton.setFocusableInTouchMode(false);
            }

            // Runs before softkeyBar is created further down, so on the first run only the
            // on-screen guide is set up.
            updateSoftguideKeys();

            // ジェスチャーリスナの登録
            gestureDetector = new GestureDetector(reader, gestureListener);

            // ヘルプガイドの設定を行う
            helpGuide = new HelpGuide();
            if (helpGuide != null) {
                // The help guide is told whether reader switching is possible, using the same
                // intercept and light-background test that gates the description and change
                // buttons below.
                helpGuide.create(reader, !reader.isInterceptMode() && !reader.isLightBackground(), true);
            }

            // ソフトキーの設定
            softkeyBar = SoftKeyManager.create(handler, MESSAGE_ID_TOUCH_SOFTKEY);
            // softkeyBar is attached to the finder screen layout that hideFinderViews later hides.
            if (softkeyBar != null) {
                softkeyBar.attachToActivity(reader, R.id.BarcodeFinderScreen);
            }

            // 説明モードの設定
            if (!reader.isInterceptMode() && !reader.isLightBackground()) {
                descriptionView = new ReaderDescription(reader, handler, MESSAGE_ID_INVISIBLE_DESCRIPTION);
                // In STATE_IDLE the description and change buttons are shown right away.
                // setChangeButtonVisible keeps the idle state until the preview-started message
                // moves to STATE_CHANGE.
                if (descriptionView != null) {
                    descriptionView.create(reader);

                    if (subState == STATE_IDLE) {
                        setDescriptionVisible(true, false);
                    }
                }

                // 切り替えボタンの設定
                changeButtons = new ReaderChangeButtons(reader, handler, MESSAGE_ID_INVISIBLE_CHANGEBUTTON);
                // changeButtonsClickListener is attached here; without these buttons, none of the
                // STATE_CHANGE paths can be reached from a tap.
                if (changeButtons != null) {
                    changeButtons.create(reader, changeButtonsClickListener);

                    if (subState == STATE_IDLE) {
                        setChangeButtonVisible(true, false);
                    }
                }
            }

            // Asks the reader to refresh its action bar menu once the finder views exist.
            reader.updateActionBarMenu(true);
        }
    }

    /**
     * キーダウンイベント処理
     *
     * @param keyCode キーコード
     * @param event   キーイベント
     */
    @Override
    public boolean onKeyPressed(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // ソフトキーが有効のとき
        if (softkeyBar != null && softkeyVisible) {
            // When the hardware soft key bar is showing, it gets the key first; a key it accepts
            // is not handled again below.
            consumed = softkeyBar.checkPressableKey(keyCode, false, event);
            if (consumed) {
                return consumed;
            }
        }

        // The camera key resumes a paused scan. In STATE_CHANGE the buttons are hidden first,
        // which moves to scanning; the startRecognition inside that hide does nothing while
        // scanEnabled is still false, so decoding starts only at the explicit call after the flag
        // is set.
        switch (subState) {
            case STATE_SCANNING: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CAMERA: {
                        consumed = true;

                        // 再解析処理要求
                        if (!scanEnabled) {
                            scanEnabled = true;
                            startRecognition();
                            updateSoftguideKeys();
                        }
                    }
                }
                break;
            }

            case STATE_CHANGE: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CAMERA: {
                        consumed = true;

                        // 再解析処理要求
                        if (!scanEnabled) {
                            setDescriptionVisible(false, false);
                            setChangeButtonVisible(false, false);
                            scanEnabled = true;
                            startRecognition();
                            updateSoftguideKeys();
                        }
                    }
                }
                break;
            }
        }

        return consumed;
    }

    /**
     * タップ（タッチ）イベント処理
     *
     * @param event タッチイベント
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While scanning, every touch is consumed. In STATE_CHANGE only the lift is consumed, and
        // it hides the description and buttons. All other states pass touches on.
        boolean consumed = true;

        switch (subState) {
            case STATE_SCANNING:
                break;

            case STATE_CHANGE: {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setDescriptionVisible(false, false);
                    setChangeButtonVisible(false, false);
                    break;
                }
                consumed = false;
                break;
            }

            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * onPause hook
     */
    @Override
    public void onPause() {
        // アラートダイアログが表示されていた場合は解除する
        if (secondDialog != null) {
            // Only the secondary dialog is closed here; a main menu dialog stays open across
            // pause.
            dismissDialog(secondDialog);
        }

        setBrightnessBarVisible(false);
        setDescriptionVisible(false, false);
        setChangeButtonVisible(false, false);

        // ResultStore破棄を行う
        reader.getResultStore().reset();
    }

    /**
     * On stop, menus are closed, the preview is stopped and the finder views are hidden.
     * onOrientationChanged rebuilds all of them.
     */
    @Override
    public void onCameraStopped() {
        // Always reset state on stop
        dismissMenus();

        // Stop camera preview
        if (reader != null) {
            reader.stopPreview();
        }

        // Hide view elements
        hideFinderViews();
    }

    /**
     * Resume hook
     */
    @Override
    public void onOrientationChanged() {
        // Nothing is restored after an error. The initializing flag brackets the rebuild so
        // enter does not force the surface background to black.
        if (reader != null && !reader.isErrorOccurred()) {
            initializing = true;

            // Update scanner elements/view state
            enter();
            reader.getLightSettings().applyCameraLayout();

            // Restore the view of the current sub state
            switch (subState) {
                case STATE_SCANNING:
                    setBrightnessBarVisible(false);
                    updateSoftguideKeys();
                    break;

                case STATE_MENU: {
                    // Open current menu
                    openMenu(menuType);
                }
                break;

                case STATE_HELP: {
                    // Display help
                    setHelpVisible(true);
                }
                break;

                case STATE_CHANGE: {
                    // 切り替えボタンの表示状態
                    setChangeButtonVisible(true, false);
                }
                break;

            }

            // Description visible?
            if (descriptionVisible) {
                // 説明モードビューを表示する
                setDescriptionVisible(true, false);
            }

            TextView guideText = (TextView) reader.findViewById(R.id.focus_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (guideText != null) {

                // In multi-window mode the title is pushed down by a fixed 60-pixel top margin;
                // otherwise the margin is zero.
                if (reader.isInMultiWindowMode()) {
                    lp.setMargins(0, 60, 0, 0);
                    guideText.setLayoutParams(lp);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                    guideText.setLayoutParams(lp);
                }
            }

            initializing = false;
        }
    }

    /**
     * Close open secondary dialog
     */
    @Override
    public void onResume() {
        // Re-enables the reader's orientation listener and closes any open secondary dialog.
        reader.setOrientationListenerEnabled(true);

        // Close dialogs if valid
        if (secondDialog != null) {
            dismissDialog(secondDialog);
        }
    }

    @Override
    public void onKeyboardChanged() {
        // A settings change can alter navigation availability, so help's keyboard list and the
        // soft key layout are recomputed.
        switch (subState) {
            case STATE_HELP: {
                if (helpGuide != null) {
                    // ヘルプキーボードリスト切り替え
                    helpGuide.setKeyboardListVisible(!reader.isNavigationAvailable());
                }
                break;
            }

            default:
                break;
        }

        updateSoftguideKeys();
    }

    @Override
    public void exit() {
        // Clears the decoded flag and marks the app active, so the next onWindowFocusChanged or
        // startRecognition is not blocked by a previous result.
        barcodeDecoded = false;

        // アプリ内/外フラグを有効にする
        active = true;

        // Close any dialogs
        dismissMenus();
    }

    @Override
    public void onFontScaleChanged() {
        // Only a menu is reopened on restore, using menuType, and nothing is done after an error.
        if (reader != null && !reader.isErrorOccurred()) {
            switch (subState) {
                case STATE_MENU: // Open current menu if needed
                    openMenu(menuType);
                    break;
            }
        }
    }

    /**
     * true paints an opaque black background. false switches to the transparent color, but only
     * when the current background is not already transparent.
     */
    public void setSurfaceBackground(boolean black) {
        DebugLog.warning(TAG, "setSurfaceBackground : " + black);

        if (surfaceView != null) {
            if (black) {
                surfaceView.setBackgroundResource(R.color.reader_black_opaque);
            } else {
                Drawable background = surfaceView.getBackground();
                if (background != null && background.getOpacity() != PixelFormat.TRANSPARENT) {
                    surfaceView.setBackgroundResource(R.color.reader_black_transparent);
                }
            }
        }
    }

    @Override
    public void onLowBattery() {
        // Stop any dialogs from displaying
        dismissMenus();

        // Hide all elements in screen
        hideFinderViews();
    }

    /**
     * The error is posted so that menus are closed and views hidden on the handler's looper.
     */
    @Override
    public void onCameraError() {
        // Show error, clear menus
        handler.sendEmptyMessage(MESSAGE_ID_CAMERA_ERROR);
    }

    /**
     * Starts decoding only when the manager has finished its initial setup, nothing is already
     * running, scanning is enabled, the app is active and the sub-state is scanning. The display
     * rotation is passed to the manager with the callback.
     */
    public void startRecognition() {
        if (reader != null) {
            CameraManager manager = reader.getCameraManager();

            // 有効でない状態の場合は解析を開始しない
            if (manager != null && manager.isRecognitionInitialFinished()) {
                // 実行中でなく、読み取りが有効で、アプリ内かつ読み取り状態の場合のみ認識処理を開始する
                if (!manager.isRecognitionExecute() && scanEnabled && active && subState == STATE_SCANNING) {
                    try {
                        manager.setBarcodeRecognition(barcodeCallback, reader.getWindowManager().getDefaultDisplay().getRotation());

                        DebugLog.warning(TAG, "startRecognition : Success");
                    } catch (Exception e) {
                        // Set error state
                        reader.setErrorOccurred();

                        // Asynchronous error
                        handler.sendEmptyMessage(MESSAGE_ID_RECOGNITION_ERROR);

                        DebugLog.warning(TAG, "startRecognition : recognizeBarcode() " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Cancels only when recognition is running, so repeated calls are harmless.
     */
    public void cancelRecognition() {
        // 認識処理実行中の場合は終了要求を行う
        CameraManager cameraManager = reader.getCameraManager();
        if (cameraManager != null && cameraManager.isRecognitionExecute()) {
            cameraManager.cancelRecognition();

            DebugLog.warning(TAG, "cancelRecognition");
        }
    }

    /**
     * Passes the reader to the help guide's exposure-item call; nothing happens before
     * enter has created the help guide.
     */
    public void showExposureHelp() {
        DebugLog.warning(TAG, "createExposureHelpGuide : start");

        if (reader != null && helpGuide != null) {
            // 露出調整補助ガイドを設定する
            helpGuide.removeExposureItem(reader);
        }
    }

    /**
     * Adjusts the title's top padding for multi-window mode, then reapplies the camera layout and
     * preview setup. Nothing is done after an error.
     */
    public void updateTitlePadding() {

        // リソースが無い場合は処理を行わない
        if ((reader == null) || (reader.isErrorOccurred() == true)) {
            return;
        }

        TextView guideText = (TextView) reader.findViewById(R.id.focus_title);

        if (guideText != null) {
            if (reader.isInMultiWindowMode()) {
                // Uses the platform's status bar height if that dimension exists; otherwise the
                // padding stays at 60 pixels.
                int status = reader.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int padding = 60;
                if (status > 0) {
                    padding = reader.getResources().getDimensionPixelSize(status);
                }
                guideText.setPadding(0, padding, 0, 0);
            } else {
                guideText.setPadding(0, 0, 0, 0);
            }


        }

        reader.getLightSettings().applyCameraLayout();
        // カメラを構成する
        reader.setupPreview(surfaceView);

    }

    /**
     * Posting the message defers the sub-state change and the recognition start to the handler's
     * looper.
     */
    public void onPreviewReady() {
        // Set view elements
        handler.sendEmptyMessage(MESSAGE_ID_PREVIEW_STARTED);
    }

    /**
     * The focus key triggers an autofocus only while scanning or showing the change buttons; in
     * the change state the buttons are hidden first. In every other sub-state the method returns
     * false without acting.
     */
    @Override
    public boolean onKeyLongPressed(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (subState) {
            case STATE_SCANNING:
                break;

            case STATE_CHANGE: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_FOCUS:
                        setDescriptionVisible(false, false);
                        setChangeButtonVisible(false, false);
                        break;
                }

                break;
            }

            default:
                return consumed;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                autoFocus();
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * Routes menu-type keys by sub-state. Soft keys are acted on only when the hardware bar is
     * showing and accepts the key. Keys a state does not handle return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (subState) {
            case STATE_IDLE: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // In idle, BACK finishes immediately but is not reported as consumed.
                        reader.finishApplication();
                        break;
                }
            }
            break;

            case STATE_SCANNING: {
                switch (keyCode) {
                    // The left soft key toggles decoding based on whether recognition is actually
                    // running, not on scanEnabled.
                    case KeyEvent.KEYCODE_SOFT_LEFT: {     // Pause / rescan
                        if (softkeyBar != null && softkeyVisible) {
                            consumed = softkeyBar.checkPressableKey(keyCode, false, event);
                            if (consumed) {
                                if (isRecognizing()) {
                                    scanEnabled = false;
                                    cancelRecognition();
                                } else {
                                    scanEnabled = true;
                                    startRecognition();
                                }
                                updateSoftguideKeys();
                            }
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_SOFT_RIGHT: {    // Show change buttons
                        if (softkeyBar != null && softkeyVisible) {
                            consumed = softkeyBar.checkPressableKey(keyCode, false, event);
                            if (consumed) {
                                setChangeButtonVisible(true, true);
                            }
                        }
                    }
                    break;

                    // With stored results, BACK asks before leaving: confirming finishes the app,
                    // and the other answer or a cancel resumes decoding. With nothing stored, the
                    // app finishes at once. BACK is not marked consumed on either path.
                    case KeyEvent.KEYCODE_BACK: {
                        setBrightnessBarVisible(false);

                        // 保存済のデータがある場合は確認ダイアログを表示する
                        if (reader.getResultStore().getCount() > 0) {
                            secondDialog = DialogHelper.showQuestionDialog2(reader, reader.getString(R.string.reader_msg_data_release),
                                    true, reader.mDialogKeyListener, finishClickListener, null, recognitionClickListener,
                                    recognitionCancelListener, DialogInterface.BUTTON_NEGATIVE);
                        } else {
                            reader.finishApplication();
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_CAMERA: {
                        consumed = true;
                    }
                    break;

                    // H opens help only while the reader reports the search key as held.
                    case KeyEvent.KEYCODE_H: {        // Help is displayed
                        if (reader.isSearchKeyHeld()) {
                            setHelpVisible(true);
                            consumed = true;
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_MENU: // APP MENU is opened
                    {
                        // MENU is always consumed, but while the search key is held it does not
                        // open the menu.
                        if (!reader.isSearchKeyHeld()) {
                            openMenu(MenuType.MAIN);
                        }
                        consumed = true;
                    }
                    break;
                }
            }
            break;

            case STATE_HELP: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT: {
                        if (softkeyBar != null && softkeyVisible) {
                            consumed = softkeyBar.checkPressableKey(keyCode, false, event);
                            if (consumed) {
                                setHelpVisible(false);  // Close help
                            }
                        }
                    }
                    break;

                    // BACK while help is open closes help and returns to scanning instead of
                    // leaving the app.
                    case KeyEvent.KEYCODE_BACK: {
                        consumed = true;
                        setHelpVisible(false);
                    }
                    break;
                }
            }
            break;

            case STATE_CHANGE: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:     // Hide change buttons
                    {
                        if (softkeyBar != null && softkeyVisible) {
                            consumed = softkeyBar.checkPressableKey(keyCode, false, event);
                            if (consumed) {
                                setChangeButtonVisible(false, true);
                            }
                        }
                    }
                    break;

                    // BACK hides the description and change buttons, which moves to scanning and
                    // resumes decoding.
                    case KeyEvent.KEYCODE_BACK:          // Hide change buttons
                    {
                        setDescriptionVisible(false, false);
                        setChangeButtonVisible(false, false);
                        consumed = true;
                    }
                    break;

                    case KeyEvent.KEYCODE_H:      // Open help
                    {
                        if (reader.isSearchKeyHeld()) {
                            setHelpVisible(true);
                            consumed = true;
                        }
                    }
                    break;

                    case KeyEvent.KEYCODE_MENU: // APP MENU is opened
                    {
                        if (!reader.isSearchKeyHeld()) {
                            openMenu(MenuType.MAIN);
                        }
                        consumed = true;
                    }
                    break;
                }
            }
            break;
        }

        return consumed;

    }

    /**
     * D-pad up and down show the brightness bar and move it one notch, in both scanning and change
     * states. Up lowers the progress towards index 0, the plus-two icon; for example, progress 2
     * with DPAD_UP becomes 1 and shows the plus-one icon.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (subState) {
            case STATE_CHANGE:
            case STATE_SCANNING: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        // Show brightness bar and modify progress
                        setBrightnessBarVisible(true);
                        int progress = brightnessBar.getProgress();
                        progress += (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        brightnessBar.setProgress(progress);
                        consumed = true;
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }

        return consumed;
    }

    /**
     * Called once the preview is visible. It reveals the aiming frame, syncs the exposure icon and
     * bar to the stored brightness index (0 to 4), and picks the light icon: off icon while the
     * setting layout is set, on icon when the torch is lit, hidden otherwise.
     */
    public void showFinder() {
        if (focusFlame != null) {
            focusFlame.setVisibility(View.VISIBLE);
        }

        CameraSettings settings = reader.getLightSettings();

        // Current brightness/exposure
        if (reader.isBarcodeModeSupported()) {
            int exposureIndex = settings.getBrightness();
            brightnessIcon.setImageResource(EXPOSURE_ICONS[exposureIndex]);
            brightnessIcon.setVisibility(View.VISIBLE);
            brightnessBar.setProgress(exposureIndex);
        }

        if (settings.isLayoutSet()) {
            // カメラ設定レイアウト時は、OFF状態のランプを表示
            lightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_off);
            lightIcon.setVisibility(View.VISIBLE);
        } else if (settings.isTorchOn()) {
            // Torch on?
            lightIcon.setImageResource(R.drawable.ocr_camerasetting_icon_picture_light_on);
            lightIcon.setVisibility(View.VISIBLE);
        } else {
            // Torch off?
            lightIcon.setVisibility(View.INVISIBLE);
        }

        // デフォルトのタイトル表示
        TextView guideText = (TextView) reader.findViewById(R.id.focus_title);
        if (guideText != null) {
            guideText.setText(R.string.reader_label_focus_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Applies the same 60-pixel multi-window title margin as onOrientationChanged.
            if (reader != null) {
                if (reader.isInMultiWindowMode()) {
                    lp.setMargins(0, 60, 0, 0);
                    guideText.setLayoutParams(lp);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                    guideText.setLayoutParams(lp);
                }


            }

        }
    }

    /**
     * runOnUiThread lets this be called from a non-UI thread; the icon is shown only in
     * barcode-supported mode.
     */
    public void showBrightnessIconDelayed() {
        if (reader.isBarcodeModeSupported()) {
            // UIスレッドで表示する
            reader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (brightnessIcon != null) {
                        brightnessIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        dismissMenus();
    }

    /**
     * A menu request is ignored while help is open; in every other sub-state the main menu opens.
     */
    @Override
    public void onMenuSelected() {
        DebugLog.warning(TAG, "createMainMenuList");

        // Current sub state?
        switch (subState) {
            case STATE_HELP:     // Help open menu is disabled
                break;

            default:
                openMenu(MenuType.MAIN);
                break;
        }
    }

    /**
     * Makes the preview surface fully transparent
     */
    public void dimPreview() {
        // The surface stays fully transparent until the preview-started message sets the alpha
        // back to 1.
        if (surfaceView != null) {
            surfaceView.setAlpha(0);
        }
    }

    /**
     * Message handler class
     */
    private class FinderHandler extends Handler {
        /**
         * Created as a field with no looper argument, so messages are handled on the thread that
         * constructed this state.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 明るさ変更バーを非表示にする
                case MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_INVISIBLE_BRIGHTNESSBAR");
                    // The brightness timeout ends here, through the normal hide path.
                    setBrightnessBarVisible(false);
                }
                break;

                // 説明モードビューを非表示にする
                case MESSAGE_ID_INVISIBLE_DESCRIPTION: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_INVISIBLE_DESCRIPTION");
                    // Hiding from the description's own timeout passes sendFlag true, unlike the
                    // immediate hides elsewhere.
                    setDescriptionVisible(false, true);
                }
                break;

                // 切り替えボタンを非表示にする
                case MESSAGE_ID_INVISIBLE_CHANGEBUTTON: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_INVISIBLE_CHANGEBUTTON");
                    setChangeButtonVisible(false, true);
                }
                break;

                // ソフトキーのタッチイベント処理
                case MESSAGE_ID_TOUCH_SOFTKEY: {
                    // The arg1 field holds the touched soft key's view id. The left key toggles
                    // decoding, the right key shows the change buttons while scanning, and the
                    // right key hides them while in idle or change states.
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_TOUCH_SOFTKEY");

                    switch (subState) {
                        case STATE_SCANNING: {
                            switch (msg.arg1) {
                                // ポーズボタン
                                case R.id.softkey_left:
                                    if (isRecognizing()) {
                                        scanEnabled = false;
                                        cancelRecognition();
                                    } else {
                                        scanEnabled = true;
                                        startRecognition();
                                    }
                                    updateSoftguideKeys();
                                    break;

                                // 切り替えボタン
                                case R.id.softkey_right:
                                    setChangeButtonVisible(true, true);
                                    break;
                            }
                        }
                        // falls through

                        case STATE_HELP: {
                            switch (msg.arg1) {
                                // Closes help
                                case R.id.softkey_left:
                                    setHelpVisible(false);
                                    break;
                            }
                        }
                        break;

                        case STATE_IDLE:
                        case STATE_CHANGE: {
                            switch (msg.arg1) {
                                // Clicks the focused change button
                                case R.id.softkey_center_def: {
                                    // The center key acts as a tap on whichever reader button
                                    // currently has focus.
                                    if (changeButtons != null) {
                                        View focusView = changeButtons.getFocusedChild();
                                        if (focusView != null) {
                                            changeButtonsClickListener.onClick(focusView);
                                        }
                                    }
                                }
                                break;

                                // 切り替えボタンを非表示にする
                                case R.id.softkey_right:
                                    setChangeButtonVisible(false, true);
                                    break;
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                // プレビュー開始のメッセージを受信
                case MESSAGE_ID_PREVIEW_STARTED: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_PREVIEW_STARTED");

                    // Only the first preview start leaves STATE_IDLE. Flash support is read then,
                    // and the screen goes to scanning in intercept or light-background mode, or
                    // else to STATE_CHANGE, where the buttons are already visible.
                    if (subState == STATE_IDLE) {
                        mobileLightSupported = reader.getLightSettings().hasFlash();

                        if (reader.isInterceptMode() || reader.isLightBackground()) {
                            setSubState(STATE_SCANNING);
                        } else {
                            setSubState(STATE_CHANGE); // Description and change buttons
                        }
                    }

                    // プレビュー開始
                    surfaceView.setAlpha(1.0f);
                    setSurfaceBackground(false); // Set frame to transparent

                    startRecognition();

                    updateSoftguideKeys();
                }
                break;

                // カメラエラーを受信
                case MESSAGE_ID_CAMERA_ERROR: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_CAMERA_ERROR");

                    // Camera errors only clear menus and hide the finder; no dialog is shown here.
                    dismissMenus();
                    hideFinderViews();
                }
                break;

                // 認識エラーを受信
                case MESSAGE_ID_RECOGNITION_ERROR: {
                    DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_RECOGNITION_ERROR");
                    // Show generic error
                    dismissMenus();
                    hideFinderViews();

                    // The fatal dialog is stored as menuDialog, and both of its outcomes finish
                    // the application.
                    menuDialog = DialogHelper.showErrorDialog2(reader,
                            reader.getString(R.string.reader_msg_camera_fatal_error_has_occurred), true, reader.mDialogKeyListener,
                            finishClickListener, finishCancelListener);
                }
                break;

                default:
                    break;
            }
        }
    }
}
