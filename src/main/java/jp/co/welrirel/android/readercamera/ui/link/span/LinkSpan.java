/*
 * Makes a URL span send its click to the hosting LinkTextView instead of URLSpan's default
 * handling, so the view's listener decides what a link does.
 */
package jp.co.welrirel.android.readercamera.ui.link.span;

import android.text.style.URLSpan;
import android.view.View;

import jp.co.welrirel.android.readercamera.ui.link.widget.LinkTextView;

/** URLSpan extention for the click processing with URLSpan. */
public class LinkSpan extends URLSpan {

	/**
	 * Constructor
	 * @param url The link to the content.
	 */
	public LinkSpan(String url) {
        super(url);
    }
	
    /**
     * Outside a LinkTextView the click is dropped, because super.onClick is never called.
     */
    @Override
    public void onClick(View widget) {
        // Send the link to the click processing of UI side for handling it.
        if (widget instanceof LinkTextView) {
            ((LinkTextView) widget).handleLinkClick(widget, getURL());
        }
    }
}
