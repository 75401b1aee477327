/*
 * Declares the callbacks an implementer receives: lifecycle steps from start to destroy and
 * release, focus changes, and menu and back presses. It also declares key and motion events, each
 * returning a boolean, plus an enabled flag and an int mode setter.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Key Handler Interface.
 */
public interface KeyHandler {

	public void onStart();

	public void onShow();

	public void onResume();

	public void onPause();

	public void onHide();

	public void onStop();

	public void onReset();

	public void onDestroy();

	public void onFocusGained();

	public void onFocusLost();

	public void onMenuPressed();

	public void onBackPressed();

	public boolean onLongKeyCode(int keyCode, KeyEvent event);

	public boolean onKeyCode(int keyCode, KeyEvent event);
	
	public boolean onKeyUpCode(int keyCode, KeyEvent event);
	
	public boolean onKeyDownCode(int keyCode, KeyEvent event);
	
	public boolean onKeyEvent(KeyEvent event);

	public boolean onMotionEvent(MotionEvent event);
	public boolean onTouchMotion(MotionEvent event);

	public void onRelease();

	public void setEnabled(boolean enable);

	public void setMode(int mode);
}
