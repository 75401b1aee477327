/*
 * Builds and drives an on-screen soft key bar with left, center and right keys, and turns touches
 * and hardware key presses on it into handler messages. `create` returns an instance only when a
 * handler is given and the device wants soft keys. `attachToActivity` must run before
 * `setSoftKeyIds`, which reads the right-key text views it looks up. `setVisible` then draws each
 * key from its `SoftKeyId`. Touch and key input both go through `checkPressable`, which tracks one
 * pressed view so that only one key counts as pressed at a time; on a touch release, `onTouch`
 * sends the key's view id.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;

/**
 * Manage softkey bar.
 */
public class SoftKeyManager implements View.OnTouchListener {
	private final String tag = "SoftKey";

	// resource of layout
	private final int layoutId = R.layout.reader_softkey;
	private final int centerImageId = R.id.softkey_center_img;
	private final int leftImageId = R.id.softkey_left_img;
	private final int rightImageId = R.id.softkey_right_img;
	private final int centerTextId = R.id.softkey_center_txt;
	private final int leftTextId = R.id.softkey_left_txt;
	private final int rightTextId = R.id.softkey_right_txt;
	private final int rightTextId2l = R.id.softkey_right_txt_2l;

	private Handler handler = null;
	/**
	 * `what` code put on every message sent from `onTouch`.
	 */
	private int messageWhat = 0;
	/**
	 * Cleared in `checkPressable` when a key goes down while the held view is disabled;
	 * `updateVisualState` then skips highlighting that down press, and any release sets it back to
	 * true.
	 */
	private boolean pressable = true;
	/**
	 * True when the center key uses the default center view instead of the icon-and-text view.
	 */
	private boolean centerDefaultShown = false;

	// root
	private ViewGroup rootView = null;

	// Softkey layout
	private LinearLayout softKeyView = null;

	// Softkey(center)
	private LinearLayout centerView = null;
	private LinearLayout centerDefaultView = null;

	// Softkey(left)
	private LinearLayout leftView = null;

	// Softkey(right)
	private LinearLayout rightView = null;

	// image
	private ImageView centerImage = null;
	private ImageView leftImage = null;
	private ImageView rightImage = null;

	// center
	private TextView centerText = null;

	// left
	private TextView leftText = null;

	// text
	private TextView activeRightText = null;
	/**
	 * Holds whichever of the two right text views `setSoftKeyIds` chose; `setVisible` writes the
	 * right key's label only into this one.
	 */
	private TextView rightText = null;
	private TextView rightText2l = null;

	/**
	 * The view that last got past `checkPressable`; once set, later calls only replace it with
	 * another view.
	 */
	private View pressedView = null;

	private SoftKeyId centerKeyId = SoftKeyId.NONE;
	private SoftKeyId leftKeyId = SoftKeyId.NONE;
	private SoftKeyId rightKeyId = SoftKeyId.NONE;

	private SoftKeyManager(Handler handler, int messageWhat) {
		this.handler = handler;
		this.messageWhat = messageWhat;
	}

	/**
	 * Maps the center, left and right hardware key codes to their key views; any other code yields
	 * null, which `checkPressable` rejects.
	 */
	private View getViewForKeyCode(int keyCode) {
		DebugLog.info(tag, "getView Start : KeyCode[" + keyCode + "]");

		View viewTmp = null;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			viewTmp = centerView;
			break;

		case KeyEvent.KEYCODE_SOFT_LEFT:
			viewTmp = leftView;
			break;

		case KeyEvent.KEYCODE_SOFT_RIGHT:
			viewTmp = rightView;
			break;

		default:
			break;
		}

		DebugLog.info(tag, "getView End : SoftKeyView[" + viewTmp + "]");

		return viewTmp;
	}

	/**
	 * Returns null instead of an instance when there is no handler to send to or the device does
	 * not show soft keys, so callers must check the result.
	 */
	public static SoftKeyManager create(Handler handler, int messageWhat) {
		return handler == null || !DeviceFeatures.shouldShowSoftKey() ? null :
				new SoftKeyManager(handler, messageWhat);
	}

	/**
	 * On down, marks the key selected and pressed only while pressable is set; on up, always
	 * clears both. Selected marks a press that came from a hardware key, which `checkPressable`
	 * uses to tell it apart from a touch press.
	 */
	private void updateVisualState(View keyView, KeyEvent keyEvent) {
		DebugLog.info(tag, "setVisibleState Called : Event = " + keyEvent);

		if (keyView == null) {
			DebugLog.verbose(tag, "setVisibleState : View is null!!");

		} else {
			int action = keyEvent.getAction();
			switch (action) {
				case KeyEvent.ACTION_DOWN:

					if (pressable) {

						// check visible mode
						if (!keyView.isSelected()) {
							keyView.setSelected(true);
						}

						// check pressed
						if (!keyView.isPressed()) {
							keyView.setPressed(true);
						}

						DebugLog.info(tag, "setVisibleState : SoftKey pressed.");
					}
					break;

				case KeyEvent.ACTION_UP:

					// visible mode
					keyView.setSelected(false);
					keyView.setPressed(false);

					DebugLog.info(tag, "setVisibleState : SoftKey released.");
					break;

				default:
					break;
			}
		}
	}

	/**
	 * <p>
	 * Removes the soft key bar from its root view.
	 */
	public void removeSoftKey() {
		DebugLog.info(tag, "remove Called");

		// Clearing both fields makes repeat calls do nothing and makes `setVisible` return false
		// until the bar is attached again.
		if ((rootView != null) && (softKeyView != null)) {

			DebugLog.info(tag, "remove Processed");

			rootView.removeView(softKeyView);

			rootView = null;
			softKeyView = null;
		}
	}

	/**
	 * Each early return leaves the later fields untouched, so a failed lookup leaves the bar
	 * unbuilt and `setVisible` returns false.
	 */
	public void attachToActivity(Activity act, int viewId) {
		DebugLog.info(tag, "create Start");

		// activity
		if (act == null) {
			DebugLog.verbose(tag, "create : Activity is null!!");
			return;
		}

		// root view
		rootView = ((ViewGroup) act.findViewById(viewId));

		if (rootView == null) {
			DebugLog.verbose(tag, "create : Can't get RootView!");
			return;
		}

		// LayoutInflater
		LayoutInflater inflater = act.getLayoutInflater();

		if (inflater == null) {
			DebugLog.verbose(tag, "create : Can't get LayoutInflater!");
			return;
		}

		// Softkey Menu View
		softKeyView = (LinearLayout) inflater.inflate(layoutId, rootView, false);

		if (softKeyView == null) {
			DebugLog.verbose(tag, "create : Can't create SoftKey!!");
			return;
		}

		// add to parent view
		rootView.addView(softKeyView);

		// SoftKey (center)
		centerView = (LinearLayout) act.findViewById(R.id.softkey_center);
		if (centerView != null) {
			centerView.setOnTouchListener(this);
		}

		centerDefaultView = (LinearLayout) act.findViewById(R.id.softkey_center_def);
		if (centerDefaultView != null) {
			centerDefaultView.setOnTouchListener(this);
		}

		// SoftKey (left)
		leftView = (LinearLayout) act.findViewById(R.id.softkey_left);
		if (leftView != null) {
			leftView.setOnTouchListener(this);
		}

		// SoftKey (right)
		rightView = (LinearLayout) act.findViewById(R.id.softkey_right);
		if (rightView != null) {
			rightView.setOnTouchListener(this);
		}

		centerImage = (ImageView) act.findViewById(centerImageId);
		leftImage = (ImageView) act.findViewById(leftImageId);
		rightImage = (ImageView) act.findViewById(rightImageId);

		centerText = (TextView) act.findViewById(centerTextId);
		leftText = (TextView) act.findViewById(leftTextId);

		rightText = (TextView) act.findViewById(rightTextId);
		rightText2l = (TextView) act.findViewById(rightTextId2l);

		DebugLog.info(tag, "create End");
	}
	
	/**
	 * Only stores the ids and picks the right text view; nothing changes on screen until
	 * `setVisible(true)`.
	 */
	public void setSoftKeyIds(SoftKeyId leftId, SoftKeyId centerId, SoftKeyId rightId) {
		DebugLog.info(tag, "setId Start");

		this.leftKeyId =leftId;
		DebugLog.info(tag, "setId LeftSoftKeyID  [" + leftKeyId + "]");

		this.centerKeyId = centerId;
		DebugLog.info(tag, "setId CenterSoftKeyID[" + centerKeyId + "]");

		this.rightKeyId = rightId;
		DebugLog.info(tag, "setId RightSoftKeyID [" + rightKeyId + "]");

		// center default
		centerDefaultShown = (centerId == SoftKeyId.CENTER);

		// right text change
		if ((rightId == SoftKeyId.CHANGE) && Locale.getDefault().equals(Locale.US)) {
			activeRightText = rightText2l;
			rightText.setVisibility(View.GONE);
		} else {
			activeRightText = rightText;
			rightText2l.setVisibility(View.GONE);
		}

		DebugLog.info(tag, "setId End : CenterKey Default[" + centerDefaultShown + "]");
	}

	/**
	 * Hardware-key entry point: finds the key's view and checks it.
	 */
	public boolean checkPressableKey(int keyCode, boolean isTouch, InputEvent event) {
		return checkPressable(getViewForKeyCode(keyCode), isTouch, event);
	}

	/**
	 * Returns true when this event may act on keyView. A null, non-clickable or disabled view
	 * fails; `setVisible` makes keys with no icon and no text non-clickable, so empty keys fail
	 * here. The first accepted view becomes pressedView.
	 */
	public boolean checkPressable(View keyView, boolean isTouch, InputEvent event) {
		DebugLog.info(tag, "checkPressable Start");

		boolean ret = false;

		if (keyView == null) {
			DebugLog.verbose(tag, "checkPressable : View is null!!");

		} else if (!keyView.isClickable()) {
			DebugLog.info(tag, "checkPressable : View is unclickable!");

		} else if (!keyView.isEnabled()) {
			DebugLog.info(tag, "checkPressable : View is disable!");

		} else {
			if (pressedView == null) {
				DebugLog.info(tag, "checkPressable : first pressed.");

				pressable = ret = true;
				pressedView = keyView;

				if (!isTouch) {
					updateVisualState(keyView, (KeyEvent) event);
				}

				DebugLog.info(tag, "checkPressable End : Return[" + ret + "]");

			} else {
				// State of the previously held view, read before this event changes anything.
				boolean isPressed = pressedView.isPressed();
				boolean isSelected = pressedView.isSelected();
				boolean isEnabledPressedView = pressedView.isEnabled();

				// Touch and key actions share one compare because `MotionEvent.ACTION_UP` and
				// `KeyEvent.ACTION_UP` are both 1.
				int action = isTouch ? ((MotionEvent) event).getAction() :
						((KeyEvent) event).getAction();
				if (action == KeyEvent.ACTION_UP) {

					// up
					pressable = true;
					if (!isEnabledPressedView) {
						return checkPressableEnd(false);
					}

				} else {
					// down
					if (!isEnabledPressedView) {
						pressable = false;
						return checkPressableEnd(false);
					}
				}

				if (pressedView == keyView) {
					if (isPressed) {
						// Accepts only input of the same kind as the press that is held: a key
						// press leaves the view selected, a touch press does not. E.g. a key down
						// on the center key, then a touch on it, finds isSelected true but
						// !isTouch false, and the touch is refused.
						if (isSelected == !isTouch) {
							if (!isTouch) {

								// not touch event
								updateVisualState(keyView, (KeyEvent) event);
							}

							ret = true;

							DebugLog.info(tag, "checkPressable End : Return[" + ret + "]");

						} else {
							return checkPressableEnd(false);
						}

					} else {
						if (!isTouch) {

							// not touch event
							updateVisualState(keyView, (KeyEvent) event);
						}

						ret = true;

						this.checkPressableEnd(false);
					}

				} else if (!isPressed) {

					// other view not pressed
					pressedView = keyView;

					if (!isTouch) {

						// not touch event
						updateVisualState(keyView, (KeyEvent) event);
					}

					ret = true;

					this.checkPressableEnd(false);

				} else {
					// Another key is still held down, so this one is refused.
					return checkPressableEnd(false);
				}
			}
		}

		return ret;
	}

	/**
	 * Logs the result and returns it, so the early returns above also leave a log line.
	 */
	private boolean checkPressableEnd(boolean ret) {
		DebugLog.info(tag, "checkPressable End : Return[" + ret + "]");

		return ret;
	}

	/**
	 * <p>
	 * Shows or hides the soft key bar.
	 * @param isVisible
	 *            : whether the bar is shown
	 * @return the given visibility, or false if the bar was not created
	 */
	public boolean setVisible(boolean isVisible) {
		DebugLog.info(tag, "setVisible Called : Visible[" + isVisible + "]");

		if (softKeyView == null) {
			DebugLog.verbose(tag, "setVisible : SoftKey is null!!");
			return false;
		}

		clearPressedState();

		if (isVisible) {

			// center default setting
			if (centerDefaultShown) {
				if (centerView != null) {
					centerView.setVisibility(View.GONE);
					centerView.setClickable(false);
				}

				if (centerDefaultView != null) {
					centerDefaultView.setVisibility(View.VISIBLE);
					centerDefaultView.setClickable(true);
				}
			} else {
				if (centerDefaultView != null) {
					centerDefaultView.setVisibility(View.GONE);
					centerDefaultView.setClickable(false);
				}

				// show center
				if (centerView != null) {
					centerView.setVisibility(View.VISIBLE);

					// A key with neither an icon nor a text resource becomes non-clickable, which
					// makes `checkPressable` refuse it.
					if ((centerKeyId.iconResId == 0) && (centerKeyId.textResId == 0)) {
						centerView.setClickable(false);
					} else {
						centerView.setClickable(true);
					}
				}

				// set center image
				if (centerImage != null) {
					if (centerKeyId.iconResId != 0) {
						centerImage.setImageResource(centerKeyId.iconResId);
						centerImage.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE rather than GONE keeps the key's layout space when it has no
						// icon.
						centerImage.setVisibility(View.INVISIBLE);
					}
				}

				// set center text
				if (centerText != null) {
					if (centerKeyId.textResId != 0) {
						centerText.setText(centerKeyId.textResId);
						centerText.setVisibility(View.VISIBLE);
					} else {
						centerText.setVisibility(View.INVISIBLE);
					}
				}
			}

			// enable left
			if (leftView != null) {
				if ((leftKeyId.iconResId == 0) && (leftKeyId.textResId == 0)) {
					leftView.setClickable(false);
				} else {
					leftView.setClickable(true);
				}
			}

			// set left image
			if (leftImage != null) {
				if (leftKeyId.iconResId != 0) {
					leftImage.setImageResource(leftKeyId.iconResId);
					leftImage.setVisibility(View.VISIBLE);
				} else {
					leftImage.setVisibility(View.INVISIBLE);
				}
			}

			// set left text
			if (leftText != null) {
				if (leftKeyId.textResId != 0) {
					leftText.setText(leftKeyId.textResId);
					leftText.setVisibility(View.VISIBLE);
				} else {
					leftText.setVisibility(View.INVISIBLE);
				}
			}

			// enable right
			if (rightView != null) {
				if ((rightKeyId.iconResId == 0) && (rightKeyId.textResId == 0)) {
					rightView.setClickable(false);
				} else {
					rightView.setClickable(true);
				}
			}

			// set right image
			if (rightImage != null) {
				if (rightKeyId.iconResId != 0) {
					rightImage.setImageResource(rightKeyId.iconResId);
					rightImage.setVisibility(View.VISIBLE);
				} else {
					rightImage.setVisibility(View.INVISIBLE);
				}
			}

			// set right text
			if (activeRightText != null) {
				if (rightKeyId.textResId != 0) {
					activeRightText.setText(rightKeyId.textResId);
					activeRightText.setVisibility(View.VISIBLE);
				} else {
					activeRightText.setVisibility(View.INVISIBLE);
				}
			}

			softKeyView.setVisibility(View.VISIBLE);

		} else {
			softKeyView.setVisibility(View.GONE);
		}

		return isVisible;
	}

	/**
	 * Clears pressed and selected on the held view but keeps it as pressedView.
	 */
	public void clearPressedState() {
		DebugLog.info(tag, "clearStatePressed Called");

		if (pressedView != null) {
			pressedView.setPressed(false);
			pressedView.setSelected(false);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;

		DebugLog.info(tag, "SoftKey onTouch Called : Event[" + event + "]");

		if (v == null) {
			DebugLog.verbose(tag, "SoftKey onTouch : View is null!!");
			ret = true;

		} else if (!checkPressable(v, true, event)) {
			DebugLog.info(tag, "SoftKey onTouch : SoftKey is disable!");
			ret = true;

		} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					DebugLog.info(tag, "SoftKey onTouch : SoftKey is pressed.");
					break;

				// A move outside un-presses the key and falls into the up case, where the
				// not-pressed check stops any message.
				case MotionEvent.ACTION_OUTSIDE:
					v.setPressed(false);
					DebugLog.info(tag, "SoftKey onTouch : SoftKey is unpressed(moveout).");
					// fall through

				case MotionEvent.ACTION_UP:
					if (!v.isPressed()) {
						DebugLog.info(tag, "SoftKey onTouch : SoftKey is unpressed.");
						break;
					}

					// action message
					Message message = new Message();
					message.what = messageWhat;
					message.arg1 = v.getId();

					if (handler != null) {
						handler.sendMessage(message);
					}

					DebugLog.info(tag, "SoftKey onTouch : SoftKey actions. ViewID[" +
							message.arg1 + "]");
					break;

			}
		}

		return ret;
	}

	/**
	 * Each key kind pairs an icon resource with a text resource; 0 means none, and `setVisible`
	 * hides that part. NONE and CENTER have neither, so they show an empty key or the default
	 * center view.
	 */
	public static enum SoftKeyId {
		/** non-valid id */
		NONE(0, 0),
		CENTER(0, 0),
		CHANGE(R.drawable.ic_softkey_app_change_open, R.string.reader_label_softguide_switch),
		CLOSE(R.drawable.ic_softkey_app_change_close, R.string.reader_label_softguide_close),
		HELP(R.drawable.ic_softkey_app_change_close, R.string.reader_label_softguide_close),
		PAUSE(R.drawable.ic_softkey_pause, R.string.reader_label_softguide_pause),

		/**
		 * for shutter button
		 */
		SCAN(R.drawable.ic_softkey_shutter, R.string.reader_label_softguide_scan),
		SCAN_SENIOR(R.drawable.ic_softkey_shutter, R.string.reader_label_softguide_take_picture),
		RESCAN(R.drawable.ic_softkey_read_again, R.string.reader_label_softguide_rescan),

		SHUTTER(R.drawable.ic_softkey_shutter, R.string.reader_label_softguide_take_picture),
		RECOGNIZE(R.drawable.ic_softkey_read_again, R.string
				.reader_label_softguide_recognize_conv),
				RECOGNIZE_SENIOR(R.drawable.ic_softkey_read_again, R.string.reader_label_softguide_scan),

				READ(R.drawable.ic_softkey_read_again, R.string.reader_label_softguide_scan),

				DECISION(0, R.string.reader_label_softguide_decision),
				COMPLETE(0, R.string.reader_label_softguide_complete),
		;

		private int iconResId;
		private int textResId;

		private SoftKeyId(int iconResId, int textResId) {
			this.iconResId = iconResId;
			this.textResId = textResId;
		}
	}
}
