/*
 * Runs the camera text-reading screen as one activity that moves between seven ReaderState objects
 * through changeState: finder, preview, reading result, reading data, text edit, extracting and
 * recognizing. It forwards lifecycle, key, touch, configuration and error events to whichever
 * state is current. The camera is opened and configured on a worker thread when a delayed
 * MSG_START_PREVIEW message arrives. Surface callbacks start the preview once both the surface and
 * the initialized camera exist, and clearSettings and releaseCamera2 tear everything down on
 * pause. A main-thread Handler drives the three-minute inactivity exit, the delayed
 * over-temperature dialog and internal-error dialogs, while a broadcast receiver watches battery
 * level and thermal alarms. All fatal paths share one dialog slot and the mIsFatalError flag, and
 * every such dialog ends by finishing the activity.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.readercamera.CameraErrorCodes;
import jp.co.welrirel.android.readercamera.CameraHolder;
import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.HalfWidthKanaConverter;
import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.ReaderService;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * Implements TextStateHost so each screen state can call back for camera access, layout
 * visibility, timers and state changes; it also receives the surface callbacks of the camera
 * preview SurfaceView.
 */
public class TextReader extends Activity
        implements SurfaceHolder.Callback, TextStateHost {

    /**
     * Receiving this broadcast does not act at once: it schedules MSG_OVER_LIMIT_TEMP, and the
     * dialog appears only when that message fires.
     */
    private static final String ACTION_THERMAL_REPORT_SERVICE_ABOUT_OVER_LIMITTEMP_ALARM =
            "jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM";

    private static final String TAG = "TextReader";
    /**
     * Message codes for mHandler; only MSG_INTERNAL_ERROR carries data, its error code in arg1.
     */
    private static final int MSG_NO_OPERATION_TIMEOUT = 1;
    private static final int MSG_INTERNAL_ERROR = 2;
    private static final int MSG_START_PREVIEW = 3;
    private static final int MSG_OVER_LIMIT_TEMP = 4;

    /**
     * 180 * 1000 ms gives three minutes without a touch or key press before the reader closes
     * itself; the 60 * 1000 ms below is the delay between the latest thermal alarm and its dialog.
     */
    private static final int NO_OPERATION_TIMEOUT_TIME_MSEC = 180 * 1000;
    private static final int OVER_LIMIT_TEMP_TIME_MSEC = 60 * 1000;

    /**
     * State ids accepted by changeState; any other value makes it return false and leaves
     * mCurrentState as it was.
     */
    private static final int FINDER_STATE = 0;
    private static final int PREVIEW_STATE = 1;
    private static final int READING_RESULT_STATE = 2;
    private static final int READING_DATA_STATE = 3;
    private static final int TEXT_EDIT_STATE = 4;
    private static final int EXTRACTING_STATE = 5;
    private static final int RECOGNIZING_STATE = 6;

    /**
     * Battery percentage at or below which the reader refuses to start or stops, unless the
     * battery intent reports charging or full.
     */
    private final int mLowBatteryLimit = DeviceFeatures.getLimitBatteryLevel();

    /**
     * Returned by isBlackBackground; when set, the window background swaps between the black and
     * light drawables as screens change.
     */
    private final boolean senior =
            DeviceFeatures.isSenior();
    /**
     * When false, the action bar is hidden and setActionBarMenu never adds its item.
     */
    private final boolean actionBarSupported =
            DeviceFeatures.isActionBar();

    /**
     * ZERO, ONE and TWO are the mMenuKey values: no menu key, menu key held, and menu key already
     * used as a modifier for H. ZERO_FLAG and ONE_FLAG are the delete modes that deleteReadOutData
     * passes on.
     */
    protected static final int ZERO = 0;
    protected static final int ONE = 1;
    protected static final int TWO = 2;
    protected static final int ZERO_FLAG = 0;
    protected static final int ONE_FLAG = 1;

    /**
     * Check runtime permissions.
     */
    private static final String[] CAMERA_PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
    };
    private int mMoveDirection;
    private boolean isFlashSupport;
    public OrientationEventListener orientationListener = null;
    /**
     * Screen currently receiving events; set only by changeState and cleared to null after any
     * error, so later events skip the state callbacks.
     */
    private ReaderState mCurrentState = null;
    /**
     * Each state object is created lazily on its first changeState call and then reused, so
     * returning to a screen keeps the same instance until releaseResources drops it in onDestroy.
     */
    private FinderScreenState mFinderState = null;
    private PreviewScreenState mPreviewState = null;
    private ReadingResultScreenState mReadingResultState = null;
    private ReadingDataScreenState mReadingDataState = null;
    private TextEditScreenState mTextEditState = null;
    private TextExtractingState mExtractingState = null;
    private TextRecognizingState mRecognizingState = null;
    /**
     * Non-null between setSurface or surfaceChanged and surfaceDestroyed; startPreview does
     * nothing without it.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Last parameters read from the camera; releaseCamera2 does not clear it, so
     * getCameraParameters and isLightLimited can still see values from a camera that has been
     * released.
     */
    private Camera.Parameters mCameraParams = null;
    private SurfaceView mSurfaceView = null;
    private ReadOutData mTextData = null;
    /**
     * Holds the brightness, light, focus and flicker choices; it outlives camera release and is
     * reapplied every time the camera is configured.
     */
    private CameraSettings mCameraSettings = new CameraSettings();
    private Camera mCameraDevice = null;
    private final CameraManager.LightLimitationListener mLightLimitationCallback =
            new CameraManager.LightLimitationListener() {
            };
    /**
     * Replaced with a new instance on every startCamera call and null until the first one, which
     * is why most uses check it.
     */
    private CameraManager mCameraManager = null;
    /**
     * Media record removed when deleteDirectory deletes a temporary file; cleared after the first
     * such removal.
     */
    private Uri mUri = null;
    /**
     * Single slot shared by the error, note, low-battery and over-temperature dialogs; a new
     * dialog is built only while the slot is empty, so the first fatal message is the one shown.
     */
    private DialogInterface mDialog = null;
    private Toast mToast = null;
    private Bitmap mBitmap = null;
    /**
     * True while batteryReceiver is registered; keeps onResume from registering it twice and tells
     * clearSettings whether to unregister.
     */
    private boolean mReceiverFlg = false;
    /**
     * Result of the battery check in onCreate; when false the layout is never built and onResume
     * skips all camera work.
     */
    private boolean mFirstStartBatteryFlg = false;
    /**
     * Set at the end of initializeCamera and cleared by releaseCamera2; gates surfaceChanged
     * starting the preview and onResume queuing another camera start.
     */
    private boolean mCameraInitFlg = false;
    /**
     * Set by any fatal dialog or uncaught exception and never cleared here; afterwards surface,
     * orientation and configuration events are ignored and onResume only reshows the dialog.
     */
    private boolean mIsFatalError = false;
    private boolean mAutoFocusFlag = false;
    /**
     * True after clearSettings has run, until the next onResume; while set, the inactivity timer,
     * thermal alarm and orientation listener cannot be re-armed and clearSettings itself does
     * nothing.
     */
    private boolean mFinishing = false;
    /**
     * Key filter shared by the reader's dialogs: every key press restarts the inactivity timer,
     * and menu presses, search releases and volume or camera keys are consumed so they never reach
     * the dialog's default key handling.
     */
    public DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog,
                             final int keyCode, final KeyEvent event) {
            DebugLog.warning(TAG, "mDialogOnKeyListener onKey");
            boolean ret = false;

            final int action = event.getAction();

            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                    // Keys typed into a dialog window go to the dialog, not through this
                    // activity's dispatchKeyEvent, so the timer has to be restarted here as well.
                    setNoOperationTimeout();

                    if (KeyEvent.KEYCODE_MENU == keyCode) {
                        ret = true;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        ret = true;
                    }
                    break;
                default:
                    break;
            }

            // Volume and camera keys are consumed for both down and up, whatever the action.
            final boolean isVolKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            final boolean isCameraKey = (keyCode == KeyEvent.KEYCODE_CAMERA);
            if (isVolKey || isCameraKey) {
                ret = true;
            }
            return ret;
        }
    };
    private boolean mCaptureEnabled = false;
    private boolean mRotatingFlg = false;
    private boolean mobileLight = true;
    private Menu mMenu = null;
    /**
     * Id of the thread that ran onCreate; FatalErrorHandler compares against it to choose between
     * killing the process and showing an error dialog.
     */
    private long mUiThreadId = 0;
    private int mDeleteMode = 0;
    /**
     * Recognition mode (0 to 4) chosen on the preview or result screen, the selected line index
     * and line count handed to recognizeText, and the result screen's recognition sequence.
     */
    private int mRecognizeMode = 0;
    private int mRecognitionLineIndex = 0;
    private int mRecognitionLineNum = 0;
    private int mRecognitionSequence = 0;
    /**
     * Mode argument of the latest changeState call; -1 until the first call.
     */
    private int mReadOutMode = -1;
    /**
     * Light limitation read back from CameraManager in releaseCamera2 and handed to
     * startLightLimitation by the next initializeCamera, so it carries over when the camera is
     * reopened.
     */
    private int mLightLimit = 0;
    /**
     * Closes the error dialog and finishes the reader; mCancelErrorDialogEvent routes a cancelled
     * dialog here too.
     */
    public DialogInterface.OnClickListener mInternalErrorPositiveListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        final DialogInterface dialog,
                        final int which) {
                    DebugLog.warning(TAG, "mInternalErrorPositiveListener");
                    dismissErrorDialog();
                    finishTextReader();
                }
            };
    private int mFinderWidth = 0;
    private int mFinderHeight = 0;

    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Repeat count of the tracked key as seen by onKeyDown, -1 when no press is tracked. It
     * advances only in steps of one, so a repeat event that skips a count leaves it unchanged.
     */
    private int mKeyRepeatCount = -1;
    private int mPreviewMode = 0;
    private int mFocusState = 0;
    private int mBrightnessLevel = 0;
    private int mMenuKey = 0;
    /**
     * Key code whose presses and release are forwarded to the current state, -1 when none. Only
     * the first key pressed is tracked, except that the camera key may take over from the focus
     * key.
     */
    private int mLastKey = -1;
    /**
     * Pending finder mode; onWindowFocusChanged acts on values 2 and 3 and then resets it to 0.
     */
    private int mLightMode = -1;
    /**
     * Display rotation last acted on; onConfigurationChanged updates it on 90-degree turns and the
     * orientation listener on 180-degree turns.
     */
    private int mLastRotation = 0;
    /**
     * After the first change only landscape or portrait is stored, since onConfigurationChanged
     * folds every other value into portrait.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    private int mHardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
    private float mFontScale = 0;
    private int mFlickerMode = 0;
    /**
     * 1 when the activity was started with the intercept action; in that mode onCreate does not
     * register with ReaderService.
     */
    private int mInterceptMode = 0;
    /**
     * Same filtering as mDialogOnKeyListener, handed out separately for the text-extracting
     * progress dialog.
     */
    private DialogInterface.OnKeyListener mTextExtractingProgressDialogOnKeyListener =
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode,
                                     final KeyEvent event) {
                    DebugLog.warning(TAG, "mTextExtractingProgressDialogOnKeyListener onKey");
                    boolean ret = false;
                    final int action = event.getAction();
                    switch (action) {
                        case KeyEvent.ACTION_DOWN:
                            DebugLog.warning(TAG, "onKey ACTION_DOWN updae timer");
                            setNoOperationTimeout();
                            if (KeyEvent.KEYCODE_MENU == keyCode) {
                                ret = true;
                            }
                            break;
                        case KeyEvent.ACTION_UP:
                            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                                ret = true;
                            }
                            break;
                        default:
                            break;
                    }
                    final boolean isVolKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                            || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
                    final boolean isCameraKey = (keyCode == KeyEvent.KEYCODE_CAMERA);
                    if (isVolKey || isCameraKey) {
                        ret = true;
                    }
                    return ret;
                }
            };

    /**
     * Dismisses the note dialog and finishes the reader; used by every note dialog's button and,
     * through mCancelNoteDialogEvent, when one is cancelled.
     */
    private DialogInterface.OnClickListener mFinishTextReaderNoteDialogEvent =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        final DialogInterface dialog,
                        final int which) {
                    DebugLog.warning(TAG, "mFinishTextReaderNoteDialogEvent");
                    dismissNoteDialog();
                    finishTextReader();
                }
            };
    private DialogInterface.OnCancelListener mCancelNoteDialogEvent =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    DebugLog.warning(TAG, "mCancelNoteDialogEvent");
                    mFinishTextReaderNoteDialogEvent.onClick(dialog, 0);
                }
            };

    /**
     * Handles battery changes and thermal alarms. A missing level extra reads as 0 and so counts
     * as low. The filter also includes screen-off, which matches neither branch and only logs.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context c, final Intent i) {
            DebugLog.warning(TAG, "onReceive() start");
            final String action = i.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                final int rawlevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                DebugLog.warning(TAG, "battery_Level:" + rawlevel);
                // Example: with a limit of 15, level 15 while discharging takes the low-battery
                // path, while the same level when charging or full does not. isBatterySufficient
                // uses the strict opposite (level > limit), so both checks agree at the boundary.
                if (rawlevel <= mLowBatteryLimit && !isCharging(i)) {
                    if (mCurrentState != null) {
                        // The state hears about it before the dialog; showLowBatteryDialog then
                        // sets mIsFatalError and shows its dialog only if the slot is free.
                        mCurrentState.onLowBattery();
                    }
                    showLowBatteryDialog();
                }

            } else if (action.equals(ACTION_THERMAL_REPORT_SERVICE_ABOUT_OVER_LIMITTEMP_ALARM)) {
                DebugLog.warning(TAG, "jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM");
                // Nothing is shown yet; this restarts a 60-second countdown whose expiry shows the
                // over-temperature dialog.
                setOverLimitTempAlarm();
            }
            DebugLog.warning(TAG, "onReceive() end");
        }
    };

    private DialogInterface.OnCancelListener mCancelErrorDialogEvent = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            DebugLog.warning(TAG, "mCancelErrorDialogEvent");
            mInternalErrorPositiveListener.onClick(dialog, 0);
        }
    };

    /**
     * An initialization result of 0 is reported as an "R0" error, which picks the generic fatal
     * message; any other result is ignored.
     */
    public CameraManager.RecognitionInitListener mRecogInitialCallbackEvent =
            new CameraManager.RecognitionInitListener() {
                @Override
                public void onInitialized(final int initialResult) {
                    DebugLog.warning(TAG, "mRecogInitialCallbackEvent initialResult:" + initialResult);
                    if (0 == initialResult) {
                        showInternalErrorDialog("R0", ZERO, ZERO);
                    }
                }
            };

    /**
     * Camera error 101 goes through onElectricity, which also notifies the current state; every
     * other code is shown as C0 error 4 with the camera code as errCode2, which selects the
     * message in showInternalErrorDialog.
     */
    public Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(final int error, final Camera param) {
            DebugLog.verbose(TAG, "onError error = " + error);
            switch (error) {
                case 101:
                    onElectricity();
                    break;

                default:
                    showInternalErrorDialog("C0", 4, error);
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the battery receiver is registered first because registerReceiver returns
        // the sticky battery intent that is checked right away, and the layout, surface,
        // orientation listener and finder state are built only when that check passes. The camera
        // itself is not opened here; onResume queues that.
        super.onCreate(savedInstanceState);
        DebugLog.warning(TAG, "onCreate  start");

        mUiThreadId = Thread.currentThread().getId();
        mLastRotation = getWindowManager()
                .getDefaultDisplay().getRotation();
        final Resources res = getResources();
        mFinderWidth = (int) res
                .getDimension(R.dimen.reader_finder_width_land);
        mFinderHeight = (int) res
                .getDimension(R.dimen.reader_finder_height_land);
        mOrientation = res.getConfiguration().orientation;
        mHardKeyboardHidden = res.getConfiguration().hardKeyboardHidden;
        mFontScale = res.getConfiguration().fontScale;
        // Installed again in onResume; routes uncaught exceptions from any thread to
        // FatalErrorHandler.
        Thread.setDefaultUncaughtExceptionHandler(new FatalErrorHandler());

        // Check the battery level right after start.
        final Intent intent = registerBatteryReceiver();
        mFirstStartBatteryFlg = isBatterySufficient(intent);

        // Simeji
        final Intent startIntent = getIntent();
        final String action = startIntent.getAction();
        if (action != null) {
            // Starting with this intercept action sets intercept mode, and the activity is then
            // not registered with ReaderService.
            if ("com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action)) {
                mInterceptMode = 1;
            }
        }
        if (!isInterceptMode()) {
            ReaderService.sendActivityToService(this);
        }
        // With too little battery only the dialog is shown; mTextData and every state object stay
        // null, and either dialog button finishes the activity.
        if (!mFirstStartBatteryFlg) {
            showLowBatteryDialog();
        } else {
            mTextData = new ReadOutData();
            mTextData.deleteRecognizingText();
            requestWindowFeature(Window.FEATURE_PROGRESS);

            setContentView(R.layout.text_reader_main);

            if (actionBarSupported)
                setActionBarVisible(true);
            else
                setActionBarVisible(false);
            setSurface();

            orientationListener = createOrientationListener();

            changeState(FINDER_STATE, 0);
            if (mFinderState != null) {
                mFinderState.setOnSurfaceView();
            }
        }
        DebugLog.warning(TAG, "onCreate End");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        DebugLog.warning(TAG, "onCreateOptionsMenu");

        // Kept so setActionBarMenu can rebuild the menu on each state change; before this runs,
        // setActionBarMenu has nothing to fill.
        mMenu = menu;
        setActionBarMenu(true);

        return true;
    }

    @Override
    protected void onDestroy() {

        DebugLog.warning(TAG, "onDestroy");
        super.onDestroy();
        // clearSettings does nothing if onPause already ran it; the temporary document directory
        // is then removed and every state object and dialog released.
        clearSettings();

        deleteDirectory(new File(Environment.getDataDirectory().getPath()
                + "/data/jp.co.welrirel.android.readercamera/app_doc/"));
        releaseResources();
        orientationListener = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Forwards the tracked key to the current state, with the event kind in the third
        // argument: 3 on the first press, 0 on the first auto-repeat, and 2 whenever the earlier
        // call was not consumed. Example: holding a key sends 3 (then 2 if 3 was not consumed) for
        // repeat 0, then 0 (then 2) for repeat 1, then 2 alone for repeats 2, 3 and on.
        DebugLog.warning(TAG, "onKeyDown : keyCode = " + keyCode);

        // Remembers that the menu key is down so onKeyUp can recognise menu+H.
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            mMenuKey = ONE;
        }

        if (-1 == mLastKey) {
            mLastKey = keyCode;
        } else if ((KeyEvent.KEYCODE_FOCUS == mLastKey)
                && (KeyEvent.KEYCODE_CAMERA == keyCode)) {
            mLastKey = keyCode;
            mKeyRepeatCount = -1;
        }

        // The third argument tells the state which kind of key event it receives.
        boolean ret = false;
        if (null != mCurrentState) {
            if (keyCode == mLastKey) {
                final int currentCount = event.getRepeatCount();
                if (currentCount == mKeyRepeatCount + 1) {
                    mKeyRepeatCount = currentCount;
                }
                if (0 == mKeyRepeatCount) {
                    ret = mCurrentState.onHardKeyDown(keyCode,
                            event, 3);
                    if (ret) {
                        return ret;
                    }
                }
                if (1 == mKeyRepeatCount) {
                    ret = mCurrentState.onHardKeyDown(keyCode,
                            event, 0);
                    if (ret) {
                        return ret;
                    }
                }
                ret = mCurrentState.onHardKeyDown(keyCode,
                        event, 2);
                if (ret) {
                    return ret;
                }
            }
        }
        // Unconsumed volume, camera and menu presses are still reported as handled, so they never
        // reach the default Activity key handling.
        ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_MENU:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Releases go to the state as kind 1 after a short press (repeat count still 0) and kind 4
        // after a long press; releases flagged as canceled are not forwarded. The menu key takes
        // its own branch and always returns early.
        DebugLog.warning(TAG, "onKeyUp : keyCode = " + keyCode);

        boolean ret = false;

        if (null != mCurrentState) {
            boolean canceled = false;
            final int flags = event.getFlags();
            if ((flags & KeyEvent.FLAG_CANCELED)
                    == KeyEvent.FLAG_CANCELED) {
                canceled = true;
            }
            boolean isCtrlHome = false;
            switch (keyCode) {
                // Menu+H: when H is released while the menu key is held and has not repeated, H is
                // forwarded even though it is not the tracked key, and mMenuKey becomes TWO.
                // Example: menu down, H down, H up sends H with kind 1; the following menu release
                // then returns false without reaching the state.
                case KeyEvent.KEYCODE_H:
                    if (ZERO == mKeyRepeatCount && ONE == mMenuKey) {
                        mMenuKey = TWO;
                        isCtrlHome = true;
                    }
                    break;

                default:
                    break;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (TWO == mMenuKey || canceled) {
                        ret = false;
                    } else {
                        ret =
                                mCurrentState.onHardKeyDown(keyCode,
                                        event, 1);
                    }
                    // Tracking is cleared here because this branch returns before the shared reset
                    // at the end.
                    if (keyCode == mLastKey) {
                        resetKeyState();
                    }
                    mMenuKey = ZERO;
                    return ret;
                default:
                    break;
            }
            if ((keyCode == mLastKey) || isCtrlHome) {
                if (!canceled) {
                    if (0 == mKeyRepeatCount) {

                        ret =
                                mCurrentState.onHardKeyDown(keyCode,
                                        event, 1);
                    } else if (0 < mKeyRepeatCount) {

                        ret =
                                mCurrentState.onHardKeyDown(keyCode, event,
                                        4);
                    }

                }
            }

        }
        // Volume releases are consumed like their presses.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                ret = true;
                break;
            default:
                break;
        }
        // Releasing the tracked key ends tracking, so the next press of any key becomes the
        // tracked one.
        if (keyCode == mLastKey) {

            resetKeyState();
        }

        return ret;
    }

    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
        // Recomputes the camera layout and re-reads the preview size for the new window size.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DebugLog.warning(TAG, "onMultiWindowModeChanged = " + isInMultiWindowMode);
        mCameraSettings.setCameraLayout(this);
        setSurface();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item, including the single overflow item, is forwarded to the current state
        // without checking which item was chosen.
        DebugLog.warning(TAG, " onOptionsItemSelected");
        mCurrentState.showMainMenu();
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Only the finder screen handles touches; in every other state the event is reported as
        // unhandled. The inactivity timer is restarted in dispatchTouchEvent, not here.
        DebugLog.warning(TAG, "onTouchEvent:event="
                + event.getAction());
        boolean ret = false;
        if (null != mFinderState) {
            if (mCurrentState == mFinderState) {
                ret = mFinderState.onTouchEvent(event);
            }
        }
        return ret;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        // Restores the four settings written by onSaveInstanceState. When the finder reports light
        // limitation, the saved light value is replaced with "off". They reach the camera only if
        // one is open at this point; otherwise they wait in mCameraSettings for the next
        // initializeCamera.
        DebugLog.warning(TAG, " onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        mCameraSettings.setParamBrightness2(
                savedInstanceState.getInt("brightness"));
        mCameraSettings.setFocusMode(
                savedInstanceState.getString("focus"));
        mCameraSettings.setAntiBanding(
                savedInstanceState.getString("flicker"));
        final FinderScreenState finderState = getFinderState();
        if (null != finderState) {
            finderState.setLightLimitation(
                    savedInstanceState.getBoolean("lightLimitation"));
            if (finderState.getLightLimitation()) {
                mCameraSettings.setFlashMode("off");
            } else {
                mCameraSettings.setFlashMode(
                        savedInstanceState.getString("light"));
            }
        } else {
            mCameraSettings.setFlashMode("off");
        }
        if (mCameraDevice != null) {
            mCameraParams = mCameraDevice.getParameters();
            final int es
                    = mCameraSettings.getExposureCompensationValue(
                    mCameraSettings.getParamBrightness(),
                    mCameraParams);
            mCameraParams.setExposureCompensation(es);
            // Flash mode is set only when the camera lists any flash modes.
            if (null != mCameraParams.getSupportedFlashModes()) {
                mCameraParams.setFlashMode(
                        mCameraSettings.getFlashMode());
            }
            mCameraParams.setFocusMode(
                    mCameraSettings.getFocusMode());

            mCameraParams.setAntibanding(
                    mCameraSettings.getAntiBanding());

            mCameraDevice.setParameters(mCameraParams);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the settings and then runs clearSettings, which releases the camera, timers and
        // receiver; onResume re-arms them after resetting mFinishing.
        DebugLog.warning(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt("brightness", mCameraSettings.getParamBrightness());
        outState.putString("light", mCameraSettings.getFlashMode());
        outState.putString("focus", mCameraSettings.getFocusMode());
        outState.putString("flicker", mCameraSettings.getAntiBanding());
        final FinderScreenState finderState = getFinderState();
        if (null != finderState) {
            outState.putBoolean("lightLimitation", finderState.getLightLimitation());
        } else {
            outState.putBoolean("lightLimitation", false);
        }
        clearSettings();
    }

    @Override
    protected void onStart() {

        DebugLog.warning(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        DebugLog.warning(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public boolean onSearchRequested() {

        DebugLog.warning(TAG, "onSearchRequested");
        return super.onSearchRequested();
    }

    @Override
    public void onResume() {
        DebugLog.warning(TAG, "onResume");
        super.onResume();

        // Permissions come first; when any is missing, checkPermissions has already started the
        // permissions screen and this activity finishes.
        if (!checkPermissions()) {
            DebugLog.error(TAG, "onResume: Missing critical permissions.");
            finishTextReader();
            return;
        }
        ReaderCamera.updateCurrentActivityId(2);
        final CameraSettings cameraSettings = mCameraSettings;
        // mFinishing is reset before setNoOperationTimeout because that call does nothing while
        // the flag is set; this re-enables everything clearSettings turned off in onPause.
        mFinishing = false;
        Thread.setDefaultUncaughtExceptionHandler(new FatalErrorHandler());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setNoOperationTimeout();
        mHardKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
        mFontScale = getResources().getConfiguration().fontScale;

        // After a fatal error no camera work resumes; only the existing dialog is brought back.
        if (mIsFatalError) {
            DebugLog.verbose(TAG, "return onResume() mIsFatalError!!");
            if (null != mDialog) {
                // The dialog was dismissed in onPause, show it again.
                ((AlertDialog) mDialog).show();
            }

        } else {
            // With the screen off, the camera start and the layout refresh are skipped.
            if (isScreenOn()) {

                if (mFirstStartBatteryFlg) {
                    DebugLog.warning(TAG, "mFirstStartBatteryFlg == true");
                    if (!mReceiverFlg) {
                        registerBatteryReceiver();
                    }

                    DebugLog.warning(TAG, "mCameraInitFlg:" + mCameraInitFlg);
                    if (mCameraInitFlg == false) {
                        // The camera is opened 100 ms later through mHandler; onPause removes this
                        // message, so a quick pause cancels the start.
                        mHandler.sendEmptyMessageDelayed(MSG_START_PREVIEW, 100);
                    }

                    if (mCurrentState != null) {
                        mCurrentState.onResume();
                    }

                    // Temporary files are removed on every resume as well as in onDestroy.
                    deleteDirectory(new File(Environment.getDataDirectory().getPath()
                            + "/data/jp.co.welrirel.android.readercamera/app_doc/"));
                }

                cameraSettings.setCameraLayout(this);
                setSurface();

                DebugLog.warning(TAG, "onResume End");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Light modes 2 and 3 re-enter the finder with that mode and are then reset, so the
        // re-entry happens once, on the first focus change after setLightMode. Key tracking and
        // the menu-key state are cleared on every focus change, so a press that began before it is
        // never matched with a later release.
        DebugLog.warning(TAG, "onWindowFocusChanged hasFocus = "
                + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        switch (mLightMode) {
            case 2:
            case 3:
                changeState(FINDER_STATE,
                        mLightMode);
                setLightMode(0);
                break;
            default:
                break;
        }
        mMenuKey = ZERO;
        resetKeyState();

    }

    @Override
    protected void onPause() {
        // Cancels a queued camera start, clears key tracking and runs clearSettings, which
        // releases the camera. A fatal dialog is dismissed but mDialog is kept, so onResume can
        // show it again.
        DebugLog.warning(TAG, "onPause");
        super.onPause();

        mHandler.removeMessages(MSG_START_PREVIEW);

        mMenuKey = ZERO;

        resetKeyState();
        clearSettings();

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        if (mIsFatalError && (mDialog != null)) {
            mDialog.dismiss();
        }

        if (mCurrentState != null) {
            mCurrentState.onPause();
        }
    }

    @Override
    protected void onStop() {
        DebugLog.warning(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void finalize() {
        // Only logs; a failure in super.finalize is logged and dropped.
        DebugLog.warning(TAG, "finalize");
        try {
            super.finalize();
        } catch (final Throwable e) {
            DebugLog.verbose(TAG, "super.finalize() is Throwable. error:" + e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // Compares the new configuration with the stored orientation, keyboard and font scale, and
        // tells the current state about each kind of change. Without a current state or after a
        // fatal error nothing happens, and the stored values are not updated either.
        super.onConfigurationChanged(newConfig);
        DebugLog.warning(TAG, "onConfigurationChanged : start");
        if ((mCurrentState != null) && !mIsFatalError) {
            boolean orientationChange = false;
            boolean configurationChange = false;
            boolean fontScaleChange = false;
            final int rotation = mLastRotation;
            // A 90-degree turn records the new display rotation, so the orientation listener
            // measures later 180-degree flips from it.
            if (mOrientation != newConfig.orientation) {
                mLastRotation = getWindowManager()
                        .getDefaultDisplay().getRotation();
                mOrientation = newConfig.orientation;
                if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mOrientation = Configuration.ORIENTATION_PORTRAIT;
                }

                orientationChange = true;
            }
            if (mHardKeyboardHidden != newConfig.hardKeyboardHidden) {
                mHardKeyboardHidden = newConfig.hardKeyboardHidden;

                configurationChange = true;
            }
            if (mFontScale != newConfig.fontScale) {
                mFontScale = newConfig.fontScale;

                fontScaleChange = true;
            }

            // Of the three changes, only an orientation change counts as user activity and
            // restarts the inactivity timer.
            if (orientationChange) {
                mCurrentState.onOrientationChanged();
                setNoOperationTimeout();
            }
            if (configurationChange) {
                mCurrentState.onHardKeyboardHiddenChanged();
            }
            if (fontScaleChange) {
                mCurrentState.onFontScaleChanged();
            }

            DebugLog.warning(TAG, "onConfigurationChanged : end");
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
                               final int weight, final int height) {
        // Keeps the holder and starts the preview only when the camera is already initialized;
        // otherwise initializeCamera starts it at its end, because it checks mSurfaceHolder.
        DebugLog.warning(TAG, "surfaceChanged()");
        if (mIsFatalError) {
            DebugLog.warning(TAG, "surfaceChanged mUncaughtExceptionHandler: error");
        } else {
            if (holder != null) {
                mSurfaceHolder = holder;
                DebugLog.warning(TAG, "mCameraInitFlg:" + mCameraInitFlg);
                if (mCameraInitFlg) {
                    startPreview();
                }
            } else {
                DebugLog.warning(TAG, "surfaceChanged holder is null");
            }
            DebugLog.warning(TAG, "surfaceChanged End");
        }
    }

    /**
     * サーフェイスがクリエイトされた.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        DebugLog.warning(TAG, "surfaceCreated()");

        // The finder state attaches itself to the new surface; the preview itself waits for
        // surfaceChanged.
        if (mFinderState != null) {
            mFinderState.setOnSurfaceView();
        } else {
            DebugLog.warning(TAG, "setOnSurfaceView mFinderScreenState is null");
        }
        DebugLog.warning(TAG, "surfaceCreated End");
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        DebugLog.warning(TAG, "surfaceDestroyed()");

        // The preview is stopped before the holder reference is cleared, so startPreview cannot
        // reuse the destroyed holder until setSurface or surfaceChanged supplies a new one.
        stopPreview();

        mSurfaceHolder = null;
        mSurfaceView = null;
        DebugLog.warning(TAG, "surfaceDestroyed End");
    }

    @Override
    public void setSurface() {
        // Finds the preview SurfaceView, sizes it for the current orientation, records the
        // resulting layout width and height as the preview size and registers this activity for
        // surface callbacks.
        DebugLog.warning(TAG, "setSurface");
        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        if (mSurfaceView != null) {
            ReaderCamera.adjustSurfaceViewSize(mSurfaceView, mOrientation, this);
            mPreviewWidth = mSurfaceView.getLayoutParams().width;
            mPreviewHeight = mSurfaceView.getLayoutParams().height;
            mSurfaceHolder = mSurfaceView.getHolder();
            DebugLog.warning(TAG, "mSurfaceHolder = " + mSurfaceHolder);
            if (mSurfaceHolder != null) {
                mSurfaceHolder.addCallback(this);
            }
        }
    }

    /**
     * 初期化処理.
     *
     * @return Boolean 初期化に成功した場合true
     */
    public boolean initializeCamera() {
        boolean ret = false;
        DebugLog.warning(TAG, "initializeCamera start");

        // Runs once per opened camera: it is skipped when already initialized or when no device is
        // open. startCamera creates mCameraManager before calling here, which the
        // initializeRecognition call below relies on. The saved light limitation is restored
        // first, then parameters are read, filled from mCameraSettings and written back with one
        // setParameters call.
        if (!mCameraInitFlg && mCameraDevice != null) {
            if (mCameraManager != null) {
                mCameraManager.startLightLimitation(mLightLimit, mLightLimitationCallback);
            }
            mCameraDevice.setErrorCallback(cameraErrorCallback);
            // Zoom is reset to 0 through its own get/set round trip before the main parameter
            // object is read, so that object already carries the reset zoom.
            setZoom(0);
            mCameraParams = mCameraDevice.getParameters();
            int exposureCompensation = mCameraSettings.getExposureCompensationValue(
                    mCameraSettings.getParamBrightness(), mCameraParams);
            if (exposureCompensation != mCameraParams.getExposureCompensation()) {
                mCameraParams.setExposureCompensation(exposureCompensation);
            }

            int width;
            int height;

            width = mCameraSettings.getWidth();
            height = mCameraSettings.getHeight();
            mCameraParams.setPreviewSize(width, height);
            DebugLog.warning(TAG, "ParamPreviewWidth():" + mCameraSettings.getWidth());
            DebugLog.warning(TAG, "ParamPreviewHeight():" + mCameraSettings.getHeight());

            mCameraParams.setPreviewFormat(mCameraSettings.getPreviewFormat());
            DebugLog.warning(TAG, "ParamPreviewFormat():"
                    + mCameraSettings.getPreviewFormat());

            width = mCameraSettings.getPictureWidth();
            height = mCameraSettings.getPictureHeight();
            mCameraParams.setPictureSize(width, height);
            DebugLog.warning(TAG, "ParamPictureWidth():" + mCameraSettings.getPictureWidth());
            DebugLog.warning(TAG, "ParamPictureHeight():" + mCameraSettings.getPictureHeight());
            mCameraParams.setPictureFormat(mCameraSettings.getPictureFormat());
            DebugLog.warning(TAG, "ParamPreviewFormat():"
                    + mCameraSettings.getPictureFormat());

            exposureCompensation = mCameraSettings.getExposureCompensationValue(
                    mCameraSettings.getParamBrightness(),
                    mCameraParams);
            mCameraParams.setExposureCompensation(exposureCompensation);
            DebugLog.warning(TAG, "ParamBrightness():"
                    + mCameraSettings.getParamBrightness());

            // Records whether the camera lists any flash mode; nothing sets mobileLight back to
            // true, so once false, isMobileLight stays false for the life of the activity.
            if ((mCameraDevice != null) && (mCameraParams != null)) {
                if (null == mCameraParams.getSupportedFlashModes()) {
                    mobileLight = false;
                }
            }
            if (null != mCameraParams.getSupportedFlashModes()) {
                mCameraParams.setFlashMode(
                        mCameraSettings.getFlashMode());
                DebugLog.warning(TAG, "ParamLight():"
                        + mCameraSettings.getFlashMode());
            }

            mCameraParams.setFocusMode(
                    mCameraSettings.getFocusMode());
            DebugLog.warning(TAG, "ParamFocusType():"
                    + mCameraSettings.getFocusMode());

            // Picture rotation is (90 - display degrees) mod 360: ROTATION_0 gives 90, ROTATION_90
            // gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180. The orientation key is
            // portrait for 0 and 180 and landscape for 90 and 270.
            switch (getRotation()) {
                case Surface.ROTATION_90:
                    mCameraParams.setRotation(0);
                    mCameraParams.set("orientation", "landscape");
                    break;
                case Surface.ROTATION_180:
                    mCameraParams.setRotation(270);
                    mCameraParams.set("orientation", "portrait");
                    break;
                case Surface.ROTATION_270:
                    mCameraParams.setRotation(180);
                    mCameraParams.set("orientation", "landscape");
                    break;
                default:
                    mCameraParams.setRotation(90);
                    mCameraParams.set("orientation", "portrait");
                    break;
            }

            // The on-screen preview orientation is set separately through setDegreeChange, before
            // the parameters are written.
            setDegreeChange(getRotation());

            mCameraDevice.setParameters(mCameraParams);

            // If the surface is not ready yet, surfaceChanged starts the preview later, but only
            // once mCameraInitFlg below has been set.
            if (mSurfaceHolder != null) {
                DebugLog.warning(TAG, "mSurfaceHolder != null");
                startPreview();
            }

            // Recognition setup begins here; its result arrives through
            // mRecogInitialCallbackEvent, and isReadyForCapture stays false until CameraManager
            // reports it finished.
            mCameraManager.initializeRecognition(
                    mRecogInitialCallbackEvent,
                    3);
            mCameraInitFlg = true;
            DebugLog.warning(TAG, "initializeCamera end");
            ret = true;
        }
        return ret;
    }

    @Override
    public void setCameraLayout() {
        // Reapplies sizes, formats, exposure, flash, focus and rotation from mCameraSettings to an
        // open camera. The preview is stopped before the new parameters are written and is not
        // restarted here, so a caller has to follow with startPreview.
        DebugLog.warning(TAG, "setCameraLayout");

        final Camera camera = mCameraDevice;
        if (camera != null) {
            mCameraParams = camera.getParameters();
            if (mCameraParams != null) {

                final CameraSettings settings = mCameraSettings;

                mCameraParams.setPreviewSize(settings.getWidth(),
                        settings.getHeight());
                mCameraParams.setPreviewFormat(settings.getPreviewFormat());
                mCameraParams.setPictureSize(settings.getPictureWidth(),
                        settings.getPictureHeight());
                mCameraParams.setPictureFormat(settings.getPictureFormat());

                // 露出調整
                int exposureCompensation = settings.getParamBrightness();
                exposureCompensation = settings.getExposureCompensationValue(exposureCompensation,
                        mCameraParams);
                mCameraParams.setExposureCompensation(exposureCompensation);

                // フラッシュモードの設定
                if (null != mCameraParams.getSupportedFlashModes()) {
                    mCameraParams.setFlashMode(
                            settings.getFlashMode());
                }
                // フォーカスモードの設定
                mCameraParams.setFocusMode(
                        settings.getFocusMode());

                switch (getRotation()) {
                    case Surface.ROTATION_90:
                        mCameraParams.setRotation(0);
                        mCameraParams.set("orientation", "landscape");
                        break;
                    case Surface.ROTATION_180:
                        mCameraParams.setRotation(270);
                        mCameraParams.set("orientation", "portrait");
                        break;
                    case Surface.ROTATION_270:
                        mCameraParams.setRotation(180);
                        mCameraParams.set("orientation", "landscape");
                        break;
                    default:
                        mCameraParams.setRotation(90);
                        mCameraParams.set("orientation", "portrait");
                }

                stopPreview();

                setDegreeChange(getRotation());

                camera.setParameters(mCameraParams);
            }
        }
    }

    @Override
    public void setNoOperationTimeout() {
        // Restarts the three-minute countdown: any pending timeout is removed first, so only the
        // latest call counts. Does nothing while finishing, so it cannot re-arm after
        // clearSettings.
        DebugLog.warning(TAG, "setNoOperationTimeout");
        if (!mFinishing) {
            mHandler.removeMessages(MSG_NO_OPERATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_TIMEOUT, NO_OPERATION_TIMEOUT_TIME_MSEC);
        }
    }

    public void releaseNoOperationTimeout() {
        DebugLog.warning(TAG, "releaseNoOperationTimeout");
        // Cancels the countdown without finishing; clearSettings uses it during teardown.
        mHandler.removeMessages(MSG_NO_OPERATION_TIMEOUT);
    }

    /**
     * Built on the thread that constructs the activity, so every message here runs on the UI
     * thread; the camera start message is the one place where work is handed to another thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            DebugLog.warning(TAG, "MainHandler handleMessage:" + msg);
            switch (msg.what) {
                // Inactivity notifies the state and then finishes the reader without showing a
                // dialog.
                case MSG_NO_OPERATION_TIMEOUT:
                    if (mCurrentState != null) {
                        mCurrentState.onNoOperationTimeout();
                    }
                    finishTextReader();
                    break;
                case MSG_INTERNAL_ERROR:
                    // The arg1 code becomes errCode under type C0. showInternalErrorDialog already
                    // clears the state when it builds a dialog, so the check below only finds a
                    // state when a dialog was already showing.
                    showInternalErrorDialog("C0", msg.arg1, ZERO);
                    if (mCurrentState != null) {
                        mCurrentState.onFatalError();
                        mCurrentState = null;
                    }
                    break;
                case MSG_START_PREVIEW:
                    // startCamera runs on a fresh thread, but join() blocks the UI thread until it
                    // ends, so the camera is fully opened before the next message is handled. A
                    // failed start throws inside that thread; the catch blocks below only cover
                    // join(), so the exception reaches FatalErrorHandler, which posts
                    // MSG_INTERNAL_ERROR because it is not the UI thread.
                    final Thread startPreviewThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!startCamera()) {
                                DebugLog.verbose(TAG, "startPreviewThread error");
                                releaseCamera2();
                                throw new RuntimeException("startPreviewThread error");
                            }
                        }
                    });
                    startPreviewThread.start();
                    try {
                        startPreviewThread.join();
                    } catch (final InterruptedException e) {
                        DebugLog.verbose(TAG, "startPreviewThread:" + e.toString());
                        showInternalErrorDialog("A0", ZERO, ZERO);

                        releaseCamera2();

                        mCurrentState = null;
                    } catch (final Exception e) {
                        DebugLog.verbose(TAG, "startPreviewThread:" + e.toString());
                        showInternalErrorDialog("A0", ZERO, ZERO);

                        releaseCamera2();

                        mCurrentState = null;
                    }
                    break;
                case MSG_OVER_LIMIT_TEMP:

                    // Fires 60 seconds after the latest thermal alarm; the state is told of the
                    // error and dropped.
                    showOverLimitTempDialog();
                    if (mCurrentState != null) {
                        mCurrentState.onFatalError();
                        mCurrentState = null;
                    }

                    break;
                default:
                    DebugLog.warning(TAG, "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    public void setOverLimitTempAlarm() {
        DebugLog.warning(TAG, "setOverLimittempAlarm");

        // Each new alarm cancels the pending one before posting, so the dialog appears 60 seconds
        // after the last alarm, not the first. Ignored while finishing.
        if (!mFinishing) {
            mHandler.removeMessages(MSG_OVER_LIMIT_TEMP);
            mHandler.sendEmptyMessageDelayed(MSG_OVER_LIMIT_TEMP, OVER_LIMIT_TEMP_TIME_MSEC);
        }
    }

    public void releaseOverLimitTempAlarm() {
        DebugLog.warning(TAG, "releaseOverLimittempAlarm");
        // clearSettings calls this so a pending over-temperature dialog never fires after
        // teardown.
        mHandler.removeMessages(MSG_OVER_LIMIT_TEMP);
    }

    public void onElectricity() {
        // Handles camera error 101: the state is told first, then the C0/4/101 note dialog shows
        // the use-it-after-a-while message and finishes the reader when closed.
        DebugLog.warning(TAG, "onElectricity");
        if (mCurrentState != null) {
            mCurrentState.onElectricity();
        }
        showInternalErrorDialog("C0", 4, 101);
    }

    @Override
    public FinderScreenState getFinderState() {
        return mFinderState;
    }

    @Override
    public PreviewScreenState getPreviewState() {
        return mPreviewState;
    }

    public ReadingResultScreenState getReadingResultState() {
        return mReadingResultState;
    }

    public ReadingDataScreenState getReadingDataState() {
        return mReadingDataState;
    }

    public TextEditScreenState getTextEditState() {
        return mTextEditState;
    }

    public TextExtractingState getExtractingState() {
        return mExtractingState;
    }

    public TextRecognizingState getRecognizingState() {
        return mRecognizingState;
    }

    @Override
    public boolean isCaptureEnabled() {
        return mCaptureEnabled;
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
        mCaptureEnabled = enabled;
    }

    @Override
    public Camera getCamera() {
        return mCameraDevice;
    }

    @Override
    public int getRotation() {
        // Reads the live display rotation on each call, unlike mLastRotation, which changes only
        // when a rotation has been handled.
        return this.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public int getHardKeyboardHidden() {
        // Without a navigation device (undefined or none) the hard keyboard is always reported
        // hidden, whatever the configuration says.
        return hasNavigation() ? mHardKeyboardHidden : Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    @Override
    public boolean isCameraInitialized() {
        return mCameraInitFlg;
    }

    @Override
    public int getFinderWidth() {

        return mFinderWidth;
    }

    @Override
    public int getFinderHeight() {
        return mFinderHeight;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    @Override
    public Camera.Parameters getCameraParameters() {

        return mCameraParams;
    }

    @Override
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * カメラ設定を取得します.
     *
     * @return CameraSettings カメラ設定
     */
    @Override
    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    /**
     * テキストデータを取得します.
     *
     * @return ReadOutData 読み取りデータ
     */
    @Override
    public ReadOutData getTextData() {
        return mTextData;
    }

    @Override
    public DialogInterface.OnKeyListener getDialogOnKeyListener() {
        return mDialogOnKeyListener;
    }

    @Override
    public DialogInterface.OnKeyListener getTextExtractingProgressDialogOnKeyListener() {
        return mTextExtractingProgressDialogOnKeyListener;
    }

    @Override
    public int getMoveDirection() {
        DebugLog.warning(TAG, "getMoveDirection:" + mMoveDirection);
        return mMoveDirection;
    }

    @Override
    public void setMoveDirection(final int direction) {
        DebugLog.warning(TAG, "setMoveDirection:" + direction);
        mMoveDirection = direction;
    }

    @Override
    public void setPreviewMode(final int pmode) {
        mPreviewMode = pmode;
    }

    @Override
    public int getPreviewMode() {
        return mPreviewMode;
    }

    @Override
    public void setFocusState(final int focusState) {
        mFocusState = focusState;
    }

    @Override
    public int getFocusState() {
        return mFocusState;
    }

    @Override
    public int getBrightnessLevel() {
        return mBrightnessLevel;
    }

    @Override
    public void setBrightnessLevel(final int level) {
        mBrightnessLevel = level;
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * キー状態をリセットします.
     */
    @Override
    public void resetKeyState() {

        // Both trackers return to -1, so the next key press starts a new tracked press.
        mLastKey = -1;
        mKeyRepeatCount = -1;
    }

    /**
     * レイアウトの表示有無を設定します.
     *
     * @param finderVisibility  ：表示の有無
     * @param previewVisibility ：表示の有無
     * @param textVisibility    ：表示の有無
     * @param photoVisibility   ：表示の有無
     * @param textdataVisibility  ：表示の有無
     * @param surfaceViewVisibility ：表示の有無
     */
    @Override
    public void layoutSetVisibility(final int finderVisibility,
                                    final int previewVisibility, final int textVisibility,
                                    final int photoVisibility, final int textdataVisibility,
                                    final int surfaceViewVisibility) {

        DebugLog.warning(TAG, "layoutSetVisibility");

        // Each argument is a View visibility constant for one container, in the order finder,
        // preview, reading result, reading data, text edit, then the camera SurfaceView; the
        // layout must contain all six ids.
        findViewById(R.id.FinderScreen).setVisibility(finderVisibility);
        findViewById(R.id.PreviewScreen).setVisibility(previewVisibility);
        findViewById(R.id.ReadingResultScreen).setVisibility(textVisibility);
        findViewById(R.id.ReadingDataScreen).setVisibility(photoVisibility);
        findViewById(R.id.TextEditScreen).setVisibility(textdataVisibility);
        findViewById(R.id.camera_preview).setVisibility(surfaceViewVisibility);

    }

    @Override
    public void cleanDisplay() {
        DebugLog.warning(TAG, "cleanDisplay");
        // Hides all six containers, the camera surface included.
        layoutSetVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
    }

    @Override
    public void startAnotherActivity(final Intent intent) {
        // Starts the given activity and releases the camera only if the start succeeds. When no
        // activity matches, or any other exception occurs, a toast replaces any earlier one and
        // the camera stays open. A null intent is only logged.
        DebugLog.warning(TAG, "startAnotherFunctionActivity start");

        if (intent != null) {
            try {
                startActivity(intent);
                releaseCamera2();
            } catch (final ActivityNotFoundException e) {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                mToast = DialogHelper.showNotifyDialog2(TextReader.this,
                        R.string.noApplications);
                DebugLog.verbose(TAG, "startActivity ActivityNotFoundException:"
                        + e.toString());
            } catch (final Exception e) {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                mToast = DialogHelper.showNotifyDialog2(TextReader.this,
                        R.string.noApplications);
                DebugLog.verbose(TAG, "startActivity Exception:" + e.toString());
            }
        } else {
            DebugLog.verbose(TAG, "intent is null");
        }
    }

    @Override
    public void setCapturedBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public Bitmap getCapturedBitmap() {
        return mBitmap;
    }

    @Override
    public void setPhotoUri(final Uri uri) {
        DebugLog.warning(TAG, "setUri uri:" + uri);
        mUri = uri;
    }

    /**
     * 一時ファイルを削除します.
     *
     * @param dir
     */
    @Override
    public void deleteDirectory(final File dir) {
        // Deletes the regular files directly inside dir and then dir itself. Subdirectories are
        // not entered, and File.delete fails on a non-empty directory, so dir survives whenever it
        // holds one. A missing path or a plain file is left alone.
        DebugLog.warning(TAG, "directoryDelete");
        if (dir != null) {
            File files[] = null;
            if (!dir.exists()) {
                DebugLog.warning(TAG, "File Not Exists");
                return;
            }

            if (!dir.isDirectory()) {
                DebugLog.warning(TAG, "File Not Directory");
                return;
            }

            files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {

                if (files[i] != null) {
                    if (!files[i].exists()) {
                        continue;
                    }
                    if (files[i].isFile()) {
                        if (files[i].delete()) {
                            DebugLog.warning(TAG, "file deleted");
                            // The first successful file deletion also removes the media record in
                            // mUri and clears it, so at most one record is removed per call.
                            if (mUri != null) {
                                // Remove the matching media store record as well.
                                final int photodataRow = getContentResolver().delete(mUri, null, null);
                                DebugLog.warning(TAG, "getContentResolver().delete count = " + photodataRow);
                                mUri = null;
                            }
                        } else {
                            DebugLog.verbose(TAG, "file delete faild");
                        }
                    }

                }

            }

            if (dir.delete()) {
                DebugLog.warning(TAG, "directry deleted");
            } else {
                DebugLog.verbose(TAG, "directry delete faild");
            }
            DebugLog.warning(TAG, "directoryDelete end");
        }
    }

    public void clearSettings() {
        // Tears down everything a resumed session holds: timers, orientation listener, camera,
        // battery receiver and the keep-screen-on flag. mFinishing makes it run once per session;
        // onPause, onSaveInstanceState, onDestroy and killProcess all call it, and only the first
        // call has effect until onResume clears the flag.
        DebugLog.warning(TAG, "clearApplicationSettings:" + mFinishing);
        if (!mFinishing) {
            releaseNoOperationTimeout();

            releaseOverLimitTempAlarm();

            // Disabled before mFinishing is set; once the flag is set, later enable calls are
            // ignored.
            setOrientationListenerState(false);

            releaseCamera2();

            if (mReceiverFlg) {
                unregisterBatteryReceiver();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mFinishing = true;
        }
    }

    /**
     * カメラを継続使用します.
     */
    @Override
    public void keepCamera() {
        // Stops the preview and detaches the error callback, then asks CameraHolder to keep the
        // device; mCameraDevice and mCameraInitFlg are left unchanged.
        DebugLog.warning(TAG, "keepCamera");
        if (mCameraDevice != null) {
            this.stopPreview();
            mCameraDevice.setErrorCallback(null);

            CameraHolder.getInstance().keep();
        } else {
            DebugLog.verbose(TAG, "mCameraDevice is null");
        }
    }

    @Override
    public void finishTextReader() {
        // Frees the JPEG data and the camera before finish(); timers and the receiver are left for
        // the clearSettings call in onPause.
        DebugLog.warning(TAG, "finishTextReader");
        if (mTextData != null) {
            mTextData.releaseJpegPictureData();
        }
        releaseCamera2();
        finish();
    }

    public void killProcess() {
        // Used by FatalErrorHandler when the UI thread dies: frees the picture data, runs
        // clearSettings and ends the process without finishing the activity.
        DebugLog.warning(TAG, "killProcess()");
        if (mTextData != null) {
            mTextData.releaseJpegPictureData();
        }
        clearSettings();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean getAutoFocusFlag() {
        DebugLog.warning(TAG, "getAutoFocusFlag mAutoFocusFlag:" + mAutoFocusFlag);
        return mAutoFocusFlag;
    }

    @Override
    public void setAutoFocusFlag(final boolean value) {
        DebugLog.warning(TAG, "setAutoFocusFlag autoFocusFlag:" + value);
        mAutoFocusFlag = value;
    }

    public void finishRecognition() {
        DebugLog.warning(TAG, "finishRecognition");
        if (mCameraManager != null) {
            mCameraManager.finishRecognition();
            DebugLog.warning(TAG, "mCameraManager.finishRecognition() OK");
        }
    }

    @Override
    public void cancelRecognition() {
        DebugLog.warning(TAG, "cancelRecognition");
        if (mCameraManager != null) {
            mCameraManager.cancelRecognition();
            DebugLog.warning(TAG, "mCameraManager.cancelRecognition() OK");
        }
    }

    @Override
    public void setReadOutMode(final int readOutModeVal) {
        mReadOutMode = readOutModeVal;
    }

    @Override
    public int getReadOutMode() {
        return mReadOutMode;
    }

    @Override
    public void setDeleteMode(final int deleteMode) {
        mDeleteMode = deleteMode;
    }

    @Override
    public int getDeleteMode() {
        return mDeleteMode;
    }

    @Override
    public void setRecognizeMode(final int mode) {
        mRecognizeMode = mode;
    }

    @Override
    public int getRecognizeMode() {
        return mRecognizeMode;
    }

    @Override
    public void setRecognitionLineIndex(final int index) {
        mRecognitionLineIndex = index;
    }

    @Override
    public int getRecognitionLineIndex() {
        return mRecognitionLineIndex;
    }

    @Override
    public void setRecognitionLineNum(final int num) {
        mRecognitionLineNum = num;
    }

    @Override
    public int getRecognitionLineNum() {
        return mRecognitionLineNum;
    }

    @Override
    public void setRecognitionSequence(final int sequence) {
        mRecognitionSequence = sequence;
    }

    @Override
    public int getRecognitionSequence() {
        return mRecognitionSequence;
    }

    @Override
    public boolean isPreviewTitleHidden() {
        // The title over the picture is left out in multi-window mode, where the preview is small.
        return isInMultiWindowMode();
    }

    /**
     * 該当する認識結果がないことを通知します.
     *
     * @param mode  認識モード(1:テキスト 2:電話番号 3:メール 4:URL)
     * @param state 通知を要求した状態
     */
    @Override
    public void showMessage(final int mode, final int state) {
        DebugLog.warning(TAG, "showMessage mode:" + mode + " state:" + state);
        final int[] labels = {R.string.reader_label_text, R.string.reader_label_phone,
                R.string.reader_label_email, R.string.reader_label_url};
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, getString(R.string.reader_msg_no_result,
                getString(labels[mode - 1])), Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void setLightMode(final int lightMode) {

        mLightMode = lightMode;
    }

    @Override
    public void setFlickerMode(final int flickerMode) {
        mFlickerMode = flickerMode;
    }

    public void setZoom(final int zoomLevel) {
        // Uses its own get/set round trip, so it must run before any other Parameters object read
        // earlier is written back, or that object would restore the old zoom.
        final Camera camera = mCameraDevice;
        if (camera != null) {
            final Camera.Parameters params = camera.getParameters();
            params.setZoom(zoomLevel);
            camera.setParameters(params);
        }
    }

    public void setDegreeChange(final int rotation) {
        // Converts a Surface rotation constant to degrees (ROTATION_270 becomes 270, unknown
        // values 0) and passes it through CameraManager.convertDegree to the preview's display
        // orientation; without both the camera and the manager it does nothing.
        int degree = 0;
        DebugLog.warning(TAG, "setDegreeChange:" + String.valueOf(rotation));
        switch (rotation) {
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                break;
        }
        if (mCameraDevice != null && mCameraManager != null) {
            mCameraDevice.setDisplayOrientation(mCameraManager.convertDegree(degree));
        }
    }

    private OrientationEventListener createOrientationListener() {

        // Compares the display rotation with mLastRotation on every sensor reading; the listener
        // is enabled only in the finder state and skips readings after a fatal error or when the
        // orientation is unknown. Example: from ROTATION_90 to ROTATION_270 the state is notified
        // and mLastRotation updated; from ROTATION_90 to ROTATION_0 nothing happens here.
        final Activity thisActivity = this;
        final OrientationEventListener ret
                = new OrientationEventListener(this, 4) {
            @Override
            public void onOrientationChanged(final int orientation) {

                DebugLog.warning(TAG, "onOrientationChanged : " + orientation);

                if (mIsFatalError) {
                    return;
                }
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean angleChange = false;

                final Display display =
                        thisActivity.getWindowManager().getDefaultDisplay();
                final int rotation = display.getRotation();
                if (rotation != mLastRotation) {

                    // Only a turn by 180 degrees is handled here; 90-degree turns come through onConfigurationChanged.
                    switch (mLastRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            switch (rotation) {
                                case Surface.ROTATION_0:
                                case Surface.ROTATION_180:
                                    angleChange = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            switch (rotation) {
                                case Surface.ROTATION_90:
                                case Surface.ROTATION_270:
                                    angleChange = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (angleChange == true) {
                    mLastRotation = rotation;

                    mCurrentState.onOrientationChanged();

                }
            }
        };

        return ret;
    }

    @Override
    public boolean startPreview() {
        // Returns true only when the holder and camera exist, the finder container is not gone and
        // the preview started; whenever the finder is gone, nothing starts. A failure while
        // attaching or starting posts internal error 5, which showInternalErrorDialog maps to the
        // generic fatal message.
        boolean ret = false;
        DebugLog.warning(TAG, "startPreview start");

        if (mSurfaceHolder != null) {
            if (findViewById(R.id.FinderScreen).getVisibility() == View.GONE) {
                DebugLog.warning(TAG, "findViewById(R.id.FinderScreen).getVisibility() == View.GONE ");
                return false;
            } else {

                ret = true;

                if (mCameraDevice != null) {
                    try {
                        mCameraDevice.setPreviewDisplay(mSurfaceHolder);
                        DebugLog.warning(TAG, "setPreviewDisplay OK");

                        mCameraDevice.startPreview();

                        // CameraManager and CameraHolder both record that the preview runs;
                        // stopPreview and isPreviewing read it back from the manager.
                        if (mCameraManager != null) {
                            mCameraManager.setPreviewEnabled(true);
                            CameraHolder.getInstance().setPreviewing(true);
                        }

                        DebugLog.warning(TAG, "startPreview OK");
                        getFinderState().onPreviewStarted();

                    } catch (final IOException e) {
                        DebugLog.verbose(TAG, "setPreviewDisplay Error:" + e.toString());
                        ret = false;
                        sendHandlerMessage(5);
                        return ret;

                    } catch (final Exception e) {
                        DebugLog.verbose(TAG, "setPreviewDisplay Error:" + e.toString());
                        ret = false;
                        sendHandlerMessage(5);
                        return ret;
                    }
                } else {
                    DebugLog.warning(TAG, "mCameraDevice is null");
                    ret = false;
                }

                DebugLog.warning(TAG, "startPreview end");
            }

        }

        return ret;
    }

    public void sendHandlerMessage(final int arg1) {
        // Posts MSG_INTERNAL_ERROR rather than showing the dialog directly, so callers on any
        // thread get the dialog built on the UI thread.
        final Message msg = new Message();
        msg.what = MSG_INTERNAL_ERROR;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean stopPreview() {
        // Clears the autofocus flag in every case and stops the camera only when the manager
        // reports the preview running; a RuntimeException from the camera is printed and ignored,
        // so the flags below are still cleared.
        DebugLog.warning(TAG, "stopPreview");
        mAutoFocusFlag = false;
        if ((mCameraDevice != null) && isPreviewing()) {
            DebugLog.warning(TAG, "mIsPreviewing is true");
            try {
                mCameraDevice.stopPreview();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
            if (mCameraManager != null) {
                mCameraManager.setPreviewEnabled(false);
            }
            CameraHolder.getInstance().setPreviewing(false);
        }
        return false;
    }

    @Override
    public boolean isReadyForCapture() {
        // True only when a CameraManager exists, recognition setup has finished and no recognition
        // is running; before the first camera start it is false.
        boolean ready = true;
        boolean ret = false;
        DebugLog.warning(TAG, "isReadyForCapture");
        if (mCameraManager != null) {
            if (!mCameraManager.isRecognitionExecute() && mCameraManager.isRecognitionInitialFinished()) {
                DebugLog.warning(TAG, "IsReadyForCapture OK");
            } else {
                ready = false;
            }
            ret = ready;
        }
        return ret;
    }

    private boolean startCamera() {
        // Runs on the worker thread from MSG_START_PREVIEW. A new CameraManager is created on each
        // call before the camera is opened and configured; flash support and the finder state are
        // updated even when opening fails, and a false result makes the worker thread throw.
        DebugLog.warning(TAG, "startCamera");
        boolean ret = false;
        mCameraManager = new CameraManager();
        if (openCamera() == true) {
            ret = initializeCamera();
        }

        updateFlashSupport();
        mFinderState.showBrightnessIcon();
        mFinderState.createExposureHelpGuide();

        DebugLog.warning(TAG, "startCamera ret:" + ret);

        return ret;
    }

    @Override
    public void finishWithResult(final String text) {
        // Returns the text to the caller under the "replace_key" extra with RESULT_OK and then
        // closes the reader.
        final Intent data = new Intent();
        data.putExtra("replace_key", text);
        setResult(Activity.RESULT_OK, data);
        finishTextReader();
    }

    /**
     * エラーメッセージを表示する.
     */
    @Override
    public void showInternalErrorDialog(final String type,
                                        final int errCode, final int errCode2) {
        // Marks the error fatal in every case but builds a dialog only for a non-null type while
        // the slot is empty. C0 picks the message from errCode and, for errCode 4, from errCode2;
        // R0 and any other type use the generic fatal message. Example: ("C0", 4, 102) releases
        // the camera and, with a current state, shows the high-temperature note; ("C0", 5, 0)
        // falls to the default and shows the generic fatal error dialog.
        int msgID = R.string.reader_msg_finish_camera_because_of_high_temperature_on_start;
        String errorType;
        // Note dialogs close through mFinishTextReaderNoteDialogEvent and error dialogs through
        // mInternalErrorPositiveListener; both finish the reader, so the choice only changes which
        // dialog helper builds it.
        boolean isMsgNoteDialog = false;
        DebugLog.warning(TAG, "internalErrorDialog()");
        mIsFatalError = true;
        if ((type != null) && (mDialog == null)) {

            // The orientation listener is stopped so no rotation callback reaches a state that is
            // about to be dropped.
            setOrientationListenerState(false);

            // Branches that leave msgID untouched keep the high-temperature-on-start message set
            // above: errCode 8, errCode2 103, and errCode2 102 when there is no current state.
            if (type.equals("C0")) {
                switch (errCode) {

                    case 0:
                    case 2:
                    case 3:
                        msgID = R.string.reader_msg_initialize_camera_failure;
                        errorType = "C0";
                        break;
                    case 1:
                        msgID = R.string.reader_msg_using_another_application;
                        isMsgNoteDialog = true;
                        errorType = "C0";
                        break;
                    case 4:
                        if (errCode2 == 101) {
                            msgID = R.string.reader_msg_camera_end_use_it_after_a_while;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 103) {
                            // For 102 and 103 the camera is released before the dialog appears.
                            releaseCamera2();
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 102) {
                            releaseCamera2();
                            if (mCurrentState != null) {
                                msgID = R.string.reader_msg_finish_camera_because_of_high_temperature;
                            }
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 104) {
                            msgID = R.string.reader_msg_finish_camera_because_of_3D_on_start;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 107) {
                            msgID = R.string.reader_msg_wireless_charger_exclusive;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 108) {
                            msgID = R.string.reader_msg_wireless_charger_exclusive_on_start;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 109) {
                            msgID = R.string.reader_msg_phone_incall_exclusive;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else if (errCode2 == 110) {
                            msgID = R.string.reader_msg_phone_incall_exclusive_on_start;
                            isMsgNoteDialog = true;
                            errorType = "C0";
                        } else {
                            msgID = R.string.reader_msg_camera_fatal_error_has_occurred;
                            errorType = "C0";
                        }

                        break;

                    case 7:
                        msgID = R.string.reader_msg_using_another_application_tmmdl;
                        isMsgNoteDialog = true;
                        errorType = "C0";
                        break;
                    case 8:
                        errorType = "C0";
                        isMsgNoteDialog = true;
                        break;
                    default:
                        msgID = R.string.reader_msg_camera_fatal_error_has_occurred;
                        errorType = "C0";
                        break;
                }
            } else if (type.equals("R0")) {
                errorType = "C0";

                msgID = R.string.reader_msg_camera_fatal_error_has_occurred;

            } else {
                errorType = "A0";

                msgID = R.string.reader_msg_camera_fatal_error_has_occurred;
            }
            DebugLog.warning(TAG, "errorMsgId = " + msgID);
            DebugLog.warning(TAG, "errorLabel = " + errorType);
            DebugLog.warning(TAG, "errorCode = " + errCode);
            // Error dialogs take the message as a resolved string, note dialogs as a resource id.
            if (!isMsgNoteDialog) {
                mDialog = DialogHelper.showErrorDialog2(
                        this, getString(msgID),
                        true, mDialogOnKeyListener,
                        mInternalErrorPositiveListener,
                        mCancelErrorDialogEvent);
            } else {
                mDialog = DialogHelper.showNoteDialog2(this,
                        msgID, true,
                        mDialogOnKeyListener,
                        mFinishTextReaderNoteDialogEvent,
                        mCancelNoteDialogEvent);
            }

            // The current state hears onFatalError once and is dropped; later events that check
            // mCurrentState then do nothing.
            if (mCurrentState != null) {
                mCurrentState.onFatalError();
                mCurrentState = null;
            }
        }
    }

    public void releaseCamera2() {

        // Can be called repeatedly: with no device open it only clears mCameraInitFlg. Otherwise
        // it saves the light limitation for the next initializeCamera, cancels and finishes
        // recognition before stopping the preview, detaches the error callback and returns the
        // device to CameraHolder.
        DebugLog.warning(TAG, "releaseCamera start");
        if (mCameraDevice != null) {
            DebugLog.warning(TAG, "releaseCamera() exec");

            mAutoFocusFlag = false;

            if (mCameraManager != null) {
                mLightLimit = mCameraManager.getLightLimitation();
            }
            cancelRecognition();

            finishRecognition();

            try {
                mCameraDevice.stopPreview();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }

            if (mCameraManager != null) {
                mCameraManager.setPreviewEnabled(false);
            }

            mCameraDevice.setErrorCallback(null);
            CameraHolder.getInstance().setPreviewing(false);
            CameraHolder.getInstance().release();

            mCameraDevice = null;
        }
        mCameraInitFlg = false;
        DebugLog.warning(TAG, "releaseCamera() end");
    }

    private void releaseResources() {
        // Called only from onDestroy: disposes the finder and releases the other six states,
        // dropping each reference so a later changeState would build a fresh one, then dismisses
        // any dialog.
        DebugLog.warning(TAG, "release");
        DebugLog.warning(TAG, "mFirstStartBatteryFlg:" + mFirstStartBatteryFlg);
        if (getFinderState() != null) {
            getFinderState().releaseState();
            mFinderState = null;
        }
        if (getPreviewState() != null) {
            getPreviewState().releaseState();
            mPreviewState = null;
        }
        if (getReadingResultState() != null) {
            getReadingResultState().releaseState();
            mReadingResultState = null;
        }
        if (getReadingDataState() != null) {
            getReadingDataState().releaseState();
            mReadingDataState = null;
        }
        if (getTextEditState() != null) {
            getTextEditState().releaseState();
            mTextEditState = null;
        }
        if (getExtractingState() != null) {
            getExtractingState().releaseState();
            mExtractingState = null;
        }
        if (getRecognizingState() != null) {
            getRecognizingState().releaseState();
            mRecognizingState = null;
        }
        dismissNoteDialog();
        dismissErrorDialog();
    }

    private boolean openCamera() {
        // Opens through CameraHolder only when no device is held; returns false both when opening
        // fails and when a device is already open, and either way startCamera skips
        // initializeCamera.
        DebugLog.warning(TAG, "openCamera");
        boolean ret = false;
        if (mCameraDevice == null) {
            mCameraDevice = CameraHolder.getInstance().open();
            if (mCameraDevice != null) {
                ret = true;
            }
        }
        DebugLog.warning(TAG, "openCamera ret:" + ret);
        return ret;
    }

    private boolean isPreviewing() {
        DebugLog.warning(TAG, "isPreviewing");
        boolean isPreviewing;

        if (mCameraManager == null) {
            isPreviewing = false;
        } else {
            DebugLog.warning(TAG, "mCameraManager.previewEnabled():" + mCameraManager.previewEnabled());
            isPreviewing = mCameraManager.previewEnabled();
        }

        return isPreviewing;
    }

    private void showLowBatteryDialog() {
        // Marks the error fatal even when another dialog already fills the slot; the note dialog's
        // button and cancel both finish the reader.
        DebugLog.warning(TAG, "showLowBatteryDialog");
        mIsFatalError = true;
        if (null == mDialog) {
            mDialog = DialogHelper.showNoteDialog2(this,
                    R.string.reader_msg_low_battery_finish_text_reader,
                    true,
                    mDialogOnKeyListener,
                    mFinishTextReaderNoteDialogEvent,
                    mCancelNoteDialogEvent
            );
        }
    }

    private void dismissNoteDialog() {
        // This and dismissErrorDialog act on the same mDialog slot, so either one closes whichever
        // dialog is showing and lets the next show call build a new one.
        DebugLog.warning(TAG, "dismissNoteDialog");
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void showOverLimitTempDialog() {
        // Shown when MSG_OVER_LIMIT_TEMP fires; like the other fatal dialogs it sets mIsFatalError
        // first and yields to any dialog already showing.
        mIsFatalError = true;

        DebugLog.warning(TAG, "showOverLimittempAlarmDialog");
        if (null == mDialog) {

            mDialog = DialogHelper.showNoteDialog2(this,
                    R.string.reader_msg_finish_camera_because_of_high_temperature,
                    true,
                    mDialogOnKeyListener,
                    mFinishTextReaderNoteDialogEvent,
                    mCancelNoteDialogEvent
            );
        }
    }

    private void dismissErrorDialog() {
        DebugLog.warning(TAG, "dismissErrorDialog");
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private Intent registerBatteryReceiver() {
        // Registers for battery changes, screen-off and the thermal alarm, and returns the sticky
        // battery intent delivered by registerReceiver, which onCreate uses as its first battery
        // reading.
        DebugLog.warning(TAG, "registerReciever");
        final IntentFilter batteryFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);

        batteryFilter.addAction(Intent.ACTION_SCREEN_OFF);
        batteryFilter.addAction(ACTION_THERMAL_REPORT_SERVICE_ABOUT_OVER_LIMITTEMP_ALARM);
        final Intent intent = registerReceiver(
                batteryReceiver, batteryFilter);
        mReceiverFlg = true;
        return intent;

    }

    private void unregisterBatteryReceiver() {
        DebugLog.warning(TAG, "unregisterReceiver");
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            mReceiverFlg = false;
        }
    }

    public boolean isBatterySufficient(final Intent intent) {
        // Example: with a limit of 20, level 21 passes and level 20 passes only when charging or
        // full. A null intent counts as insufficient, and a missing level extra reads as 0.
        boolean ret = false;
        int level;
        if (intent != null) {
            final Bundle status = intent.getExtras();
            level = status.getInt(BatteryManager.EXTRA_LEVEL);
            DebugLog.warning(TAG, "BatteryLevel = " + level);
            if ((level > mLowBatteryLimit) || isCharging(intent)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean isCharging(final Intent intent) {
        // Charging and full both count; a missing status reads as unknown and so counts as not
        // charging.
        boolean ret = false;
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        DebugLog.warning(TAG, "isCharging status:" + status);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            ret = true;
        }
        DebugLog.warning(TAG, "isCharging:" + ret);
        return ret;
    }

    private boolean isScreenOn() {

        // Reports whether the screen is on; onResume skips the camera start and layout refresh
        // while it is off.
        final PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final boolean ret = pManager.isScreenOn();
        DebugLog.warning(TAG, "isScreenOn ret=" + ret);
        return ret;
    }

    @Override
    public boolean isMobileLight() {
        DebugLog.warning(TAG, "isMobileLight");
        return mobileLight;
    }

    @Override
    public boolean isLightLimited() {
        if (mCameraParams != null) {
            return DeviceFeatures
                    .supportsAntibanding(mCameraParams);
        } else {
            return true;
        }
    }

    private void updateFlashSupport() {
        // Read from the camera after each start; getFlashSupport returns the last value, false
        // until a camera has been opened.
        if (mCameraDevice != null) {
            isFlashSupport = DeviceFeatures.isSwitchExposure(mCameraDevice.getParameters());
        }
    }

    @Override
    public boolean getFlashSupport() {
        return isFlashSupport;
    }

    @Override
    public boolean isBlackBackground() {
        return senior;
    }

    @Override
    public void setFullScreenWindow() {
        // Hides the status bar and, on black-background devices, sets the black background; unlike
        // setWindowed(false) it leaves the action bar alone.
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (isBlackBackground()) {
            window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
        }
    }

    @Override
    public boolean isInterceptMode() {
        return mInterceptMode == 1;
    }

    private boolean hasNavigation() {
        boolean ret = false;
        switch (getResources().getConfiguration().navigation) {
            case Configuration.NAVIGATION_UNDEFINED:
            case Configuration.NAVIGATION_NONAV:
                break;
            default:
                ret = true;
                break;
        }
        return ret;
    }

    public void queryActivityManager() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    public void checkActivityManager() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    @Override
    public boolean changeState(final int state, final int mode) {

        // Switches screens in a fixed order: record the mode, lock or release screen rotation,
        // create or reuse the state object, toggle the orientation listener, then
        // initializeState() and showScreen() the new state and adjust the window, title, keyboard
        // and menu. The previous state gets no callback here. An unknown id returns false after
        // the mode and rotation have already been changed.
        boolean ret = true;
        DebugLog.warning(TAG, "changeState:" + mCurrentState + "->" + state);
        final boolean actionBar = true;
        ReaderState nextState = null;
        setReadOutMode(mode);
        switch (state) {
            case FINDER_STATE:
            case PREVIEW_STATE:
                if (isShowingTextData()) {
                    queryActivityManager();
                } else {
                    checkActivityManager();
                }
                break;
            case READING_RESULT_STATE:
            case READING_DATA_STATE:
            case TEXT_EDIT_STATE:
                queryActivityManager();
                break;
            case EXTRACTING_STATE:
            case RECOGNIZING_STATE:
                break;
            default:
                checkActivityManager();
                break;

        }
        // Preview, extracting and recognizing lock the screen to its current rotation; every other
        // state lets it follow the sensor again.
        switch (state) {

            case PREVIEW_STATE:
            case EXTRACTING_STATE:
            case RECOGNIZING_STATE:
                setScreenOrientation(true);
                break;
            default:
                setScreenOrientation(false);
                break;
        }
        switch (state) {
            case FINDER_STATE:
                if (mFinderState == null) {
                    DebugLog.warning(TAG, "changeState New FINDER_STATE");
                    mFinderState = new FinderScreenState(this);
                }
                nextState = mFinderState;

                // Only the finder watches the orientation sensor; every other state disables it.
                setOrientationListenerState(true);
                DebugLog.warning(TAG, "changeState FINDER_STATE");
                break;
            case PREVIEW_STATE:
                if (mPreviewState == null) {
                    DebugLog.warning(TAG, "changeState New PREVIEW_STATE");
                    mPreviewState = new PreviewScreenState(this);
                }
                nextState = mPreviewState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState PREVIEW_STATE");
                break;
            case READING_RESULT_STATE:
                if (mReadingResultState == null) {
                    DebugLog.warning(TAG, "changeState New READING_RESULT_STATE");
                    mReadingResultState = new ReadingResultScreenState(this);
                }
                nextState = mReadingResultState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState READING_RESULT_STATE");
                break;
            case READING_DATA_STATE:
                if (mReadingDataState == null) {
                    DebugLog.warning(TAG, "changeState New READING_DATA_STATE");
                    mReadingDataState = new ReadingDataScreenState(this);
                }
                nextState = mReadingDataState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState READING_DATA_STATE");
                break;
            case TEXT_EDIT_STATE:
                if (mTextEditState == null) {
                    DebugLog.warning(TAG, "changeState New TEXT_EDIT_STATE");
                    mTextEditState = new TextEditScreenState(this);
                }
                nextState = mTextEditState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState TEXT_EDIT_STATE");
                break;
            case EXTRACTING_STATE:
                if (mExtractingState == null) {
                    DebugLog.warning(TAG, "changeState New EXTRACTING_STATE");
                    mExtractingState = new TextExtractingState(this);
                }
                nextState = mExtractingState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState EXTRACTING_STATE");
                break;
            case RECOGNIZING_STATE:
                if (mRecognizingState == null) {
                    DebugLog.warning(TAG, "changeState New RECOGNIZING_STATE");
                    mRecognizingState = new TextRecognizingState(this);
                }
                nextState = mRecognizingState;

                setOrientationListenerState(false);
                DebugLog.warning(TAG, "changeState RECOGNIZING_STATE");
                break;

            default:
                nextState = null;
                break;
        }
        if (nextState != null) {

            mCurrentState = nextState;

            mCurrentState.initializeState();

            mCurrentState.showScreen();
            // Result and data screens show the action bar with the result title and close the
            // keyboard; the edit screen shows it with the edit title and uses resize input mode;
            // every other screen goes full screen with the bar hidden and the keyboard closed.
            switch (state) {
                case READING_RESULT_STATE:
                case READING_DATA_STATE:
                    setWindowed(true);
                    getActionBar().setTitle(
                            R.string.reader_label_result);
                    setSoftInputForEditing(false);
                    break;
                case TEXT_EDIT_STATE:
                    setWindowed(true);
                    getActionBar().setTitle(
                            R.string.reader_label_edit);
                    setSoftInputForEditing(true);
                    break;
                default:
                    setWindowed(false);
                    setSoftInputForEditing(false);
                    break;
            }

            // The overflow menu item exists only in the finder, result and data screens.
            switch (state) {
                case FINDER_STATE:
                case READING_RESULT_STATE:
                case READING_DATA_STATE:
                    setActionBarMenu(actionBar);
                    break;
                default:
                    setActionBarMenu(!actionBar);
                    break;
            }

        } else {
            ret = false;
        }
        return ret;
    }

    private void setWindowed(final boolean windowed) {

        // true leaves full screen: the status bar is forced visible, the action bar shown without
        // its home icon and, on black-background devices, the light background used; false
        // restores full screen and the black background and hides the action bar.
        final Window window = getWindow();
        if (window != null) {
            if (windowed) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (isBlackBackground()) {
                    window.setBackgroundDrawableResource(R.drawable.reader_light_bg);
                }
                getActionBar().setDisplayShowHomeEnabled(false);
                getActionBar().show();
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if (isBlackBackground()) {
                    window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
                }
                getActionBar().hide();
            }
        }
    }

    private void setActionBarVisible(final boolean visible) {
        DebugLog.warning(TAG, "changeActionBar");
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!actionBarSupported) {
                actionBar.hide();
            } else {
                if (visible) {
                    actionBar.hide();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    private void setActionBarMenu(final boolean visible) {
        // Rebuilds the options menu from scratch: it is cleared, then one always-shown overflow
        // item is added when visible is true. Nothing happens before onCreateOptionsMenu has
        // stored mMenu or when the device has no action bar support.
        DebugLog.warning(TAG, "changeActionBarMenu");
        final ActionBar actionBar = getActionBar();
        if ((actionBar != null) && actionBarSupported) {
            if (mMenu != null) {
                mMenu.clear();

                if (visible) {
                    final MenuItem actionItem = mMenu.add(R.string.reader_label_menu_title);
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_menu_moreoverflow_material);

                }
            }
        }
    }

    private void setSoftInputForEditing(final boolean editing) {
        // true sets the resize input mode used by the edit screen; false applies
        // SOFT_INPUT_ADJUST_UNSPECIFIED and closes the keyboard attached to the edit area, when
        // that view exists.
        final Window window = getWindow();
        if (window != null) {
            if (editing) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                final EditText editText = (EditText) findViewById(R.id.TextEditArea);
                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((editText != null) && (imm != null)) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

            }
        }
    }

    private void setScreenOrientation(final boolean lock) {

        // true fixes the orientation matching the current display rotation, for example
        // ROTATION_90 to LANDSCAPE and ROTATION_180 to REVERSE_PORTRAIT; false hands control back
        // with UNSPECIFIED.
        setRotating(lock);
        if (lock) {
            final Display display =
                    getWindowManager().getDefaultDisplay();

            switch (display.getRotation()) {
                case Surface.ROTATION_0:

                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    break;
                case Surface.ROTATION_90:

                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    break;
            }

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    public void setRotating(final boolean flag) {

        mRotatingFlg = flag;

    }

    @Override
    public void setOrientationListenerState(final boolean enable) {
        // The listener exists only when onCreate passed the battery check. Enabling is ignored
        // while finishing; disabling always goes through.
        if (orientationListener == null) {
            DebugLog.warning(TAG, "setOrientationListenerState : OrientationListener is null!!");
        } else {
            if (enable) {
                if (!mFinishing) {
                    orientationListener.enable();
                }
            } else {
                orientationListener.disable();
            }
            DebugLog.warning(TAG, "setOrientationListenerState : State = " + enable);
        }
    }

    @Override
    public void deleteReadOutData() {
        DebugLog.warning(TAG, "deleteReadOutData");
        // Delete mode 0 or 1 is passed on unchanged; any other mode deletes nothing.
        if (mTextData != null) {

            switch (getDeleteMode()) {
                case ZERO_FLAG:
                    mTextData.deleteReadOutData(0);
                    break;
                case ONE_FLAG:
                    mTextData.deleteReadOutData(1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isShowingTextData() {
        DebugLog.warning(TAG, "isShowingTextData");
        // True when the recognized text is non-empty; changeState consults it when entering the
        // finder or preview.
        boolean ret = false;
        final ReadOutData readOutData = mTextData;
        if ((readOutData != null) && (readOutData.getRecognizingText().length() != 0)) {
            ret = true;
        }
        DebugLog.warning(TAG, "isShowingTextData ret:" + ret);
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        // Every finger-down anywhere in the activity, handled or not, restarts the inactivity
        // timer after normal dispatch.
        final boolean ret = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setNoOperationTimeout();
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        // Only the first down event of a press restarts the timer; auto-repeats do not, so holding
        // one key down does not keep the reader open past three minutes.
        if ((event.getRepeatCount() == 0)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            setNoOperationTimeout();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        DebugLog.warning(TAG, "dispatchTrackballEvent MotionEvent:" + event);

        return super.dispatchTrackballEvent(event);
    }

    /**
     * Check runtime permissions; only done on Android M and later.
     */
    private boolean checkPermissions() {
        boolean result = false;

        // Before Android M every requested permission is treated as granted. Otherwise all five
        // listed permissions must be granted; if any is missing, PermissionsActivity is started
        // and the false result makes onResume finish this activity.
        if (!isMarshmallowOrLater()) {
            DebugLog.error(TAG, "not running on M, skipping permission checks");
            result = true;
            return result;
        }

        int missingPermissions = 0;
        for (int i = 0; i < CAMERA_PERMISSIONS.length; i++) {
            if (checkSelfPermission(CAMERA_PERMISSIONS[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermissions++;
            }
        }

        // If any is missing, start the permissions activity.
        if (missingPermissions != 0) {
            // The launching intent itself is retargeted, so its action and extras travel on to
            // PermissionsActivity together with CallActivity=Text.
            final Intent intent = getIntent();
            intent.setClass(this, PermissionsActivity.class);
            intent.putExtra("CallActivity", "Text");
            startActivity(intent);
        } else {
            result = true;
        }

        return result;
    }

    private boolean isMarshmallowOrLater() {
        // Also accepts builds whose codename is MNC even when the SDK level is lower.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || "MNC".equals(Build.VERSION.CODENAME);
    }

    /**
     * Installed as the default handler for all threads in onCreate and onResume. It logs the
     * exception and marks the error fatal; a crash on the UI thread kills the process, since that
     * thread can no longer show a dialog, while a worker-thread crash posts MSG_INTERNAL_ERROR
     * with a code from CameraErrorCodes so the UI thread shows the error dialog.
     */
    class FatalErrorHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            HalfWidthKanaConverter.logStackTrace(TAG, ex);
            DebugLog.verbose(TAG, "Thread.currentThread() ="
                    + Thread.currentThread().getId());
            DebugLog.verbose(TAG, "camera fatal error uncaughtException ="
                    + ex.getMessage());
            DebugLog.verbose(TAG, "thread ID = " + thread.getId());

            mIsFatalError = true;
            if (thread.getId() == mUiThreadId) {
                DebugLog.verbose(TAG, "MainThread Die!!");
                killProcess();
            } else {
                DebugLog.verbose(TAG, "worker thread Die!!");
                final Message msg = new Message();
                msg.what = MSG_INTERNAL_ERROR;
                msg.arg1 = CameraErrorCodes.toErrorCode(ex);
                mHandler.sendMessage(msg);
            }
            DebugLog.verbose(TAG, "uncaughtException : end");
        }

    }
}
