/*
 * Runs the preview step of the text reader. After a capture it decodes the stored JPEG from
 * ReadOutData and shows it under a PreviewRectangle. The user picks a text line with the arrow
 * buttons, D-pad keys or the soft key guide, then starts recognition. initializeState must run
 * first, because it wires the views, the listeners and the ReadOutData reference that showScreen,
 * the key handler and startRecognizeText all use. startRecognizeText hands the chosen line index
 * and line count to the host and requests camera action 6, while Back, the error dialog and
 * onResume request action 0 to return to the finder. The stopped flag is set on camera error or
 * low battery and cleared by initializeState, and while set it blocks the soft keys from being
 * redisplayed.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;
import jp.co.welrirel.android.readercamera.ui.SoftKeyManager;

/**
 * プレビュー状態クラスです
 */
public class PreviewScreenState implements ReaderState {

	/** 初期値 */
	private final int initialCode = 0;

	/** Activity */
	private TextStateHost activity = null;

	/** 読み取り情報保持クラス */
	private ReadOutData readOutData = null;

	/** プレビュー範囲表示クラス */
	private PreviewRectangle rectangle = null;

	/** プレビュー用画像 */
	private ImageView previewImage = null;

	/** ボタン */
	private ImageButton readerButton = null;

	/** ソフトキーガイド */
	private SoftKeyManager softKeyGuide = null;

	/** ソフトキーガイド表示状態 */
	private boolean softKeyVisible = false;

	/** ソフトキーガイド用ハンドラ */
	private final Handler finderHandler = new FinderHandler();

	/** 中断フラグ */
	private boolean stopped = false;

	/** エラーダイアログ */
	private AlertDialog errorDialog = null;

	/** エラーダイアログ：「ＯＫ」ボタン押下イベント */
	private DialogInterface.OnClickListener errorDialogOkListener = new DialogInterface.OnClickListener() {
		// Confirming the read-failure dialog reports user activity to the host and closes the
		// dialog, so that showErrorDialog can build a new one later, then returns to the finder.
		@Override
		public void onClick(DialogInterface dialogIf, int which) {
			DebugLog.warning("PreviewScreenState", "mChangeStateToMonitorEvent");
			activity.setNoOperationTimeout();
			dismissErrorDialog();
			changeToFinder();
		}
	};

	/** エラーダイアログ：キャンセルイベント */
	private DialogInterface.OnCancelListener errorDialogCancelListener = new DialogInterface.OnCancelListener() {
		// Cancelling, for example with Back, is routed to the OK listener with which set to 0, so
		// both ways of leaving the dialog reset the camera and go back to the finder.
		@Override
		public void onCancel(DialogInterface dialogIf) {
			DebugLog.warning("PreviewScreenState", "mCancelErrorDialogEvent");
			errorDialogOkListener.onClick(dialogIf, 0);
		}
	};

	/** 矢印ボタン：上/右 押下イベント */
	private View.OnClickListener arrowUpRightListener = new View.OnClickListener() {
		// Picks a line move from two host values: moveDirection (handled for 0 to 7) and the
		// rectangle direction (0 to 3), which is refreshed just before it is read. Pairs of
		// moveDirection values share one table. For example, moveDirection 0 with rectangle
		// direction 0 calls moveToPrevious, while moveDirection 2 with the same rectangle
		// direction calls moveToNext. Values outside these ranges move nothing.
		@Override
		public void onClick(View v) {
			DebugLog.warning("PreviewScreenState", "mArrowUpOrRightOnClickListener");
			activity.setNoOperationTimeout();
			int moveDirection = activity.getMoveDirection();
			int showRectDirection = activity.getRotation();
			switch (moveDirection) {
			case 0:
			case 4:
				switch (showRectDirection) {
				case 0:
					rectangle.moveToPrevious();
					break;
				case 1:
					rectangle.moveToNext();
					break;
				case 2:
					rectangle.moveToNext();
					break;
				case 3:
					rectangle.moveToPrevious();
					break;
				default:
					break;
				}
				break;
			case 1:
			case 3:
				switch (showRectDirection) {
				case 0:
				case 1:
					rectangle.moveToNext();
					break;
				case 2:
				case 3:
					rectangle.moveToPrevious();
					break;
				default:
					break;
				}
				break;
			case 2:
			case 6:
				switch (showRectDirection) {
				case 0:
					rectangle.moveToNext();
					break;
				case 1:
					rectangle.moveToPrevious();
					break;
				case 2:
					rectangle.moveToPrevious();
					break;
				case 3:
					rectangle.moveToNext();
					break;
				default:
					break;
				}
				break;
			case 5:
			case 7:
				switch (showRectDirection) {
				case 0:
				case 1:
					rectangle.moveToPrevious();
					break;
				case 2:
				case 3:
					rectangle.moveToNext();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/** 矢印ボタン：下/左 押下イベント */
	private View.OnClickListener arrowDownLeftListener = new View.OnClickListener() {
		// Mirror of the up/right listener: for every pair of moveDirection and rectangle direction
		// it makes the opposite move. So moveDirection 0 with rectangle direction 0 goes to the
		// next line here but to the previous line there; keep both tables in step when changing
		// either.
		@Override
		public void onClick(View v) {
			DebugLog.warning("PreviewScreenState", "mArrowDownOrLeftOnClickListener");

			activity.setNoOperationTimeout();
			int moveDirection = activity.getMoveDirection();
			int showRectDirection = activity.getRotation();

			switch (moveDirection) {
			case 0:
			case 4:
				switch (showRectDirection) {
				case 0:
					rectangle.moveToNext();
					break;
				case 1:
					rectangle.moveToPrevious();
					break;
				case 2:
					rectangle.moveToPrevious();
					break;
				case 3:
					rectangle.moveToNext();
					break;
				default:
					break;
				}
				break;
			case 1:
			case 3:
				switch (showRectDirection) {
				case 0:
				case 1:
					rectangle.moveToPrevious();
					break;
				case 2:
				case 3:
					rectangle.moveToNext();
					break;
				default:
					break;
				}
				break;
			case 2:
			case 6:
				switch (showRectDirection) {
				case 0:
					rectangle.moveToPrevious();
					break;
				case 1:
					rectangle.moveToNext();
					break;
				case 2:
					rectangle.moveToNext();
					break;
				case 3:
					rectangle.moveToPrevious();
					break;
				default:
					break;
				}
				break;
			case 5:
			case 7:
				switch (showRectDirection) {
				case 0:
				case 1:
					rectangle.moveToNext();
					break;
				case 2:
				case 3:
					rectangle.moveToPrevious();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ソフトキーガイド：[○(読み取り)]キー 押下イベント
	 */
	private View.OnClickListener softKeyCenterListener = new View.OnClickListener() {
		// Shared by the centre soft key, the on-screen reader button and the handler message for
		// softkey_center. It starts recognition in mode 0 with camera flag 1 on the line currently
		// under the rectangle.
		@Override
		public void onClick(View v) {
			DebugLog.warning("PreviewScreenState", "mSoftGuideKey1OnClickListener");
			activity.setNoOperationTimeout();
			startRecognizeText(0, 1);
		}
	};

	/**
	 * コンストラクタ(Activityへの参照を持たせる)
	 * @param activity    親Activity
	 */
	public PreviewScreenState(TextStateHost activity) {
		this.activity = activity;
	}

	/**
	 * ダイアログ表示(エラー用ダイアログ)
	 * 読み取りに失敗した場合に、エラーメッセージを表示します
	 */
	private void showErrorDialog() {
		// Builds the read-failure dialog only when no dialog is held, so repeated calls show a
		// single dialog. The instance is kept until dismissErrorDialog clears the field.
		DebugLog.warning(getClass().getSimpleName(), "showErrorDialog");

		if (errorDialog == null) {
			errorDialog = DialogHelper.showErrorDialog2((Context)activity
					,activity.getString(R.string.reader_msg_reading_failure)
					,true
					,activity.getDialogOnKeyListener()
					,errorDialogOkListener
					,errorDialogCancelListener);
		}
	}

	/**
	 * ダイアログ破棄
	 */
	private void dismissErrorDialog() {
		DebugLog.warning(getClass().getSimpleName(), "dismissErrorDialog:"
				+ errorDialog);
		// The null check makes dismissal idempotent, since onPause, onStop, clearStateParts and
		// the error callbacks may each call it in turn.
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	/**
	 * ファインダに遷移
	 */
	private void changeToFinder() {
		DebugLog.warning(getClass().getSimpleName(), "changeToFinder");

		// Resets camera state, then asks the host for action 0 with flag 1, the same request
		// onResume makes. The preview's soft keys are removed so they do not stay up on the
		// finder.
		activity.resetKeyState();
		activity.changeState(0, 1);

		if (softKeyGuide != null) {
			softKeyGuide.removeSoftKey();
		}
	}

	/**
	 * 解析処理開始
	 * @param recognizeMode 認識モード(0～4)
	 * @param flags カメラAPIスタートアクションの指定
	 */
	public void startRecognizeText(int recognizeMode, int flags) {
		DebugLog.warning(getClass().getSimpleName(), "startRecognizeText start");

		// Does nothing when the host has been released or a recognition run is already executing,
		// so a second Enter press during recognition cannot start another run.
		if (activity == null
				|| (activity.getCameraManager() != null
				&& activity.getCameraManager().isRecognitionExecute()))
		{
			return;
		}

		int selectedLineIndex = rectangle
				.getLineIndex();
		int readoutdata_linenum = readOutData
				.getTextLineNum();

		// Accepts only recognition modes 0 to 4 and a non-negative line index; otherwise nothing
		// is sent to the host and the soft keys stay shown.
		if ((recognizeMode < 0 || 4 < recognizeMode)
				|| !(selectedLineIndex >= 0)){
			return;
		}

		// 認識モードから認識を開始する
		activity.setRecognizeMode(recognizeMode);
		DebugLog.warning(getClass().getSimpleName(),
				"recogniizeMode:" + recognizeMode);
		DebugLog.warning(getClass().getSimpleName(),
				"RecognitionLineIndex:" + selectedLineIndex);
		DebugLog.warning(getClass().getSimpleName(),
				"RecognitionLineNum:" + readoutdata_linenum);
		// The line index from the rectangle and the line count from ReadOutData are stored on the
		// host before camera action 6 is requested with the caller's flags. A rectangle on index 2
		// of 5 lines passes 2 and 5.
		activity.setRecognitionLineIndex(selectedLineIndex);
		activity.setRecognitionLineNum(readoutdata_linenum);
		activity.changeState(6,flags);
		if (softKeyGuide != null) {
			softKeyGuide.removeSoftKey();
		}
		DebugLog.warning(getClass().getSimpleName(), "startRecognizeText end");
	}

	@Override
	public void initializeState() {
		DebugLog.warning(getClass().getSimpleName(), "initializeState start");
		if (activity == null) {
			return;
		}

		// The ReadOutData reference comes from the host here, so showScreen, onResume and
		// startRecognizeText depend on initializeState having run.
		this.readOutData = activity.getTextData();

		this.activity.findViewById(R.id.upIcon).setOnClickListener(
				arrowUpRightListener);
		this.activity.findViewById(R.id.downIcon)
				.setOnClickListener(arrowDownLeftListener);
		// Making the arrow icons non-focusable keeps D-pad focus from landing on them; they still
		// react to taps through their click listeners.
		this.activity.findViewById(R.id.upIcon).setFocusable(false);
		this.activity.findViewById(R.id.downIcon).setFocusable(false);
		// The guide posts its key presses to finderHandler, which dispatches them to the arrow and
		// centre listeners.
		softKeyGuide = SoftKeyManager.create(finderHandler, 0);
		if (softKeyGuide != null) {
			softKeyGuide.attachToActivity((Activity) activity, R.id.PreviewScreen);
		}
		rectangle = (PreviewRectangle) this.activity.findViewById(R.id.preview_rectangle);
		if (rectangle != null) {
			// The rectangle and the preview image get the same width and height from the host, so
			// the rectangle lies over the picture at the same scale.
			ViewGroup.LayoutParams layoutParams = rectangle.getLayoutParams();
			layoutParams.width = activity.getPreviewWidth();
			layoutParams.height = activity.getPreviewHeight();
			rectangle.setLayoutParams(layoutParams);
			rectangle.initialize(activity, readOutData);
		}

		previewImage = (ImageView) this.activity.findViewById(R.id.preview_image);
		if (previewImage != null) {
			ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();
			layoutParams.width = activity.getPreviewWidth();
			layoutParams.height = activity.getPreviewHeight();
			previewImage.setLayoutParams(layoutParams);
		}
		if(activity.isPreviewTitleHidden() == true)
        {
			this.activity.findViewById(R.id.preview_title).setVisibility(View.GONE);
        }

		// Clears what an earlier run left behind, so an old dialog reference or stopped flag
		// cannot block showErrorDialog or soft key updates.
		errorDialog = null;
		stopped = false;
		DebugLog.warning(getClass().getSimpleName(), "initializeState end");
	}

	@Override
	public void onStartState(){}

	@Override
	public void clearStateParts() {
		DebugLog.warning(getClass().getSimpleName(), "clearStateParts");
		dismissErrorDialog();
	}

	/**
	 * Drops the references to the host, data, views and listeners, releases the rectangle, then
	 * dismisses any open dialog through clearStateParts. Methods that dereference activity or the
	 * listeners cannot be used afterwards.
	 */
	public void releaseState() {
		DebugLog.warning(getClass().getSimpleName(), "clearStateParts");
		activity = null;
		readOutData = null;
		previewImage = null;
		errorDialogCancelListener = null;
		errorDialogOkListener = null;
		arrowUpRightListener = null;
		arrowDownLeftListener = null;
		softKeyCenterListener = null;

		if (rectangle != null) {
			rectangle.release();
			rectangle = null;
		}

		clearStateParts();
	}

	@Override
	public void showScreen() {
		DebugLog.warning(getClass().getSimpleName(), "showScreen start");

		// A null image, for example after the MemoryFile read failed, shows the failure dialog
		// instead of the preview.
		byte[] data = readOutData.getJpegPictureData();

		if (data == null) {
			DebugLog.warning(getClass().getSimpleName(), "JpegPictureData is null");
			showErrorDialog();
		} else {
			activity.layoutSetVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
			if(activity.isPreviewTitleHidden() == false)
            {
				this.activity.findViewById(R.id.preview_title).setBackgroundColor(Color.TRANSPARENT);
            }
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			previewImage.setImageBitmap(image);
			// The decoded bitmap is both displayed and handed to the host.
			activity.setCapturedBitmap(image);
			setPreviewSoftGuideKey();
			// The first line is 0 when the screen direction recorded at capture is 1, otherwise
			// the last line. With 5 extracted lines and any other direction, the rectangle starts
			// on index 4.
			int INITIALIZE_LINENUM = 0;
			if (activity.getCameraManager().getScreenDirAtTextTakepicture() != 1) {
				INITIALIZE_LINENUM = readOutData.getTextLineNum() - 1;
			}
			rectangle.setFirstCoordinate(INITIALIZE_LINENUM);
		}

		DebugLog.warning(getClass().getSimpleName(), "showScreen end");
	}

	@Override
	public void onResume() {
		DebugLog.warning(getClass().getSimpleName(), "onResume");
		// With restore state 0, an empty string is appended to the recognizing text, which leaves
		// its content unchanged. In every case the host is then asked for finder action 0 with
		// flag 1.
		if (activity.getRecognitionSequence() == 0) {
			readOutData.appendEmptyText();
		}
		// ファインダに遷移
		activity.changeState(0, 1);
		if (softKeyGuide != null) {
			softKeyGuide.removeSoftKey();
		}
	}

	@Override
	public void onPause() {
		// Order: recognition is stopped first, then any open dialog is closed, then camera state
		// is reset.
		activity.cancelRecognition();
		// ダイアログ表示されている場合があるため, ダイアログを破棄する
		dismissErrorDialog();
		activity.resetKeyState();
	}

	@Override
	public void onStop() {
		clearStateParts();
	}

	/**
	 * Handles hardware keys by keyEventAction. Action 2 moves the selected line with the D-pad.
	 * Actions 1 and 4 act on Back (return to finder) and Center/Enter (start recognition). Action
	 * 3 only reports some keys as handled, and 0 does nothing. The result is true only when a key
	 * was consumed, so D-pad moves under action 2 still return false.
	 */
	@Override
	public boolean onHardKeyDown(int keyCode, KeyEvent event, int keyEventAction) {
		boolean result = false;
		DebugLog.warning(getClass().getSimpleName(), "onHardKeyDown() start");
		int moveDirection = activity.getMoveDirection();
		DebugLog.warning(getClass().getSimpleName(), "moveDirection:" + moveDirection);

		switch(keyEventAction) {
		case 2:{
			// 矢印キーで選択行を移動する
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:{
					// Up is handled only for moveDirection 0, 3, 5 and 6; other values leave the
					// rectangle still. Rectangle direction 3 swaps the move: moveDirection 0 with
					// direction 3 goes to the previous line, and with any other direction to the
					// next line.
					switch (moveDirection) {
						case 0:
						case 3:{
							if (activity.getRotation() == 3) {
								rectangle.moveToPrevious();
							} else {
								rectangle.moveToNext();
							}
						}break;

						case 5:
						case 6:{
							if (activity.getRotation() == 3) {
								rectangle.moveToNext();
							} else {
								rectangle.moveToPrevious();
							}
						}break;
					}
				}break;

				case KeyEvent.KEYCODE_DPAD_DOWN:{
					switch (moveDirection) {
						case 0:
						case 3:{
							if (activity.getRotation() == 3) {
								rectangle.moveToNext();
							} else {
								rectangle.moveToPrevious();
							}
						}break;

						case 5:
						case 6:{
							if (activity.getRotation() == 3) {
								rectangle.moveToPrevious();
							} else {
								rectangle.moveToNext();
							}
						}break;
					}
				}break;

				case KeyEvent.KEYCODE_DPAD_LEFT:{
					// Left and Right are handled only for moveDirection 1, 4, 2 and 7, the values
					// Up and Down skip. Rectangle direction 3 again swaps next and previous.
					switch (moveDirection) {
						case 1:
						case 4:{
							if (activity.getRotation() == 3) {
								rectangle.moveToNext();
							} else {
								rectangle.moveToPrevious();
							}
						}break;

						case 2:
						case 7:{
							if (activity.getRotation() == 3) {
								rectangle.moveToPrevious();
							} else {
								rectangle.moveToNext();
							}
						}break;
					}
				}break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:{
					switch (moveDirection) {
						case 1:
						case 4:{
							if (activity.getRotation() == 3) {
								rectangle.moveToPrevious();
							} else {
								rectangle.moveToNext();
							}
						}break;

						case 2:
						case 7:{
							if (activity.getRotation() == 3) {
								rectangle.moveToNext();
							} else {
								rectangle.moveToPrevious();
							}
						}break;
					}
				}break;
			}
		}break;
		
		case 1:{
			switch (keyCode) {
			// ファインダへの遷移
			case KeyEvent.KEYCODE_BACK:{
				changeToFinder();
				result = true;
			} break;
			
			// 解析処理の開始
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:{
				// While the soft key guide is shown, Center and Enter start recognition only if
				// the guide reports the key as pressable. With the guide hidden they always start
				// it.
				if (softKeyVisible && softKeyGuide != null) {
					// ソフトキー表示中の場合
					if (softKeyGuide.checkPressableKey(keyCode, false, event)) {
						startRecognizeText(0,	1);
						result = true; 
			    	}
				} else  {
					startRecognizeText(0,	1);
					result = true; 
				}
			} break;
			
			// その他
			default:{
				DebugLog.warning(getClass()
					.getSimpleName(), "onHardKeyDown() keyCode Nothing");
			} break;
			}
		}break;
		
		// Action 3 starts nothing; it only marks Back, Menu and a pressable Center or Enter as
		// consumed.
		case 3:{
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:{
					result = true;
				}
				break;
			
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:{
					if (softKeyVisible && softKeyGuide != null) {
					// ソフトキー表示中の場合
						if (softKeyGuide.checkPressableKey(keyCode, false, event)) {
							result = true;
						}
					}
				} break;
			}
		}break;
		
		case 0:{
			// 何も処理しない
		}break;

		case 4:{
			switch (keyCode) {
			// ファインダへの遷移
			case KeyEvent.KEYCODE_BACK:{
				changeToFinder();
				result = true;
			} break;

			// 解析処理の開始
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:{
				if (softKeyVisible && softKeyGuide != null) {
					// ソフトキー表示中の場合
					if (softKeyGuide.checkPressableKey(keyCode, false, event)) {
						startRecognizeText(0,	1);
						result = true;
					}
				} else  {
					startRecognizeText(0,	1);
					result = true;
				}
			} break;

			default:
				break;
			}
		}break;
		
		default:{
			DebugLog.warning(getClass()
				.getSimpleName(), "onHardKeyDown() push Nothing");
		}break;
		}

		DebugLog.warning(getClass().getSimpleName(), "onHardKeyDown() end");
		return result;
	}

    /**
     * Sets stopped so that later keyboard changes do not restore the soft keys, closes the dialog,
     * stops recognition and clears all read-out data including the text. onLowBattery runs the
     * same sequence.
     */
    @Override
    public void onFatalError() {
		// 処理中断フラグを立てる
		stopped = true;
		// ダイアログを消す
		dismissErrorDialog();
		// 認識処理を停止する
		activity.cancelRecognition();
		// 読み取り情報を破棄する
		readOutData.deleteReadOutData(0);
    }
    
	/**
	 * Receives soft key guide messages: what 0 carries the pressed key id in arg1. Left, centre
	 * and right go to the down/left, centre and up/right listeners with a null view, which those
	 * listeners never read.
	 */
	private class FinderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DebugLog.warning("PreviewScreenState", "FinderHandler handleMessage:" + msg);
			
			switch (msg.what) {
				// ソフトキーガイド
				case 0: {
					switch (msg.arg1) {
						// 左
						case R.id.softkey_left: {
							arrowDownLeftListener.onClick(null);
						} break;

						// 中央
						case R.id.softkey_center: {
							softKeyCenterListener.onClick(null);
						} break;

						// 右
						case R.id.softkey_right: {
							arrowUpRightListener.onClick(null);
						} break;
					}
				} break;
			}
		}
	}

    /**
     * Same teardown as onFatalError; stopped stays set until initializeState runs again.
     */
    @Override
    public void onLowBattery() {
		DebugLog.warning(getClass()
				.getSimpleName(), "onLowBattery start");

		// 処理中断フラグを立てる。
		stopped = true;

		// プレビュー中のダイアログを消す。
		dismissErrorDialog();

		// 認識処理を停止する
		activity.cancelRecognition();
		
		// 読み取り情報を破棄する。
		readOutData.deleteReadOutData(0);
		
		DebugLog.warning(getClass()
				.getSimpleName(), "onLowBattery end");
    }
    
    /**
     * ハードキーボードの状態が変わった時
     */
    @Override
    public void onHardKeyboardHiddenChanged() {
		DebugLog.warning(getClass()
				.getSimpleName(), "onHardKeyboardHiddenChanged");

		// Skips soft key redisplay after a camera error or low battery.
		if (stopped) {
			return;
		}

		setPreviewSoftGuideKey();
    }
    
    /**
     * ソフトキーガイドを表示します。
     */
    private void setPreviewSoftGuideKey() {
    	DebugLog.warning(getClass()
				.getSimpleName(), "setPreviewSoftGuideKey");

    	if (activity == null) {
			return;
		}
    	
		// ボタン
		readerButton = (ImageButton) activity
			.findViewById(R.id.reader_button);
		readerButton
			.setOnClickListener(softKeyCenterListener);
		
        int orientation = activity.getResources()
            .getConfiguration().orientation;
        
        // ソフトキーの出現条件
        // ・ソフトキー対応端末 かつ 画面モードが1 かつ 縦向きの場合
    	// 左
    	SoftKeyManager.SoftKeyId left = SoftKeyManager.SoftKeyId.NONE;
    	// 中央
    	SoftKeyManager.SoftKeyId center = SoftKeyManager.SoftKeyId.NONE;
    	// 右
    	SoftKeyManager.SoftKeyId right = SoftKeyManager.SoftKeyId.NONE;
        // Soft keys appear only when the device supports them, the host's screen mode is 1 and the
        // configuration is portrait. Only the centre key is set, to READ, while left and right
        // stay NONE. softKeyVisible stores what setVisible returns, and the Center/Enter handling
        // depends on that value.
        int status = (DeviceFeatures.shouldShowSoftKey()
        		 && activity.getHardKeyboardHidden() == 1
        		 && orientation == Configuration.ORIENTATION_PORTRAIT)
        		  ? 1
        		  : 0;

        if (softKeyGuide != null) {
			if(status == 1){
				// ソフトキーガイド
				center =SoftKeyManager.SoftKeyId.READ;
				// ソフトキー設定
				softKeyGuide.setSoftKeyIds(left, center, right);
				// ソフトキー表示
				softKeyVisible = softKeyGuide.setVisible(true);
			} else {
				// 非表示
				softKeyVisible = softKeyGuide.setVisible(false);
			}
			// ソフトキー ON 状態をクリア
			softKeyGuide.clearPressedState();
		}

		// ソフトキー背景
		FrameLayout softkey = (FrameLayout)activity.findViewById(R.id.reader_softkeylayout);
		// While the soft keys show, the background layout is hidden and not touch-focusable.
		// Otherwise it becomes touch-focusable and is visible, except in screen mode 1.
		if (softkey != null) {
			if(softKeyVisible){
				softkey.setFocusableInTouchMode(false);
				// ソフトキー背景を非表示
				softkey.setVisibility(View.INVISIBLE);
			} else {
				softkey.setFocusableInTouchMode(true);
				if (activity.getHardKeyboardHidden() == 1) {
					softkey.setVisibility(View.INVISIBLE);
				} else {
					softkey.setVisibility(View.VISIBLE);
				}
			}
		}
    }

    @Override
    public void onDestroy() {
	}

    @Override
    public void showMainMenu() {
		DebugLog.warning(getClass()
				.getSimpleName(), "createMainMenuList");
    }
}
