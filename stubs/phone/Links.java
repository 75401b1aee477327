/*
 * Part of the phone's touch screen (see Phone): finds a link (a ClickableSpan) shown on the screen
 * by its text and gives the finger down and up in the middle of its first character, so that a
 * link in a text can be tapped as a user would.
 */
package phone;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public final class Links {
    private Links() {
    }

    /** The shown text view holding a link with this text, or null. */
    public static TextView find(View view, String text) {
        return (TextView) Phone.shown(view, v -> v instanceof TextView && start((TextView) v, text) >= 0);
    }

    /** The finger down and up (window coordinates) on the link with this text in view. */
    public static MotionEvent[] tap(TextView view, String text) {
        int start = start(view, text);
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(start);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getTotalPaddingLeft() - view.getScrollX()
                + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2f;
        float y = at[1] + view.getTotalPaddingTop() - view.getScrollY()
                + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        return new MotionEvent[] {MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0),
            MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0)};
    }

    private static int start(TextView view, String text) {
        if (!(view.getText() instanceof Spanned) || view.getLayout() == null) {
            return -1;
        }
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            int start = spanned.getSpanStart(span);
            if (spanned.subSequence(start, spanned.getSpanEnd(span)).toString().equals(text)) {
                return start;
            }
        }
        return -1;
    }
}
