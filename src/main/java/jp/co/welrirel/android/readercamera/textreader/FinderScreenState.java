/*
 * Drives the text reader's camera viewfinder as one state of a TextStateHost. It binds the
 * preview, icon, soft-key and guide-button views, and turns touches, gestures, hard keys and menu
 * choices into camera setting changes, autofocus, a capture request or a switch to another reader.
 * A private integer sub-state (0 initializing, 1 idle, 2 help guide, 3 menu, 4 exposure bar, 5
 * reader change buttons, 6 capturing) decides which input each handler acts on. Every change of it
 * goes through changeSubState, so the soft guide keys are redrawn each time. The host calls
 * initializeState (which runs setupView), showScreen, onPause, onResume and releaseState over the
 * state's life. A private Handler receives the preview-started signal, the exposure-bar timeout
 * and messages from helpers that were given it, while camera settings are mirrored in
 * CameraSettings and pushed to the camera by reading, editing and writing back Camera.Parameters.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.CameraHolder;
import jp.co.welrirel.android.readercamera.DebugLog;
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
 * ファインダー画面を表す状態クラス
 */
public class FinderScreenState implements ReaderState {
    /** ログ出力用文字列 */
    private final String TAG = "FinderScreenState";
    private final boolean DEBUG = false;
    private final boolean LANDSCAPE_ENABLED = true;
    private final int PREVIEW_MARGIN = 130;

    //
    //サブステート
    //

    //初期化中
    private final int SUB_STATE_INITIALIZING = 0;

    //初期化終了
    private final int SUB_STATE_IDLE = 1;

    //ヘルプガイド中
    private final int SUB_STATE_HELP_GUIDE = 2;

    //メニュー表示中
    private final int SUB_STATE_MENU = 3;

    //露光調整バー表示中
    private final int SUB_STATE_BRIGHTNESS_BAR = 4;

    //露光調整バーを自動で消すまでの時間(ms)
    private final int BRIGHTNESS_BAR_TIMEOUT = 3000;

    //
    //メニューのインデックス値
    //
    private final int MENU_INDEX_MAIN = 0; //メニュー
    private final int MENU_INDEX_BRIGHTNESS = 1; //露光調整
    private final int MENU_INDEX_LIGHT = 2; //ライト
    private final int MENU_INDEX_FOCUS = 3; //フォーカス
    private final int MENU_INDEX_ANTI_FLICKER = 4; //アンチフリッカー
    private final int MENU_INDEX_CHANGE = 5; //カメラ切り替え
    private final int MENU_INDEX_GUIDE = 6; //ガイド表示

    private final int ROTATION_NONE = 0;
    private final int ROTATION_TURNED = 1;

    private final int SOFT_KEY_UPPER = 0;
    private final int SOFT_KEY_LOWER = 1;

    private final int PUSH_WAITING = 0;
    private final int PUSH_FIRST = 1;
    private final int PUSH_SECOND = 2;

    /** ファインダーステートのハンドラ */
    private final Handler mHandler = new FinderHandler();
    /** 端末のスケール */
    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    //
    //各種フィールド
    //

    /** カメラパラメータ */
    private Camera.Parameters mParameters = null;
    /** カメラセッティングオブジェクト */
    private CameraSettings mCameraSettings = null;
    /** 読取結果データ */
    private ReadOutData mReadOutData = null;

    /** OCRインターフェースクラス */
    private TextStateHost mHost = null;

    /** リーダー名表示 */
    private FrameLayout mReaderName = null;
    /** フラッシュアイコン */
    private ImageView mLightIcon = null;
    /** フォーカスアイコン */
    private ImageView mFocusIcon = null;
    /** 露光アイコン */
    private ImageView mBrightnessIcon = null;
    /** 露光調整バー */
    private SeekBar mBrightnessBar = null;
    /** 露光調整背景 */
    private LinearLayout mBrightnessBarBackground = null;
    /** ヘルプガイド */
    private HelpGuide mHelpGuide = null;

    /** ソフトキー */
    private SoftKeyManager mSoftKeyManager = null;
    /** ナビキーのフォーカスID保持用 */
    private int mFocusedViewId = 0;

    /** ReaderDescription */
    private ReaderDescription mReaderDescription = null;
    /** ReaderChangeButtons */
    private ReaderChangeButtons mReaderChangeButtons = null;

    /** ソフトガイドキー */
    private FrameLayout mSoftKeyLayout = null;
    /** シャッターボタン */
    private FrameLayout mShutterButtonFrame = null;
    /** シャッターボタン */
    private ImageButton mShutterButton = null;

    /** カメラ切り替えボタン */
    private FrameLayout mChangeButtonFrame = null;
    /** カメラ切り替えボタン内 カメラ切り替えアイコン */
    private ImageView mChangeButtonIcon = null;
    /** カメラ切り替えボタン内 カメラ切り替えテキスト */
    private TextView mChangeButtonText = null;

    /** カメラ切り替えボタン */
    private ImageButton mChangeButton = null;

    /** ヘルプボタン */
    private FrameLayout mHelpButtonFrame = null;
    /** ヘルプボタン */
    private ImageButton mHelpButton = null;

    /** メニューボタン */
    private FrameLayout mMenuButtonFrame = null;
    /** メニューボタン */
    private ImageButton mMenuButton = null;
    /** メニューボタン内メニューアイコン */
    private ImageView mMenuButtonIcon = null;

    /** メニューボタン内メニューテキスト */
    private TextView mMenuButtonText = null;

    /** ヘルプガイドのOKボタン */
    private Button mHelpOkButton = null;

    /** ファインダー画面のサーフェースビュー */
    private SurfaceView mCameraPreview = null;

    /** 終了確認ダイアログ */
    private AlertDialog mQuestionDialog = null;

    /** 終了確認ダイアログ 閉じるイベント */
    private final DialogInterface.OnClickListener mDismissQuestionDialogEvent = new DialogInterface.OnClickListener() {
        // Back button of the finish-confirmation dialog. It closes the dialog and clears
        // mQuestionDialog, then refreshes the host timer, as most user interactions in this class
        // do. The cancel listener below routes here too, so both ways of leaving the dialog end in
        // the same state.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(TAG, "dismissQuestionDialogEvent");
            dismissQuestionDialog();
            mHost.setNoOperationTimeout();
        }
    };

    /** 終了確認ダイアログ キャンセルイベント */
    private final DialogInterface.OnCancelListener mCancelQuestionDialogEvent = new DialogInterface.OnCancelListener() {
        // Cancelling is forwarded to the back-button handler with which set to 0, so cancel and
        // back leave identical state.
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.debug(TAG, "mCancelQuestionDialogEvent");
            mDismissQuestionDialogEvent.onClick(dialog, 0);
        }
    };

    /** MenuListDialog */
    private DialogInterface mMenuListDialog = null;

    /** タッチジェスチャ */
    private GestureDetector mGestureDetector = null;

    /** ライト設定制限 */
    private boolean mLightLimitation = false;
    /** フォーカス完了後に撮影する */
    private boolean mShootAfterFocus = false;
    /** READER_DESCRIPTION 表示中 */
    private boolean mReaderDescriptionVisible = false;
    /** ソフトキーの有効or無効の情報保持用 */
    private boolean mSoftKeyEnabled = false;
    /** 電池切れ時 true:電池切れ処理済 */
    private boolean mBatteryExhausted = false;

    /** サブステート */
    private int mSubState = 0;

    /** ソフトガイドボタンのタッチリスナ */
    private final View.OnTouchListener mSoftGuideOnTouchListener = new View.OnTouchListener() {

        // Touch handling shared by the shutter, change, help and menu buttons. A press moves focus
        // to the touched button, and a release over the shutter starts capture. The other buttons
        // only get the focus move here; their clicks are handled by mSoftGuideClickListener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.debug(TAG, "mSoftGuideOnTouchListener onTouch!");

            // A null view or event is ignored, and false is still returned.
            if ((event != null) && (v != null)) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // タッチ時
                        v.requestFocus();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 離し時
                        int vID = v.getId();
                        switch (vID) {
                            case R.id.shutter_button:
                                // 写真を取り、文字抽出処理を行う
                                takePictureAndExtractText();
                                break;
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }
            }

            // Always false, so the view's own touch processing continues and its OnClickListener
            // still fires on release.
            return false;
        }
    };

    /** ソフトガイドボタンのフォーカスリスナ */
    private final View.OnFocusChangeListener mSoftGuideOnFocusChangeListener = new View.OnFocusChangeListener() {
        // Remembers which guide button last gained focus, so setFinderSoftGuideKey can give focus
        // back to the change button after a redraw. Focus only counts when isHardKeyboardHidden()
        // is false, and only in sub-states 1 (idle), 3 (menu) and 4 (exposure bar).
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            DebugLog.debug(TAG, "mSoftGuideOnFocusChangeListener onFocusChange!");
            if ((view != null) && hasFocus) {
                if (isHardKeyboardHidden()) {
                    return;
                }
                switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_MENU:
                case SUB_STATE_BRIGHTNESS_BAR:
                    mFocusedViewId = view.getId();
                    break;

                default:
                    break;
                }
            }
        }
    };

    /** メニューダイアログ キャンセルリスナ */
    private final DialogInterface.OnCancelListener mMenuCancelListener = new DialogInterface.OnCancelListener() {
        // Cancelling a top-level menu closes it through dismissMenuListDialog, which also moves
        // the sub-state from 3 (menu) back to idle.
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.info(TAG, "DialogInterface.OnCancelListener#onCancel");

            dismissMenuListDialog(dialog);
        }
    };

    /** ライト設定リストOKイベント */
    private final DialogInterface.OnClickListener mLightSettingListener = new DialogInterface.OnClickListener() {
        // Light list choice: item 0 ends with flash mode torch and item 1 with off, because
        // changeLight stores the opposite of the mode it is given. This matches lightIndex in
        // showMenuListDialog, where torch preselects item 0. The dialog is closed whatever was
        // chosen.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    changeLight("off");
                    break;

                case 1:
                    changeLight("torch");
                    break;

                default:
                    break;

            }
            dismissMenuListDialog(dialog);
        }
    };

    /** フォーカス設定リストOKイベント */
    private final DialogInterface.OnClickListener mFocusSettingListener = new DialogInterface.OnClickListener() {
        // Focus list choice: index 0 is auto and 1 is macro (see changeFocus). Any other index
        // only closes the dialog. The preselected row in showMenuListDialog uses the same order.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                case 1:
                    changeFocus(which);
                    break;

                default:
                    break;

            }
            dismissMenuListDialog(dialog);
        }
    };

    /** アンチフリッカー設定リストOKイベント */
    private final DialogInterface.OnClickListener mAntiFlickerSettingListener = new DialogInterface.OnClickListener() {
        // Anti-flicker choice in the order 0 auto, 1 50hz, 2 60hz, which showMenuListDialog also
        // uses to preselect a row. The dialog is dismissed afterwards, which leaves the menu
        // sub-state.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                case 1:
                case 2:
                    changeAntiBanding(which);
                    break;

                default:
                    break;

            }
            dismissMenuListDialog(dialog);
        }
    };

    /** メニューダイアログのキーイベント */
    private final DialogInterface.OnKeyListener mMenuKeyListener = new DialogInterface.OnKeyListener() {
        // Key filter shared by every menu dialog; returning true keeps the key from the dialog's
        // default handling. While a menu is open, menu presses, search releases, volume keys and
        // camera keys are all swallowed, and a menu release closes the menu. Every key-down also
        // refreshes the host timer.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.debug(TAG, "onKey");
            boolean doFinish = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.debug(TAG, "onKey ACTION_DOWN update timer");
                mHost.setNoOperationTimeout();
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    doFinish = true;
                }

            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                DebugLog.debug(TAG, "onKey keyCode up");
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        // Menuボタン
                        DebugLog.debug(TAG, "onKey close menu");
                        dismissMenuListDialog(mMenuListDialog);
                        doFinish = true;
                        break;

                    case KeyEvent.KEYCODE_SEARCH:
                        DebugLog.debug(TAG, "onKey keyCode KEYCODE_SEARCH");
                        doFinish = true;
                        break;

                    default:
                        break;
                }
            }

            // Volume and camera keys are consumed on both down and up, so they reach no other
            // handler while a menu dialog is up.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                doFinish = true;
            }
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                doFinish = true;
            }

            return doFinish;
        }
    };

    /** サーフェースビュータッチリスナ */
    private final View.OnTouchListener mSurfaceViewTouchListener = new View.OnTouchListener() {
        // Touches on the preview surface feed the gesture detector (tap to focus, fling to switch
        // reader, vertical scroll for exposure), but only in sub-states 1 (idle), 4 (exposure bar)
        // and 5 (change buttons). In every other sub-state the listener returns false and the
        // event is left alone.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumedFlag = false;
            DebugLog.debug(TAG, "mSurfaceViewTouchListener on Touch :" + event);
            if (event == null) {
                return consumedFlag;
            }

            switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_BRIGHTNESS_BAR:
                    if (mGestureDetector != null) {
                        DebugLog.debug(TAG, "TouchEvent for GestureDetector.");
                        mGestureDetector.onTouchEvent(event);
                        consumedFlag = true;
                    }
                    break;

                // With the change buttons shown, lifting a finger anywhere on the preview closes
                // them and the description, which returns the sub-state to idle. The event is
                // still passed to the detector, whose fling handling also accepts idle, so a fling
                // ending here can still switch readers.
                case 5:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // カメラ切り替えボタンを非表示にする
                        setChangeButtonVisible(false, false);
                        setReaderDescriptionVisible(false, false);
                        consumedFlag = true;
                    }
                    if (mGestureDetector != null) {
                        mGestureDetector.onTouchEvent(event);
                        consumedFlag = true;
                    }
                    break;

                default:
                    break;
            }

            return consumedFlag;
        }
    };

    /** リーダー切り替えボタンのクリックリスナ */
    private final View.OnClickListener mChangeReaderButtonClickListener = new View.OnClickListener() {

        // Click on one of the reader change buttons. ReaderChangeButtons maps the view id to a
        // kind. Kinds 0, 1 and 3 stop the buttons' timer, hide the description and start that
        // reader through changeCameraMode; kind 2 just closes the buttons with animation. Nothing
        // happens while the host refuses a reader change.
        @Override
        public void onClick(View v) {
            DebugLog.debug(TAG, "Change Reader Button OnClick!");
            int clickId = -1;

            mHost.setNoOperationTimeout();

            if ((v == null) || (mHost == null) || (mReaderChangeButtons == null)) {
                return;
            }

            if (!mHost.isCameraInitialized()) {
                return;
            }

            clickId = mReaderChangeButtons.getClickButtonId(v.getId());
            switch (clickId) {
                case 0:
                case 1:
                case 3:
                    // モード切り替え
                    mReaderChangeButtons.stopTimer();
                    setReaderDescriptionVisible(false, false);
                    changeCameraMode(clickId, false);
                    break;

                // Kind 2 is never a target of changeCameraMode, so here it closes the buttons
                // instead. This class passes the same value 2 as its own argument to
                // ReaderCamera.getNextActivity and applyTransitionEffect.
                case 2:
                    setChangeButtonVisible(false, true);
                    break;

                default:
                    break;
            }
        }
    };

    /** スクロールによる露光調整の段階 */
    private int mScrollProgress = 0;
    /** 前回のスクロール量(縦) */
    private float mLastDistanceY = 0;
    /** スクロール開始位置(横) */
    private float mScrollStartX = 0;
    /** スクロール開始位置(縦) */
    private float mScrollStartY = 0;
    /** 現在のタッチ位置(横) */
    private float mLastScrollX = 0;
    /** 現在のタッチ位置(縦) */
    private float mLastScrollY = 0;

    /** メニュー表示種別 */
    private MenuItemKind mMenuKind = MenuItemKind.NONE;
    /** メニューのインデックスに対応するメニューアイテムの種別 */
    private MenuItemKind[] mMenuItemKinds = {MenuItemKind.NONE, MenuItemKind.NONE,
            MenuItemKind.NONE,
            MenuItemKind.NONE,
            MenuItemKind.NONE,
            MenuItemKind.NONE };

    /** SeekBarChangeListener */
    private SeekBar.SeekBarChangeListener mSeekBarChangeListener = new SeekBar.SeekBarChangeListener() {

        // Dragging the exposure bar cancels its auto-hide timeout, so the bar stays up under the
        // finger; onStopTrackingTouch restarts it.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            DebugLog.debug(TAG, "onStartTrackingTouch");
            releaseBrightnessBarTimeout();
        }

        // Applies a new exposure-bar position to the camera. The progress (0 to 4, from setMax in
        // setupView) is stored and turned into a step through CameraSettings.BRIGHTNESS_STEPS.
        // CameraSettings converts the step into an exposure-compensation value for the current
        // parameters, which is then written back with setParameters. The step also picks the icon
        // and is saved as the brightness parameter.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            DebugLog.debug(TAG, "onProgressChanged progress:" + progress);

            // Without a host or an open camera the change is dropped, and neither CameraSettings
            // nor the icon is touched.
            if ((mHost == null) || (mHost.getCamera() == null)) {
                return;
            }
            int steps = 0;
            int exposure = 0;
            int iconId = 0;

            mCameraSettings.setParamProgress(progress);
            // Parameters are read fresh from the camera for each change, so the write-back carries
            // the camera's current values for every other setting.
            mParameters = mHost.getCamera().getParameters();
            steps = CameraSettings.BRIGHTNESS_STEPS[progress];
            exposure = mCameraSettings.getExposureCompensationValue(steps, mParameters);
            mParameters.setExposureCompensation(exposure);

            DebugLog.debug(TAG, "paramBrightness():" + steps);
            mHost.getCamera().setParameters(mParameters);

            // Only steps -2 to 2 have an icon; any other value leaves iconId at 0.
            switch (steps) {
                //ー２
                case -2:
                    iconId = R.drawable.ocr_camerasetting_icon_exposure_minus2;
                    break;

                //ー１
                case -1:
                    iconId = R.drawable.ocr_camerasetting_icon_exposure_minus1;
                    break;

                //0
                case 0:
                    iconId = R.drawable.ocr_camerasetting_icon_exposure_0;
                    break;

                //＋１
                case 1:
                    iconId = R.drawable.ocr_camerasetting_icon_exposure_plus1;
                    break;

                //＋２
                case 2:
                    iconId = R.drawable.ocr_camerasetting_icon_exposure_plus2;
                    break;

                default:
                    break;

            }
            mBrightnessIcon.setImageResource(iconId);
            // The stored step is what updateIcon reads back to rebuild the icon and bar position
            // after a view reload.
            mCameraSettings.setParamBrightness2(steps);
            mHost.setNoOperationTimeout();
        }

        // Releasing the bar restarts the 3000 ms auto-hide countdown.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DebugLog.debug(TAG, "onStopTrackingTouch");
            setBrightnessBarTimeout();
        }
    };

    /** ソフトキーイベント */
    private View.OnKeyListener mSoftGuideOnKeyListener = new View.OnKeyListener() {

        // Key listener set only on the shutter button: a centre or enter release on it starts
        // capture. Returning false leaves the event marked as not handled here.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            DebugLog.debug(TAG, "mSoftGuideOnKeyListener : keyCode = " + keyCode);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        takePictureAndExtractText();
                        break;

                    default:
                        break;
                }
            }

            return false;
        }

    };

    /** リーダー切り替えリストのクリックリスナ */
    private AdapterView.OnItemClickListener mChangeReaderClickListener = new AdapterView.OnItemClickListener() {

        // Item click in the reader change list dialog. Rows that are disabled do nothing.
        // Otherwise the dialog closes first, and positions 0, 1 and 3 switch reader, the same
        // kinds changeCameraMode accepts.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.debug(TAG, "mChangeReaderClickListener : position = " + position);
            mHost.setNoOperationTimeout();

            if (view.isEnabled()) {
                // ダイアログを終了
                dismissMenuListDialog(mMenuListDialog);
                switch (position) {
                    case 0:
                    case 1:
                    case 3:
                        changeCameraMode(position, false);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /** 設定リストのキャンセルリスナ(メインメニューに戻る) */
    private final DialogInterface.OnCancelListener mBackToMainMenuCancelListener = new DialogInterface.OnCancelListener() {
        // Backing out of a settings sub-list (light, focus or anti-flicker) closes it and reopens
        // the main menu instead of leaving the menus. showMenuListDialog installs this listener
        // whenever the close type is LEBEL_BACK.
        @Override
        public void onCancel(DialogInterface dialog) {
            // メニューダイアログを閉じる
            dismissMenuListDialog(mMenuListDialog);
            // メニューダイアログを開く
            showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
        }
    };

    /** メニューリストクリックイベント */
    private final AdapterView.OnItemClickListener mFinderMenuClickListener = new AdapterView.OnItemClickListener() {
        // Main menu selection. The row position is mapped to a kind through mMenuItemKinds, which
        // createMainMenuList filled in the same order as the visible rows, so unsupported items
        // that were left out do not shift the mapping. Each branch closes the main menu before
        // opening the next dialog, the bar or the guide.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.info(TAG, "onFinderMenuEvent:" + position);
            switch (mMenuItemKinds[position]) {
                case CHANGE:
                    dismissMenuListDialog(mMenuListDialog);
                    showMenuListDialog(MenuItemKind.CHANGE, DialogHelper.CloseType.LEBEL_BACK);
                    break;

                case BRIGHTNESS_SETTING:
                    dismissMenuListDialog(mMenuListDialog);
                    // 露光調整バーを表示する
                    showBrightnessBar();
                    showFinderIcon();
                    break;

                case MOBILE_LIGHT:
                    // While the light is limited, the adapter also draws this row disabled; a
                    // click leaves the main menu open and does nothing.
                    if (!mLightLimitation) {
                        dismissMenuListDialog(mMenuListDialog);
                        // ライト設定メニューを表示する
                        showMenuListDialog(MenuItemKind.MOBILE_LIGHT, DialogHelper.CloseType.LEBEL_BACK);
                    }
                    break;

                case FOCUS_SETTING:
                    dismissMenuListDialog(mMenuListDialog);
                    // フォーカス設定リストを表示する
                    showMenuListDialog(MenuItemKind.FOCUS_SETTING, DialogHelper.CloseType.LEBEL_BACK);
                    break;

                case ANTI_FLICKER_SETTING:
                    dismissMenuListDialog(mMenuListDialog);
                    // アンチフリッカー設定リストを表示する
                    showMenuListDialog(MenuItemKind.ANTI_FLICKER_SETTING, DialogHelper.CloseType.LEBEL_BACK);
                    break;

                case GUIDE_DISP:
                    dismissMenuListDialog(mMenuListDialog);
                    // ヘルプガイドを表示する
                    showHelpGuide();
                    break;

                default:
                    break;
            }
        }
    };

    /** ソフトガイドキーのクリックリスナ */
    private final View.OnClickListener mSoftGuideClickListener = new View.OnClickListener() {

        // Click on a guide button. The change button opens the reader change buttons from idle or
        // exposure-bar sub-state and closes them in sub-state 5. The menu button opens the main
        // menu, and the help button closes the help guide.
        @Override
        public void onClick(View v) {
            DebugLog.debug(TAG, "SoftGuideKey on Click!");

            mHost.setNoOperationTimeout();
            mHost.setNoOperationTimeout();

            if (v == null) {
                return;
            }

            int buttonId = v.getId();
            switch (buttonId) {
                case R.id.reader_change_button:
                    DebugLog.debug(TAG, "SoftGuideKey [Change] is Clicked!");
                    switch (mSubState) {
                        case SUB_STATE_IDLE:
                        case SUB_STATE_BRIGHTNESS_BAR:
                            setChangeButtonVisible(true, true);
                            break;

                        case 5:
                            setChangeButtonVisible(false, true);
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.menu_button:
                    DebugLog.debug(TAG, "SoftGuideKey [menu] is Clicked!");
                    // メニューアイテムを表示する
                    showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
                    break;

                case R.id.help_button:
                    DebugLog.debug(TAG, "SoftGuideKey [help] is Clicked!");
                    dismissHelpGuide();
                    break;

                default:
                    break;
            }
        }
    };

    /** 終了確認ダイアログ OKイベント */
    private DialogInterface.OnClickListener mFinishTextReaderEvent = new DialogInterface.OnClickListener() {
        // OK in the finish-confirmation dialog: closes it, then ends the reader through the host.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug(TAG, "mFinishTextReaderEvent");
            dismissQuestionDialog();
            mHost.finishTextReader();
        }
    };

    /** オートフォーカスのコールバック */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        // Autofocus result, whether or not focus succeeded. Capture is enabled again, and a shot
        // requested by a camera key during focusing (mShootAfterFocus) is taken now. The flag is
        // cleared before the call, so each request yields at most one shot.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // 撮影ボタン押下不可解除
            mHost.setCaptureEnabled(true);
            if (mShootAfterFocus) {
                // フォーカス中に撮影要求があった場合はここで撮影する
                mShootAfterFocus = false;
                takePictureAndExtractText();
            }
        }
    };

    /** ジェスチャーリスナ */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener () {

        // Claims the down event only in idle (1) and exposure-bar (4) sub-states.
        @Override
        public boolean onDown(MotionEvent e) {
            DebugLog.debug(TAG, "mGestureListener onDown");
            // A new drag measures its brightness steps from its own down point.
            mLastDistanceY = 0;
            mScrollProgress = 0;
            boolean consumedFlag = false;
            switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_BRIGHTNESS_BAR:
                    consumedFlag = true;
                    break;

                default:
                    break;
            }
            return consumedFlag;
        }

        // A fling switches reader. ReaderCamera.getNextActivity turns the swipe from e1 to e2 into
        // a reader kind, and changeCameraMode starts that reader if the kind is 0, 1 or 3. Flings
        // are ignored while transferring or docked and when either event is missing, and the
        // method always returns false.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            DebugLog.debug(TAG, "mGestureListener onFling");

            if ((mHost.isInterceptMode())
                    || (mHost.isInMultiWindowMode())
                    || (e1 == null)
                    || (e2 == null)) {
                return false;
            }
            switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_BRIGHTNESS_BAR:
                case 5:
                    int readerKind = ReaderCamera.getNextActivity((Activity) mHost,
                            2, e1, e2);

                    changeCameraMode(readerKind, true);
                    break;

                default:
                    break;
            }
            return false;
        }

        // A vertical drag on the preview steps the exposure bar. The drag is measured from an
        // origin point that is reset whenever the vertical direction flips. The distance from that
        // origin, in dp, is divided into bands, and each time the band number changes the bar
        // moves one position. Drags that are more horizontal than vertical are not consumed.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            DebugLog.debug(TAG, "mGestureListener onScroll");
            boolean consumed = false;

            // Nothing happens when the camera lacks exposure support or an event is missing.
            if ((e1 == null) || (e2 == null) || (!mHost.getFlashSupport())) {
                return false;
            }

            switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_BRIGHTNESS_BAR:
                case 5:
                    // A sign change in distanceY means the finger reversed direction. The origin
                    // moves to the last touch point and the band count restarts at 0, so bands in
                    // the new direction are counted from where the finger turned.
                    if (mLastDistanceY * distanceY < 0) {
                        // スクロール方向が逆になったら開始位置を変更する
                        mScrollStartX = mLastScrollX;
                        mScrollStartY = mLastScrollY;
                        mScrollProgress = 0;
                    } else if (mLastDistanceY == 0) {
                        mScrollStartX = e1.getX();
                        mScrollStartY = e1.getY();
                    }
                    // Kept for the next call's direction check. While it is still 0, the origin is
                    // taken from the down event e1 instead.
                    mLastDistanceY = distanceY;

                    int diffX = (int) (e2.getX() - mScrollStartX);
                    int diffY = (int) (e2.getY() - mScrollStartY);
                    // 横方向のスクロールは処理しない
                    if (Math.abs(diffX) <= Math.abs(diffY)) {
                        // Band number = |dp moved / (preview height in dp / 4 - 10)|, with int
                        // truncation at each step. Example: density 2 and an 800 px preview give
                        // 800/2/4 = 100, minus 10 = 90 dp per band; a 200 px drag is 100 dp, and
                        // 100/90 gives band 1.
                        int nowProg = mBrightnessBar.getProgress();
                        DebugLog.debug(TAG, "distanceY = " + distanceY);
                        DebugLog.debug(TAG, "e1.getY() = " + e1.getY());
                        DebugLog.debug(TAG, "e2.getY() = " + e2.getY());
                        DebugLog.debug(TAG, "diffX = " + diffX);
                        DebugLog.debug(TAG, "diffY = " + diffY);
                        DebugLog.debug(TAG, "nowProg = " + nowProg);
                        // 移動量をdpに直し、プレビューの高さから求めた幅で段階に分ける
                        int calcProg = Math.abs((int) (diffY / mDensity)
                                / ((int) (mCameraPreview.getHeight() / mDensity / 4.0F) - 10));
                        DebugLog.debug(TAG, "calc prog = " + calcProg);
                        // The bar moves exactly one position per band change, however large the
                        // jump. distanceY is the previous position minus the current one, so a
                        // positive value (finger moving up) lowers the progress by one, and a
                        // downward drag raises it. showBrightnessBar enters sub-state 4 and
                        // restarts the timeout.
                        if ((mScrollProgress != calcProg)) {
                            mScrollProgress = calcProg;
                            showBrightnessBar();
                            if (distanceY >= 0) {
                                mBrightnessBar.setProgress(nowProg - 1);
                            } else {
                                mBrightnessBar.setProgress(nowProg + 1);
                            }
                        }

                        // Remembered so that a later direction flip can make this point the new
                        // origin.
                        mLastScrollX = e2.getX();
                        mLastScrollY = e2.getY();
                        consumed = true;
                    }
                    break;

                default:
                    break;
            }

            return consumed;
        }

        // A single tap on the preview in idle or exposure-bar sub-state closes the exposure bar.
        // It then starts autofocus if capture is not blocked, a camera is open and the preview is
        // enabled. Capture stays blocked until mAutoFocusCallback runs, so neither another tap nor
        // takePictureAndExtractText can act during the focus cycle.
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e) {
            DebugLog.debug(TAG, "mGestureListener onSingleTapConfirmed");
            boolean consumed = false;

            switch (mSubState) {
                case SUB_STATE_IDLE:
                case SUB_STATE_BRIGHTNESS_BAR:
                    consumed = true;

                    mHost.setNoOperationTimeout();
                    dismissBrightnessBar();

                    // 撮影ボタン無効中はフォーカス合わせを行わない
                    boolean captureDisabled = !mHost.isCaptureEnabled();
                    if (!captureDisabled) {
                        Camera camera = mHost.getCamera();
                        if (camera != null) {
                            CameraManager cameraManager = mHost.getCameraManager();
                            if ((cameraManager != null)
                                    && cameraManager.previewEnabled()) {
                                // 撮影ボタン無効に設定
                                mHost.setCaptureEnabled(false);

                                // フォーカス合わせ処理を行う
                                camera.autoFocus(mAutoFocusCallback);
                                // setFocusState tells the host that a focus cycle is running. The
                                // short-push and long-push-up phases of the camera or focus key
                                // set it back to false.
                                mHost.setFocusState(1);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }

            return consumed;
        }
    };

    /**
     * コンストラクタ
     * @param host OCRインターフェースクラス
     */
    public FinderScreenState(TextStateHost host) {
        // The host is the only constructor input; views and settings are fetched later, in
        // initializeState and setupView.
        mHost = host;
    }

    /**
     * ファインダー画面のハンドラクラス
     */
    private class FinderHandler extends Handler {
        /**
         * Runs on the looper of the thread that constructed this state. Message codes: 0 is
         * preview started (posted by onPreviewStarted) and 1 is the exposure-bar timeout
         * (setBrightnessBarTimeout). Codes 2 and 3 match the numbers given with mHandler to
         * ReaderChangeButtons and ReaderDescription in setupView. Code 4 matches the number given
         * to SoftKeyManager.create, with a soft key's view id in arg1.
         */
        @Override
        public void handleMessage(Message message) {
            DebugLog.debug(TAG, "FinderHandler handleMessage:" + message);
            switch (message.what) {
                case 0:
                    // プレビュー開始
                    if (mCameraPreview != null) {
                        // setupView paints the preview opaque black while initializing. Once the
                        // preview has started, any non-transparent background is swapped for a
                        // transparent colour; one that is already transparent is left alone.
                        Drawable bg = mCameraPreview.getBackground();
                        if (bg != null && bg.getOpacity() != PixelFormat.TRANSPARENT) {
                            mCameraPreview.setBackgroundResource(R.color.reader_black_transparent);
                        }
                    }

                    // Makes the finder screen visible (the last argument). showScreen passes GONE
                    // for every screen, so the finder only appears after the preview has started.
                    mHost.layoutSetVisibility(0, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    // Only the first preview start after initialization does more. The shutter
                    // appears and the reader change buttons open (sub-state 5). When transferring
                    // or docked, where the change buttons are never shown, the sub-state goes
                    // straight to idle.
                    switch (mSubState) {
                        case SUB_STATE_INITIALIZING:
                            if (mShutterButtonFrame != null) {
                                mShutterButtonFrame.setVisibility(View.VISIBLE);
                            }

                            if (!mHost.isInterceptMode()
                                    && !mHost.isInMultiWindowMode()) {
                                setChangeButtonVisible(true, false);
                            } else {
                                changeSubState(SUB_STATE_IDLE);
                            }
                            break;

                        default:
                            break;
                    }

                    break;

                case 1:
                    // 露光調整バーのタイムアウト
                    dismissBrightnessBar();
                    break;

                case 2:
                    setChangeButtonVisible(false, true);
                    break;

                case 3:
                    setReaderDescriptionVisible(false, true);
                    break;

                // A soft key press forwarded through SoftKeyManager; arg1 tells which key. Each
                // key acts only in the sub-states listed under it, so one key can close help, pick
                // a change button, shoot, or toggle the change buttons depending on the sub-state.
                case 4:
                    // ソフトキー
                    switch (message.arg1) {
                        case R.id.softkey_left:
                            switch (mSubState) {
                                case SUB_STATE_HELP_GUIDE:
                                    // ヘルプガイド表示を終了する
                                    dismissHelpGuide();
                                    break;

                                default:
                                    break;
                            }
                            break;

                        // In sub-state 5, the centre key clicks whichever change button has focus,
                        // through the same listener a touch would use.
                        case R.id.softkey_center_def:
                            switch (mSubState) {
                                case 5:
                                    if (mReaderChangeButtons != null) {
                                        View focusedView = mReaderChangeButtons.getFocusedChild();
                                        if (focusedView != null) {
                                            mChangeReaderButtonClickListener.onClick(focusedView);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case R.id.softkey_center:
                            switch (mSubState) {
                                case SUB_STATE_IDLE:
                                case SUB_STATE_BRIGHTNESS_BAR:
                                    // 撮影し、文字抽出処理を実行する
                                    takePictureAndExtractText();
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case R.id.softkey_right:
                            switch (mSubState) {
                                case SUB_STATE_IDLE:
                                case SUB_STATE_BRIGHTNESS_BAR:
                                    setChangeButtonVisible(true, true);
                                    break;

                                case 5:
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
                    DebugLog.debug(TAG, "Unhandled message: " + message.what);
                    break;
            }
        }
    }

    /**
     * 初期化状態開始時
     */
    @Override
    public void initializeState() {
        // Prepares the state when it becomes active. It takes the read-out data and camera
        // settings from the host and initializes the settings, then binds views through setupView.
        // The finder icons stay hidden until setOnSurfaceView or later calls show them. Any old
        // preview bitmap is released, capture is enabled and the battery flag is cleared.
        DebugLog.debug(TAG, "initializeState start");

        if (mHost != null) {
            //読取結果データの取得
            mReadOutData = mHost.getTextData();

            //カメラセッティングオブジェクトを取得する
            mCameraSettings = mHost.getCameraSettings();

            //カメラセッティングの初期設定を行う
            if (mCameraSettings != null) {
                mCameraSettings.initialize(mHost);
            }

            //前回の状態を取得
            if (mHost.getReadOutMode() != 0) {
                // When coming back from another state (previous state not 0), the layout is
                // inflated here and the sub-state jumps to idle before setupView. setupView then
                // skips its initializing-only steps: the black preview, the hidden shutter and the
                // opened change buttons.
                mHost.setContentView(R.layout.text_reader_main);
                changeSubState(SUB_STATE_IDLE);
            }

            // 初期化後のViewの設定
            setupView();

            if (mReaderName != null) {
                mReaderName.setVisibility(View.GONE);
            }

            // フラッシュアイコン
            if (mLightIcon != null) {
                mLightIcon.setVisibility(View.GONE);
            }

            // フォーカスアイコン
            if (mFocusIcon != null) {
                mFocusIcon.setVisibility(View.GONE);
            }

            // 露光アイコン
            if (mBrightnessIcon != null) {
                mBrightnessIcon.setVisibility(View.GONE);
            }

            // 露光調整背景
            if (mBrightnessBarBackground != null) {
                mBrightnessBarBackground.setVisibility(View.GONE);
            }

            //プレビューイメージをnullにする
            ImageView previewImageView = (ImageView) mHost.findViewById(R.id.preview_image);

            // The view's image is cleared before the host's preview bitmap is recycled. When the
            // view cannot be found, the bitmap is not recycled at all.
            if (previewImageView != null) {

                previewImageView.setImageBitmap(null);

                //プレビューイメージがnullでない場合は解放する
                if (mHost.getCapturedBitmap() != null) {
                    mHost.getCapturedBitmap().recycle();
                }
            }
            // 撮影ボタン押下の有効化
            mHost.setCaptureEnabled(true);
            // A fresh start re-enables the reload work in the orientation, font and keyboard
            // handlers, which is skipped while this flag is set.
            mBatteryExhausted = false;
            // ヘルプガイドのOKボタンの設定
            mHelpOkButton = (Button) mHost.findViewById(R.id.help_OK_button);
            // OK on the help guide hides it, returns to idle and redraws the soft keys.
            // dismissHelpGuide sets the same listener again on the OK button of the current
            // layout.
            mHelpOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelpGuide.setVisible(false);
                    changeSubState(SUB_STATE_IDLE);
                    setFinderSoftGuideKey();
                }
            });

            DebugLog.debug(TAG, "initializeState end");
        }
    }

    /**
     * 状態によるキーイベントの制御
     * @param keyCode キーコード
     * @param event キーイベント
     * @param pushKind どのイベントかの判別用番号
     * @return キーイベントを処理した場合はtrue
     */
    @Override
    public boolean onHardKeyDown(int keyCode, KeyEvent event, int pushKind) {
        // Hard-key entry point. pushKind gives the press phase, named in the debug logs: 0 long
        // push, 1 short push, 2 long repeat, 3 first push, 4 long push up. Outside idle, phases 1
        // to 4 go to onHardKeyPushSubState, while phase 0 is handled here for every sub-state. The
        // return value tells the caller whether the key was consumed; it starts true and is
        // cleared for keys that are not handled.
        boolean doFinish = true;
        DebugLog.debug(TAG, "onHardKeyDown() start:KeyCode[" + keyCode + "]");

        switch (pushKind) {
            case 0:
                DebugLog.debug(TAG, "ON_LONG_PUSH");
                switch (keyCode) {
                    case KeyEvent.KEYCODE_FOCUS:
                        // フォーカスボタン
                        switch (mSubState) {
                            case SUB_STATE_IDLE:
                            case SUB_STATE_BRIGHTNESS_BAR:
                            case 5:
                                // A long push of the focus key starts autofocus in idle,
                                // exposure-bar or change-button sub-states. The conditions are the
                                // same as for a tap: capture not blocked, camera open, preview
                                // enabled.
                                if (mHost.isCaptureEnabled()) {
                                    Camera camera = mHost.getCamera();
                                    CameraManager cameraManager = mHost.getCameraManager();
                                    if ((camera != null)
                                            && (cameraManager != null)
                                            && cameraManager.previewEnabled()) {
                                        // 撮影ボタン無効に設定
                                        mHost.setCaptureEnabled(false);

                                        // フォーカス合わせ処理を行う
                                        camera.autoFocus(mAutoFocusCallback);
                                        mHost.setFocusState(1);
                                    }
                                }
                                break;

                            default:
                                break;
                        }

                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 1:
                DebugLog.debug(TAG, "ON_SHORT_PUSH");
                if (mSubState != SUB_STATE_IDLE) {
                    DebugLog.debug(TAG, "mSubState keyPush");
                    return onHardKeyPushSubState(keyCode, event, pushKind);
                }
                switch (keyCode) {
                    // Soft keys act only while SoftKeyManager is shown (mSoftKeyEnabled, set in
                    // setFinderSoftGuideKey) and checkPressableKey accepts the key. Otherwise the
                    // key is reported as not consumed.
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            setChangeButtonVisible(true, true);
                        } else {
                            doFinish = false;
                        }
                        break;

                    // Back may open the finish-confirmation dialog instead of ending at once; see
                    // finishTextReader.
                    case KeyEvent.KEYCODE_BACK:
                        //戻るボタン
                        finishTextReader();
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // With soft keys off, centre and enter shoot without asking
                        // SoftKeyManager. With soft keys on, a key it rejects is left unconsumed
                        // and no shot is taken.
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            if (!mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                                doFinish = false;
                                break;
                            }
                        }
                        // 撮影し、文字抽出処理を実行する
                        takePictureAndExtractText();
                        break;

                    // The short-push phase of the camera or focus key clears the host's focusing
                    // flag; no capture starts here.
                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    // The H key opens the help guide but is reported as not consumed.
                    case KeyEvent.KEYCODE_H:
                        // ヘルプガイドを表示する
                        showHelpGuide();
                        doFinish = false;
                        break;

                    // Menu toggles: it opens the main menu when no menu dialog is held, and
                    // otherwise closes the current one.
                    case KeyEvent.KEYCODE_MENU:
                        // Menuボタン
                        DebugLog.debug(TAG, "mMenuListDialog:" + mMenuListDialog);
                        if (mMenuListDialog == null) {
                            // メニューアイテムを表示する
                            showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
                        } else {
                            dismissMenuListDialog(mMenuListDialog);
                        }
                        break;

                    default:
                        DebugLog.debug(TAG, "onHardKeyDown() keyCode Nothing");
                        doFinish = false;
                        break;
                }
                break;

            // Long repeat. Up and down step the exposure bar one position per repeat. A held
            // camera key shoots, or, while a focus cycle blocks capture, sets mShootAfterFocus so
            // mAutoFocusCallback takes the shot when focus ends.
            case 2:
                DebugLog.debug(TAG, "ON_LONG_REPEAT_PUSH");
                if (mSubState != SUB_STATE_IDLE) {
                    DebugLog.debug(TAG, "mSubState keyPush");
                    return onHardKeyPushSubState(keyCode, event, pushKind);
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        changeBrightnessBar(true);
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        changeBrightnessBar(false);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            // フォーカス完了後に撮影する
                            mShootAfterFocus = true;
                            break;
                        }
                        takePictureAndExtractText();
                        break;

                    case KeyEvent.KEYCODE_FOCUS:
                    case KeyEvent.KEYCODE_MENU:
                        break;

                    default:
                        DebugLog.debug(TAG, "onHardKeyDown keyCode Nothing");
                        doFinish = false;
                        break;
                }
                break;

            // First push. Soft keys count as consumed only if SoftKeyManager accepts them, and
            // back and menu are consumed. Camera, centre and enter are passed to
            // checkPressableKey, whose result is ignored here, and are reported unconsumed.
            case 3:
                DebugLog.debug(TAG, "ON_FIRST_PUSH");
                if (mSubState != SUB_STATE_IDLE) {
                    DebugLog.debug(TAG, "mSubState keyPush");
                    return onHardKeyPushSubState(keyCode, event, pushKind);
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        doFinish = mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event);
                        break;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        break;

                    // A camera key pressed during a focus cycle marks a deferred shot, then falls
                    // through to the centre and enter handling.
                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            mShootAfterFocus = true;
                        }
                        // fall through
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            mSoftKeyManager.checkPressableKey(keyCode, false, event);
                        }
                        doFinish = false;
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            // Long push up mirrors the short push for soft right, back, camera and focus. With
            // soft keys on, centre and enter shoot whatever checkPressableKey returns; with soft
            // keys off, they are left unconsumed.
            case 4:
                DebugLog.debug(TAG, "ON_LONG_PUSH_UP");
                if (mSubState != SUB_STATE_IDLE) {
                    DebugLog.debug(TAG, "mSubState keyPush");
                    return onHardKeyPushSubState(keyCode, event, pushKind);
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            setChangeButtonVisible(true, true);
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        //戻るボタン
                        finishTextReader();
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            if (!mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                                takePictureAndExtractText();
                            } else {
                                takePictureAndExtractText();
                            }
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            default:
                DebugLog.debug(TAG, "onHardKeyDown push Nothing");
                doFinish = false;
                break;
        }

        DebugLog.debug(TAG, "onHardKeyDown end");
        return doFinish;
    }

    /**
     * Routes key phases 1 to 4 by sub-state. Sub-states 1 (idle), 3 (menu) and 6 (capturing) have
     * no handler here, so every key reaching this method in those sub-states is reported
     * unconsumed.
     */
    private boolean onHardKeyPushSubState(int keyCode, KeyEvent event, int pushKind) {
        DebugLog.debug(TAG, "onHardKeyPushSubState:" + mSubState);

        // サブステート値でキープッシュ処理を分岐する
        boolean doFinish = false;

        switch (mSubState) {
            case SUB_STATE_INITIALIZING:
                // 初期化中
                doFinish = onHardKeyPushInitialize(keyCode, event, pushKind);
                break;

            case SUB_STATE_HELP_GUIDE:
                // ヘルプガイド表示中
                doFinish = onHardKeyPushHelpGuide(keyCode, event, pushKind);
                break;

            case SUB_STATE_BRIGHTNESS_BAR:
                // 露光調整バー表示中
                doFinish = onHardKeyDownBrightnessBar(keyCode, event, pushKind);
                break;

            case 5:
                // カメラ切り替えボタン表示中
                doFinish = onHardKeyDownChangeButton(keyCode, event, pushKind);
                break;

            default:
                break;
        }

        return doFinish;
    }

    /**
     * While initializing, only back on a short push is acted on, and it ends the reader directly,
     * without the confirmation dialog. A menu key-down is consumed; all other keys and phases are
     * left unconsumed.
     */
    private boolean onHardKeyPushInitialize(int keyCode, KeyEvent event, int pushKind) {
        boolean doFinish = true;
        DebugLog.debug(TAG, "onHardKeyPushInitialize");

        switch (pushKind) {
            case 1:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mHost.finishTextReader();
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 3:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            default:
                DebugLog.debug(TAG, "Initialize KEYCODE_OTHER");
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                doFinish = false;
                break;
        }
        return doFinish;
    }

    /**
     * Help guide keys. Back, on a short push or on long push up, closes the guide. Soft left, and
     * on long push up also centre and enter, close it only when SoftKeyManager accepts the key. A
     * menu key-down is consumed, and everything else is unconsumed.
     */
    private boolean onHardKeyPushHelpGuide(int keyCode, KeyEvent event, int pushKind) {
        boolean doFinish = false;
        DebugLog.debug(TAG, "onHardKeyPushHelpGuide");
        switch (pushKind) {
            case 1:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            // ヘルプガイドを非表示化
                            dismissHelpGuide();
                            doFinish = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // ヘルプガイドを非表示化
                        dismissHelpGuide();
                        doFinish = true;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            mSoftKeyManager.checkPressableKey(keyCode, false, event);
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        doFinish = true;
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            // ヘルプガイドを非表示化
                            dismissHelpGuide();
                            doFinish = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // ヘルプガイドを非表示化
                        dismissHelpGuide();
                        doFinish = true;
                        break;
                    default:
                        break;
                }
                break;

            default:
                DebugLog.debug(TAG, "HelpGuide KEYCODE_OTHER");
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                break;
        }

        return doFinish;
    }

    /**
     * Key handling while the exposure bar is shown, mostly matching idle. Up and down repeats step
     * the bar, back may finish and menu opens the main menu. On long push up, the soft keys,
     * centre and enter close the bar instead of shooting when SoftKeyManager accepts them.
     */
    private boolean onHardKeyDownBrightnessBar(int keyCode, KeyEvent event, int pushKind) {
        boolean doFinish = true;
        DebugLog.debug(TAG, "onHardKeyDownBrightnessBar");

        switch (pushKind) {
            case 0:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_FOCUS:
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 1:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            setChangeButtonVisible(true, true);
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        finishTextReader();
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            if (!mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                                doFinish = false;
                                break;
                            }
                        }
                        takePictureAndExtractText();
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    case KeyEvent.KEYCODE_H:
                        showHelpGuide();
                        doFinish = false;
                        break;

                    case KeyEvent.KEYCODE_MENU:
                        // メニューアイテムを表示する
                        showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 2:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        changeBrightnessBar(true);
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        changeBrightnessBar(false);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            mShootAfterFocus = true;
                            break;
                        }
                        takePictureAndExtractText();
                        break;

                    case KeyEvent.KEYCODE_FOCUS:
                    case KeyEvent.KEYCODE_MENU:
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            // On first push, centre, enter and camera shoot at once when SoftKeyManager accepts
            // the key; with soft keys off, they are left unconsumed.
            case 3:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            mSoftKeyManager.checkPressableKey(keyCode, false, event);
                        }
                        doFinish = false;
                        break;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            mShootAfterFocus = true;
                        }
                        // fall through
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            takePictureAndExtractText();
                        } else {
                            doFinish = false;
                        }
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 4:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            dismissBrightnessBar();
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        finishTextReader();
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            default:
                DebugLog.debug(TAG, "BrightnessBar KEYCODE_OTHER");
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                doFinish = false;
                break;
        }

        return doFinish;
    }

    /**
     * Key handling while the reader change buttons are shown. Soft right and back close them, and
     * back also hides the description. Menu and H still open their screens, which close the
     * buttons themselves, and up and down repeats step the exposure bar. Camera keys shoot, or
     * defer the shot until focus ends.
     */
    private boolean onHardKeyDownChangeButton(int keyCode, KeyEvent event, int pushKind) {
        boolean doFinish = true;
        DebugLog.debug(TAG, "onHardKeyDownChangeButton");

        switch (pushKind) {
            case 1:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            setChangeButtonVisible(false, true);
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        // READER_DESCRIPTION, READER_CHANGEを非表示化
                        setChangeButtonVisible(false, false);
                        setReaderDescriptionVisible(false, false);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    case KeyEvent.KEYCODE_H:
                        showHelpGuide();
                        break;

                    case KeyEvent.KEYCODE_MENU:
                        // メニューアイテムを表示する
                        showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 2:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        changeBrightnessBar(true);
                        break;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        changeBrightnessBar(false);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            mShootAfterFocus = true;
                            break;
                        }
                        takePictureAndExtractText();
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 3:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null) {
                            mSoftKeyManager.checkPressableKey(keyCode, false, event);
                        }
                        doFinish = false;
                        break;

                    // Unlike idle, a camera key-down shoots right away here. If a focus cycle
                    // blocks capture, takePictureAndExtractText returns early, and the flag set
                    // just before makes the autofocus callback take the shot.
                    case KeyEvent.KEYCODE_CAMERA:
                        if (!mHost.isCaptureEnabled()) {
                            mShootAfterFocus = true;
                        }
                        takePictureAndExtractText();
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            case 4:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        if (mSoftKeyEnabled && mSoftKeyManager != null
                                && mSoftKeyManager.checkPressableKey(keyCode, false, event)) {
                            setChangeButtonVisible(false, true);
                        } else {
                            doFinish = false;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        // READER_DESCRIPTION, READER_CHANGEを非表示化
                        setChangeButtonVisible(false, false);
                        setReaderDescriptionVisible(false, false);
                        break;

                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_FOCUS:
                        mHost.setFocusState(0);
                        break;

                    case KeyEvent.KEYCODE_MENU:
                        // メニューアイテムを表示する
                        showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
                        break;

                    default:
                        doFinish = false;
                        break;
                }
                break;

            default:
                DebugLog.debug(TAG, "BrightnessBar KEYCODE_OTHER");
                DebugLog.debug(TAG, "event.getKeyCode() = " + event.getKeyCode());
                doFinish = false;
                break;
        }

        return doFinish;
    }

    /**
     * タッチイベント処理
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Activity-level touch handler. In idle or exposure-bar sub-state the event is consumed
        // without action. With the change buttons shown, a finger lift closes them and the
        // description. Any other event, including non-lift events in sub-state 5, falls through
        // and is left unconsumed.
        boolean doFinish = true;
        DebugLog.debug(TAG, "onTouchEvent");
        switch (mSubState) {
            case SUB_STATE_IDLE:
            case SUB_STATE_BRIGHTNESS_BAR:
                break;

            case 5:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // カメラ切り替えボタンを非表示にする
                    setChangeButtonVisible(false, false);
                    setReaderDescriptionVisible(false, false);
                    break;
                }
                // fall through
            default:
                doFinish = false;
                break;
        }
        return doFinish;
    }

    /**
     * 表示系ビューの設定
     */
    public void setupView() {
        // Looks up every view in the current layout and attaches this class's listeners, so it
        // must run again after each setContentView (see initializeState and reloadResources).
        // Steps guarded by SUB_STATE_INITIALIZING set up the first-start look: an opaque black
        // preview, a hidden shutter, and the description and change buttons shown.
        DebugLog.debug(TAG, "setupView");
        // カメラプレビュー
        mCameraPreview = (SurfaceView) mHost.findViewById(R.id.camera_preview);
        if (mCameraPreview != null) {
            mCameraPreview.setOnTouchListener(mSurfaceViewTouchListener);
            if (mSubState == SUB_STATE_INITIALIZING) {
                mCameraPreview.setBackgroundResource(R.color.reader_black_opaque);
            }
        }

        mReaderName = (FrameLayout) mHost.findViewById(R.id.reader_name);

        // フラッシュアイコン
        mLightIcon = (ImageView) mHost.findViewById(R.id.LightIcon);

        // フォーカスアイコン
        mFocusIcon = (ImageView) mHost.findViewById(R.id.FocusIcon);

        // 露光アイコン
        mBrightnessIcon = (ImageView) mHost.findViewById(R.id.BrightnessIcon);

        // 露光調整バー
        mBrightnessBar = (SeekBar) mHost.findViewById(R.id.BrightnessBar);
        if (mBrightnessBar != null) {
            mBrightnessBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
            // Five positions, 0 to 4, one for each exposure step icon; updateIcon maps step +2 to
            // 0 and -2 to 4.
            mBrightnessBar.setMax(4);
        }
        // 露光調整背景
        mBrightnessBarBackground = (LinearLayout) mHost.findViewById(R.id.BrightnessBarBackground);

        //ヘルプガイド
        mHelpGuide = new HelpGuide();
        // mHelpGuide is replaced on every setupView call, so a reload starts with a fresh, hidden
        // guide; reloadResources shows it again when the sub-state was 2.
        if (mHelpGuide != null) {
            mHelpGuide.create((Activity) mHost, !mHost.isInterceptMode() && !mHost.isInMultiWindowMode(), true);
        }

        // The detector sends its callbacks to mGestureListener; mSurfaceViewTouchListener feeds it
        // only in the sub-states listed there.
        mGestureDetector = new GestureDetector((Context) mHost, mGestureListener);

        // シャッターボタン
        mShutterButtonFrame = (FrameLayout) mHost.findViewById(R.id.shutter_button_frm);
        mShutterButton = (ImageButton) mHost.findViewById(R.id.shutter_button);
        if (mShutterButton != null) {
            mShutterButton.setFocusable(true);
            mShutterButton.setFocusableInTouchMode(false);
            // D-pad focus order for the guide buttons: left goes to the menu button and right to
            // the change button.
            mShutterButton.setNextFocusLeftId(R.id.menu_button);
            mShutterButton.setNextFocusRightId(R.id.reader_change_button);
            mShutterButton.setOnClickListener(mSoftGuideClickListener);
            mShutterButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mShutterButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
            mShutterButton.setOnKeyListener(mSoftGuideOnKeyListener);
        }

        mShutterButtonFrame = (FrameLayout) mHost.findViewById(R.id.shutter_button_frm);
        if ((mShutterButtonFrame != null)
                && (mSubState == SUB_STATE_INITIALIZING)) {
            mShutterButtonFrame.setVisibility(View.GONE);
        }

        // カメラ切り替えボタン
        mChangeButtonFrame = (FrameLayout) mHost.findViewById(R.id.reader_change_button_frm);
        mChangeButton = (ImageButton) mHost.findViewById(R.id.reader_change_button);
        if (mChangeButton != null) {
            mChangeButton.setFocusable(true);
            mChangeButton.setFocusableInTouchMode(false);
            mChangeButton.setNextFocusLeftId(R.id.menu_button);
            mChangeButton.setNextFocusRightId(R.id.reader_change_button);
            mChangeButton.setOnClickListener(mSoftGuideClickListener);
            mChangeButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mChangeButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }

        // カメラ切り替えアイコン
        mChangeButtonIcon = (ImageView) mHost.findViewById(R.id.reader_change_button_icon);

        // カメラ切り替えテキスト
        mChangeButtonText = (TextView) mHost.findViewById(R.id.reader_change_button_text);

        // ヘルプボタン
        mHelpButtonFrame = (FrameLayout) mHost.findViewById(R.id.help_button_frm);
        mHelpButton = (ImageButton) mHost.findViewById(R.id.help_button);
        if (mHelpButton != null) {
            mHelpButton.setFocusable(true);
            mHelpButton.setFocusableInTouchMode(false);
            mHelpButton.setOnClickListener(mSoftGuideClickListener);
            mHelpButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mHelpButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }

        // メニューボタン
        mMenuButtonFrame = (FrameLayout) mHost.findViewById(R.id.menu_button_frm);
        mMenuButton = (ImageButton) mHost.findViewById(R.id.menu_button);
        if (mMenuButton != null) {
            mMenuButton.setFocusable(true);
            mMenuButton.setFocusableInTouchMode(false);
            mMenuButton.setNextFocusLeftId(R.id.menu_button);
            mMenuButton.setNextFocusRightId(R.id.reader_change_button);
            mMenuButton.setOnClickListener(mSoftGuideClickListener);
            mMenuButton.setOnTouchListener(mSoftGuideOnTouchListener);
            mMenuButton.setOnFocusChangeListener(mSoftGuideOnFocusChangeListener);
        }

        // メニューアイコン
        mMenuButtonIcon = (ImageView) mHost.findViewById(R.id.menu_button_icon);

        // メニューテキスト
        mMenuButtonText = (TextView) mHost.findViewById(R.id.menu_button_text);

        // ソフトガイドキー
        mSoftKeyLayout = (FrameLayout) mHost.findViewById(R.id.finder_softkeylayout);
        // SoftKeyManager is given mHandler and code 4; FinderHandler handles message 4 by reading
        // the key's view id from arg1.
        mSoftKeyManager = SoftKeyManager.create(mHandler, 4);
        if (mSoftKeyManager != null) {
            mSoftKeyManager.attachToActivity((Activity) mHost, R.id.FinderScreen);
        }

        // The description and change buttons are only built when neither transferring nor docked,
        // so mReaderDescription and mReaderChangeButtons may stay null or keep earlier instances.
        // Their users check for null before acting.
        if (!mHost.isInterceptMode()
                && !mHost.isInMultiWindowMode()) {
            // READER_DESCRIPTION
            mReaderDescription = new
                    ReaderDescription((Context) mHost,
                            mHandler, 3);
            if (mReaderDescription != null) {
                mReaderDescription.create((Activity) mHost);
                if (mSubState == SUB_STATE_INITIALIZING) {
                    setReaderDescriptionVisible(true, false);
                }
            }
            // READER_CHANGE
            mReaderChangeButtons = new ReaderChangeButtons((Context) mHost, mHandler,
                        2);
            if (mReaderChangeButtons != null) {
                 mReaderChangeButtons.create((Activity) mHost, mChangeReaderButtonClickListener);
                 // On first start the change buttons open without animation, and the change key's
                 // icon and label switch to close.
                 if (mSubState == SUB_STATE_INITIALIZING) {
                        if (mHost.isInterceptMode()) {
                            mReaderChangeButtons.setVisible(false, false);
                        } else {
                            mReaderChangeButtons.setVisible(true, false);
                        }
                        if ((mChangeButtonIcon != null)
                                && (mChangeButtonText != null)) {
                            mChangeButtonIcon.setImageResource(R.drawable.ic_guide_app_change_close);
                            mChangeButtonText.setText(R.string.reader_label_softguide_close);
                        }
                 }
            }
        }
    }

    /**
     * 露光アイコンを表示する
     */
    public void showBrightnessIcon() {
        // Shows the exposure icon when the camera supports exposure. The work is posted through
        // runOnUiThread, so the method may be called from another thread; the host is cast to
        // TextReader and must be one.
        if (mHost.getFlashSupport()) {
            ((TextReader) mHost).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBrightnessIcon != null) {
                        mBrightnessIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 露光調整のヘルプガイドを作成する
     */
    public void createExposureHelpGuide() {
        DebugLog.debug(TAG, "createExposureHelpGuide : start");
        // Adds the exposure part to the help guide; does nothing before setupView has created
        // mHelpGuide.
        if (mHost != null && mHelpGuide != null) {
            mHelpGuide.removeExposureItem((TextReader) mHost);
        }
    }

    /**
     * サーフェースビュー表示時のアイコン設定
     */
    public void setOnSurfaceView() {
        // Called once the preview surface is showing. It shows the reader name, the focus icon
        // and, if supported, the exposure icon, and hides the light icon. updateIcon then sets the
        // images from CameraSettings and may show the light icon again.
        DebugLog.debug(TAG, "setOnSurfaceView");
        if (mReaderName != null) {
            mReaderName.setVisibility(View.VISIBLE);
        }
        dismissLightIcon();
        if (mFocusIcon != null) {
            mFocusIcon.setVisibility(View.VISIBLE);
        }
        if (mHost.getFlashSupport() && mBrightnessIcon != null) {
            mBrightnessIcon.setVisibility(View.VISIBLE);
        }
        updateIcon();
    }

    /**
     * 状態再開時
     */
    @Override
    public void showScreen() {
        // Shows this state's screen. All host screens are first set GONE; the finder screen
        // becomes visible only in FinderHandler message 0, after the preview has started.
        DebugLog.debug(TAG, "showScreen start");

        mHost.layoutSetVisibility(0, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        // 前状態を取得
        int state = mHost.getReadOutMode();
        DebugLog.debug(TAG, "previousState:" + state);
        // When entered from another state, the preview and indicators are rebuilt and the preview
        // is restarted. CameraManager and CameraHolder are then both marked as previewing.
        if (state != 0) {
            mHost.setSurface();
            mHost.setCameraLayout();

            mHost.startPreview();
            CameraManager manager = mHost.getCameraManager();
            if (manager != null) {
                manager.setPreviewEnabled(true);
                CameraHolder.getInstance().setPreviewing(true);
            }

        }
        // Soft keys are redrawn here only in idle; other sub-states redraw them when they are
        // entered.
        if (mSubState == SUB_STATE_IDLE) {
            setFinderSoftGuideKey();
            DebugLog.debug(TAG, "showScreen() setFinderSoftGuideKey");
        }

        mHost.setOrientationListenerState(true);

        DebugLog.debug(TAG, "showScreen() end");

    }

    /**
     * Recomputes the guide keys for the current sub-state. Each sub-state picks which frame
     * buttons are visible, the three soft key ids, the change key's icon and label, and which
     * button should get focus. In portrait with isHardKeyboardHidden() false, SoftKeyManager is
     * shown and the on-screen guide layout is hidden; otherwise the layout is shown with the
     * chosen visibilities. mChangeButton is read without a null check, so setupView must have run.
     */
    private void setFinderSoftGuideKey() {
        DebugLog.debug(TAG, "setFinderSoftGuideKey");
        if (mHost == null) {
            return;
        }
        int shutterLayout = View.VISIBLE;
        int changeLayout = View.VISIBLE;
        int menuLayout = View.VISIBLE;
        int changeIcon = R.drawable.ic_guide_app_change_open;
        int changeText = R.string.reader_label_softguide_switch;
        // フォーカス設定無効化
        boolean isFocusable = !isHardKeyboardHidden();
        ImageButton button = null;
        // Focus goes back to the change button only if it was the last focused guide button, and
        // otherwise to the shutter; the sub-state cases below may clear this.
        if (mFocusedViewId == mChangeButton.getId()) {
            button = mChangeButton;
        } else {
            button = mShutterButton;
        }
        SoftKeyManager.SoftKeyId shutterType = SoftKeyManager.SoftKeyId.SHUTTER;
        SoftKeyManager.SoftKeyId helpType = SoftKeyManager.SoftKeyId.NONE;
        SoftKeyManager.SoftKeyId changeType = SoftKeyManager.SoftKeyId.CHANGE;

        switch (mSubState) {
            // Initializing: the shutter is hidden with no shutter soft key, and the change key
            // acts as close because the change buttons are open.
            case SUB_STATE_INITIALIZING:
                shutterLayout = View.INVISIBLE;
                shutterType = SoftKeyManager.SoftKeyId.NONE;
                changeType = SoftKeyManager.SoftKeyId.CLOSE;
                changeIcon = R.drawable.ic_guide_app_change_close;
                changeText = R.string.reader_label_softguide_close;
                button = null;
                break;

            case SUB_STATE_IDLE:
                break;

            // Help guide: only the help soft key remains, and focus goes to the help button.
            case SUB_STATE_HELP_GUIDE:
                shutterLayout = View.INVISIBLE;
                changeLayout = View.INVISIBLE;
                menuLayout = View.INVISIBLE;
                shutterType = SoftKeyManager.SoftKeyId.NONE;
                helpType = SoftKeyManager.SoftKeyId.HELP;
                changeType = SoftKeyManager.SoftKeyId.NONE;
                button = mHelpButton;
                break;

            // Sub-state 5, change buttons shown: the centre soft key, which FinderHandler uses to
            // click the focused change button, replaces the shutter, and the change key closes the
            // buttons.
            case 5:
                // カメラ切り替えボタン表示中
                shutterLayout = View.INVISIBLE;
                shutterType = SoftKeyManager.SoftKeyId.CENTER;
                changeType = SoftKeyManager.SoftKeyId.CLOSE;
                changeIcon = R.drawable.ic_guide_app_change_close;
                changeText = R.string.reader_label_softguide_close;
                button = null;
                break;

            // Sub-state 6, capturing: the change and menu frames are hidden, only the shutter soft
            // key is kept, and no focus is requested.
            case 6:
                // 撮影中
                changeLayout = View.INVISIBLE;
                menuLayout = View.INVISIBLE;
                shutterType = SoftKeyManager.SoftKeyId.SHUTTER;
                helpType = SoftKeyManager.SoftKeyId.NONE;
                changeType = SoftKeyManager.SoftKeyId.NONE;
                button = null;
                break;

            default:
                break;
        }

        // No change key while transferring or docked, in line with setChangeButtonVisible refusing
        // to show the buttons then.
        if (mHost.isInterceptMode()
                || mHost.isInMultiWindowMode()) {
            changeType = SoftKeyManager.SoftKeyId.NONE;
        }

        if (mSoftKeyManager != null) {
            // The result of setVisible becomes mSoftKeyEnabled, which the key handlers check
            // before asking SoftKeyManager whether a key may be pressed.
            if (isFocusable && isPortrait()) {
                mSoftKeyManager.setSoftKeyIds(helpType, shutterType, changeType);
                mSoftKeyEnabled = mSoftKeyManager.setVisible(true);
            } else {
                mSoftKeyEnabled = mSoftKeyManager.setVisible(false);
            }
        }

        // The on-screen guide layout is hidden whenever SoftKeyManager reports itself visible, and
        // shown with the per-sub-state visibilities otherwise.
        if (mSoftKeyLayout != null) {
            if (mSoftKeyEnabled) {
                // ソフトキー有効時はソフトガイドキーを隠す
                mSoftKeyLayout.setVisibility(View.INVISIBLE);
            } else {
                mSoftKeyLayout.setVisibility(View.VISIBLE);

                if (mShutterButtonFrame != null) {
                    mShutterButtonFrame.setVisibility(shutterLayout);
                }

                if (mShutterButton != null) {
                    mShutterButton.setFocusable(isFocusable);
                    mShutterButton.setFocusableInTouchMode(isFocusable);
                }

                if (mChangeButtonFrame != null) {
                    // カメラ切り替えボタン
                    if (!mHost.isInterceptMode()
                            && !mHost.isInMultiWindowMode()) {
                        mChangeButtonFrame.setVisibility(changeLayout);
                        if (changeLayout == View.VISIBLE) {
                            if (mChangeButtonIcon != null) {
                                mChangeButtonIcon.setImageResource(changeIcon);
                            }

                            if (mChangeButtonText != null) {
                                mChangeButtonText.setText(changeText);
                            }
                        }
                    } else {
                        mChangeButtonFrame.setVisibility(View.INVISIBLE);
                    }
                }

                if (mChangeButton != null) {
                    mChangeButton.setFocusable(isFocusable);
                    mChangeButton.setFocusableInTouchMode(isFocusable);
                }

                // The help frame stays hidden in every sub-state; only its focusability follows
                // the keyboard.
                if (mHelpButtonFrame != null) {
                    mHelpButtonFrame.setVisibility(View.INVISIBLE);
                }

                if (mHelpButton != null) {
                    mHelpButton.setFocusable(isFocusable);
                    mHelpButton.setFocusableInTouchMode(isFocusable);
                }

                if (mMenuButtonFrame != null) {
                    // メニューボタン
                    if (mHost.isInMultiWindowMode()) {
                        mMenuButtonFrame.setVisibility(View.INVISIBLE);
                    } else {
                        mMenuButtonFrame.setVisibility(menuLayout);
                    }
                }

                if (mMenuButton != null) {
                    mMenuButton.setFocusable(isFocusable);
                    mMenuButton.setFocusableInTouchMode(isFocusable);
                }

                // Focus is requested only when isHardKeyboardHidden() is false, and never when the
                // sub-state cleared the chosen button.
                if (isFocusable) {
                    if (button != null) {
                        button.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * パーツ一時停止時
     */
    @Override
    public void onPause() {
        // Leaving the screen pauses the parts and closes the exposure bar and change buttons. A
        // capture in progress (sub-state 6) drops back to idle.
        DebugLog.debug(TAG, "onPause start");
        mHost.setOrientationListenerState(false);
        dismissBrightnessBar();

        // READER_DESCRIPTION, READER_CHANGEを非表示化
        setChangeButtonVisible(false, false);
        setReaderDescriptionVisible(false, false);
        mHost.stopPreview();
        switch (mSubState) {
            case 6:
                changeSubState(SUB_STATE_IDLE);
                break;

            default:
                break;
        }
    }

    /**
     * 致命的エラー発生時
     */
    @Override
    public void onFatalError() {
        // On a fatal error, the question and menu dialogs are closed, and the preview and finder
        // views are hidden; mCameraPreview must already have been set by setupView.
        DebugLog.debug(TAG, "state onFatalError");
        // ダイアログをキャンセル
        clearStateParts();
        mCameraPreview.setVisibility(View.GONE);
        mHost.findViewById(R.id.FinderScreen).setVisibility(View.GONE);
    }

    /**
     * Closes the menu dialog without touching the sub-state, unlike dismissMenuListDialog; callers
     * that need a new sub-state set it themselves.
     */
    private void dismissMenuList() {
        DebugLog.debug(TAG, "dismissMenuListDialog:" + mMenuListDialog);
        if (mMenuListDialog != null) {
            mMenuListDialog.dismiss();
            mMenuListDialog = null;
        }
    }

    /**
     * Back-key path. If the host asks for confirmation, the question dialog is shown with OK
     * finishing the reader and back or cancel only closing it. Otherwise the reader finishes at
     * once.
     */
    private void finishTextReader() {
        DebugLog.debug(TAG, "finishTextReader");
        if (mHost.isShowingTextData()) {
            showQuestionDialog(mFinishTextReaderEvent, mCancelQuestionDialogEvent, mDismissQuestionDialogEvent,
                    R.string.reader_msg_finish_textreader);
        } else {
            mHost.finishTextReader();
        }
    }

    /**
     * Starts capture and text extraction. It returns without effect while capture is blocked by
     * autofocus or the host says no picture may be taken. Otherwise every overlay is closed and
     * the change and menu frames are hidden. Sub-state 6 is entered, the host's changeState is
     * called with 5 and 0, and SoftKeyManager is told last.
     */
    private void takePictureAndExtractText() {
        DebugLog.debug(TAG, "takePictureAndExtractText");
        if (mHost == null) {
            return;
        }
        // 撮影ボタン無効中は以降の処理を行わない
        if (!mHost.isCaptureEnabled()) {
            return;
        }

        if (!mHost.isReadyForCapture()) {
            return;
        }

        //表示中のダイアログを閉じる
        dismissMenuList();

        dismissBrightnessBar();

        // READER_DESCRIPTION, READER_CHANGEを非表示化
        setChangeButtonVisible(false, false);
        setReaderDescriptionVisible(false, false);

        mChangeButtonFrame.setVisibility(View.GONE);
        mMenuButtonFrame.setVisibility(View.GONE);

        // The sub-state is set before changeState, so the soft keys already show capture mode when
        // the host switches state.
        changeSubState(6);

        mHost.changeState(5, 0);

        if (mSoftKeyManager != null) {
            mSoftKeyManager.clearPressedState();
        }
    }

    /** 露光調整バーを表示する */
    private void showBrightnessBar() {
        // Shows the exposure bar and restarts its auto-hide timer on every call, so each key step
        // or scroll band keeps it up for another 3000 ms. The views and sub-state change only when
        // the bar or its background is not yet shown. The change buttons and description close
        // first, which from sub-state 5 passes through idle before the sub-state becomes 4.
        DebugLog.debug(TAG, "showBrightnessBar");
        // 自動で消すタイマーをセットする
        setBrightnessBarTimeout();
        if ((mBrightnessBar != null) && (mBrightnessBarBackground != null)) {
            if (!mBrightnessBar.isShown() || !mBrightnessBarBackground.isShown()) {
                // READER_DESCRIPTION, READER_CHANGEを非表示化
                setChangeButtonVisible(false, false);
                setReaderDescriptionVisible(false, false);
                mBrightnessBar.setVisibility(View.VISIBLE);
                mBrightnessBarBackground.setVisibility(View.VISIBLE);
                changeSubState(SUB_STATE_BRIGHTNESS_BAR);
            }
        }
    }

    /** 露光調整バーを非表示にする */
    private void dismissBrightnessBar() {
        // Cancels the auto-hide timer on every call. It hides the bar and returns to idle only
        // when the sub-state is 4, and otherwise leaves the views and sub-state alone.
        DebugLog.debug(TAG, "dismissBrightnessBar");
        // タイマーを消す
        releaseBrightnessBarTimeout();
        if ((mBrightnessBar != null) && (mBrightnessBarBackground != null)
                && (mSubState == SUB_STATE_BRIGHTNESS_BAR)) {
            if (mBrightnessBar.isShown() || mBrightnessBarBackground.isShown()) {
                mBrightnessBar.setVisibility(View.INVISIBLE);
                mBrightnessBarBackground.setVisibility(View.INVISIBLE);
            }
            changeSubState(SUB_STATE_IDLE);
        }
    }

    /**
     * Replaces any pending timeout (message 1) with a new one 3000 ms out, so repeated calls never
     * stack.
     */
    private void setBrightnessBarTimeout() {
        // タイマーをリセットする
        DebugLog.debug(TAG, "setBrightnessBarTimeout");
        if (mHandler != null) {
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, BRIGHTNESS_BAR_TIMEOUT);
        }
    }

    /**
     * Drops a pending timeout without hiding the bar.
     */
    private void releaseBrightnessBarTimeout() {
        // タイマーを消す
        DebugLog.debug(TAG, "releaseBrightnessBarTimeout");
        if (mHandler != null) {
            mHandler.removeMessages(1);
        }
    }

    /**
     * Shows the finder icon group; the view is used without a null check, so the layout must
     * contain R.id.FinderIcon.
     */
    private void showFinderIcon() {
        DebugLog.debug(TAG, "showFinderIcon");
        View finderIcon = mHost.findViewById(R.id.FinderIcon);
        finderIcon.setVisibility(View.VISIBLE);
    }

    /** ヘルプガイドを表示する */
    private void showHelpGuide() {
        // Opens the help guide over the finder. It closes the exposure bar, change buttons and
        // description, and shows the guide's keyboard list only while isHardKeyboardHidden() is
        // false. It then enters sub-state 2. Calling it again while the guide is shown refreshes
        // the keyboard list, as onHardKeyboardHiddenChanged does.
        DebugLog.debug(TAG, "showHelpGuide");
        if (mHelpGuide != null) {
            dismissBrightnessBar();

            // READER_DESCRIPTION, READER_CHANGEを非表示化
            setChangeButtonVisible(false, false);
            setReaderDescriptionVisible(false, false);
            mHelpGuide.setVisible(true);
            mHelpGuide.setKeyboardListVisible(!isHardKeyboardHidden());
            changeSubState(SUB_STATE_HELP_GUIDE);
        }
    }

    /** ヘルプガイドを終了する */
    private void dismissHelpGuide() {
        // Hides the guide and returns to idle. It then looks up the OK button in the current
        // layout and sets its listener again, so the button works after a new layout has been
        // inflated.
        DebugLog.debug(TAG, "dismissHelpGuide");
        if (mHelpGuide != null) {
            mHelpGuide.setVisible(false);
            changeSubState(SUB_STATE_IDLE);
        }
        // ヘルプガイドのOKボタンの設定
        mHelpOkButton = (Button) mHost.findViewById(R.id.help_OK_button);
        mHelpOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelpGuide.setVisible(false);
                changeSubState(SUB_STATE_IDLE);
                setFinderSoftGuideKey();
            }
        });
    }

    /**
     * Closes and forgets the question dialog; onResume treats a non-null mQuestionDialog as a
     * dialog that must be rebuilt.
     */
    private void dismissQuestionDialog() {
        DebugLog.debug(TAG, "dismissQuestionDialog:" + mQuestionDialog);
        if (mQuestionDialog != null) {
            mQuestionDialog.dismiss();
            mQuestionDialog = null;
        }
    }

    /** アイコンを更新する */
    private void updateIcon() {
        // Syncs the icons and exposure bar with CameraSettings. The light icon shows the off image
        // while limited, is hidden for off and shows the on image for torch; the focus icon
        // follows auto or macro. The stored exposure step maps to a bar position in reverse: -2 to
        // 4, -1 to 3, 0 to 2, +1 to 1 (the starting value of brightnessProg), and +2 or any other
        // value to 0.
        int brightnessIcon = 0;
        int brightnessProg = 1;
        DebugLog.debug(TAG, "updateIcon");

        // CameraSettings, the focus icon, the exposure icon and the bar are used directly, so
        // setupView and initializeState must have set them.
        String flashMode = mCameraSettings.getFlashMode();
        if (mLightLimitation) {
            showLightIcon(R.drawable.ocr_camerasetting_icon_picture_light_off);
        } else if (flashMode.equals("off")) {
            dismissLightIcon();
        } else if (flashMode.equals("torch")) {
            showLightIcon(R.drawable.ocr_camerasetting_icon_picture_light_on);
        }

        String focusMode = mCameraSettings.getFocusMode();
        if (focusMode.equals("auto")) {
            mFocusIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_centeraf);
        } else if (focusMode.equals("macro")) {
            mFocusIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_macro);
        }

        if (mHost.getFlashSupport()) {
            switch (mCameraSettings.getParamBrightness()) {
                //ー２
                case -2:
                    brightnessIcon = R.drawable.ocr_camerasetting_icon_exposure_minus2;
                    brightnessProg = 4;
                    break;

                //ー１
                case -1:
                    brightnessIcon = R.drawable.ocr_camerasetting_icon_exposure_minus1;
                    brightnessProg = 3;
                    break;

                //0
                case 0:
                    brightnessIcon = R.drawable.ocr_camerasetting_icon_exposure_0;
                    brightnessProg = 2;
                    break;

                //＋１
                case 1:
                    brightnessIcon = R.drawable.ocr_camerasetting_icon_exposure_plus1;
                    break;

                //＋２
                case 2:
                    brightnessIcon = R.drawable.ocr_camerasetting_icon_exposure_plus2;
                    brightnessProg = 0;
                    break;

                default:
                    brightnessProg = 0;
                    break;
            }
            mBrightnessIcon.setImageResource(brightnessIcon);
            mBrightnessBar.setProgress(brightnessProg);
        } else {
            if (mBrightnessIcon != null) {
                mBrightnessIcon.setVisibility(View.GONE);
            }
        }
    }

    /** 画面再作成を実行する */
    private void reloadResources() {
        // Rebuilds the whole screen after an orientation or font-scale change. It inflates the
        // layout again, lets the host set up preview and indicators, rebinds views, shows the
        // finder, and redraws the soft keys and icons. It then restores whichever overlay the
        // sub-state says was open. mSubState, mMenuKind and mReaderDescriptionVisible carry the
        // open overlays across the reload.
        DebugLog.debug(TAG, "reloadResources");

        mHost.setContentView(R.layout.text_reader_main);

        mHost.setSurface();
        mHost.setCameraLayout();

        setupView();

        mHost.layoutSetVisibility(0, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

        // ソフトキー
        setFinderSoftGuideKey();

        //露光調整バー
        mBrightnessBarBackground.setVisibility(View.GONE);
        updateIcon();

        showFinderIcon();

        // ダイアログの復帰
        switch (mSubState) {
            // The new HelpGuide from setupView starts hidden. Dismissing and showing it again
            // makes it visible and restores sub-state 2, which dismissHelpGuide briefly set to
            // idle.
            case SUB_STATE_HELP_GUIDE:
                dismissHelpGuide();
                showHelpGuide();
                break;

            // The old menu dialog is closed and one of the same kind reopened, passing through
            // idle and back to sub-state 3. Settings sub-lists keep their back-to-main-menu
            // cancel, and any other kind reopens as the main menu.
            case SUB_STATE_MENU:
                dismissMenuListDialog(mMenuListDialog);
                DialogHelper.CloseType closeType = DialogHelper.CloseType.NONE;
                switch (mMenuKind) {
                    case MOBILE_LIGHT:
                    case FOCUS_SETTING:
                    case ANTI_FLICKER_SETTING:
                        closeType = DialogHelper.CloseType.LEBEL_BACK;
                        break;

                    default:
                        mMenuKind = MenuItemKind.MAIN;
                        break;
                }
                showMenuListDialog(mMenuKind, closeType);
                break;

            // Reopens the change buttons without animation.
            case 5:
                setChangeButtonVisible(true, false);
                break;

            default:
                break;
        }

        // Description visibility is restored separately, because it is tracked by
        // mReaderDescriptionVisible rather than by a sub-state.
        if (mReaderDescriptionVisible) {
            setReaderDescriptionVisible(true, false);
        }
    }

    /** メインメニューの項目を作成する */
    private String[] createMainMenuList() {
        // Builds the main menu rows from the string resources listed in
        // R.array.reader_menu_ocr_finder, keeping only features the host supports. The kind of
        // each kept row is written into mMenuItemKinds at the same position. Example: if
        // anti-flicker is listed first but unsupported and brightness second, brightness becomes
        // row 0 and mMenuItemKinds[0] is BRIGHTNESS_SETTING. Entries after the last kept row keep
        // whatever an earlier build stored.
        DebugLog.debug(TAG, "createMainMenuList");
        TypedArray menuArray = mHost.getResources()
                .obtainTypedArray(R.array.reader_menu_ocr_finder);
        int length = menuArray.length();
        ArrayList<String> menuList = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < length; i++) {
            int resourceId = menuArray.getResourceId(i, 0);
            String string = mHost.getResources().getString(resourceId);
            DebugLog.debug(TAG, "menuResId :" + resourceId + " : " + string);
            switch (resourceId) {
                case R.string.reader_label_anti_flicker:
                    if (mHost.isLightLimited() && string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.ANTI_FLICKER_SETTING;
                        index++;
                    }
                    break;
                case R.string.reader_label_brightness:
                    if (mHost.getFlashSupport() && string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.BRIGHTNESS_SETTING;
                        index++;
                    }
                    break;
                case R.string.reader_label_focus_setting:
                    if (string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.FOCUS_SETTING;
                        index++;
                    }
                    break;
                case R.string.reader_label_help:
                    if (string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.GUIDE_DISP;
                        index++;
                    }
                    break;
                case R.string.reader_label_mobile_light:
                    if (mHost.isMobileLight() && string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.MOBILE_LIGHT;
                        index++;
                    }
                    break;
                case R.string.reader_label_switch:
                    if (!mHost.isInterceptMode() && mHost.isInMultiWindowMode() && string != null) {
                        menuList.add(string);
                        mMenuItemKinds[index] = MenuItemKind.CHANGE;
                        index++;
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
     * Apart from releaseState, the only writer of mSubState; every change redraws the soft guide
     * keys.
     */
    private void changeSubState(int subState) {
        DebugLog.debug(TAG, "changeSubState : " + subState);
        mSubState = subState;
        setFinderSoftGuideKey();
    }

    private void dismissLightIcon() {
        //フラッシュアイコンを非表示
        DebugLog.debug(TAG, "dismissLightIcon");
        if (mLightIcon != null) {
            mLightIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void showLightIcon(int icon) {
        DebugLog.debug(TAG, "showLightIcon");
        if (mLightIcon != null) {
            mLightIcon.setImageResource(icon);
            mLightIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts another reader and ends this one. Only kinds 0, 1 and 3 are acted on, and only when
     * the host allows a reader change and ReaderCamera builds an intent. The steps run in order:
     * close the exposure bar, let the host prepare, start the new reader, record the transition
     * with ReaderCamera (passing whether a fling caused it), then finish this reader.
     */
    private void changeCameraMode(int readerKind, boolean fromFling) {
        DebugLog.debug(TAG, "changeCameraMode:" + readerKind);
        if (mHost != null && mHost.isCameraInitialized()) {
            switch (readerKind) {
                case 0:
                case 1:
                case 3:
                    dismissBrightnessBar();
                    Intent intent = ReaderCamera.createReaderIntent((Context) mHost, readerKind);
                    if (intent != null) {
                        dismissBrightnessBar();
                        mHost.keepCamera();
                        mHost.startAnotherActivity(intent);
                        ReaderCamera.applyTransitionEffect((Activity) mHost, 2, readerKind, fromFling);
                        mHost.finishTextReader();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Replaces any open question dialog with a new one, so mQuestionDialog holds at most one.
     */
    private void showQuestionDialog(DialogInterface.OnClickListener finishListener,
            DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnClickListener backListener, int messageId) {
        DebugLog.debug(TAG, "showQuestionDialog");
        if (mQuestionDialog != null) {
            mQuestionDialog.dismiss();
            mQuestionDialog = null;
        }
        mQuestionDialog = DialogHelper.showQuestionDialog2((Context) mHost, mHost.getString(messageId), true,
                mHost.getDialogOnKeyListener(), finishListener, null, backListener, cancelListener,
                DialogInterface.BUTTON_NEGATIVE);
    }

    private void changeLight(String mode) {
        DebugLog.debug(TAG, "changeLight " + mode);
        if (mHost.getCamera() == null) {
            // カメラデバイス取得できない場合
            DebugLog.debug(TAG, "changeLight cannot get camera device!");
        } else {
            //ライト設定
            if (mode.equals("off")) {
                showLightIcon(R.drawable.ocr_camerasetting_icon_picture_light_on);
                mCameraSettings.setFlashMode("torch");
            } else if (mode.equals("torch")) {
                dismissLightIcon();
                mCameraSettings.setFlashMode("off");
            }

            // Parameters are read fresh, and the flash mode is written only when the camera
            // reports supported flash modes; the parameters are written back either way.
            mParameters = mHost.getCamera().getParameters();
            if (mParameters.getSupportedFlashModes() != null) {
                mParameters.setFlashMode(mCameraSettings.getFlashMode());
            }
            DebugLog.debug(TAG, "ParamLight():" + mCameraSettings.getFlashMode());
            mHost.getCamera().setParameters(mParameters);
        }
    }

    /**
     * mReaderDescriptionVisible takes the result of setVisible, so it follows what the widget
     * reports rather than the flag that was requested.
     */
    private void setReaderDescriptionVisible(boolean flag, boolean haveAnimation) {
        if (mReaderDescription == null) {
            return;
        }
        if (mReaderDescription.setVisible(flag, haveAnimation)) {
            mReaderDescriptionVisible = true;
        } else {
            mReaderDescriptionVisible = false;
        }
    }

    /**
     * Closes the given dialog, then clears mMenuListDialog even if it held a different dialog, and
     * moves the menu sub-state to idle. A null dialog does nothing. Always returns false.
     */
    private boolean dismissMenuListDialog(DialogInterface dialog) {
        DebugLog.debug(TAG, "dismissMenuListDialog dialog:" + dialog);
        if (dialog != null) {
            dialog.dismiss();
            mMenuListDialog = null;
            if (mSubState == SUB_STATE_MENU) {
                changeSubState(SUB_STATE_IDLE);
            }
        }
        return false;
    }

    /**
     * Creates the dialog for a menu kind, with mMenuKeyListener wired into each. Settings
     * sub-lists preselect the current camera setting. For any kind but the reader change list, the
     * exposure bar and change buttons then close, the sub-state becomes 3, and the kind is
     * recorded so onResume and reloadResources can rebuild it. Returns whether that happened.
     */
    private boolean showMenuListDialog(MenuItemKind kind, DialogHelper.CloseType closeType) {
        // Preselected anti-flicker row. It stays 2, which is 60hz in changeAntiBanding's order,
        // unless the setting is auto (0) or 50hz (1).
        int selected = 2;
        DebugLog.debug(TAG, "showMenuListDialog");
        DialogInterface.OnCancelListener cancelListener;
        // Sub-lists opened with LEBEL_BACK return to the main menu when cancelled; other dialogs
        // just close.
        if (closeType == DialogHelper.CloseType.LEBEL_BACK) {
            cancelListener = mBackToMainMenuCancelListener;
        } else {
            cancelListener = mMenuCancelListener;
        }
        boolean shown;
        switch (kind) {
            case CHANGE:
                mMenuListDialog = ChangeMenuDialog.create((Context) mHost, 2, mMenuKeyListener,
                        mChangeReaderClickListener, cancelListener);
                // The change list does not count as shown: the sub-state and mMenuKind stay as
                // they were, although mMenuListDialog now holds the new dialog.
                shown = false;
                break;

            case MOBILE_LIGHT: {
                // Row 0 is preselected when the flash mode is torch and row 1 otherwise, the same
                // order mLightSettingListener uses.
                int lightIndex = mCameraSettings.getFlashMode().equals("torch") ? 0 : 1;
                mMenuListDialog = DialogHelper.showSingleChoiceDialog2((Context) mHost,
                        DialogHelper.MenuItem2.MOBILE_LIGHT, lightIndex, true, mMenuKeyListener,
                        mLightSettingListener, cancelListener, null);
                shown = true;
                break;
            }

            case FOCUS_SETTING: {
                int focusIndex = mCameraSettings.getFocusMode().equals("auto") ? 0 : 1;
                mMenuListDialog = DialogHelper.showSingleChoiceDialog2((Context) mHost,
                        DialogHelper.MenuItem2.FOCUS_SETTING, focusIndex, true, mMenuKeyListener,
                        mFocusSettingListener, cancelListener, null);
                shown = true;
                break;
            }

            case ANTI_FLICKER_SETTING:
                if (mCameraSettings.getAntiBanding().equals("auto")) {
                    selected = 0;
                } else if (mCameraSettings.getAntiBanding().equals("50hz")) {
                    selected = 1;
                }
                mMenuListDialog = DialogHelper.showSingleChoiceDialog2((Context) mHost,
                        DialogHelper.MenuItem2.ANTI_FLICKER, selected, true, mMenuKeyListener,
                        mAntiFlickerSettingListener, cancelListener, null);
                shown = true;
                break;

            case MAIN: {
                String[] items = createMainMenuList();
                ArrayAdapter<String> adapter = new ArrayAdapter<String>((Context) mHost,
                        R.layout.simple_list_item_1_ex, items) {
                    // The light row is drawn disabled while the light limitation is on, read
                    // through the host's finder state; mFinderMenuClickListener separately ignores
                    // clicks on it.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        boolean enabled = true;
                        View view = super.getView(position, convertView, parent);
                        // ライト設定制限中はライト項目を無効にする
                        if (mMenuItemKinds[position] == MenuItemKind.MOBILE_LIGHT
                                && mHost.getFinderState().getLightLimitation()) {
                            DebugLog.debug(TAG, "LIST_TYPE_MENU_FINDER position:" + position);
                            enabled = false;
                        }
                        view.setEnabled(enabled);
                        return view;
                    }
                };
                mMenuListDialog = DialogHelper.showListDialog2((Context) mHost,
                        R.string.reader_label_menu_title, adapter, true, mMenuKeyListener,
                        mFinderMenuClickListener, cancelListener, null);
                shown = true;
                break;
            }

            default:
                shown = false;
                break;
        }
        if (shown) {
            dismissBrightnessBar();
            setChangeButtonVisible(false, false);
            setReaderDescriptionVisible(false, false);
            changeSubState(SUB_STATE_MENU);
            mMenuKind = kind;
        }
        return shown;
    }

    /**
     * Applies the focus mode, 0 auto and 1 macro. The icon and CameraSettings change first; the
     * parameters are then read fresh and the stored mode written to the camera. With no camera
     * open nothing changes, not even the icon.
     */
    private void changeFocus(int index) {
        DebugLog.debug(TAG, "changeFocus:" + index);
        if (mHost.getCamera() != null) {
            switch (index) {
                case 0:
                    mFocusIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_centeraf);
                    mCameraSettings.setFocusMode("auto");
                    break;
                case 1:
                    mFocusIcon.setImageResource(R.drawable.ocr_camerasetting_icon_focus_macro);
                    mCameraSettings.setFocusMode("macro");
                    break;
                default:
                    break;
            }
            mParameters = mHost.getCamera().getParameters();
            mParameters.setFocusMode(mCameraSettings.getFocusMode());
            DebugLog.debug(TAG, "ParamFocusType():" + mCameraSettings.getFocusMode());
            mHost.getCamera().setParameters(mParameters);
        }
    }

    /**
     * Moves the exposure bar one position after showing it and restarting its timer. true lowers
     * the progress, which updateIcon's mapping ties to a higher exposure step; D-pad up passes
     * true.
     */
    private void changeBrightnessBar(boolean decrease) {
        DebugLog.debug(TAG, "changeBrightnessBar() start");
        showBrightnessBar();
        showFinderIcon();
        if (decrease) {
            mBrightnessBar.setProgress(mBrightnessBar.getProgress() - 1);
        } else {
            mBrightnessBar.setProgress(mBrightnessBar.getProgress() + 1);
        }
        DebugLog.debug(TAG, "changeBrightnessBar() end");
    }

    /**
     * Stores the anti-flicker index (0 auto, 1 50hz, 2 60hz) in CameraSettings, then writes it to
     * the camera through freshly read parameters. With no camera open nothing changes.
     */
    private void changeAntiBanding(int index) {
        DebugLog.debug(TAG, "changeAntiBanding:" + index);
        if (mHost.getCamera() != null) {
            switch (index) {
                case 0:
                    mCameraSettings.setAntiBanding("auto");
                    break;
                case 1:
                    mCameraSettings.setAntiBanding("50hz");
                    break;
                case 2:
                    mCameraSettings.setAntiBanding("60hz");
                    break;
                default:
                    break;
            }
            mParameters = mHost.getCamera().getParameters();
            mParameters.setAntibanding(mCameraSettings.getAntiBanding());
            DebugLog.debug(TAG, "ParamAntiBandingType():" + mCameraSettings.getAntiBanding());
            mHost.getCamera().setParameters(mParameters);
        }
    }

    /**
     * 状態再開のためのセットアップ
     */
    @Override
    public void onResume() {
        // Resuming enables capture again and redraws the soft keys. An open menu is rebuilt as a
        // new dialog of the same kind, and a finish-confirmation dialog still recorded in
        // mQuestionDialog is recreated.
        DebugLog.debug(TAG, "onResume");
        mHost.setCaptureEnabled(true);
        DebugLog.debug(TAG, "onResume mSubState:" + mSubState);
        switch (mSubState) {
            case SUB_STATE_INITIALIZING:
            case SUB_STATE_IDLE:
                setFinderSoftGuideKey();
                break;

            case SUB_STATE_HELP_GUIDE:
                setFinderSoftGuideKey();
                break;

            // メニュー表示中からの復帰
            case SUB_STATE_MENU:
                // The held dialog is closed and recreated; the sub-state passes through idle and
                // back to 3.
                dismissMenuListDialog(mMenuListDialog);
                DialogHelper.CloseType closeType = DialogHelper.CloseType.NONE;
                switch (mMenuKind) {
                    case MOBILE_LIGHT:
                    case FOCUS_SETTING:
                    case ANTI_FLICKER_SETTING:
                        closeType = DialogHelper.CloseType.LEBEL_BACK;
                        break;

                    default:
                        mMenuKind = MenuItemKind.MAIN;
                        break;
                }
                showMenuListDialog(mMenuKind, closeType);
                break;

            default:
                break;
        }

        // 終了確認ダイアログが表示中の場合は復元する
        if (mQuestionDialog != null) {
            // A non-null mQuestionDialog means the dialog was never dismissed, so it is replaced
            // by a new one with the same listeners and message.
            dismissQuestionDialog();
            showQuestionDialog(mFinishTextReaderEvent, mCancelQuestionDialogEvent, mDismissQuestionDialogEvent,
                    R.string.reader_msg_finish_textreader);
        }

        mHost.setOrientationListenerState(true);
        DebugLog.debug(TAG, "onResume end");
    }

    /**
     * メインメニューを表示する
     */
    @Override
    public void showMainMenu() {
        // Opens the main menu on request unless the help guide is showing or a menu dialog is
        // already held.
        DebugLog.debug(TAG, "createMainMenuList");
        if (!(mSubState == SUB_STATE_HELP_GUIDE)
                && (mMenuListDialog == null)) {
            showMenuListDialog(MenuItemKind.MAIN, DialogHelper.CloseType.NONE);
        }
    }

    /**
     * Power-loss handling. It closes the dialogs, releases the camera, stops recognition, deletes
     * the read-out data and cancels the bar timer. mBatteryExhausted then blocks reloads and soft
     * key redraws on later configuration changes.
     */
    @Override
    public void onElectricity() {
        DebugLog.debug(TAG, "onElectricity start");

        mBatteryExhausted = true;

        dismissQuestionDialog();

        dismissMenuListDialog(mMenuListDialog);

        mHost.releaseCamera2();

        mHost.cancelRecognition();

        // 読み取り結果の開放
        mReadOutData.deleteReadOutData(0);

        releaseBrightnessBarTimeout();
    }

    /**
     * Same clean-up as onElectricity, except that recognition is stopped before the camera is
     * released.
     */
    @Override
    public void onLowBattery() {
        DebugLog.debug(TAG, "onLowBattery start");

        mBatteryExhausted = true;

        dismissQuestionDialog();
        dismissMenuListDialog(mMenuListDialog);

        mHost.cancelRecognition();

        // 読み取り結果の開放
        mReadOutData.deleteReadOutData(0);

        releaseBrightnessBarTimeout();

        mHost.releaseCamera2();
        DebugLog.debug(TAG, "onLowBattery end");
    }

    /**
     * Opens or closes the reader change buttons and keeps the sub-state in step. Opening closes
     * the exposure bar and enters 5. Closing returns to idle only from 0 or 5, so closing while in
     * help, menu or capture keeps that sub-state. Does nothing when the buttons were never built,
     * or while transferring or docked.
     */
    private void setChangeButtonVisible(boolean flag, boolean haveAnimation) {
        // ReaderChangeButtonsの表示状態を切り替える
        DebugLog.debug(TAG, "setChangeButtonVisible");
        if (mReaderChangeButtons == null) {
            return;
        }

        if (mHost.isInterceptMode()
                || mHost.isInMultiWindowMode()) {
            return;
        }

        if (flag) {
            dismissBrightnessBar();
            changeSubState(5);
        } else {
            switch (mSubState) {
                case SUB_STATE_INITIALIZING:
                case 5:
                    changeSubState(SUB_STATE_IDLE);
                    break;

                default:
                    break;
            }
        }

        // The widget is updated after the sub-state change, so setFinderSoftGuideKey has already
        // set the keys for the new state.
        mReaderChangeButtons.setVisible(flag, haveAnimation);

    }

    private boolean onHardKeyPushSubStateDummyGuard() {
        return false;
    }

    /**
     * Closes the dialogs without changing the sub-state; used on fatal error and at release.
     */
    @Override
    public void clearStateParts() {
        DebugLog.debug(TAG, "clearStateParts");
        dismissQuestionDialog();
        dismissMenuList();
    }

    /**
     * 状態の終了時
     */
    public void releaseState() {
        // Ends the state. It deactivates the parts, cancels the bar timer, drops the host,
        // settings, views and several listeners, and resets the sub-state to initializing. Most
        // methods dereference mHost, which only the constructor sets, so methods that use the host
        // must not run after this.
        DebugLog.debug(TAG, "releaseState");

        // パーツ類の停止
        mHost.setOrientationListenerState(false);
        releaseBrightnessBarTimeout();

        //各フィールドの初期化
        mParameters = null;
        mCameraSettings = null;
        mReadOutData = null;
        mHost = null;
        mReaderName = null;
        mLightIcon = null;
        mFocusIcon = null;
        mBrightnessIcon = null;
        mBrightnessBar = null;
        mBrightnessBarBackground = null;
        mHelpGuide = null;
        mFinishTextReaderEvent = null;
        mSeekBarChangeListener = null;
        mAutoFocusCallback = null;
        mGestureDetector = null;
        mReaderDescription = null;
        mReaderChangeButtons = null;
        mLightLimitation = false;
        mSubState = SUB_STATE_INITIALIZING;
        mScrollProgress = 0;

        // clearStateParts only uses the dialog fields, so it still works after mHost has been
        // cleared.
        clearStateParts();
    }

    /**
     * プレビュー開始時
     */
    public void onPreviewStarted() {
        // Posts message 0 rather than acting directly, so the preview-started work runs on
        // mHandler's thread, in message order.
        DebugLog.debug(TAG, "onPreviewStarted");
        mHandler.sendEmptyMessage(0);
    }

    /**
     * ライト設定制限取得
     */
    public boolean getLightLimitation() {
        // Read by the main menu adapter, through the host's finder state, to disable the light
        // row.
        DebugLog.debug(TAG, "getLightLimitation : " + mLightLimitation);
        return mLightLimitation;
    }

    /**
     * ライト設定制限設定
     */
    public void setLightLimitation(boolean limitation) {
        // Takes effect on the next updateIcon and the next main menu build; nothing is redrawn
        // here.
        DebugLog.debug(TAG, "setLightLimitation : " + limitation);
        mLightLimitation = limitation;
    }

    /**
     * 画面向き変更時処理
     */
    @Override
    public void onOrientationChanged() {
        // Reloads the screen on rotation unless one of the battery handlers has run.
        if (!mBatteryExhausted) {
            reloadResources();
        }
    }

    /**
     * キーボード開閉時処理
     */
    @Override
    public void onHardKeyboardHiddenChanged() {
        // When the keyboard opens or closes, the help guide refreshes its keyboard list. In any
        // other sub-state only the soft keys are redrawn, which switches between SoftKeyManager
        // and the on-screen guide layout.
        DebugLog.debug(TAG, "onHardKeyboardHiddenChanged");
        if (!mBatteryExhausted) {
            switch (mSubState) {
                case SUB_STATE_HELP_GUIDE:
                    showHelpGuide();
                    break;
                default:
                    setFinderSoftGuideKey();
                    break;
            }
        }
    }

    /**
     * フォントサイズ変更時処理
     */
    @Override
    public void onFontScaleChanged() {
        DebugLog.debug(TAG, "onFontScaleChanged");
        if (!mBatteryExhausted) {
            reloadResources();
        }
    }

    /**
     * True when the host reports hard keyboard value 2. It decides button focusability, whether
     * SoftKeyManager may be shown, and whether the help guide lists keyboard keys.
     */
    public boolean isHardKeyboardHidden() {
        return mHost.getHardKeyboardHidden() == 2;
    }

    /** 縦表示状態かを判別するメソッド */
    public boolean isPortrait() {
        // Soft keys are only shown when this returns true.
        return mHost.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /** メニューアイテムの種別 */
    private enum MenuItemKind {
        /**
         * Kinds of menu dialog. NONE fills unused slots of mMenuItemKinds, and MAIN is the
         * top-level menu.
         */
        NONE,
        MAIN,
        CHANGE,
        BRIGHTNESS_SETTING,
        MOBILE_LIGHT,
        FOCUS_SETTING,
        ANTI_FLICKER_SETTING,
        GUIDE_DISP
    }
}
