/*
 * Holds one displayable entry: a SpannableString built from the name, the plain value text, an
 * enabled flag, start and end offsets, and a separate Spannable that exists only after
 * setSpannable is called.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.text.Spannable;
import android.text.SpannableString;

/**
 * Spannableとその内容、表示するかのflag
 *
 */
public class DisplayItem {

    private SpannableString spannableText;
    private String text;
    private boolean enabled = false;
    private Spannable spannable;
    private int start;
    private int end;

    public DisplayItem(String name, String value,
        boolean enable, int start, int end) {

        spannableText = new SpannableString(name);
        this.text = value;
        this.enabled = enable;
        this.start = start;
        this.end = end;
    }

    public String getText(){
        return this.text;
    }

    public void setSpannable(Spannable spannable) {
        this.spannable = spannable;
    }

    public Spannable getSpannableText(){
        return this.spannableText;
    }

    public int getStart(){
        return this.start;
    }

    public int getEnd(){
        return this.end;
    }

    /**
     * Returns null until setSpannable has been called.
     */
    public Spannable getSpannable(){
        return spannable;
    }

}
