/*
 * Runs a camera preview screen that feeds preview frames to a barcode recognizer and switches
 * among preview, result and confirmation states, each a ReaderState object to which key, touch,
 * menu, lifecycle and configuration events are forwarded. onCreate checks the battery and enters
 * preview mode. onResume checks permissions and posts a delayed message whose handler opens the
 * camera on a worker thread and joins it. When both the camera and the preview surface are ready,
 * preview starts with a single reusable frame buffer. Camera, recognizer, battery and temperature
 * errors all end in one error dialog whose buttons finish the activity, and onPause releases the
 * camera and resets the key state.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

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
 * Activity that owns the camera, the recognizer manager and the current ReaderState; the state
 * objects call back into it through the public getters, switchMode, stopPreview and
 * finishApplication.
 */
public class BarcodeReader extends Activity {

    private static final String TAG = "BarcodeReader";

    public final int MODE_PREVIEW = 0;                                      // プレビュー
    public final int MODE_RESULT  = 1;                                      // 結果
    private static final int MODE_CONFIRM = 2;                              // 確認画面

    public int mDisplayMode;

    /**
     * Delay in milliseconds before the single preview buffer is handed back to the camera, so
     * recognized frames are spaced at least this far apart.
     */
    private static final int FRAME_CALLBACK_INTERVAL = 30;                  // プレビューフレームの間隔

    private static final int MESSAGE_ID_CAMERA_INITIALIZE = 0;              // ハンドラーに送るメッセージＩＤ
    private static final int MESSAGE_ID_CAMERA_ERROR      = 1;              // ハンドラーに送るメッセージＩＤ
    private static final int MESSAGE_ID_APPLICATION_FINISH = 2;             // ハンドラーに送るメッセージＩＤ
    private static final int MESSAGE_ID_TEMPERATURE_ERROR  = 3;             // ハンドラーに送るメッセージＩＤ
    /**
     * Camera initialization is posted with this delay so that an onPause arriving right after
     * onResume can remove the message before the camera is opened.
     */
    private static final int WAIT_TIME_FOR_ONPAUSE = 100;                   // OnResume→OnPause処理待ち時間 [ms]
    /**
     * Idle timeout: if no key or touch resets the timer within this many milliseconds,
     * MESSAGE_ID_APPLICATION_FINISH finishes the activity.
     */
    private static final int WAIT_TIME_FOR_FINISH = 180 * 1000;             // Finish待ち時間 [ms]
    private static final int WAIT_TIME_FOR_TEMPERATURE = 60 * 1000;         // 温度センサーのインテント受信の遅延時間 [ms]
    /**
     * The level check is inclusive: a reported level equal to this value already counts as low
     * unless the device is charging or full.
     */
    private final int BATTERY_LEVEL_LOW        = DeviceFeatures.getLimitBatteryLevel();// 低電池終了判断をするバッテリーの容量 [%]

    // 背景設定
    private final boolean IS_LIGHT_BG = DeviceFeatures.isSenior();
    // ActionBar対応
    private final boolean IS_ACTION_BAR = DeviceFeatures.isActionBar();
    /**
     * Sentinel for mTrackedKeyCode and mRepeatCount meaning that no key is being tracked; a
     * repeat count of -1 makes the next expected repeat 0.
     */
    private final int VALUE_NONE = -1;

    private BarcodeReader mActivity = this;                                 // 自分自身。
    private Camera mCameraDevice;
    private CameraManager mCameraManager;                                   // カメラデバイスクラス
    private SurfaceHolder mSurfaceHolder;                                   // プレビュー用サーフェースホルダ
    private Handler mHandler = new MessageHandler();                        // ハンドラ
    private int mPreviousMode;                                              // 前モード
    private int mCurrentMode;                                               // 現在のモード
    private int mLightLimitation;                                           // 照明制限モード
    /**
     * Set at the end of initializeCamera and cleared by releaseCamera; surfaceChanged starts
     * preview only while it is true, and onResume schedules initialization only while it is false.
     */
    private boolean mCameraReady = false;                                  // カメラ準備完了フラグ
    /**
     * Once true, orientation events and configuration changes are ignored and onResume only
     * reshows the dialog; no code in this class sets it back to false.
     */
    private boolean mErrorOccured = false;                                  // エラー発生フラグ
    /**
     * Only one error dialog is shown at a time: every path that shows a dialog first checks that
     * this is null, so later errors just set mErrorOccured.
     */
    private AlertDialog mErrorDialog = null;                                // エラーダイアログ
    private Uri mMediaUri = null;                                           // メディアURI
    private ReaderState mCurrentState = null;
    private BarcodeFinderState mCameraPreviewState = new BarcodeFinderState(this);
    private ResultState mResultDisplayState = new ResultState(this);
    private DataListState mConfirmState = new DataListState(this);
    private ReadResult mResultStore = new ReadResult();
    private CameraSettings mLightSettings = new CameraSettings(this);
    private final CameraManager.LightLimitationListener mLightLimitListener = new CameraManager.LightLimitationListener() {
    };
    private Menu mOptionsMenu = null;                                       // オプションメニューインスタンス
    private OrientationEventListener mOrientationListener;                  // 加速度センサーリスナー
    private boolean mReceiverRegistered = false;                            // インテントレシーバー登録判断
    /**
     * True after clearApplication has run; it makes cleanup run once per pause or destroy, blocks
     * re-enabling the orientation listener and the idle timer, and onResume sets it back to false.
     */
    private boolean mDestroyed = false;                                     // onDestroy の処理を行ったかどうかの判定

    /**
     * mIsDoubleKey and mMenuKeyHeld track a MENU key held while KEYCODE_H is pressed;
     * mTrackedKeyCode is the one key whose events reach the state, and mRepeatCount is the last
     * repeat count accepted for it.
     */
    private boolean mIsDoubleKey = false;              // 2キー
    private boolean mMenuKeyHeld = false;              // MENUキー押下中
    private boolean mPendingFinish = false;
    private int mTrackedKeyCode = -1;                       // 処理対象のキーコード
    private int mRepeatCount = -1;                           // 処理対象キーのリピート回数
    /**
     * Id of the thread that ran onCreate; ExceptionHandler compares against it to tell main-thread
     * failures from worker-thread failures.
     */
    private long mThreadId;                                  // スレッドID
    private float mFontScale;                                // フォントサイズ
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    private int mHardKeyboards;                              // ハードキーボードの有無
    /**
     * Last display rotation accepted; it is updated by the orientation listener for same-axis
     * turns and by onConfigurationChanged for orientation changes.
     */
    private int mLastRotation;                               // 最後に処理した方向
    private int mIntercept = 0;                                             // Intercept動作状態（simeji用）
    /**
     * Runtime permissions checked in checkPermissions; if any one is not granted, the permission
     * screen is started.
     */
    private final String[] mPermissions = {
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS"
    };

    //周波数アジャストをサポートしているかどうか
    private boolean mBarcodeModeSupported;

    /**
     * Frames delivered since the buffer was last handed back; only the frame that brings it to 1
     * schedules the buffer return.
     */
    private int previewFrameCount;

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            // Only one buffer is queued in startPreview, so the camera delivers no further frame
            // until this same array is added back by the delayed task below.
            previewFrameCount += 1;
            if (mCameraManager != null && mCameraDevice != null) {
                // The preview size is read from the current parameters on every frame, so the
                // recognizer gets the width and height that match the buffer contents.
                Camera.Parameters parameters = mCameraDevice.getParameters();
                if (parameters != null) {
                    mCameraManager.recognizeBarcode(data,
                            parameters.getPreviewSize().width,
                            parameters.getPreviewSize().height);
                }
            }
            final Runnable clearPreviewBufferTask = new Runnable() {
                public void run() {
                    // The activity id is set to 0 in onResume; if another screen has changed it,
                    // the captured array is not re-queued and frame delivery stays stopped.
                    if(ReaderCamera.getCurrentActivityId()==0) {
                        camera.addCallbackBuffer(data);
                        previewFrameCount = 0;
                    } else {
                        camera.addCallbackBuffer(null);
                        previewFrameCount = 0;
                    }
                };
            };
            // new Handler() binds to the looper of the thread running this callback, and the task
            // runs FRAME_CALLBACK_INTERVAL ms later, resetting the count so the next frame can
            // schedule again.
            if (previewFrameCount == 1) {
                Handler handler = new Handler();
                handler.postDelayed(clearPreviewBufferTask, FRAME_CALLBACK_INTERVAL);
            }
        }
    };

    //---------------------------------------------------------
    // 画面回転検出用リスナーの生成
    //---------------------------------------------------------
    private OrientationEventListener createOrientationListener() {
        // Needed because a 180-degree turn keeps the same Configuration orientation and so never
        // reaches onConfigurationChanged; this listener catches those turns by polling the display
        // rotation.
        return new OrientationEventListener(this, 4) {
            @Override
            public void onOrientationChanged(int orientation) {
                DebugLog.warning(TAG, "onOrientationChanged : " + orientation);
                // ORIENTATION_UNKNOWN is reported when the device is flat.
                if (mErrorOccured == true || orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                int lastRotation = mLastRotation;
                int curRotation = getWindowManager().getDefaultDisplay().getRotation();
                // Only same-axis turns are handled here: ROTATION_0 to ROTATION_180, or 90 to 270,
                // sets doRotation, while 0 to 90 is left for onConfigurationChanged, which also
                // updates mLastRotation.
                if (curRotation != mLastRotation) {
                    boolean doRotation = false;
                    // 同じ縦横種別内での回転のみ処理する
                    switch (lastRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        switch (curRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            doRotation = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        switch (curRotation) {
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            doRotation = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    // Only the preview state is told, since the result and confirmation modes
                    // disable this listener in switchMode.
                    if (doRotation == true) {
                        // 最後の表示方向情報更新
                        mLastRotation = curRotation;
                        switch (mCurrentMode) {
                        case MODE_PREVIEW:
                            // プレビュー時は画面回転を通知する
                            if (mCameraPreviewState != null) {
                                mCameraPreviewState.onOrientationChanged();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        };
    }


    // カメラ切断
    private void releaseCamera() {

        // The order matters: the light limitation is saved before the manager is dropped, so
        // initializeCamera can restart it with the same value, and preview is stopped before
        // recognition is finished and the camera is released through CameraHolder.
        DebugLog.warning(TAG, "releaseCamera");
        if (mCameraDevice != null) {

            if(mCameraManager != null){
                mLightLimitation = mCameraManager.getLightLimitation();
            }
            stopPreview();

            //バーコード認識を終了する。
            if (mCameraManager != null) {
                mCameraManager.cancelRecognition();
                mCameraManager.finishRecognition();
            }
            CameraHolder cameraHolder = CameraHolder.getInstance();
            cameraHolder.release();
            mCameraDevice = null;
            // Clearing the ready flag stops surfaceChanged from restarting preview, and onResume
            // schedules a new initialization.
            mCameraReady = false;
            mCameraManager = null;
        }
    }

    // プレビュー停止
    public void stopPreview() {
        // Does nothing unless the manager reports preview running, so it is safe to call from
        // surfaceDestroyed, releaseCamera and onPause paths in any order.
        DebugLog.warning(TAG, "stopPreview");
        if (mCameraDevice != null) {
            if (mCameraManager != null && mCameraManager.previewEnabled()) {
                mCameraDevice.stopPreview();

                if (mCameraManager != null) {
                    mCameraManager.setPreviewEnabled(false);
                    CameraHolder.getInstance().setPreviewing(false);
                }

                if (mCameraPreviewState != null) {
                    mCameraPreviewState.cancelRecognition();
                }
            }
        }
    }

    // プレビュー開始
    private void startPreview() {
        DebugLog.warning(TAG, "startPreview");
        try {
            // Preview starts only when both the camera and the surface holder exist;
            // initializeCamera and surfaceChanged both call here, so whichever becomes ready last
            // actually starts it.
            if (mCameraDevice != null && mSurfaceHolder != null) {
                //プレビューフレームを取得するバッファを登録する。
                mCameraDevice.setPreviewDisplay(mSurfaceHolder);
                PixelFormat pixelFormat = new PixelFormat();
                PixelFormat.getPixelFormatInfo(mCameraDevice.getParameters().getPreviewFormat(), pixelFormat);
                if (previewBuffer == null) {
                    // The buffer holds one frame: width times height times bits per pixel over 8,
                    // for example 640 x 480 in NV21 at 12 bits gives 640*480*12/8 = 460800 bytes;
                    // it is allocated on the first call and reused afterwards.
                    int bufferSize = mCameraDevice.getParameters().getPreviewSize().width * mCameraDevice.getParameters().getPreviewSize().height * pixelFormat.bitsPerPixel / 8;
                    previewBuffer = new byte[bufferSize];
                }
                mCameraDevice.addCallbackBuffer(previewBuffer);
                // With a buffered callback, frames arrive only while a queued buffer is available,
                // which is how mPreviewCallback throttles recognition.
                mCameraDevice.setPreviewCallbackWithBuffer(mPreviewCallback);

                mCameraDevice.startPreview();

                if (mCameraManager != null) {
                    mCameraManager.setPreviewEnabled(true);
                    CameraHolder.getInstance().setPreviewing(true);
                }
                // The preview state is told before recognition starts so it can update the finder
                // before results arrive.
                if (mCameraPreviewState != null) {
                    mCameraPreviewState.onPreviewReady();
                    mCameraPreviewState.startRecognition();
                }
            }
        } catch (Exception e) {
            DebugLog.warning(TAG, "startPreview : " + e.toString());
            // Any failure is posted to the handler with arg1 5, which showErrorDialog treats
            // through its default branch as a fatal camera error with an error-style dialog.
            Message message = new Message();
            message.what = MESSAGE_ID_CAMERA_ERROR;
            message.arg1 = 5;
            mHandler.sendMessage(message);
        }
    }

    // メインスレッドでエラー発生時にプロセスを終了する
    private void killProcess() {
        // Cleans up the camera and receivers before killing its own process, because an uncaught
        // exception on the main thread cannot be recovered.
        DebugLog.warning(TAG, "killProcess");
        clearApplication();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 終了処理後の共通化メソッド
    private void clearApplication() {
        // Shared cleanup for onPause, onDestroy and killProcess; the mDestroyed guard keeps it to
        // one run until onResume clears the flag.
        DebugLog.warning(TAG, "clearApplication");
        // onDestroy の処理が未実行の場合のみ処理する
        if (mDestroyed == false) {
            // カメラ終了処理
            releaseCamera();
            // リスナーを終了する
            setOrientationListenerEnabled(false);
            //スリープしないようにする設定を解除する
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 電池残量監視が有効の場合は解除する
            if (mReceiverRegistered == true) {
                // Unregistering only when registered avoids the IllegalArgumentException that
                // unregisterReceiver throws for an unknown receiver.
                unregisterReceiver(mBatteryReceiver);
                mReceiverRegistered = false;
            }
            // キーの状態を個別にリセットする
            resetKeyState();
            // onDestroy の処理が実行された場合のフラグ
            mDestroyed = true;
        }
    }

    // インテントの登録処理
    private Intent registerIntentFilter() {
        // Because ACTION_BATTERY_CHANGED is sticky, registerReceiver returns the current battery
        // intent right away, which onCreate passes straight to checkBatteryLevel.
        DebugLog.warning(TAG, "registIntentFilter");
        // 電池残量監視と温度異常監視
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM");
        Intent intent = registerReceiver(mBatteryReceiver, filter);
        // インテントを登録済みとする
        mReceiverRegistered = true;
        return intent;
    }

    // カメラの対応機能確認処理
    private void updateCameraFeatures() {

        if(mCameraDevice!=null){
            // Records whether the camera parameters support antibanding; the value stays from the
            // last opened camera and is exposed through isBarcodeModeSupported.
            mBarcodeModeSupported = DeviceFeatures.supportsAntibanding(mCameraDevice.getParameters());

        }
    }

    // アクセス許可確認
    private boolean checkPermissions() {
        // 6以上なら動的Permission対応
        if (!needsRuntimePermissions()) {
            DebugLog.error(TAG, "not running on M, skipping permission checks");
            return true;
        }
        //check each permission individually
        int missingPermissionCount = 0;
        // Counts permissions not granted; any non-zero count starts the permission screen.
        for (int i = 0; i < mPermissions.length; ++i)
        {
            int permission = checkSelfPermission(mPermissions[i]);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                missingPermissionCount++;
            }
        }

        // no permission, there is no need for further checks
        if (missingPermissionCount == 0) { return true; }

        // start permission activity
        Intent intent = getIntent();
        // The launching intent is reused with its class replaced, so its action and extras travel
        // to PermissionsActivity along with the caller marker; returning false makes onResume
        // finish this activity.
        intent.setClass(BarcodeReader.this, PermissionsActivity.class);
        intent.putExtra("CallActivity", "Barcode");
        startActivity(intent);
        return false;
    }
    //動的Permissionに対応しているか
    private boolean needsRuntimePermissions() {
        // check for version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A codename check also covers pre-release builds whose SDK_INT is still below M.
            return true;
        }
        // check for codename
        if ("MNC".equals(Build.VERSION.CODENAME)) { // MNC is android 6.0 pre/beta
            return true;
        }
        return false;
    }
    // インテントレシーバー
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        // インテントレシーバー通知
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery events can arrive repeatedly; the dialog is shown only once because of the
            // mErrorDialog check.
            if (intent != null) {
                String action = intent.getAction();
                DebugLog.warning(TAG, "onReceive : " + action);
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    if (checkBatteryLevel(intent) == false) {
                        // 電池残量が足りない場合は終了ダイアログを表示
                        if(mErrorDialog == null){
                            // The error flag is set before the dialog so that onResume and
                            // configuration changes stop acting on the camera.
                            mErrorOccured = true;
                            if(mCurrentState != null){
                                mCurrentState.onLowBattery();
                            }
                            mErrorDialog = DialogHelper.showNoteDialog2(mActivity,
                                R.string.reader_msg_low_battery_barcode_reader,
                                true,
                                mDialogKeyListener,
                                mDialogClickListener,
                                mDialogCancelListener);
                        }
                    }
                } else if (action.equals("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM")) {
                    // 温度センサー異常の場合
                    if(mDestroyed == true){
                        // 終了処理済みの場合は何もしない
                    } else {
                        // The temperature error is delayed by WAIT_TIME_FOR_TEMPERATURE and
                        // scheduled only once; repeated alarms while it is pending are ignored,
                        // and onPause removes it.
                        if(mHandler.hasMessages(MESSAGE_ID_TEMPERATURE_ERROR) == false){
                            // 一定時間経過後にメッセージ送信
                            mHandler.sendEmptyMessageDelayed(MESSAGE_ID_TEMPERATURE_ERROR, WAIT_TIME_FOR_TEMPERATURE);
                        }
                    }
                }
            }
        }
    };
    //--------------------------------------------------------------------------------------------------------
    //電池残量判定処理
    //                    閾値以下でも充電中・満充電なら問題なし。
    //--------------------------------------------------------------------------------------------------------
    private boolean checkBatteryLevel(Intent intent) {
        // Returns false for a null intent. Example: with a limit of 5, level 5 and status 3 gives
        // false, level 5 with status 2 gives true, and level 6 gives true whatever the status.
        DebugLog.warning(TAG, "checkBatteryLevel");
        boolean rc = false;
        if(intent != null){
            // 電池残量を取得
            Bundle bundle = intent.getExtras();
            // getInt returns 0 when "level" is missing, which counts as low.
            int currentLevel = bundle.getInt("level");

            if (currentLevel > BATTERY_LEVEL_LOW) {
                rc = true;
            } else if (currentLevel <= BATTERY_LEVEL_LOW) {
                // チャージ中チェック
                int batteryStatus = intent.getIntExtra("status", 1);
                // The "status" extra defaults to 1 when missing, which is neither charging nor
                // full, so a low level then fails.
                if (batteryStatus == 2 /*BatteryManager.BATTERY_STATUS_CHARGING*/
                   || batteryStatus == 5 /*BatteryManager.BATTERY_STATUS_FULL*/)
                {
                    rc = true;
                }
                else
                {
                    rc = false;
                }
            }
        }
        return rc;
    }
    // アクションバーの表示設定
    // ActionBar対応
    private void changeActionBar(boolean bVisible) {
        // Called once at the end of onCreate; the bar is shown again later only by switchMode for
        // the result and confirmation modes.
        DebugLog.warning(TAG, "changeActionBar");

        {
            // ActionBar非表示指定
            final ActionBar bar = getActionBar();

            if (bar != null) {
                if(IS_ACTION_BAR ==false){
                    // ActionBarの機能自体がない場合
                    bar.hide();
                } else if (bVisible ==true) {
                    // 表示指定の場合
                    bar.hide();
                } else {
                    bar.hide();
                }
            }
        }
    }

    /**
     * Sets intercept mode when the activity was launched with the intercept action; in that mode
     * onCreate skips ReaderService.sendActivityToService.
     */
    private void checkInterceptIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals("com.adamrocker.android.simeji.ACTION_INTERCEPT")) {
            mIntercept = 1;
        }
    }

    /**
     * Runs on the worker thread started by MessageHandler while the main thread waits in join, so
     * the state calls and the preview start below happen before the main thread resumes.
     */
    public void initializeCamera() {
        DebugLog.warning(TAG, "initializeCamera");
        // The camera is opened only if none is held, so a repeated initialization reuses the open
        // device.
        if (mCameraDevice == null) {
            CameraHolder cameraHolder = CameraHolder.getInstance();
            mCameraDevice = cameraHolder.open();
        }

        // Feature detection runs before the manager is created; with no camera it leaves the
        // previous flag unchanged.
        updateCameraFeatures();

        mCameraPreviewState.dimPreview();
        mCameraPreviewState.showExposureHelp();

        // A new manager is created on every initialization; releaseCamera drops the old one after
        // finishing its recognition.
        mCameraManager = new CameraManager();

        if (mCameraDevice != null) {

            if (mCameraManager != null) {
                if (mCameraDevice.getParameters() != null) {
                    mCameraDevice.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
                // Restarts light limitation with the mode saved by the last releaseCamera, or 0
                // before any release.
                mCameraManager.startLightLimitation(mLightLimitation, mLightLimitListener);
            }

            // Camera 設定
            mCameraDevice.setErrorCallback(mCameraErrorCallback);
            // The error callback and light settings are set before recognition and preview begin,
            // so a camera failure during startup reaches mCameraErrorCallback.
            mLightSettings.initialize();
            //バーコード認識を初期化する。
            int orientation = 0;
            // Initialization is reported asynchronously to mRecognitionInitListener, where a
            // result of 0 shows an error dialog.
            mCameraManager.initializeRecognition(mRecognitionInitListener, orientation);

            // Ready is set before startPreview so that a surfaceChanged arriving afterwards can
            // also start preview.
            mCameraReady = true;
            startPreview();
        } else {
            // A failed open leaves mCameraReady false, so the next onResume schedules another
            // attempt.
            DebugLog.warning(TAG, "initializeCamera : mCameraDevice is null");
        }
    }

    // モード切替
    public void switchMode(int mode) {
        // The previous mode is kept so states can tell where they came from; light settings are
        // reset only when entering preview from another mode.
        mPreviousMode = mCurrentMode;
        mCurrentMode = mode;

        ReaderState nextState;
        switch (mode) {
        case MODE_PREVIEW:
            nextState = mCameraPreviewState;
            if(mPreviousMode != MODE_PREVIEW){
                // 前のモードがプレビューでない場合は初期化
                mLightSettings.initialize();
            }
            setOrientationListenerEnabled(true);
            break;
        case MODE_RESULT:
            nextState = mResultDisplayState;
            setOrientationListenerEnabled(false);
            break;
        case MODE_CONFIRM:
            nextState = mConfirmState;
            setOrientationListenerEnabled(false);
            break;
        default:
            return;
        }

        // The old state exits before the new one enters, so the two never run their enter and exit
        // work at the same time.
        if(mCurrentState != null){
            mCurrentState.exit();
        }
        mCurrentState = nextState;
        mCurrentState.enter();

        // Result and confirmation screens leave fullscreen and show the action bar with their own
        // title; preview goes fullscreen and hides the bar.
        Window win = getWindow();
        if (mode == MODE_RESULT)
        {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if(IS_LIGHT_BG){
                win.setBackgroundDrawableResource(R.drawable.reader_light_bg);
            }
            getActionBar().setTitle(R.string.reader_label_result);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().show();
        }
        else if(mode == MODE_CONFIRM)
        {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if(IS_LIGHT_BG){
                win.setBackgroundDrawableResource(R.drawable.reader_light_bg);
            }
            getActionBar().setTitle(R.string.reader_label_confirm_data);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().show();
        }
        else
        {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 背景色設定が必要か確認
            if (isLightBackground() == true) {
                win.setBackgroundDrawableResource(R.drawable.reader_black_bg);
            }
            getActionBar().hide();
        }
    };

    // URI設定
    public void setMediaUri(Uri uri) {
        mMediaUri = uri;
    }
    //--------------------------------------------------------------------------------------------------------
    // プレビュー画面のセットアップ
    //--------------------------------------------------------------------------------------------------------
    public void setupPreview(SurfaceView surfaceV) {
        // Sizes the surface view for the current orientation and registers mSurfaceCallback, which
        // stores the holder and starts preview once the camera is ready.
        View v = null;
        if (surfaceV != null) {
            ReaderCamera.adjustSurfaceViewSize(surfaceV, mOrientation, mActivity);
            v = findViewById(R.id.Line);
            if(v != null){
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // The width of the Line view is set to whatever ReaderCamera.getStartActivityId()
                // returns.
                layoutParams.width = ReaderCamera.getStartActivityId();
                v.setLayoutParams(layoutParams);
            }
            SurfaceHolder surfaceHolder = surfaceV.getHolder();
            if (surfaceHolder != null) {
                // addCallback is called on every onResume through setupPreview, so the same
                // callback can be registered more than once.
                surfaceHolder.addCallback(mSurfaceCallback);
            }
        }
    }

    //Surfaceのコールバック
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            DebugLog.warning(TAG, "surfaceChanged");
            // Preview is restarted on each surface change only while the camera is ready; before
            // that, initializeCamera starts it once it finishes.
            if (mCameraReady) {
                startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A null holder leaves the previous value in place.
            DebugLog.warning(TAG, "surfaceCreated");
            if (holder != null) {
                mSurfaceHolder = holder;
            }
            if (mCurrentMode == MODE_PREVIEW) {
                mCameraPreviewState.showFinder();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Preview is stopped before the holder is cleared, because the camera must not keep
            // drawing into a destroyed surface.
            DebugLog.warning(TAG, "surfaceDestroy");
            stopPreview();
            mSurfaceHolder = null;
        }
    };


    // ディレクトリ削除
    public void deleteDirectory(File dir) {
        // Only plain files directly inside dir are deleted; File.delete on the directory itself
        // removes it only if it has become empty.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && files[i].exists() && files[i].isFile()) {
                    // The stored media URI is removed from the content resolver after the first
                    // successful file delete and then cleared, so it is deleted at most once.
                    if (files[i].delete()) {
                        if (mMediaUri != null) {
                            getContentResolver().delete(mMediaUri, null, null);
                            mMediaUri = null;
                        }
                    }
                }
            }
            dir.delete();
        }
    }

    // 結果を返して終了する
    public void finishWithResult(String imagePath) {
        // Returns the path under the "replace_key" extra with RESULT_OK, then releases the camera
        // and finishes.
        Intent data = new Intent();
        data.putExtra("replace_key", imagePath);
        setResult(RESULT_OK, data);
        finishApplication();
    }
    //--------------------------------------------------------------------------------------------------------
    // エラーダイアログ表示
    //--------------------------------------------------------------------------------------------------------
    public void showErrorDialog(String strCode, int intCode, int cameraErrorCode) {
        // The initial message and the note-style dialog are kept for any path that sets nothing
        // else, such as intCode 8, or intCode 4 with framework code 103.
        int messageId = R.string.reader_msg_finish_camera_because_of_high_temperature_on_start;
        boolean buttonType = true;
        DebugLog.warning(TAG, "setErrorDialog : Label = " + strCode + ", Code = " + intCode + ", CameraError = " + cameraErrorCode);
        mErrorOccured = true;
        // mErrorOccured is set even when a dialog already exists, so a second error only updates
        // the flag.
        if (mErrorDialog == null) {

            // Example trace: startPreview failure gives ("C0", 5, 0), which hits default and shows
            // the fatal error message with an error dialog; the recognizer's ("R0", 0, 0) and the
            // thread failure ("A0", 0, 0) take the non-camera branch to the same result.
            if (strCode.equals("C0")) {
                // カメラのエラーの場合

                switch (intCode) {
                case 0:
                case 2:
                case 3:
                    messageId = R.string.reader_msg_initialize_camera_failure;
                    buttonType = false;
                    break;
                case 1:
                    messageId = R.string.reader_msg_using_another_application;
                    break;
                case 4:
                    // フレームワークのエラーコードをチェック
                    if (cameraErrorCode == 101) {
                        messageId = R.string.reader_msg_camera_end_use_it_after_a_while;
                    } else if (cameraErrorCode == 103) {
                        // Codes 103 and 102 release the camera immediately, so recognition stops
                        // while the dialog is up.
                        releaseCamera();
                    } else if (cameraErrorCode == 102) {
                        // 高温の場合
                        releaseCamera();
                        if (mCurrentState != null) {
                            messageId = R.string.reader_msg_finish_camera_because_of_high_temperature;
                        }
                    } else if (cameraErrorCode == 104) {
                        // 3D起動中の場合
                        messageId = R.string.reader_msg_finish_camera_because_of_3D_on_start;
                    } else if (cameraErrorCode == 107) {
                        // ワイヤレス充電中の場合
                        messageId = R.string.reader_msg_wireless_charger_exclusive;
                    } else if (cameraErrorCode == 108) {
                        // ワイヤレス充電中の場合
                        messageId = R.string.reader_msg_wireless_charger_exclusive_on_start;
                    } else if (cameraErrorCode == 109) {
                        // 通話中だった場合
                        messageId = R.string.reader_msg_phone_incall_exclusive;
                    } else if (cameraErrorCode == 110) {
                        // 通話中だった場合
                        messageId = R.string.reader_msg_phone_incall_exclusive_on_start;
                    } else {
                        // 表示メッセージを設定
                        messageId = R.string.reader_msg_camera_fatal_error_has_occurred;
                        buttonType = false;
                    }
                    break;


                case 7:
                    // TMMDLの場合
                    messageId = R.string.reader_msg_using_another_application_tmmdl;
                    break;
                case 8:
                    break;
                default:
                    messageId = R.string.reader_msg_camera_fatal_error_has_occurred;
                    buttonType = false;
                    break;
                }
            } else {
                // カメラ以外のエラーの場合⇒カメラのエラーとして処理
                messageId = R.string.reader_msg_camera_fatal_error_has_occurred;
                buttonType = false;
            }
            // buttonType false uses the error dialog with the resolved string; true uses the note
            // dialog with the resource id; both take the same listeners, so closing either
            // finishes the activity.
            if (buttonType == false) {
                mErrorDialog = DialogHelper.showErrorDialog2(this,
                    getString(messageId),
                    true,
                    mDialogKeyListener,
                    mDialogClickListener,
                    mDialogCancelListener);
            } else {
                mErrorDialog = DialogHelper.showNoteDialog2(this,
                    messageId,
                    true,
                    mDialogKeyListener,
                    mDialogClickListener,
                    mDialogCancelListener);
            }
        }
    }



    // ダイアログのキーリスナー
    public DialogInterface.OnKeyListener mDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            DebugLog.warning(TAG, "DialogKeyListener");
            // Every key down in a dialog resets the idle timer; MENU down, SEARCH up, and volume
            // and camera keys in either direction are consumed so they do not reach the screen
            // behind.
            int action = event.getAction();
            boolean rc = false;
            switch (action) {
            case KeyEvent.ACTION_DOWN:
                // リセットタイマーを設定
                resetIdleTimer();
                switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    rc = true;
                    break;
                default:
                    break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    rc = true;
                    break;
                default:
                    break;
                }
            default:
                break;
            }
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                rc = true;
                break;
            default:
                break;
            }
            return rc;
        }
    };

    /**
     * Both click and cancel finish the activity, so any way of closing an error dialog ends the
     * screen.
     */
    private DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DebugLog.warning(TAG, "DialogClickListener");
            finishApplication();
        }
    };

    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DebugLog.warning(TAG, "DialogCancelListener");
            finishApplication();
        }
    };

    //カメラ用のエラーコールバック
    private Camera.ErrorCallback mCameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            DebugLog.warning(TAG, "onError");
            // The state is told first, with 101 treated as a stop and every other code as an
            // error; then the dialog is shown with intCode 4 so the framework code picks the
            // message.
            if(mCurrentState != null){
                switch(error){
                case 101:
                    mCurrentState.onCameraStopped();
                    break;
                default:
                    mCurrentState.onCameraError();
                    break;
                }
            }
            // エラーダイアログを表示する
            showErrorDialog("C0", 4, error);
        }
    };

    //認識エンジン初期化リスナーの処理
    private CameraManager.RecognitionInitListener mRecognitionInitListener = new CameraManager.RecognitionInitListener() {
        @Override
        public void onInitialized(int result) {
            // Only result 0 is treated as failure; every other value is ignored.
            DebugLog.warning(TAG, "onRecognitioinInitialize");
            switch (result) {
            case 0:
                // 結果が0の場合は確認ダイアログを表示
                if (mCurrentState != null) {
                    mCurrentState.onCameraError();
                }
                showErrorDialog("R0",0, 0);
                break;

            default:
                break;
            }
        }
    };

    public void updateActionBarMenu(boolean add) {
        DebugLog.warning(TAG, "changeActionBarMenu");

        // Rebuilds the action bar menu; with add true it holds one always-shown item, and with add
        // false the menu is left empty.
        if ((getActionBar() != null) && (IS_ACTION_BAR == true) && mOptionsMenu != null) {
            mOptionsMenu.clear();

            if (add == true)
            {
                MenuItem more = mOptionsMenu.add(R.string.reader_label_menu_title);
                more.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                more.setIcon(R.drawable.ic_menu_moreoverflow_material);
            }
        }
    }
    // MessageHandler
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The initialize thread is started and joined here, so the main thread waits for
            // initializeCamera; a failure in start or join shows the "A0" error.
            case MESSAGE_ID_CAMERA_INITIALIZE:
                DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_CAMERA_INITIALIZE");
                Thread initializeThread = new Thread(new Runnable() {
                    public void run() {
                        initializeCamera();
                    };
                });
                try {
                    DebugLog.warning(TAG, "initializeThread.start");
                    initializeThread.start();
                    DebugLog.warning(TAG, "initializeThread.join");
                    initializeThread.join();
                } catch (Exception e) {
                    DebugLog.warning(TAG, "initializeThread start/join : " + e.toString());
                     showErrorDialog("A0", 0, 0);
                }
                DebugLog.warning(TAG, "initializeThread : End");
                break;
            case MESSAGE_ID_CAMERA_ERROR:
                DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_CAMERA_ERROR");
                // Worker-thread failures arrive here with arg1 from CameraErrorCodes.toErrorCode,
                // and startPreview failures arrive with arg1 5; the dialog is shown before the
                // state is told.
                showErrorDialog("C0", msg.arg1, 0);
                if(mCurrentState != null){
                    mCurrentState.onCameraError();
                }
                break;
            case MESSAGE_ID_APPLICATION_FINISH:
                DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_APPLICATION_FINISH");
                finishApplication();
                break;
            case MESSAGE_ID_TEMPERATURE_ERROR:
                DebugLog.warning(TAG, "handleMessage : MESSAGE_ID_TEMPERATURE_ERROR");
                // The camera is released only when no dialog is already showing; otherwise the
                // existing dialog stays and the camera is left as it is.
                if (mErrorDialog == null) {
                    mErrorOccured = true;
                    releaseCamera();
                    mErrorDialog = DialogHelper.showNoteDialog2(mActivity,
                        R.string.reader_msg_finish_camera_because_of_high_temperature,
                        true,
                        mDialogKeyListener,
                        mDialogClickListener,
                        mDialogCancelListener);
                }
                break;
            default:
                break;
            }
        }
    };

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread th, Throwable ex) {
            // Installed as the default handler for all threads in onCreate and again in onResume.
            DebugLog.warning(TAG, "ThreadExceptionHandler");
            HalfWidthKanaConverter.logStackTrace(TAG, ex);
            mErrorOccured = true;
            // A main-thread failure kills the process after cleanup, while a failure on another
            // thread is posted to mHandler so the error dialog is shown on the main thread.
            if (mThreadId == th.getId()) {
                // メイン処理中のエラーの場合
                killProcess();
            } else {
                // メインスレッド以外の場合、メインスレッドにエラーを通知
                Message message = new Message();
                message.what = MESSAGE_ID_CAMERA_ERROR;
                message.arg1 = CameraErrorCodes.toErrorCode(ex);
                mHandler.sendMessage(message);
            }
        }
    };

    // カメラを保持する
    public void keepCamera() {
        DebugLog.warning(TAG, "keepCamera");
        // The hold is requested from CameraHolder only while a camera is open.
        if (mCameraDevice != null) {
            CameraHolder.getInstance().keep();
        }
    }
    // アプリケーション終了
    public void finishApplication() {
        // Releases the camera before finish so it is freed without waiting for onPause.
        DebugLog.warning(TAG, "finishApplication");
        releaseCamera();

        finish();
    }

    //---------------------------------------------------------
    // 加速度センサーの管理
    //---------------------------------------------------------
    // 加速度センサーの制御・設定
    //---------------------------------------------------------
    public void setOrientationListenerEnabled(boolean enable) {
        if(mOrientationListener != null){
            // Enabling is refused after cleanup has run, so a late switchMode cannot restart
            // sensor updates on a paused or destroyed activity.
            if (enable == true) {
                // onDestroy で加速度センサーを解除後は有効化しない
                if (mDestroyed == false) {
                    DebugLog.warning(TAG, "setOrientationListener : enable");
                    mOrientationListener.enable();
                }
            } else {
                DebugLog.warning(TAG, "setOrientationListener : disable");
                mOrientationListener.disable();
            }
        }
    }

    // キーイベント
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a key press resets the idle timer; repeats do not.
        DebugLog.warning(TAG, "dispatchKeyEvent");
        if(event != null){
            if (event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                resetIdleTimer();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // タッチイベント
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DebugLog.warning(TAG, "dispatchTouchEvent");
        if(event != null){
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                resetIdleTimer();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // アイドルタイマーをリセットする
    public void resetIdleTimer() {
        // Removing before sending keeps at most one pending finish message, so the timeout always
        // counts from the latest key or touch.
        if (mDestroyed == false) {
            mHandler.removeMessages(MESSAGE_ID_APPLICATION_FINISH);
            mHandler.sendEmptyMessageDelayed(MESSAGE_ID_APPLICATION_FINISH, WAIT_TIME_FOR_FINISH);
        }
    }

    /*
     * プロパティ
     */
    public Camera getCamera() {
        return mCameraDevice;
    }
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public CameraSettings getLightSettings() {
        return mLightSettings;
    }

    public ReadResult getResultStore() {
        return mResultStore;
    }

    public boolean isCameraReady() {
        return mCameraReady;
    }

    public boolean isErrorOccurred() {
        return mErrorOccured;
    }

    public void setErrorOccurred() {
        mErrorOccured = true;
    }

    public int getPreviousMode() {
        return mPreviousMode;
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    public int getOrientation() {
        return mOrientation;
    }

    // メニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so updateActionBarMenu can rebuild it later.
        DebugLog.warning(TAG, "onCreateOptionsMenu");
        mOptionsMenu = menu;
        updateActionBarMenu(true);
        return true;
    }


    // メニュー選択
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.warning(TAG, " onOptionsItemSelected");
        // Every menu item is handed to the current state; this assumes onCreate has set a state.
        mCurrentState.onMenuSelected();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.warning(TAG, "onConfigurationChanged : start");
        super.onConfigurationChanged(newConfig);

        // エラー発生時や初期化前に呼び出されたコンフィグレーション変更は無視する。
        if (mErrorOccured == false && mCurrentState != null) {
            // Each changed value is saved first, then one event is sent, checked in this order:
            // font scale, then orientation, then hard keyboard.
            boolean refreshOrientation = false;
            boolean refreshHardKeyboard = false;
            boolean refreshFontScale = false;
            if (mOrientation != newConfig.orientation) {
                refreshOrientation = true;
            }
            if (mHardKeyboards != newConfig.hardKeyboardHidden) {
                refreshHardKeyboard = true;
            }
            if (mFontScale != newConfig.fontScale) {
                refreshFontScale = true;
            }
            // mLastRotation is refreshed here so the orientation listener compares later same-axis
            // turns against the new axis.
            if (refreshOrientation == true) {
                mLastRotation = getWindowManager().getDefaultDisplay().getRotation();
                mOrientation = newConfig.orientation;
            }
            if (refreshHardKeyboard == true) {
                mHardKeyboards =  newConfig.hardKeyboardHidden;
            }
            if (refreshFontScale == true) {
                mFontScale = newConfig.fontScale;
            }
            // Example: a font scale and orientation change together sends onOrientationChanged in
            // preview mode and onFontScaleChanged in result or confirmation mode.
            if (refreshFontScale == true
                && refreshOrientation == true) {
                // 両方変わった場合、プレビュー中は画面回転を、それ以外はフォントスケール変更を通知する
                switch (mCurrentMode) {
                case MODE_PREVIEW:
                    refreshFontScale = false;
                    break;
                default:
                    refreshOrientation = false;
                    break;
                }
            }
            // A keyboard change is reported only when neither font scale nor orientation needs
            // reporting; its saved value is still updated above.
            if (refreshFontScale == true) {
                mCurrentState.onFontScaleChanged();
            } else if (refreshOrientation == true) {
                mCurrentState.onOrientationChanged();
                // リセットタイマーの設定
                resetIdleTimer();
            } else if (refreshHardKeyboard == true) {
                mCurrentState.onKeyboardChanged();
            }
            DebugLog.warning(TAG, "onConfigurationChanged : end");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A low battery at start shows only the dialog and leaves mCurrentState null, which makes
        // onResume skip camera setup.
        DebugLog.warning(TAG, "onCreate : start");
        super.onCreate(savedInstanceState);

        // 現在の設定を保持する
        Configuration config = getResources().getConfiguration();
        // The starting configuration is saved so onConfigurationChanged can tell which values
        // changed.
        mOrientation = config.orientation;
        mHardKeyboards = config.hardKeyboardHidden;
        mFontScale = config.fontScale;

        // プレビュー回転の設定初期化
        mLastRotation = getWindowManager().getDefaultDisplay().getRotation();

        // スレッドIDを取得
        mThreadId = Thread.currentThread().getId();

        // ExceptionHandlerを設定
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Intentを確認
        checkInterceptIntent();

        // Unless launched with the intercept action, this activity is saved as the last reader.
        if (isInterceptMode() == false) {
            // ノーマルモード
            ReaderService.sendActivityToService(mActivity);
        }

        // The receiver is registered first because its sticky battery intent is what this check
        // reads; the receiver then stays active until clearApplication.
        boolean batteryLevelOK = checkBatteryLevel(registerIntentFilter());
        // The orientation listener must exist before switchMode, which enables it for preview
        // mode.
        if (batteryLevelOK) {
            // 方向変更設定
            mOrientationListener = createOrientationListener();
            // モード変更
            switchMode(MODE_PREVIEW);
            // プレビュー画面の初期設定
            mCameraPreviewState.enter();

            //ActionBar対応
            if (IS_ACTION_BAR) {
                changeActionBar(true);
            } else {
                changeActionBar(false);
            }
        } else {
            // 電池残量確認で引っかかったらエラー表示
            mErrorDialog = DialogHelper.showNoteDialog2(this,
                R.string.reader_msg_low_battery_barcode_reader,
                true,
                mDialogKeyListener,
                mDialogClickListener,
                mDialogCancelListener);
        }
        DebugLog.warning(TAG, "onCreate : end");
    }

    @Override
    protected void onDestroy() {
        DebugLog.warning(TAG, "onDestroy : start");
        // The state is told before cleanup so it can act while the camera and listeners still
        // exist.
        super.onDestroy();

        if (mCurrentState != null) {
            mCurrentState.onDestroy();
        }

        // Cleanup runs only if onPause has not already done it, since mDestroyed is still true
        // from that pause.
        clearApplication();

        // The state objects and stores are dropped here; later callbacks that use them, such as
        // onRestoreInstanceState, are not expected after destroy. The app_doc folder under the
        // data directory is then emptied, as in onResume.
        mCameraPreviewState = null;
        mResultDisplayState = null;
        mConfirmState = null;
        mResultStore = null;
        mLightSettings = null;

        // The listener is disabled explicitly before its reference is dropped, because
        // setOrientationListenerEnabled does nothing once it is null.
        setOrientationListenerEnabled(false);
        mOrientationListener = null;

        // フォルダ削除
        deleteDirectory(new File(Environment.getDataDirectory().getPath()
                                 + "/data/jp.co.welrirel.android.readercamera/app_doc/"));
        DebugLog.warning(TAG, "onDestroy : end");
    }

    // Keyダウンイベント
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only events of the tracked key reach the state; volume, camera, menu and back are then
        // consumed whatever the state returns.
        DebugLog.warning(TAG, "onKeyDown : keyCode = " + keyCode);

        boolean rc = false;

        // イベントが存在しない場合、Stateがnullの場合はStateへの通知を行わない
        if (event != null && mCurrentState != null) {

            // 2つのキーのキーコードの格納
            switch (keyCode) {
            // MENU only marks itself as held; if it is the first key it also becomes the tracked
            // key below.
            case KeyEvent.KEYCODE_MENU:
                // MENUキーを検出
                mMenuKeyHeld = true;
                break;
            // KEYCODE_H while MENU is held takes over tracking, and the repeat count resets so its
            // first down counts as a press.
            case KeyEvent.KEYCODE_H:
                // MENUキーと同時押しの場合
                if (mMenuKeyHeld == true) {
                    if (mIsDoubleKey == false) {
                        // ダブルキー処理であることの確認
                        mTrackedKeyCode = keyCode;
                        mRepeatCount = -1;
                    }
                    mIsDoubleKey = true;
                }
                break;
            // A CAMERA key takes over only when FOCUS is currently tracked, so a focus-then-shoot
            // press is handled as the camera key.
            case KeyEvent.KEYCODE_CAMERA:
                // FOCUSキーに続くCAMERAキーを処理対象にする
                if (mTrackedKeyCode == KeyEvent.KEYCODE_FOCUS) {
                    mTrackedKeyCode = keyCode;
                    mRepeatCount = -1;
                }
                break;
            default:
                break;
            }

            // With no key tracked, the first key down becomes the tracked key; other keys pressed
            // at the same time are ignored until it is released.
            if (mTrackedKeyCode == VALUE_NONE) {
                mTrackedKeyCode = keyCode;
            }

            // 基本的に先頭のキーのみを処理の対象にする。
            if (mTrackedKeyCode == keyCode) {
                // A repeat count is accepted only if it is exactly one more than the last.
                // Example: downs with counts 0, 1 and 2 give onKeyPressed then onKeyDown,
                // onKeyLongPressed then onKeyDown, and finally only onKeyDown.
                int repeatCount = event.getRepeatCount();
                if (repeatCount == mRepeatCount + 1) {
                    // 正しい値だったばあいのみ保持
                    mRepeatCount = repeatCount;
                }
                // Each stage returns as soon as the state consumes the event, so a consumed press
                // does not also reach onKeyDown.
                if (mRepeatCount == 0) {
                    rc = mCurrentState.onKeyPressed(keyCode, event);
                    if (rc) {
                        return rc;
                    }
                }
                if (mRepeatCount == 1) {
                    rc = mCurrentState.onKeyLongPressed(keyCode, event);
                    if (rc) {
                        return rc;
                    }
                }
                rc = mCurrentState.onKeyDown(keyCode, event);
                if (rc) {
                    return rc;
                }
            }
        }

        // 以下のキーは処理済みとする
        switch(keyCode) {
        // These keys are reported as handled even when the state ignored them, so the platform
        // never applies their default actions on this screen.
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
            rc = true;
            break;
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_BACK:
            // メニューキーとBACKキーの場合
            rc = true;
            break;
        default:
            break;
        }

        return rc;
    }

    // Keyアップイベント
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // An up event reaches the state only for the tracked key, and never when the platform has
        // canceled it.
        DebugLog.warning(TAG, "onKeyUp : keyCode = " + keyCode);
        boolean rc = false;
        // イベントが存在しない場合、Stateがnullの場合はStateへの通知を行わない
        if (event != null && mCurrentState != null) {
            boolean isIgnored = false;
            if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
                isIgnored = true;
            }
            // 同時押しのキーがリピートされた場合は通知しない
            if (keyCode == mTrackedKeyCode && keyCode == KeyEvent.KEYCODE_H && mRepeatCount > 0) {
                // A held H key that repeated during the MENU combination gets no up event, so
                // releasing it does not trigger a short-press action.
                isIgnored = true;
            }
            if (keyCode == mTrackedKeyCode && isIgnored != true) {
                rc = mCurrentState.onKeyUp(keyCode, event);
            }
        }
        // Back and volume up events are always consumed; MENU up also clears the combination flags
        // even when MENU was not the tracked key.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            rc = true;
            break;
        case KeyEvent.KEYCODE_MENU:
            // キー処理内部フラグもクリアする
            mMenuKeyHeld = false;
            mIsDoubleKey = false;
            break;
        default:
            break;
        }
        // Releasing the tracked key clears all key state, so the next key down starts a new press.
        if (keyCode == mTrackedKeyCode) {
            resetKeyState();
        }
        return rc;
    }

    // マルチウィンドウ利用時の処理
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DebugLog.warning(TAG, "onMultiWindowModeChanged = " + isInMultiWindowMode);
        // Only the preview state's title padding is updated, whatever the current mode.
        mCameraPreviewState.updateTitlePadding();
    }

    // onPause時の処理
    @Override
    protected void onPause() {
        DebugLog.warning(TAG, "onPause : start");
        super.onPause();
        // Pending initialization, temperature and idle-finish messages are dropped so none fires
        // while paused; onResume schedules them again.
        if (mHandler != null) {
            if (mHandler.hasMessages(MESSAGE_ID_CAMERA_INITIALIZE) == true) {
                mHandler.removeMessages(MESSAGE_ID_CAMERA_INITIALIZE);
            }
            if (mHandler.hasMessages(MESSAGE_ID_TEMPERATURE_ERROR) == true) {
                mHandler.removeMessages(MESSAGE_ID_TEMPERATURE_ERROR);
            }
            if (mHandler.hasMessages(MESSAGE_ID_APPLICATION_FINISH) == true) {
                mHandler.removeMessages(MESSAGE_ID_APPLICATION_FINISH);
            }
        }

        // エラーダイアログを破棄
        if (mErrorOccured == true && mErrorDialog != null) {
            // The dialog is dismissed but the reference is kept, so onResume can show the same
            // dialog again.
            mErrorDialog.dismiss();
        }

        if (mCurrentState != null) {
            mCurrentState.onPause();
        }

        // Cleanup releases the camera and the receiver and sets mDestroyed, which onResume clears
        // again.
        clearApplication();

        setFinishDialog(false);

        DebugLog.warning(TAG, "onPause : end ");
    }

    @Override
    protected void onRestart() {
        DebugLog.warning(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.warning(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the four light settings under the same keys that onSaveInstanceState writes.
        mLightSettings.setBrightness(savedInstanceState.getInt("brightness"));
        mLightSettings.setLight(savedInstanceState.getBoolean("light"));
        mLightSettings.setLayoutSet(savedInstanceState.getBoolean("limit"));
        mLightSettings.setFlicker(savedInstanceState.getString("flicker"));
    }

    @Override
    protected void onResume() {
        DebugLog.warning(TAG, "onResume : start");
        super.onResume();

        // AndroidM以降、ランタイムpermissionへの対応。
        boolean permissionsOK = checkPermissions();
        // When a permission is missing, checkPermissions has already started the permission
        // screen, and this instance finishes.
        if (!permissionsOK) {
            DebugLog.error(TAG, "onResume: Missing critical permissions.");
            finishApplication();
            return;
        }

        // ここでアプリケーションIDを切り替える。
        ReaderCamera.updateCurrentActivityId(0);

        // Clearing mDestroyed here lets the idle timer and the orientation listener work again and
        // lets the next pause clean up again.
        mDestroyed = false;

        // リセットタイマーの設定
        resetIdleTimer();

        // Orientation and keyboard are re-read because they may have changed while paused, when
        // onConfigurationChanged was not acting on them.
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;
        mHardKeyboards = config.hardKeyboardHidden;
        setFinishDialog(true);
        // ExceptionHandlerを設定
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        //スリープしないようにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After an error only the stored dialog is reshown; with the screen off the camera is left
        // closed, and a later onResume starts it.
        if (mErrorOccured == true) {
            // エラーが発生していた場合
            DebugLog.warning(TAG, "onResume : Thread Error");
            if (mErrorDialog != null) {
                mErrorDialog.show();
            }
        } else if (((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn() == false) {
            // スクリーンオフ：カメラは起動しない
            DebugLog.warning(TAG, "onResume : PanelSave");
        } else {
            // 正常に処理を行う場合
            if (mCurrentState != null) {
                // Initialization waits WAIT_TIME_FOR_ONPAUSE ms, and the receiver is registered
                // again because onPause unregistered it; both happen only once a state exists.
                mCurrentState.onResume();
                if (mCameraReady == false) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_ID_CAMERA_INITIALIZE, WAIT_TIME_FOR_ONPAUSE);
                }
                if (mReceiverRegistered == false) {
                    // インテントレシーバーの設定
                    registerIntentFilter();
                }
            }

            // The app_doc folder under the data directory is emptied on every normal resume, and
            // its media URI removed if set.
            deleteDirectory(new File(Environment.getDataDirectory().getPath()
                    + "/data/jp.co.welrirel.android.readercamera/app_doc/"));

            // レイアウト設定

            getLightSettings().applyCameraLayout();

            // The finder surface is set up last, after the light settings have set the layout it
            // is sized into.
            setupPreview((SurfaceView) findViewById(R.id.Finder));

            DebugLog.warning(TAG, "onResume : end");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.warning(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Keys must match those read in onRestoreInstanceState.
        outState.putInt("brightness", mLightSettings.getBrightness());
        outState.putBoolean("light", mLightSettings.isTorchOn());
        outState.putBoolean("limit", mLightSettings.isLayoutSet());
        outState.putString("flicker", mLightSettings.getFlickerMode());
    }

    @Override
    public boolean onSearchRequested() {
        DebugLog.warning(TAG, "onSearchRequested");
        return super.onSearchRequested();
    }

    @Override
    protected void onStart() {
        DebugLog.warning(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.warning(TAG, "onStop");
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DebugLog.warning(TAG, "onTouchEvent");
        // Touches that the child views do not handle go to the current state; before a state
        // exists they are not consumed.
        if (mCurrentState != null) {
            return mCurrentState.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugLog.warning(TAG, "onWindowFocusChanged : start");
        if (mCurrentState != null) {
            mCurrentState.onWindowFocusChanged(hasFocus);
        }
        // Key tracking is cleared on every focus change, because an up event that went to another
        // window would otherwise leave a key tracked.
        resetKeyState();
        super.onWindowFocusChanged(hasFocus);
        DebugLog.warning(TAG, "onWindowFocusChanged : end");
    }

    // ナビゲーションの有無
    // ナビゲーション未定義・なしの場合、またはハードキーボードが隠れている場合に true
    public boolean isNavigationAvailable() {
        boolean rc = false;

        // True when the device reports no navigation or an undefined one, or when it has
        // navigation but mHardKeyboards says the hard keyboard is hidden.
        switch (getResources().getConfiguration().navigation) {
        case Configuration.NAVIGATION_UNDEFINED:
        case Configuration.NAVIGATION_NONAV:
            rc = true;
            break;
        default:
            if (mHardKeyboards == Configuration.HARDKEYBOARDHIDDEN_YES) {
                // ハードキーボードが隠れている場合
                rc = true;
            }
            break;
        }
        return rc;
    }

    public int getDisplayRotationDegrees() {
        int rc;
        // Maps the Surface rotation constant to degrees, for example ROTATION_270 gives 270; any
        // other value is returned unchanged.
        int display =  getWindowManager().getDefaultDisplay().getRotation();
        switch (display) {
        case Surface.ROTATION_0:
            rc = 0;
            break;
        case Surface.ROTATION_90:
            rc = 90;
            break;
        case Surface.ROTATION_180:
            rc = 180;
            break;
        case Surface.ROTATION_270:
            rc = 270;
            break;
        default:
            rc = display;
            break;
        }
        return rc;
    }

    public boolean isSearchKeyHeld() {
        // True while KEYCODE_H is held together with MENU, as set in onKeyDown and cleared on MENU
        // up or resetKeyState.
        return mIsDoubleKey;
    }

    public void setPendingFinish(boolean pendingFinish) {
        mPendingFinish = pendingFinish;
    }

    public boolean isPendingFinish() {
        return mPendingFinish;
    }

    // キーの状態をリセットする
    public void resetKeyState() {
        // Called on key-up of the tracked key, on focus change and in clearApplication, so no
        // press survives an interruption.
        mMenuKeyHeld = false;
        mIsDoubleKey = false;
        mTrackedKeyCode = VALUE_NONE;
        mRepeatCount = VALUE_NONE;
    }

    public boolean isInterceptMode() {
        return mIntercept == 1;
    }
    public void setFinishDialog(boolean finish) {
        DebugLog.warning(TAG, "setFinishDilog : " + finish);

        if (finish
            && mResultStore.getCount() == 0
            && mResultStore.getResultData() != null
            && mCurrentMode == MODE_RESULT
            && mPreviousMode == MODE_CONFIRM) {
        }

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    }

    /*
     * バーコードリーダー拡張部
     */

    /**
     * アンチバンディングに対応しているか判定する.
     * @return boolean
     */
    public boolean isBarcodeModeSupported() {
        // Reflects the last camera opened in initializeCamera and stays false before any camera
        // has been opened.
        return mBarcodeModeSupported;
    }

    /**
     * 背景の明暗判定処理
     * @return boolean
     */
    public boolean isLightBackground() {
        return IS_LIGHT_BG;
    }

    /**
     * 通話状態の判定。
     * @return boolean
     */
    public boolean isPhoneInCall() {
        // Returns whatever DeviceFeatures.isNoPhoneCall reports for the telephony service.
        TelephonyManager telephMgrService
        = (TelephonyManager)mActivity.getSystemService(TELEPHONY_SERVICE);
        return DeviceFeatures.isNoPhoneCall(telephMgrService);
    }

    /**
     * スキャン音を再生する
     */
    public void playScanSound() {
        // A new MediaPlayer is created for each scan; create returns null when the sound cannot be
        // loaded, and then nothing plays.
        MediaPlayer mpScanner = MediaPlayer.create(mActivity, R.raw.barcode_scan);
        if (mpScanner != null) {
            mpScanner.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mpScanner.start();
        }
    }

    /**
     * Frame buffer shared by startPreview and the preview callback; it is created once and reused
     * each time preview restarts.
     */
    private byte[] previewBuffer = null;

}
