package jp.co.welrirel.android.readercamera.ui.link.span;

import android.view.View;

/** Listener interface of the processing at the time of links clicking */
public interface LinkClickListener {
	
	/**
	 * Processing at the time of links clicking 
	 * @param view Link item which was clicked
	 * @param link link 
	 */
	public void onLinkClick(View view, String link);

}
