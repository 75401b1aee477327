/*
 * Pairs an int offset with styled text. The constructor takes a SpannableStringBuilder, but the
 * getter exposes it only through the Spannable interface.
 */
package jp.co.welrirel.android.readercamera.ui.link.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class SpannedEntry {
    private int offset;
    private Spannable text;

    public SpannedEntry(int offset, SpannableStringBuilder text) {
        this.offset = offset;
        this.text = text;
    }

    public int getOffset() {
        return this.offset;
    }

    public Spannable getText() {
        return this.text;
    }
}
