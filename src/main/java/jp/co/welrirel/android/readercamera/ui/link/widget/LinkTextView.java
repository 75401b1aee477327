/*
 * A TextView that finds and selects links through their ClickableSpans and forwards link clicks to
 * a listener. LinkSpan.onClick calls handleLinkClick, which passes the URL to linkClickListener.
 * selectFirstLink, selectLastLink and isLinkSelected share one way of limiting the search to spans
 * on the layout lines now scrolled into view. All three need a layout, so they return false before
 * the first layout pass. onDraw uses selectFirstLink once to focus the first visible link, and the
 * key handlers make Enter act on release rather than on press.
 */
package jp.co.welrirel.android.readercamera.ui.link.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.ui.link.span.LinkClickListener;
import jp.co.welrirel.android.readercamera.ui.link.span.LinkSpan;

public class LinkTextView extends TextView {

	/**
	 * One-shot flag that onDraw clears after its first focus attempt, whether or not a link got
	 * selected. It stays true while firstLinkFocusable is false.
	 */
	boolean pendingFocus = true; 
	/**
	 * Null until setOnLinkClickListener is called; while it is null, link clicks are ignored.
	 */
	LinkClickListener linkClickListener = null; 
	
	// 縦一画面に表示可能なリンクが複数の場合の、 最初のリンクにフォーカス処理を行うかフラグ
	private boolean firstLinkFocusable = true; 
	
	// キーの押下回数を取得するための変数 
	private int repeatCount = -1; 
	
	/**
	 * Constructor.
	 * 
	 * @param context Context information of application
	 */
	public LinkTextView(Context context) {
		super(context);
	}

	/**
	 * Constructor.
	 * 
	 * @param context Context information of application
	 * @param attrs attr information of TextView
	 */
	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param context Context information of application
	 * @param attrs attr information of TextView
	 * @param defStyle def style information of TextView
	 */
	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// UI側のリンククリックイベントでLinkClick通知する為のメソッド
	/**
	 * The method to handle link click in the display message of UI side
	 * 
	 * @param view 
	 * @param link link information
	 */
	public void handleLinkClick(View view, String link) {
		// LinkSpan passes this widget itself as view.
		if (linkClickListener != null) {
			linkClickListener.onLinkClick(view, link);
		}
	}

	/**
	 * The method to whether the message which displays it includes link.
	 *
	 * @return If link, it returns true.
	 */
	public boolean hasLinks() {
		return hasLinks(getText());
	}

	/**
	 * The method to whether the message which displays it includes link.
	 * 
	 * @param text 
	 * @return If link, it returns true.
	 */
	public boolean hasLinks(CharSequence text) {
		ClickableSpan[] spans;
		boolean rt;

		// Only Spannable text can carry spans. Any ClickableSpan counts, not just LinkSpan, and
		// the whole text is searched rather than the visible part.
		if (!(text instanceof Spannable)) {
			return false;
		}

		spans = ((Spannable) text).getSpans(0, ((Spannable) text).length(), ClickableSpan.class);
		rt = (spans != null && spans.length > 0);

		return rt;
	}

	/**
	 * Processing of link to top-part focus in LinkTextView class
	 * 
	 * @return If it selects link, it returns true.
	 */
	public boolean selectFirstLink() {
		CharSequence text = getText();
		ClickableSpan[] spans;
		int selIndex;

		if (!(text instanceof Spannable)) {
			return false;
		}

		Spannable buffer = (Spannable) text;
		Layout layout = getLayout();

		if (layout == null) {
			return false;
		}

		// Visible band is the content height without padding, starting at scrollY. For example,
		// height 500, paddings 10+10 and scrollY 200 give the vertical range 200 to 680.
		int nHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom(); // TextView
																					// エリア内
																					// 可視域の高さ
		int nStartV = getScrollY(); // 現在の1s目がScrollされている量 > TextView エリア内 可視域開始Y点
		int nEndV = nStartV + nHeight; // TextView エリア内 可視域終了Y点

		// Layout lines cut by either edge are included whole, so partly visible links are also
		// candidates.
		int nStartLine = layout.getLineForVertical(nStartV); // TextView エリア内
																	// 現在可視の行
																	// (開始)
		int nEndLine = layout.getLineForVertical(nEndV); // TextView エリア内 現在可視の行
															// (終了)
		int nMostTop = layout.getLineStart(nStartLine); // TextView エリア内 現在可視の開始Line
															// の開始位置
		int nMostBottom = layout.getLineEnd(nEndLine); // TextView エリア内 現在可視の終了Line
															// の終了位置
															// (可視をラップして表示しているLine
															// も含む)

		ClickableSpan[] allspans = buffer.getSpans(nMostTop, nMostBottom, ClickableSpan.class);

		// 当画面にClickableSpanが存在しない
		if ((allspans == null) || (allspans.length <= 0)) {
			return false;
		}

		selIndex = 0;

		// 画面の最も上にあるLinkを探す
		int nMostTopIndex = buffer.length();

		// Picks the span with the lowest start offset. Starting from buffer.length lets any span
		// win the first comparison, and on a tie the earlier array entry is kept. For example,
		// starts 40 and 12 select the span at 12.
		for (int i = 0; i < allspans.length; i++) {
			int nIndex = buffer.getSpanStart(allspans[i]);

			if (nIndex < nMostTopIndex) {
				selIndex = i;
				nMostTopIndex = nIndex;
			}
		}

		spans = allspans;

		int start = buffer.getSpanStart(spans[selIndex]);
		int end = buffer.getSpanEnd(spans[selIndex]);

		// A zero-length span, or one no longer attached (start -1), leaves the selection unchanged
		// and returns false.
		if (start != end && start >= 0 && end >= 0) {
			Selection.setSelection(buffer, start, end);
			return true;
		}

		return false;
	}

	/**
	 * Method to focus a last link.
	 * 
	 * @return If it succeed in link focus, it returns true.
	 */
	public boolean selectLastLink() {
		CharSequence text = getText();
		ClickableSpan[] spans;
		int selIndex;

		if (!(text instanceof Spannable)) {
			return false;
		}

		Spannable buffer = (Spannable) text;
		Layout layout = getLayout();

		if (layout == null) {
			return false;
		}

		int nHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom(); // TextView
																					// エリア内
																					// 可視域の高さ
		int nStartV = getScrollY(); // 現在の1s目がScrollされている量 > TextView エリア内 可視域開始Y点
		int nEndV = nStartV + nHeight; // TextView エリア内 可視域終了Y点

		int nStartLine = layout.getLineForVertical(nStartV); // TextView エリア内
																	// 現在可視の行
																	// (開始)
		int nEndLine = layout.getLineForVertical(nEndV); // TextView エリア内 現在可視の行
															// (終了)
		int nMostTop = layout.getLineStart(nStartLine); // TextView エリア内 現在可視の開始Line
															// の開始位置
		int nMostBottom = layout.getLineEnd(nEndLine); // TextView エリア内 現在可視の終了Line
															// の終了位置
															// (可視をラップして表示しているLine
															// も含む)

		ClickableSpan[] allspans = buffer.getSpans(nMostTop, nMostBottom, ClickableSpan.class);

		// 当画面にClickableSpanが存在しない
		if ((allspans == null) || (allspans.length <= 0)) {
			return false;
		}

		selIndex = 0;

		// 画面の最も下にあるLinkを探す
		int nMostBottomIndex = 0;

		// Mirror of selectFirstLink that chooses the greatest start. The comparison starts at 0
		// and is strict, so a lone span at offset 0 is still chosen through the default index 0.
		for (int i = 0; i < allspans.length; i++) {
			int nIndex = buffer.getSpanStart(allspans[i]);

			if (nIndex > nMostBottomIndex) {
				selIndex = i;
				nMostBottomIndex = nIndex;
			}
		}

		spans = allspans;

		int start = buffer.getSpanStart(spans[selIndex]);
		int end = buffer.getSpanEnd(spans[selIndex]);

		if (start != end && start >= 0 && end >= 0) {
			Selection.setSelection(buffer, start, end);
			return true;
		}

		return false;
	}

	/** 
	 * Option. This is added for the longtap processing. <br>
	 * It judges whether current the selection link is selected. 
	 * 
	 * @return If link is selected, it returns true.
	 */
	public boolean isLinkSelected() {
		CharSequence text = getText();
		ClickableSpan[] spans;
		int selIndex;
		//　通常選択域取得 ここから
		final int nSelStart = Selection.getSelectionStart(text);
		final int nSelEnd = Selection.getSelectionEnd(text);
		// Min and max make the later comparison independent of which way the selection was made.
		final int nMin = Math.min(nSelStart, nSelEnd);
		final int nMax = Math.max(nSelStart, nSelEnd);
		//　通常選択域取得 ここまで

		if (!(text instanceof Spannable)) {
			return false;
		}

		Spannable buffer = (Spannable) text;
		Layout layout = getLayout();

		if (layout == null) {
			return false;
		}

		int nHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom(); // TextView
																					// エリア内
																					// 可視域の高さ
		int nStartV = getScrollY(); // 現在の1s目がScrollされている量 > TextView エリア内 可視域開始Y点
		int nEndV = nStartV + nHeight; // TextView エリア内 可視域終了Y点

		int nStartLine = layout.getLineForVertical(nStartV); // TextView エリア内
																	// 現在可視の行
																	// (開始)
		int nEndLine = layout.getLineForVertical(nEndV); // TextView エリア内 現在可視の行
															// (終了)
		int nMostTop = layout.getLineStart(nStartLine); // TextView エリア内 現在可視の開始Line
															// の開始位置
		int nMostBottom = layout.getLineEnd(nEndLine); // TextView エリア内 現在可視の終了Line
															// の終了位置
															// (可視をラップして表示しているLine
															// も含む)

		ClickableSpan[] allspans = buffer.getSpans(nMostTop, nMostBottom, ClickableSpan.class);

		// 当画面にClickableSpanが存在しない
		if ((allspans == null) || (allspans.length <= 0)) {
			return false;
		}

		selIndex = 0;

		// 画面の最も上にあるLinkを探す
		int nMostTopIndex = buffer.length();

		// Uses the same topmost-visible-link search as selectFirstLink, so the result is true only
		// when the selection covers exactly that first visible link. Selecting any other link
		// returns false.
		for (int i = 0; i < allspans.length; i++) {
			int nIndex = buffer.getSpanStart(allspans[i]);

			if (nIndex < nMostTopIndex) {
				selIndex = i;
				nMostTopIndex = nIndex;
			}
		}

		spans = allspans;

		int start = buffer.getSpanStart(spans[selIndex]);
		int end = buffer.getSpanEnd(spans[selIndex]);

		if (start != end && start >= 0 && end >= 0) {
			// link選択状態か判断します 
			if (start == nMin && end == nMax) {
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Method to get the focused link.
	 * 
	 * @return If it has the focused link, the link is return. If not, ""is returned.
	 */
	public String getSelectLink() {
		CharSequence text = getText();
		final int nSelStart = Selection.getSelectionStart(text);
		final int nSelEnd = Selection.getSelectionEnd(text);
		final int nMin = Math.min(nSelStart, nSelEnd);
		final int nMax = Math.max(nSelStart, nSelEnd);

		// Looks up ClickableSpans touching the selection and uses only the first one returned. If
		// none exists, or it is not a LinkSpan, the empty string is returned.
		if (!(text instanceof Spannable)) {
			return "";
		}

		ClickableSpan[] spans = ((Spannable) text).getSpans(nMin, nMax, ClickableSpan.class);

		if (null != spans && spans.length > 0 && spans[0] instanceof LinkSpan) { // Link？
			String return_link = ((LinkSpan) spans[0]).getURL();

			return return_link;

		}

		return "";
	}

	/**
	 * Suppresses the drawable state update of the focused element.
	 */
	@Override
	protected void drawableStateChanged() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Focusing waits until drawing because selectFirstLink needs a layout and a measured
		// height, and both exist by the time onDraw runs.
		super.onDraw(canvas);

		// Runs at most once, and only while firstLinkFocusable is true. If it never ran, calling
		// setFirstLinkFocusable(true) later still triggers it on the next draw.
		if (pendingFocus && firstLinkFocusable) {
			requestFocus();
			selectFirstLink();
			pendingFocus = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Records whether this press is the initial one (0) or an auto-repeat, for onKeyUp to
		// check.
		repeatCount = event.getRepeatCount();

		// Enter is not passed to TextView on press, so holding it down does nothing here.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;

		// Enter is replayed as a key-down on release, but only if the last press had repeat count
		// 0; a held, auto-repeated Enter ends in a normal key-up instead. For example, a quick tap
		// records 0 on down, so on up super.onKeyDown runs.
		if (repeatCount == 0 && keyCode == KeyEvent.KEYCODE_ENTER) {
			// Reset so a second key-up without a new key-down cannot replay Enter.
			repeatCount = -1;
			// エンター
			result = super.onKeyDown(keyCode, event);
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * Set the flag which decides whether performs the focusing processing to the top link.
	 * 
	 * @param firstLinkFocusable Whether it requires the top link focusing.(true：perform)
	 */
	public void setFirstLinkFocusable(boolean firstLinkFocusable) {

		// Only gates the one-time focus in onDraw; a selection already made stays as it is.
		this.firstLinkFocusable = firstLinkFocusable;
	}

	/**
	 * Set the listener of link click.
	 * 
	 * @param listener LinkClickListener object
	 */
	public void setOnLinkClickListener(LinkClickListener listener) {
		// Replaces any previous listener; passing null stops click forwarding.
		linkClickListener = listener;
	}
}
