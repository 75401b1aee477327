/*
 * Runs the business-card OCR camera screen as one activity that owns the camera controller, its
 * settings, the OCR result session and the file helper. Lifecycle, key, touch, broadcast and
 * surface events are forwarded to whichever state object (finder, result or preview) changeState
 * last installed as mCurrentState. The camera is opened on a worker thread that the main thread
 * joins; its outcome and all timers reach the main thread as MessageHandler messages. Any fatal
 * path sets mIsFatalError, shows one dialog held in mDialog and clears mCurrentState, after which
 * most events are ignored. clearAppState undoes the setup that onResume performs, and runs at most
 * once per resume cycle.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import jp.co.welrirel.android.readercamera.CameraErrorCodes;
import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.HalfWidthKanaConverter;
import jp.co.welrirel.android.readercamera.OcrFileManager;
import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.ReaderService;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * Implements SurfaceHolder.Callback so that setSurface can register the activity on the camera
 * SurfaceView. The surface callbacks then record the holder, wait for camera start and begin or
 * stop the preview.
 */
public class BusinessCardReader extends Activity implements
		SurfaceHolder.Callback {

	/**
	 * ログタグ **********************************************
	 **/
	private final String LOG_TAG = "OCR";

	/**
	 * バッテリー表示以下閾値 **********************************************
	 **/
	private final int BATTERY_DISPLAY_LOW_THRESHOLD = DeviceFeatures
			.getLimitBatteryLevel();

	/**
	 * カラーバリエーション **********************************************
	 **/
	private final boolean isColorHight = DeviceFeatures.isSenior();

	/**
	 * アクションバー有無 **********************************************
	 **/
	private final boolean isActionBar = DeviceFeatures.isActionBar();

	/**
	 * 状態保持ステートファインダー **********************************************
	 **/
	private final int STATE_FINDER = 0;
	/**
	 * 状態保持ステートリザルト **********************************************
	 **/
	private final int STATE_RESULT = 1;
	/**
	 * 状態保持ステートプレビュー **********************************************
	 **/
	private final int STATE_PREVIEW = 2;

	/**
	 * SD状態変更定義SDカード抜け **********************************************
	 **/
	private final int CHECK_SDCARD_REMOVED = 3;
	/**
	 * SD状態変更 定義SDカードチェック **********************************************
	 **/
	private final int MSG_OVER_LIMITTEMP_ALARM = 4;

	/**
	 * 無操作タイマー **********************************************
	 **/
	private final int NO_OPERATION_TIMER = 180000;

	/**
	 * 温度上昇タイマー **********************************************
	 **/
	private final int OVERLIMITTEMP_ALARM_TIMER = 60000;

	/**
	 * カメラ起動遅延タイマー **********************************************
	 **/
	private final int CAMERA_START_TIMER = 100;

	/**
	 * Read once when the activity is constructed; onResume registers the SD-card receiver only
	 * when this is true.
	 */
	public final boolean mCanUseSDCard = OcrFileManager.isExternalSdRemovable();

	/**
	 * カメラコントローラ **********************************************
	 **/
	private final CameraInterface mCameraInterface = new CameraInterface(this);

	/**
	 * カメラ設定 **********************************************
	 **/
	private final CameraSettings mCameraSettings = new CameraSettings(
			mCameraInterface);

	/**
	 * セッション **********************************************
	 **/
	private final CardResultData mOcrSession = new CardResultData(this);

	/**
	 * 詳細処理に関わるハンドラ **********************************************
	 **/
	private final OcrFileManager mCameraHelper = new OcrFileManager(this);

	/**
	 * メインアプリケーションコンテキスト **********************************************
	 **/
	private final Context mContext = this;

	/**
	 * ハンドラ **********************************************
	 **/
	private final Handler mHandler = new MessageHandler();

	/**
	 * Target of forwarded events. When null, key and touch dispatch return false, SD broadcasts
	 * are ignored, and the no-operation timeout closes the reader instead of notifying a state;
	 * every fatal path sets it back to null.
	 */
	private ReaderEventListener mCurrentState = null;
	/**
	 * The three state objects are created lazily by changeState, reused on later switches, and
	 * dropped in onDestroy.
	 */
	private BusinessCardFinderState mStateFinder = null;
	private OcrResultState mStateResult = null;
	private PreviewState mStatePreview = null;
	/**
	 * Recomputed from the live camera parameters by updateDeviceSupportFlag, so it holds a
	 * meaningful value only after startCameraThread has opened the camera.
	 */
	private boolean mDeviceSupportFlag;

	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; it is passed to startCamera and
	 * startCameraPreview, so it can still be null if the camera starts before the surface is
	 * ready.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView mSurfaceView = null;

	/**
	 * ダイアログ **********************************************
	 **/
	private DialogInterface mDialog = null;

	/**
	 * ダイアログクローズ(共通定義) **********************************************
	 **/
	public DialogInterface.OnClickListener mCommonFinishPositiveListener = new DialogInterface.OnClickListener() {

		/**
		 * ダイアログクローズ **********************************************
		 * 
		 * @param dialog
		 *            ダイアログインスタンス
		 * @param which
		 *            ボタン
		 **/
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DebugLog.warning(LOG_TAG,
					"mCommonFinishPositiveListener onClick");

			// Dismiss and clear the shared dialog reference, because every show* method creates a
			// new dialog only while mDialog is null.
			if (mDialog != null && ((Dialog) mDialog).isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}

			// closeReader releases the memory file and the camera before finishing, so the
			// dialog's OK button ends the activity.
			closeReader();
		}
	};

	/**
	 * ダイアログキャンセル(共通定義) **********************************************
	 **/
	public DialogInterface.OnCancelListener mCommonFinishCancelListener = new DialogInterface.OnCancelListener() {
		/**
		 * キャンセルダイアログ **********************************************
		 * 
		 * @param dialog
		 *            ダイアログインスタンス
		 **/
		@Override
		public void onCancel(DialogInterface dialog) {
			DebugLog.warning(LOG_TAG,
					"mCommonFinishCancelListener onCancel");

			if (mDialog != null && ((Dialog) mDialog).isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
			closeReader();
		}
	};

	/**
	 * Non-null while a camera start is pending or in progress, which stops startCameraThread from
	 * opening the camera twice; message 1, the uncaught-exception handler and clearAppState reset
	 * it so that a later resume can start again.
	 */
	private Thread mCameraThread = null;

	/**
	 * ポップアップダイアログ **********************************************
	 **/
	private Dialog mPopupDialog = null;

	/**
	 * 画面回転 **********************************************
	 **/
	private OrientationEventListener mOrientationListener = null;

	/**
	 * オプションメニュー(アクションバー用) **********************************************
	 **/
	private Menu mOptionsMenu = null;

	/**
	 * アプリ状態フラグ **********************************************
	 **/
	private boolean mIntentFilterRegistered = false;

	/**
	 * SDフィルター状態 **********************************************
	 **/
	private boolean mSdFilterRegistered = false;

	/**
	 * 例外致命エラーフラグ **********************************************
	 **/
	private boolean mIsFatalError = false;

	/**
	 * MENUキー **********************************************
	 **/
	private boolean mIsMenuKey = false;

	/**
	 * メニューの最終イベント取り扱い用フラグ **********************************************
	 **/
	private boolean mMenuButtonUpEx = false;

	/**
	 * アプリEND状態保持 **********************************************
	 **/
	private boolean mAppConditionCleared = false;

	/**
	 * アプリPAUSE状態保持 **********************************************
	 **/
	private boolean mAppConditionPaused = false;

	/**
	 * パワーセーブ移行の状態保持 **********************************************
	 **/
	private boolean mSuspended = false;
	private boolean mOrientationFix = false;

	/**
	 * Timer停止状態保持 **********************************************
	 **/
	private boolean mTimerPaused = false;

	private boolean mReady = false;

	/**
	 * メインスレッドの保持 **********************************************
	 **/
	private long mMainThreadId = 0;

	/**
	 * Finder size starts from the landscape dimension resources in onCreate and is overwritten by
	 * setSurface (layout params) and surfaceChanged (actual surface size).
	 */
	private int mViewFinderWidth = 0;

	private int mViewFinderHeight = 0;

	/**
	 * Holds a Configuration orientation value; onConfigurationChanged narrows it to landscape or
	 * portrait.
	 */
	private int mOrientation = 0;

	/**
	 * キーの状態保持 **********************************************
	 **/
	private int mLastKeyCode = -1;
	/**
	 * Works with mLastKeyCode: -1 means no key is being tracked. Otherwise it is the last repeat
	 * count accepted for the tracked key, which onKeyUp uses to choose between the state's
	 * long-press and multiple handlers.
	 */
	private int mKeyRepeatCount = -1;

	/**
	 * ダイアログキー取り扱い **********************************************
	 **/
	public DialogInterface.OnKeyListener mPopupOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			DebugLog.warning(LOG_TAG,
					"mPopupOnKeyListener onKey");

			boolean result = false;

			// Every key-down inside a dialog restarts the 180000 ms no-operation timer, so a user
			// reading a dialog is not timed out.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				DebugLog.warning(LOG_TAG,
						"onKey ACTION_DOWN updae timer");
				startNoOperationTimer();
				mKeyRepeatCount = event.getRepeatCount();
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				DebugLog.warning(LOG_TAG,
						"onKey keyCode up");

				// Search is consumed only on key-up; on key-down it falls through to the dialog
				// unless the switch below claims it.
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
					result = true;
					break;
				}
				mKeyRepeatCount = -1;
			}

			// Volume, camera and menu keys are consumed on both down and up, so a dialog never
			// acts on them.
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_MENU:
				result = true;
				break;
			}

			DebugLog.warning(LOG_TAG,
					"KEYCODE_" + keyCode);
			return result;
		}
	};

	/**
	 * バッテリーレベル保持 **********************************************
	 **/
	private int mBatteryLevel = 0;

	/**
	 * BatteryBroadcastReceiver **********************************************
	 * @param context コンテキスト
	 * @param intent インテント
	 **/
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.warning(LOG_TAG,
					"onReceive");

			if (intent != null) {
				String action = intent.getAction();
				// ACTION_BATTERY_CHANGED arrives when the receiver is registered (it is sticky)
				// and again on every level or status change, so the low-battery check runs
				// continuously while registered.
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					DebugLog.warning(LOG_TAG,
							"BroadcastReceiver ACTION_BATTERY_CHANGED");

					// Only a transition to an unusable battery acts. Before any state exists the
					// activity shows its own low-battery dialog; otherwise it hands over to the
					// current state's onResume hook.
					if (!isBatteryAvailable(intent)) {
						if (mCurrentState == null) {
							showLowBatteryDialog(
									mCommonFinishPositiveListener,
									mCommonFinishCancelListener);
						} else {
							mCurrentState.onResume();
						}
					}
				} else if (action
						.equals("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM")) {
					DebugLog.warning(LOG_TAG,
							"BroadcastReceiver ACTION_OVER_LIMITTEMP_ALARM");

					// The thermal alarm does not stop the camera at once: it arms a 60000 ms
					// delayed message that later shows the high-temperature dialog. A repeated
					// broadcast restarts that delay.
					startOverLimittempAlarm();
				}
			}

		}
	};

	/**
	 * Last display rotation seen; the orientation listener compares against it to detect a real
	 * screen rotation.
	 */
	private int mRotation = 0;
	/**
	 * Last SD value forwarded to the state. It starts at 0, so the first mount (2) or unmount (1)
	 * event is always passed on.
	 */
	private int mSdState = 0;

	/**
	 * SDカードBroadcastReceiver **********************************************
	 * @param context コンテキスト
	 * @param intent インテント
	 **/
	private final BroadcastReceiver mSdEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.warning(LOG_TAG,
					"onReceive mSdEvent");

			// SD broadcasts are dropped until a state exists.
			if (mCurrentState != null) {
				String action = intent.getAction();
				// SDカードの状態に応じてフラグで保存
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					DebugLog.warning(LOG_TAG,
							"BroadcastReceiver ACTION_MEDIA_MOUNTED");
					// A mount maps to 2 and an unmount to 1; changeSdState filters out repeats
					// before the state sees them.
					changeSdState(2);
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					DebugLog.warning(LOG_TAG, 
							"BroadcastReceiver ACTION_MEDIA_UNMOUNTED");
					changeSdState(1);
				}
			}
		}
	};

	/**
	 * Keyboard and font-scale snapshots are compared by onConfigurationChanged, which notifies the
	 * state only when one of them differs.
	 */
	private int mKeyboardHidden = 0;
	private float mFontScale = 0;

	public BusinessCardReader() {
		super();
	}

	/**
	 * アプリ終了時処理.
	 */
	private void clearAppState() {
		DebugLog.warning(LOG_TAG,
				"clearAppCondition");

		// The flag makes this teardown idempotent across onPause, onSaveInstanceState, onDestroy
		// and killProcess; onResume sets it back to false. While it is true, timers and the
		// orientation listener cannot be restarted.
		if (!mAppConditionCleared) {
			DebugLog.warning(LOG_TAG,
					"clearAppCondition exec");

			// ウィンドウフラグ解除
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// OrientationListener停止
			setOrientationListenerState(false);

			// カメラクローズ
			if (mCameraInterface.isCameraOpened()) {
				mCameraInterface.releaseCamera();
			}
			// Dropping the thread reference allows the next onResume to start a new camera thread.
			mCameraThread = null;

			// ブロードキャストレシーバー破棄
			if (mIntentFilterRegistered) {
				uninstallBatteryReceiver();
			}

			// SDカードフィルター解除
			if (mSdFilterRegistered) {
				uninstallSdReceiver();
			}

			// The memory file is kept but marked purgeable while paused; closeReader and
			// killProcess release it outright instead.
			mCameraHelper.setMemoryFilePurgeable(true);

			// メニューキー系のフラグ解除
			mIsMenuKey = false;
			mMenuButtonUpEx = false;
			resetKeyState();

			// タイマー停止フラグ
			mTimerPaused = false;

			mAppConditionCleared = true;
		}	
	}

	private boolean isScreenOn() {
		// onResume uses this to skip reopening the camera when the activity resumes with the
		// screen off.
		PowerManager mPm = (PowerManager) getSystemService(POWER_SERVICE);
		boolean res = mPm.isScreenOn();
		DebugLog.warning(LOG_TAG, "isScreenOn ret=" + res);
		return res;
	}

	/**
	 * 画面回転リスナー生成.
	 * @return OrientationEventListener 画面回転リスナーインスタンス
	 */
	private OrientationEventListener createOrientationListener() {
		return new OrientationEventListener(this, 4) {
			@Override
			public void onOrientationChanged(int orientation) {
				DebugLog.warning(LOG_TAG,
						"onOrientationChanged : "
								+ orientation);

				if (mIsFatalError) {
					return;
				}

				// The sensor angle only triggers a check. The decision uses the display rotation,
				// so the current state's operation is cancelled only when the screen has actually
				// rotated, for example from rotation 0 to 1.
				if (orientation != ORIENTATION_UNKNOWN) {
					int rotation = getWindowManager().getDefaultDisplay()
							.getRotation();
					if (rotation != mRotation) {
						DebugLog.warning(LOG_TAG,
								"  +-- mRotation: " + mRotation
										+ " -> "
										+ rotation);
						mRotation = rotation;
						if (mCurrentState != null) {
							mCurrentState.onCancel2();
						}
					}
				}
			}
		};
	}

	/**
	 * ナビゲーションキー確認.
	 */
	private boolean hasNavigationKeys() {
		boolean result = false;
		final Configuration config = getResources()
				.getConfiguration();
		// Undefined or no navigation counts as having no navigation keys; in that case
		// getKeyboardState ignores the hard-keyboard state and returns 2.
		switch (config.navigation) {
		case Configuration.NAVIGATION_UNDEFINED:
		case Configuration.NAVIGATION_NONAV:
			result = false;
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * デバイスサポートフラグ更新.
	 */
	private void updateDeviceSupportFlag() {
		if (null != mCameraInterface) {
			// Derived from the current camera parameters, so it must be called after the camera is
			// open; startCameraThread calls it right after the join.
			mDeviceSupportFlag = DeviceFeatures
					.isSwitchExposure(mCameraInterface
							.getParameters());
		}
	}

	/**
	 * デバイスサポートフラグ取得.
	 * @return boolean デバイスサポートフラグ
	 */
	public boolean isDeviceSupportFlag() {
		return mDeviceSupportFlag;
	}

	/**
	 * カメラ起動スレッド.
	 */
	public void startCameraThread() {
		DebugLog.warning(LOG_TAG, "startCameraThread");
		// カメラ起動(スレッド)
		if (mCameraThread == null) {
			// The worker opens the camera on the current holder. On failure it releases the camera
			// and throws, and the default ThreadExceptionHandler turns that into message 0 with an
			// error code. On success it posts message 1, unless a fatal error was already
			// reported, in which case it only releases the camera.
			mCameraThread = new Thread(new Runnable() {
				@Override
				public void run() {
					DebugLog.info(LOG_TAG,
							"mStartCameraThread ID = " + mCameraThread.getId());
					
					if (!mCameraInterface
							.startCamera(mSurfaceHolder)) {
						DebugLog.verbose(LOG_TAG,
								"startCameraThread error");
						mCameraInterface.releaseCamera();
						throw new RuntimeException(
								"startCameraThread error");
					}
					DebugLog.info(LOG_TAG, "startCameraThread comp");

					if (!mIsFatalError) {
						// カメラ起動完了
						mHandler.sendEmptyMessage(1);
					} else {
						// 致命的エラーはMainハンドラで通知済み
						DebugLog.verbose(LOG_TAG,
								"startCameraThread main thread is died");
						mCameraInterface.releaseCamera();
					}
				}
			});

			// The join blocks the main thread until the open attempt ends. The messages the worker
			// posted are therefore handled on the main looper after this method returns.
			final Thread cameraThread = mCameraThread;
			cameraThread.start();
			try {
				// The uncaught-exception handler can set mCameraThread to null from the worker
				// before the join is reached, so the local reference is joined.
				cameraThread.join();
				DebugLog.warning(LOG_TAG,
						"startCameraThread on join");
			} catch (InterruptedException e) {
				DebugLog.verbose(LOG_TAG,
						"mStartCameraThread : " + e.toString());
				showInternalErrorDialog("A0", 0, 0);
				if (mCameraInterface != null) {
					mCameraInterface.releaseCamera();
				}
				mCurrentState = null;
				return;
			} catch (Exception e) {
				DebugLog.verbose(LOG_TAG, "Exception : "
						+ e.toString());
				showInternalErrorDialog("A0", 0, 0);
				if (mCameraInterface != null) {
					mCameraInterface.releaseCamera();
				}
				mCurrentState = null;
				return;
			}
		} else {
			DebugLog.warning(LOG_TAG,
					"startCameraThread already started");
		}
		// Runs both after a fresh start and when a start was already in progress, so the finder
		// always re-applies its camera settings and redraws its views.
		updateDeviceSupportFlag();
		mStateFinder.setExposureIconVisible();
		mStateFinder.createExposureHelpGuide();

	}

	/**
	 * ダイアログ更新.
	 * @param dialog 更新対象のダイアログ
	 */
	public void setPopupDialog(Dialog dialog) {
		// The stored dialog is shown once by onWindowFocusChanged when focus returns, and then
		// cleared.
		mPopupDialog = dialog;
	}

	/**
	 * バッテリー不足ダイアログ表示.
	 * @param listener リスナー
	 * @param cancelListener キャンセルリスナー
	 */
	public void showLowBatteryDialog(
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		DebugLog.warning(LOG_TAG,
				"showLowBatteryDialog()");

		// Setting the fatal flag first makes the orientation listener and configuration changes do
		// nothing, and makes onResume re-show this dialog instead of reopening the camera.
		mIsFatalError = true;

		// Only one dialog is ever tracked; if another is already up, this call only sets the fatal
		// flag.
		if (mDialog == null) {
			mDialog = DialogHelper.showNoteDialog2(
					mContext,
					R.string.reader_msg_low_battery_businesscard_reader,
					true, mPopupOnKeyListener, listener, cancelListener);
		}
	}

	/**
	 * 内部エラーダイアログ表示.
	 * @param internalErrorCode エラーコード
	 * @param errorMsg エラーメッセージ(カメラエラー)
	 */
	public void showInternalErrorDialog(String internalErrorCode,
			int errorMsg, int errorMsg2) {
		DebugLog.warning(LOG_TAG,
				"internalErrorDialog()");

		mIsFatalError = true;
		if (internalErrorCode != null) {
			if (mDialog == null) {
				String errorItem;
				// The default message is kept unless a branch replaces it, and isNote selects a
				// note dialog instead of an error dialog. For example ("C0", 1, 0) gives the
				// using-another-application note; ("C0", 8, x) keeps this default text as a note;
				// ("C0", 4, 102) releases the camera and uses the high-temperature text only when
				// a state exists. Every caller shown here passes 0 as errorMsg2, so case 4 then
				// ends on the fatal-error message as an error dialog.
				int errorMsgId = R.string.reader_msg_finish_camera_because_of_high_temperature_on_start;
				boolean isNote = false;
				// The listener is stopped so that a rotation cannot call onCancel on a state that
				// is being torn down.
				setOrientationListenerState(false);
				if (internalErrorCode.equals("C0")) {
					errorItem = "C0";
					switch (errorMsg) {
					case 1:
						errorMsgId = R.string.reader_msg_using_another_application;
						isNote = true;
						break;
					case 0:
					case 2:
					case 3:
						errorMsgId = R.string.reader_msg_initialize_camera_failure;
						break;
					case 4:
						if (errorMsg2 == 102) {
							mCameraInterface.releaseCamera();
							if (mCurrentState != null) {
								errorMsgId = R.string.reader_msg_finish_camera_because_of_high_temperature;
							}
							isNote = true;
						} else if (errorMsg2 == 103) {
							mCameraInterface.releaseCamera();
							isNote = true;
						} else if (errorMsg2 == 104) {
							errorMsgId = R.string.reader_msg_finish_camera_because_of_3D_on_start;
							isNote = true;
						} else if (errorMsg2 == 108) {
							errorMsgId = R.string.reader_msg_wireless_charger_exclusive_on_start;
							isNote = true;
						} else if (errorMsg2 == 107) {
							errorMsgId = R.string.reader_msg_wireless_charger_exclusive;
							isNote = true;
						} else if (errorMsg2 == 109) {
							errorMsgId = R.string.reader_msg_phone_incall_exclusive;
							isNote = true;
						} else if (errorMsg2 == 110) {
							errorMsgId = R.string.reader_msg_phone_incall_exclusive_on_start;
							isNote = true;
						} else {
							errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
						}
						break;
					case 7:
						errorMsgId = R.string.reader_msg_using_another_application_tmmdl;
						isNote = true;
						break;
					case 8:
						isNote = true;
						break;
					default:
						errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
						break;
					}
				} else if (internalErrorCode
						.equals("R0")) {
					// R0 is logged under the C0 label but always shows the generic fatal-error
					// message.
					errorItem = "C0";
					errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
				} else {
					errorItem = "A0";
					errorMsgId = R.string.reader_msg_camera_fatal_error_has_occurred;
				}
				DebugLog.warning(LOG_TAG,
						"errorLabel =" + errorItem + ", errorCode = "
								+ errorMsg + ", CameraErrorCode = " + errorMsg2
								+ ", errorMsgId = " + errorMsgId);
				if (!isNote) {
					mDialog = DialogHelper.showErrorDialog2(mContext,
							getString(errorMsgId),
							true, mPopupOnKeyListener, mCommonFinishPositiveListener,
							mCommonFinishCancelListener);
				} else {
					mDialog = DialogHelper.showNoteDialog2(
							mContext, errorMsgId, true, mPopupOnKeyListener,
							mCommonFinishPositiveListener,
							mCommonFinishCancelListener);
				}
				// The state receives its onFocus hook as its last notification before it is
				// detached, and later events are then ignored.
				if (mCurrentState != null) {
					mCurrentState.onFocus();
					mCurrentState = null;
				}
			}
		}
	}

	/**
	 * 画面固定制御.
	 * @param fix true:画面固定 / false:固定解除
	 */
	public void controlOrientationFix(boolean fix) {
		DebugLog.warning(LOG_TAG,
				"controlOrientationFix = " + fix);

		// Maps the current display rotation to a fixed activity orientation, for example
		// ROTATION_270 to reverse landscape and ROTATION_0 to portrait. Releasing the fix returns
		// the orientation to unspecified.
		setOrientationFixed(fix);
		if (fix) {
			int orientation = 0;
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}

			setRequestedOrientation(orientation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * ステート制御.
	 * @param state ステート
	 */
	public boolean changeState(int state) {
		DebugLog.warning(LOG_TAG, "changeState");

		boolean result = true;

		ReaderEventListener nextState = null;

		switch (state) {
		case STATE_FINDER:
			// The rotation is captured before the finder starts, so the orientation listener does
			// not treat the present rotation as a change and cancel the new state at once.
			mRotation = getWindowManager().getDefaultDisplay().getRotation();
			break;
		}

		switch (state) {
		case STATE_FINDER:
			// ファインダー設定
			if (mStateFinder == null) {
				DebugLog.warning(LOG_TAG,
						"changeState New STATE_FINDER");
				mStateFinder = new BusinessCardFinderState(this);
			}
			nextState = mStateFinder;
			// Rotation is watched only in the finder; the result and preview states turn the
			// listener off.
			setOrientationListenerState(true);
			DebugLog.warning(LOG_TAG,
					"changeState STATE_FINDER");
			break;
		case STATE_RESULT:
			// 結果設定
			if (mStateResult == null) {
				DebugLog.warning(LOG_TAG,
						"changeState New STATE_RESULT");
				mStateResult = new OcrResultState(this);
			}
			nextState = mStateResult;
			setOrientationListenerState(false);
			DebugLog.warning(LOG_TAG,
					"changeState STATE_RESULT");
			break;
		case STATE_PREVIEW:
			// プレビュー設定
			if (mStatePreview == null) {
				DebugLog.warning(LOG_TAG,
						"changeState New STATE_PREVIEW");
				mStatePreview = new PreviewState(this);
			}
			nextState = mStatePreview;
			setOrientationListenerState(false);
			DebugLog.warning(LOG_TAG,
					"changeState STATE_PREVIEW");
			break;
		}

		// An unknown state value returns false and leaves the current state running. Otherwise the
		// order is: pause the old state, swap, start the new state's capture, then set window mode
		// and menu.
		if (nextState != null) {
			if (mCurrentState != null) {
				mCurrentState.onPause();
				if (mCurrentState == mStateResult) {
					updateResultStateFocus(false);
				}
			}

			mCurrentState = nextState;
			if (mCurrentState == mStateResult) {
				updateResultStateFocus(true);
			}
			mCurrentState.onCaptureStart();

			switch (state) {
			case STATE_FINDER:
			case STATE_PREVIEW:
				// ファインダー有効化
				changeWindowMode(false);
				break;
			case STATE_RESULT:
				// ウィンドウモード
				changeWindowMode(true);
				break;
			}

			switch (state) {
			case STATE_FINDER:
			case STATE_RESULT:
				// The finder and result states get the single menu item; the preview state gets an
				// empty menu.
				changeActionBarMenu(true);
				break;
			default:
				changeActionBarMenu(false);
				break;
			}
		} else {
			result = false;

		}
		return result;
	}

	/**
	 * バッテリー起動可能判定.
	 * @param intent インテント
	 * @return true（充電/充電中）/ false（充電不足）
	 */
	public boolean isBatteryAvailable(Intent intent) {
		boolean batteryAvailable = true;
		// A null intent (no battery broadcast available) counts as unusable. Otherwise the level
		// is also stored in mBatteryLevel, and a level at or below the threshold blocks start only
		// while the device is discharging; at the threshold but charging or full, the result is
		// true.
		if (intent != null) {
			Bundle b = intent.getExtras();
			batteryAvailable = true;
			mBatteryLevel = b.getInt(BatteryManager.EXTRA_LEVEL);
			DebugLog.warning(LOG_TAG,
					"BatteryLevel = " + mBatteryLevel);
			if (mBatteryLevel <= BATTERY_DISPLAY_LOW_THRESHOLD
					&& !isChargingOrFull(intent)) {
				batteryAvailable = false;
			}
		} else {
			batteryAvailable = false;
		}
		return batteryAvailable;
	}

	/**
	 * 充電判定.
	 * @param intent インテント
	 * @return true（充電/充電中）/ false（その他）
	 */
	private boolean isChargingOrFull(Intent intent) {
		// A missing status defaults to unknown, which counts as not charging.
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		boolean isChargingOrFull = false;
		DebugLog.warning(LOG_TAG,
				"status = " + status);
		isChargingOrFull = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));

		return isChargingOrFull;
	}

	/**
	 * 無充電状態復旧.
	 */
	public void onElectricity() {
		DebugLog.warning(LOG_TAG,
				"onElectricity");

		if (mCurrentState != null) {
			mCurrentState.onReady();
		}
	}

	/**
	 * 致命的エラー通知.
	 * @param catchErrorCode エラーコード
	 */
	public void sendFatalError(int catchErrorCode) {
		// Posting message 0 lets a worker thread report an error code; the dialog is then built on
		// the main thread by MessageHandler.
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = catchErrorCode;
		mHandler.sendMessage(msg);

	}

	/**
	 * カメラ終了ダイアログ表示.
	 * @param listener リスナー
	 * @param cancelListener キャンセルリスナー
	 */
	public void showElectricityDialog(
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		DebugLog.warning(LOG_TAG,
				"showElectrycityDialog()");

		// Same single-dialog rule as the other show* methods: the fatal flag is always set, and a
		// dialog appears only if none is held.
		mIsFatalError = true;

		if (mDialog == null) {
			mDialog = DialogHelper
					.showNoteDialog2(mContext,
							R.string.reader_msg_camera_end_use_it_after_a_while,
							true, mPopupOnKeyListener, listener, cancelListener);
		}
	}

	/**
	 * 画面固定.
	 * 
	 * @param orientationFix
	 *            画面固定フラグ
	 */
	public void setOrientationFixed(boolean orientationFix) {
		mOrientationFix = orientationFix;
	}

	/**
	 * ファインダー状態取得.
	 * @return BusinessCardFinderState ファインダーステート.
	 */
	public BusinessCardFinderState getFinderState() {
		return mStateFinder;
	}

	/**
	 * リスナー状態設定.
	 * 
	 * @param b trueは画面回転有効/falseは無効
	 */
	public void setOrientationListenerState(boolean b) {
		// Enabling is refused after clearAppState, so a late call from a state after pause cannot
		// restart sensor delivery; disabling always runs. Before onCreate creates the listener,
		// both only log.
		if (mOrientationListener == null) {
			DebugLog.warning(LOG_TAG,
					"setOrientationListenerState : OrientationListener is null!!");
		} else {
			if (b) {
				if (!mAppConditionCleared) {
					DebugLog.warning(LOG_TAG,
							"setOrientationListenerState : State = " + b);
					mOrientationListener.enable();
				}
			} else {
				DebugLog.warning(LOG_TAG,
						"setOrientationListenerState : State = " + b);
				mOrientationListener.disable();
			}
		}
	}

	/**
	 * プレビューステート取得.
	 * @return PreviewState プレビューステートインスタンス
	 */
	public PreviewState getPreviewState() {
		return mStatePreview;
	}

	/**
	 * サスペンド状態設定.
	 */
	public void setSuspended(boolean suspend) {
		mSuspended = suspend;
		// Leaving suspend resets the camera focus state to 0.
		if (!mSuspended) {
			mCameraInterface.setFocusState(0);
		}
	}

	/**
	 * キーイベント制御.
	 * @param event キーイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Without a state, keys are neither handled nor passed to the framework. Volume keys are
		// always swallowed. Other keys go to the state first and reach super (and so onKeyDown and
		// onKeyUp) only if the state declines. Only the first key-down, not held repeats, restarts
		// the no-operation timer.
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"dispatchKeyEvent");

		if (mCurrentState == null) {
			result = false;
		} else {
			if (event.getRepeatCount() == 0) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					startNoOperationTimer();
				}
			}

			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				result = true;
				break;
			default:
				result = mCurrentState.onKeyEvent(event);
				if (result == false) {
					result = super.dispatchKeyEvent(event);
				}
				break;
			}
		}
		return result;

	}

	/**
	 * タッチイベント制御.
	 * @param event タッチイベント
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are ignored before a state exists or after a fatal error. Otherwise each
		// ACTION_DOWN restarts the no-operation timer, the state sees the event, and normal view
		// dispatch still runs.
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"dispatchTouchEvent");

		if (mCurrentState == null) {
			result = false;
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startNoOperationTimer();
			}
			mCurrentState.onGenericMotionEvent(event);
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}

	/**
	 * カメラインタフェース取得
	 * @return CameraInterface カメラインタフェースインスタンス
	 */
	public CameraInterface getCameraController() {
		return mCameraInterface;
	}

	/**
	 * 定周期処理制御.
	 * @param timerPaused true:停止/false:停止継続
	 */
	public void setTimerPaused(boolean timerPaused) {
		mTimerPaused = timerPaused;
	}

	/**
	 * カメラ設定値インタフェース取得 
	 * @return CameraSettings カメラ設定値インタフェースインスタンス
	 */
	public CameraSettings getCameraSettings() {
		return mCameraSettings;
	}

	/**
	 * ファイナライゼーション
	 */
	@Override
	protected void finalize() {
		DebugLog.debug(LOG_TAG,
				"finalize()");

		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/**
	 * OCR結果セッションデータ取得
	 * @return CardResultData OCR結果保持データインスタンス
	 */
	public CardResultData getOcrSession() {
		return mOcrSession;
	}

	/**
	 * 詳細ファイル操作ヘルパ取得
	 * @return OcrFileManager ファイル操作ヘルパインスタンス
	 */
	public OcrFileManager getCameraHelper() {
		return mCameraHelper;
	}

	/**
	 * アプリ終了処理.
	 */
	public void closeReader() {
		DebugLog.warning(LOG_TAG,
				"closeReader()");

		// Releasing the memory file and camera before finish() keeps the camera from staying open
		// while the activity is finishing.
		mCameraHelper.releaseMemoryFile();
		if (mCameraInterface.isCameraOpened()) {
			mCameraInterface.releaseCamera();
		}
		finish();
	}

	/**
	 * リカバリ処理.
	 */
	public void killProcess() {
		DebugLog.warning(LOG_TAG,
				"killProcess()");

		mCameraHelper.releaseMemoryFile();
		// Used when the main thread dies. The listener, receivers and camera are torn down before
		// the process is killed, so they are not left registered or open.
		clearAppState();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * ブロードキャストレシーバー登録.
	 * @return Intent インテント
	 */
	public Intent installBatteryReceiver() {
		DebugLog.warning(LOG_TAG,
				"installIntentFilter");

		Intent registReceiver = null;
		if (mBatteryReceiver != null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			iFilter.addAction("jp.co.welrirel.android.thermalreport.server.ACTION_OVER_LIMITTEMP_ALARM");
			// Because ACTION_BATTERY_CHANGED is sticky, registerReceiver returns the current
			// battery intent; onCreate checks that return value at once before starting the
			// finder.
			registReceiver = registerReceiver(mBatteryReceiver, iFilter);
			mIntentFilterRegistered = true;
		}
		return registReceiver;
	}

	/**
	 * ブロードキャストレシーバー登録解除.
	 */
	public void uninstallBatteryReceiver() {
		DebugLog.warning(LOG_TAG,
				"uninstallIntentFilter");

		if (mBatteryReceiver != null) {
			unregisterReceiver(mBatteryReceiver);
			mIntentFilterRegistered = false;
		}
	}

	/**
	 * SDカードレシーバー登録
	 * @return Intent インテント
	 */
	public Intent installSdReceiver() {
		Intent registSdReceiver = null;
		DebugLog.warning(LOG_TAG,
				"installIntentFilterSd");

		if (mSdEvent != null) {
			IntentFilter iFilterSd = new IntentFilter();
			iFilterSd.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilterSd.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount broadcasts carry a file: data URI, and an IntentFilter with no data
			// scheme would not match them.
			iFilterSd.addDataScheme("file");
			registSdReceiver = registerReceiver(mSdEvent, iFilterSd);
			mSdFilterRegistered = true;
		}
		return registSdReceiver;
	}

	/**
	 * SDカードレシーバー登録解除
	 */
	public void uninstallSdReceiver() {
		DebugLog.warning(LOG_TAG,
				"uninstallIntentFilterSd");

		if (mSdEvent != null) {
			unregisterReceiver(mSdEvent);
			mSdFilterRegistered = false;
		}
	}

	/**
	 * サーフェスホルダー取得.
	 * 
	 * @return SurfaceHolder サーフェスホルダーインスタンス
	 */
	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	/**
	 * アクティビティ間処理.
	 * @param requestCode リクエストコード
	 * @param resultCode リザルトコード
	 * @param data 引数データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		DebugLog.warning(LOG_TAG, "onActivityResult() start");
		DebugLog.warning(LOG_TAG, "resultCode = "
				+ resultCode);
		DebugLog.warning(LOG_TAG, "reqesutCode = "
				+ requestCode);
		// Both OK and cancel from a started activity return to the finder; any other result code
		// shows the A0 error dialog.
		if (resultCode == RESULT_OK) {
			DebugLog.warning(LOG_TAG, "RESULT_OK");
			changeState(STATE_FINDER);
		} else if (resultCode == RESULT_CANCELED) {
			DebugLog.warning(LOG_TAG, "RESULT_CANCELED");
			changeState(STATE_FINDER);
		} else {
			DebugLog.verbose(LOG_TAG, "RESULT_ERROR");
			showInternalErrorDialog("A0", 0, 0);
		}
	}

	/**
	 * 構成変更処理.
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugLog.warning(LOG_TAG,
				"onConfigurationChanged = " + newConfig);
		super.onConfigurationChanged(newConfig);
		// Configuration changes are ignored before a state exists or after a fatal error; the
		// snapshots are then refreshed by onResume.
		if (mCurrentState != null && !mIsFatalError) {
			boolean isResetTimer = false;
			boolean isUpdateKeyboard = false;
			boolean isUpdateText = false;
			Configuration config = newConfig;
			// On an orientation change the rotation is re-read and the value is narrowed to
			// landscape or portrait (any non-landscape value becomes portrait). The state's
			// operation is then cancelled and the no-operation timer restarted.
			if (mOrientation != config.orientation) {
				mRotation = getWindowManager().getDefaultDisplay()
						.getRotation();
				mOrientation = config.orientation;
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					mOrientation = Configuration.ORIENTATION_LANDSCAPE;
				} else {
					mOrientation = Configuration.ORIENTATION_PORTRAIT;
				}
				DebugLog.warning(LOG_TAG,
						"  +-- mRotation: " + mRotation
								+ " mOrientation:"
								+ mOrientation);
				isResetTimer = true;
			}
			if (mKeyboardHidden != config.hardKeyboardHidden) {
				mKeyboardHidden = config.hardKeyboardHidden;
				isUpdateKeyboard = true;
			}
			if (mFontScale != config.fontScale) {
				mFontScale = config.fontScale;
				isUpdateText = true;
			}
			// Fixed order when several fields change together: onCancel2 for orientation, onFinish
			// for the hard keyboard, onRetry for font scale.
			if (isResetTimer) {
				mCurrentState.onCancel2();
				startNoOperationTimer();
			}
			if (isUpdateKeyboard) {
				mCurrentState.onFinish();
			}
			if (isUpdateText) {
				mCurrentState.onRetry();
			}
		}
	}

	/**
	 * アプリ初回起動.
	 * @param savedInstanceState バンドルデータ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.warning(LOG_TAG, "onCreate() start");
		super.onCreate(savedInstanceState);

		ReaderService.sendActivityToService(this);

		// Kept so that ThreadExceptionHandler can tell a main-thread crash (kill the process) from
		// a worker crash (show a dialog).
		mMainThreadId = Thread.currentThread().getId();
		DebugLog.warning(LOG_TAG,
				"Thread.currentThread() =" + mMainThreadId);

		// 初期化
		Configuration config = getResources().getConfiguration();
		mOrientation = config.orientation;
		mKeyboardHidden = config.hardKeyboardHidden;
		mFontScale = config.fontScale;

		Resources r = getResources();
		mViewFinderWidth = (int) r
				.getDimension(R.dimen.reader_finder_width_land);
		mViewFinderHeight = (int) r
				.getDimension(R.dimen.reader_finder_height_land);

		// ハンドラ生成
		Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());

		// Only with enough battery is the orientation listener created and the finder started,
		// which makes mStateFinder non-null before fadeCameraSurface. Otherwise the listener stays
		// null and the low-battery dialog ends the activity.
		Intent intent2 = installBatteryReceiver();
		if (isBatteryAvailable(intent2)) {
			mOrientationListener = createOrientationListener();
			// カメラ起動
			changeState(STATE_FINDER);
			mStateFinder.fadeCameraSurface();
			if (isActionBar) {
				changeActionBar(true);
			} else {
				changeActionBar(false);
			}
		} else {
			showLowBatteryDialog(mCommonFinishPositiveListener,
					mCommonFinishCancelListener);
		}
		DebugLog.warning(LOG_TAG, "onCreate() end");
	}

	/**
	 * オプションメニュー生成.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"onCreateOptionsMenu");
		// changeActionBarMenu does nothing until the menu is captured here, so earlier calls from
		// changeState have no effect on the menu.
		mOptionsMenu = menu;
		changeActionBarMenu(true);
		result = true;
		return result;
	}

	/**
	 * アプリ破棄.
	 */
	@Override
	protected void onDestroy() {
		DebugLog.warning(LOG_TAG, "onDestroy()");
		super.onDestroy();

		// The state receives its onStop hook, the dialog is dismissed, and the shared teardown
		// runs before the states and listener are dropped.
		if (mCurrentState != null) {
			mCurrentState.onStop();
		}
		if (mDialog != null && ((Dialog) mDialog).isShowing()) {
			DebugLog.warning(LOG_TAG,
					"onDestroy() Dialog.dismiss()");

			mDialog.dismiss();
			mDialog = null;
		}

		clearAppState();
		mStateFinder = null;
		mStateResult = null;
		mStatePreview = null;
		mOrientationListener = null;
	}

	/**
	 * キーダウンイベント制御.
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @return キーイベント消費の有無を示すbool
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		DebugLog.warning(LOG_TAG,
				"onKeyDown");

		// MENU followed by H while MENU is still down sets mMenuButtonUpEx, which lets onKeyUp
		// deliver the H release even when H is not the tracked key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			mIsMenuKey = true;
			break;
		case KeyEvent.KEYCODE_H:
			if (mIsMenuKey) {
				mMenuButtonUpEx = true;
			}
			break;
		default:
			break;
		}

		result = false;
		// The first key-down becomes the tracked key, and other keys are ignored until it is
		// released. FOCUS followed by CAMERA hands tracking to CAMERA and resets the repeat count,
		// so the camera press is counted from 0.
		if (mLastKeyCode == -1) {
			mLastKeyCode = keyCode;
		} else if (mLastKeyCode == KeyEvent.KEYCODE_FOCUS
				&& keyCode == KeyEvent.KEYCODE_CAMERA) {
			mLastKeyCode = keyCode;
			mKeyRepeatCount = -1;
		}

		if (mCurrentState != null && keyCode == mLastKeyCode) {
			int keyRepeatCount = event.getRepeatCount();

			// A repeat count is accepted only if it is exactly one more than the last one. From
			// -1, the first down (0) goes to the state's onKeyDown; a held repeat 1 then becomes 1
			// and goes to the state's onKeyUp hook. Gaps in the count are not forwarded.
			if (keyRepeatCount == mKeyRepeatCount + 1) {
				mKeyRepeatCount = keyRepeatCount;
			}

			if (mKeyRepeatCount == 0) {
				result = mCurrentState.onKeyDown(keyCode, event);
			} else if (mKeyRepeatCount > 0) {
				result = mCurrentState.onKeyUp(keyCode, event);
			}
		}

		// Camera and menu key-downs are always consumed, whatever the state returned.
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_MENU:
			result = true;
			break;
		}

		return result;
	}

	/**
	 * キーアップイベント制御.
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @return キーイベント消費の有無を示すbool
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"onKeyUp");

		if (mCurrentState != null) {
			boolean isMenuHKey = keyCode == KeyEvent.KEYCODE_H && mMenuButtonUpEx;
			boolean isCanceled = false;
			boolean isConsumed = keyCode == mLastKeyCode ? true : false;

			// A canceled release (for example when focus changes mid-press) is never forwarded.
			if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
				isCanceled = true;
			}

			if ((isConsumed || isMenuHKey) && !isCanceled) {
				// A release with count 0, meaning no repeats, goes to the state's onKeyLongPress;
				// a release after repeats goes to onKeyMultiple.
				if (mKeyRepeatCount == 0) {
					result = mCurrentState.onKeyLongPress(keyCode, event);
				} else if (mKeyRepeatCount > 0) {
					result = mCurrentState.onKeyMultiple(keyCode, event);
				}
			}
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			mIsMenuKey = false;
			mMenuButtonUpEx = false;
			break;
		default:
			break;
		}
		// Releasing the tracked key frees tracking so the next key-down starts fresh.
		if (keyCode == mLastKeyCode) {
			resetKeyState();
		}

		return result;
	}

	/**
	 * 低メモリ処理.
	 */
	@Override
	public void onLowMemory() {
		DebugLog.debug(LOG_TAG,
				"onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		DebugLog.warning(LOG_TAG,
				"onMultiWindowModeChanged = " + isInMultiWindowMode);

		// Entering or leaving multi-window recomputes the preview size and re-lays out the
		// surface, the same pair that onResume runs.
		mCameraInterface.setCameraParameters(Integer.MAX_VALUE);
		setSurface();
	}

	/**
	 * オプションイベント制御.
	 * @param item メニューアイテム
	 * @return 選択結果
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"onOptionsItemSelected");

		// Every menu item, including the single item that changeActionBarMenu adds, is handled as
		// the state's back action.
		mCurrentState.onBack();

		result = true;
		return result;
	}

	/**
	 * アプリ一時停止.
	 */
	@Override
	protected void onPause() {
		DebugLog.warning(LOG_TAG, "onPause()");
		super.onPause();

		// Read by message 1, so a camera that finishes opening after the pause is released instead
		// of starting a preview.
		mAppConditionPaused = true;

		// The fatal dialog is dismissed but still referenced, so onResume can show it again.
		if (mIsFatalError && mDialog != null) {
			mDialog.dismiss();
		}

		if (mCurrentState != null) {
			// The state receives its onStart hook when the activity pauses. Timers stop before
			// clearAppState releases the camera and receivers.
			mCurrentState.onStart();
		}
		// 無操作タイマー停止
		stopNoOperationTimer();

		// 温度上昇アラームタイマー停止
		stopOverLimittempAlarm();

		clearAppState();
		updateResultStateFocus(false);

		DebugLog.warning(LOG_TAG, "onPause()   end");
	}

	/**
	 * アプリリスタート.
	 */
	@Override
	protected void onRestart() {
		DebugLog.warning(LOG_TAG, "onRestart()");
		super.onRestart();
	}

	/**
	 * インスタンス復元処理.
	 * @param savedInstanceState バンドルデータ
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.warning(LOG_TAG,
				" onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);

		// Reads the same keys that onSaveInstanceState writes. When light limitation is on, the
		// flash is forced off whatever mode was saved.
		mCameraSettings.setExposureCompensation(savedInstanceState
				.getInt("exposure"));
		String flashMode = savedInstanceState.getString("flash");
		mCameraSettings.setFocusMode(savedInstanceState.getString("focus"));
		getCameraController().setLightLimitation(
				savedInstanceState.getBoolean("lightLimitation"));
		if (getCameraController().isLightLimitation()) {
			DebugLog.warning(LOG_TAG,
					" onRestoreInstanceState set flash off");
			mCameraSettings
					.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} else {
			DebugLog.warning(LOG_TAG,
					" onRestoreInstanceState set flash " + flashMode);
			mCameraSettings.setFlashMode(flashMode);
		}
		mCameraSettings.setAntibanding(savedInstanceState
				.getString("flicker"));
	}

	/**
	 * アプリレジューム.
	 */
	@Override
	protected void onResume() {
		DebugLog.warning(LOG_TAG, "onResume()");
		super.onResume();

		// The clear and pause flags are reset first so timers and the orientation listener may run
		// again. With missing permissions, checkPermissions has already launched the permission
		// screen and this activity finishes.
		mAppConditionCleared = false;
		mAppConditionPaused = false;
		if (!checkPermissions()) {
			DebugLog.error(LOG_TAG, "onResume: Missing critical permissions.");
			closeReader();
			return;
		}

		Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());

		// WINDOWフラグセット
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startNoOperationTimer();

		mKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
		mFontScale = getResources().getConfiguration().fontScale;

		// After a fatal error the dialog hidden by onPause is shown again and the camera is not
		// reopened.
		if (mIsFatalError) {
			DebugLog.verbose(LOG_TAG,
					"return onResume() mIsFatalError!!");
			if (mDialog != null) {
				((Dialog) mDialog).show();
			}
		} else if (mCurrentState == null) {
			DebugLog.verbose(LOG_TAG,
					"return onResume()");
			return;
		} else {

			// With the screen off nothing is restarted. Otherwise the camera start is posted as
			// message 3 with a 100 ms delay rather than run inline, and the receivers removed by
			// clearAppState are registered again.
			if (isScreenOn()) {

				// カメラ起動(スレッド)
				if (!mCameraInterface.isCameraOpened()) {

					DebugLog.warning(LOG_TAG,
							"resume startCamera ");

					// カメラ起動要求
					mHandler.sendEmptyMessageDelayed(3, CAMERA_START_TIMER);

				}

				// ブロードキャストレシーバーの登録
				if (!mIntentFilterRegistered) {
					installBatteryReceiver();
				}

				// SDカードの場合のみ
				if (mCanUseSDCard && !mSdFilterRegistered) {
					installSdReceiver();
				}

				// The state is notified through its onDestroy hook on every resume that gets this
				// far; then the preview size and surface layout are refreshed.
				mCurrentState.onDestroy();

				if (mCurrentState == mStateResult) {
					updateResultStateFocus(true);
				}
				mCameraInterface.setCameraParameters(Integer.MAX_VALUE);
				setSurface();
				DebugLog.warning(LOG_TAG, "onResume() end");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.warning(LOG_TAG,
				"onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// These keys are read back by onRestoreInstanceState. clearAppState then releases the
		// camera and receivers, so they are set up again on the next resume.
		outState.putInt("exposure", mCameraSettings.getExposureValue());
		outState.putString("flash", mCameraSettings.getFlashMode());
		outState.putString("focus", mCameraSettings.getFocusMode());
		outState.putBoolean("lightLimitation", getCameraController()
				.isLightLimitation());
		outState.putString("flicker", mCameraSettings.getAntibanding());

		clearAppState();

		DebugLog.warning(LOG_TAG,
				"onSaveInstanceState end");
	}

	@Override
	public boolean onSearchRequested() {
		DebugLog.warning(LOG_TAG,
				"onSearchRequested");
		return super.onSearchRequested();
	}

	/**
	 * アプリスタート.
	 */
	@Override
	protected void onStart() {
		DebugLog.warning(LOG_TAG, "onStart()");
		super.onStart();
	}

	/**
	 * アプリストップ.
	 */
	@Override
	protected void onStop() {
		DebugLog.warning(LOG_TAG, "onStop()");
		super.onStop();
	}

	/**
	 * タッチイベント制御.
	 * @param event タッチイベント
	 * @return 選択結果
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		DebugLog.warning(LOG_TAG,
				"onTouchEvent");

		if (mCurrentState == null) {
			result = false;
		} else {
			mCurrentState.onTouchEvent(event);
			result = super.onTouchEvent(event);
		}

		return result;
	}

	/**
	 * ウィンドウフォーカス変更処理.
	 * @param hasFocus フォーカス状態
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		DebugLog.warning(LOG_TAG,
				"onWindowFocusChanged = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (mCurrentState != null) {
			mCurrentState.onPreviewChanged(hasFocus);
		}
		if (hasFocus && getPopupDialog() != null) {
			DebugLog.warning(LOG_TAG, "restore Popup");
			getPopupDialog().show();
			setPopupDialog(null);
		}

		// イベント処理を初期化
		mIsMenuKey = false;
		mMenuButtonUpEx = false;
		resetKeyState();
	}

	/* Permissions at API letvel 23*/
	private final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS
	};

	/**
	 * 権限チェック.
	 * @return true:チェックOK / false:チェックNG
	 */
	private boolean checkPermissions() {
		boolean result = false;
		// Before Android M the permissions are granted at install time, so the check passes.
		// Otherwise any denied permission makes this activity's own launch intent be retargeted to
		// PermissionsActivity with a CallActivity extra, and false is returned.
		if (!needsRuntimePermissions()) {
			DebugLog.error(LOG_TAG, "not running on M, skipping permission checks");
			result = true;
		} else {
			int permissionCount = 0;
			for (int i = 0; i < REQUIRED_PERMISSIONS.length; ++ i) {
				if (checkSelfPermission(REQUIRED_PERMISSIONS[i]) !=
						PackageManager.PERMISSION_GRANTED) {
					++ permissionCount;
				}
			}
			if (permissionCount == 0) {
				result = true;
			} else {
				Intent intent = getIntent();
				intent.setClass(this, PermissionsActivity.class);
				intent.putExtra("CallActivity", "BusinessCard");
				startActivity(intent);
			}
		}
		return result;
	}

	private boolean needsRuntimePermissions() {
		// The codename check also treats the M preview build as needing runtime permissions.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
				("MNC").equals(Build.VERSION.CODENAME);
	}

	/**
	 * 結果更新時フォーカス更新 (処理なし)
	 * 
	 * @param hasFocus
	 *            フォーカス状態
	 */
	private void updateResultStateFocus(boolean hasFocus) {

	}

	public void setSurface() {
		DebugLog.warning(LOG_TAG,
				"setSurface");

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_monitor);
		// The surface view is resized for the current orientation, and its resulting layout size
		// becomes the finder size until surfaceChanged reports the real one.
		ReaderCamera.adjustSurfaceViewSize(mSurfaceView, mOrientation, this);

		mViewFinderWidth = mSurfaceView.getLayoutParams().width;
		mViewFinderHeight = mSurfaceView.getLayoutParams().height;
		DebugLog.warning(LOG_TAG,
				"mViewFinderWidth = " + mViewFinderWidth);
		DebugLog.warning(LOG_TAG,
				"mViewFinderHeight = " + mViewFinderHeight);

		SurfaceHolder holder = mSurfaceView.getHolder();
		if (holder != null) {
			holder.addCallback(this);
			DebugLog.warning(LOG_TAG,
					"holder = " + holder);
		}
	}

	/**
	 * アクションバーモード切替
	 * 
	 * @param find
	 *            true:検索 / false:結果
	 */
	private void changeActionBar(boolean find) {
		DebugLog.warning(LOG_TAG,
				"changeActionBar : " + find);
		// Every branch hides the action bar; changeWindowMode is what shows it in the result
		// state.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isActionBar == false) {
				actionBar.hide();
			} else {
				if (find) {
					actionBar.hide();
				} else {
					actionBar.hide();
				}
			}
		}
	}

	/**
	 * アクションバー・メニュー切替
	 * 
	 * @param find
	 *            true:検索 / false:結果
	 */
	private void changeActionBarMenu(boolean find) {
		DebugLog.warning(LOG_TAG,
				"changeActionBarMenu : " + find);

		if (getActionBar() != null) {
			if (isActionBar == true) {
				if (mOptionsMenu != null) {
					// The menu is rebuilt from scratch each time. In find mode it holds one item
					// always shown in the bar with the overflow icon; otherwise it is empty.
					mOptionsMenu.clear();
					if (find) {
						MenuItem menu = mOptionsMenu
								.add(R.string.reader_label_menu_title);
						menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menu.setIcon(R.drawable.ic_menu_moreoverflow_material);
					}
				}
			}
		}
	}

	public boolean isLightBackground() {
		return isColorHight;
	}

	/**
	 * ウィンドウモード切替
	 * 
	 * @param result
	 *            結果 true:ライン消す / false:ライン付ける
	 */
	private void changeWindowMode(boolean result) {
		Window window = getWindow();
		if (window != null) {
			// Result mode leaves fullscreen and shows the action bar; finder mode goes fullscreen
			// and hides it. The background drawable is swapped only in the high-contrast color
			// variant.
			if (result == true) {
				// ライン消し&結果有効化
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				if (isColorHight == true) {
					window.setBackgroundDrawableResource(R.drawable.reader_light_bg);
				}
				getActionBar().setTitle(R.string.reader_label_result);
				getActionBar().setDisplayShowHomeEnabled(false);
				getActionBar().show();
				
			} else {
				// ライン付け&結果ハイド
				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				if (isColorHight == true) {
					window.setBackgroundDrawableResource(R.drawable.reader_black_bg);
				}
				getActionBar().hide();
				
			}
		}
	}

	public boolean isMenuKeyUpPending() {
		return mMenuButtonUpEx;
	}

	public Dialog getPopupDialog() {
		return mPopupDialog;
	}

	/**
	 * タイマー起動
	 */
	public void startNoOperationTimer() {
		DebugLog.warning(LOG_TAG, "@@@  startNoOperationTimer  @@@");

		// Removing the pending message before posting keeps only one timeout armed. Each
		// interaction pushes it to 180000 ms (3 minutes) from now, and none is armed after
		// clearAppState.
		if (!mAppConditionCleared) {
			// 無操作通知
			mHandler.removeMessages(2);
			mHandler.sendEmptyMessageDelayed(2,
					NO_OPERATION_TIMER);
		}
	}

	/**
	 * サーフェス変更
	 * 
	 * @param holder
	 * @param format
	 * @param width
	 * @param height
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DebugLog.warning(LOG_TAG,
				"surfaceChanged start");

		// ホルダーセット
		if (holder != null) {
			// The holder and real surface size are recorded first, since the preview is started
			// with this holder.
			mSurfaceHolder = holder;
			mViewFinderWidth = width;
			mViewFinderHeight = height;

			// If the camera thread is still opening, wait for it so that the preview is never
			// started on a camera that is not yet open. A failed wait takes the same A0 path as in
			// startCameraThread.
			if (mCameraThread != null) {
				if (mCameraThread.isAlive()) {
					// カメラ起動スレッドを待つ
					try {
						mCameraThread.join();
						DebugLog.warning(LOG_TAG,
								"startPreview on join");
					} catch (InterruptedException e) {
						DebugLog.verbose(LOG_TAG,
								"mStartCameraThread : " + e.toString());
						showInternalErrorDialog("A0",
								0, 0);
						if (mCameraInterface != null) {
							mCameraInterface.releaseCamera();
						}
						mCurrentState = null;
						return;
					} catch (Exception e) {
						DebugLog.verbose(LOG_TAG,
								"Exception : " + e.toString());
						showInternalErrorDialog("A0",
								0, 0);
						if (mCameraInterface != null) {
							mCameraInterface.releaseCamera();
						}
						mCurrentState = null;
						return;
					}
				}
			}

			// The preview is not restarted while the finder is capturing, so a surface change
			// mid-capture does not disturb it.
			if (mStateFinder != null && !mStateFinder.isCapturing()) {
				mCameraInterface.startCameraPreview(holder);
				DebugLog.warning(LOG_TAG,
						"startPreview on surfaceChanged");
			}
		}
		DebugLog.warning(LOG_TAG,
				"surfaceChanged end");
	}

	/**
	 * サーフェス作成
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DebugLog.warning(LOG_TAG,
				"surfaceCreated start");

		// A new surface means the finder's icons are reset; before the finder exists this only
		// logs.
		if (mStateFinder != null) {
			mStateFinder.resetIcons();
		} else {
			DebugLog.warning(LOG_TAG,
					"setOnSurfaceView mStateFinder is null");
		}

	}

	/**
	 * サーフェス破棄
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLog.warning(LOG_TAG,
				"surfaceDestroyed start");

		// カメラビューをリリース
		mCameraInterface.stopCameraPreview();

		mSurfaceHolder = null;
		mSurfaceView = null;
	}

	/**
	 * タイマーが動かないように調整
	 */
	public void stopNoOperationTimer() {
		DebugLog.warning(LOG_TAG,
				"stopNoOperationTimer");

		mHandler.removeMessages(2);
	}

	/**
	 * 温度上昇タイマー起動
	 */
	public void startOverLimittempAlarm() {
		DebugLog.warning(LOG_TAG, "@@@  startOverLimittempAlarm  @@@");

		// Uses message 4, which MessageHandler turns into the high-temperature dialog; the
		// previous pending alarm is removed so only one is armed, 60000 ms (1 minute) after the
		// last alarm broadcast.
		if (!mAppConditionCleared) {
			mHandler.removeMessages(MSG_OVER_LIMITTEMP_ALARM);
			mHandler.sendEmptyMessageDelayed(MSG_OVER_LIMITTEMP_ALARM,
					OVERLIMITTEMP_ALARM_TIMER);
		}
	}

	/**
	 * 温度上昇タイマー停止
	 */
	public void stopOverLimittempAlarm() {
		DebugLog.warning(LOG_TAG,
				"stopOverLimittempAlarm");

		mHandler.removeMessages(MSG_OVER_LIMITTEMP_ALARM);
	}

	public int getOrientation() {
		return mOrientation;
	}

	public boolean isSuspended() {
		return mSuspended;
	}

	public int getKeyboardState() {
		// Without navigation keys the value is always 2; otherwise it is the last recorded
		// hardKeyboardHidden.
		int result = 2;
		if (hasNavigationKeys()) {
			result = mKeyboardHidden;
		}
		return result;
	}

	/**
	 * キー設定を初期化.
	 */
	public void resetKeyState() {
		mLastKeyCode = -1;
		mKeyRepeatCount = -1;
	}

	/**
	 * SD状態切替
	 * 
	 * @param sdState SD状態
	 */
	private void changeSdState(int sdState) {
		DebugLog.warning(LOG_TAG,
				"sdChangeState " + "mCurrentSdState=" + mSdState + " sdState="
						+ sdState);

		boolean checkSdState = true;

		// Repeats are dropped: starting from 0, an unmount (1) is forwarded and stored, a second
		// unmount is dropped, and a mount (2) is forwarded. An unmount is also dropped while the
		// stored value is CHECK_SDCARD_REMOVED.
		if (mSdState == sdState) {
			checkSdState = false;
		} else if (mSdState == CHECK_SDCARD_REMOVED
				&& sdState == 1) {
			checkSdState = false;
		}

		if (checkSdState) {
			mSdState = sdState;
			if (mCurrentState != null) {
				mCurrentState.onErrorCode(sdState);
			}
		}
	}

	/**
	 * Installed as the default handler for every thread. A main-thread crash kills the process
	 * after teardown; a worker crash posts message 0 with the error code from CameraErrorCodes, so
	 * the dialog is built on the main thread. Either way the camera thread reference is cleared.
	 */
	private class ThreadExceptionHandler implements
	Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			HalfWidthKanaConverter.logStackTrace(LOG_TAG, ex);

			DebugLog.verbose(LOG_TAG, "Thread.currentThread() ="
					+ Thread.currentThread().getId());
			DebugLog.verbose(LOG_TAG,
					"camera fatal error uncaughtException =" + ex.getMessage());
			DebugLog.verbose(LOG_TAG,
					"thread ID = " + thread.getId());

			mIsFatalError = true;

			if (thread.getId() == mMainThreadId) {
				DebugLog.verbose(LOG_TAG, "MainThread Die!!");
				killProcess();
			} else {
				DebugLog.verbose(LOG_TAG, "worker thread Die!!");
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = CameraErrorCodes.toErrorCode(ex);
				mHandler.sendMessage(msg);
			}
			mCameraThread = null;
		}
	}

	/**
	 * Created during construction on the main thread, so every message runs there. The cases are 0
	 * fatal error, 1 camera opened, 2 no-operation timeout, 3 start camera and 4 temperature
	 * alarm.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DebugLog.warning(LOG_TAG,
					"handleMessage():msg[" + msg.what + "]");

			switch (msg.what) {
			case 0:
				DebugLog.warning(LOG_TAG,
						"MSG_CAMERA_FATAL_ERROR");

				// 致命的エラー発生時
				showInternalErrorDialog("C0", msg.arg1,
						0);

				// If a dialog was already showing, showInternalErrorDialog leaves the state alone,
				// so the state is notified and detached here instead.
				if (mCurrentState != null) {
					mCurrentState.onFocus();
					mCurrentState = null;
				}

				break;

			case 1:
				DebugLog.warning(LOG_TAG,
						"MSG_CAMERA_START_FINISHED");

				// The thread reference is cleared first so that a later resume can start a new
				// thread. If the activity paused while the camera was opening, the camera is
				// released instead of starting a preview on a surface that may be gone.
				mCameraThread = null;
				if (mAppConditionPaused) {
					DebugLog.warning(LOG_TAG,
							"MSG_CAMERA_START_FINISHED startCamera is inturrupted");
					mCameraInterface.releaseCamera();
				} else {
					mCameraInterface.startCameraPreview(mSurfaceHolder);
				}
				break;

			case 2:
				DebugLog.warning(LOG_TAG,
						"MSG_NO_OPERATON");
				// タイムアウト処理

				if (mCurrentState != null) {
					// After 3 minutes without input the state handles the timeout; with no state
					// left the reader closes.
					mCurrentState.onCaptureDone();
				} else {
					closeReader();
				}
				break;

			case 3:
				// カメラ起動
				startCameraThread();
				break;

			case 4:
				DebugLog.warning(LOG_TAG,
						"MSG_OVER_LIMITTEMP_ALARM");
				// 温度上昇時処理
				showOverLimittempAlarmDialog(mCommonFinishPositiveListener,
						mCommonFinishCancelListener);
				if (mCurrentState != null) {
					mCurrentState.onFocus();
					mCurrentState = null;
				}
				break;
			}
		}

	}

	/**
	 * 温度上昇時アラームダイアログ表示.
	 * @param listener リスナー
	 * @param cancelListener キャンセルリスナー
	 */

	private void showOverLimittempAlarmDialog(
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		DebugLog.warning(LOG_TAG,
				"showOverLimittempAlarmDialog()");

		// Sets the fatal flag even when another dialog is already showing, so the camera is not
		// reopened on the next resume.
		mIsFatalError = true;
		if (mDialog == null) {
			mDialog = DialogHelper
					.showNoteDialog2(
							mContext,
							R.string.reader_msg_finish_camera_because_of_high_temperature,
							true, mPopupOnKeyListener, listener, cancelListener);
		}
	}

}
