/*
 * Forwards the touch and progress hooks of SeekBarBase to one optional SeekBarChangeListener. The
 * touch-down start hook becomes onStartTrackingTouch. Every fraction change becomes
 * onProgressChanged with the current integer progress. Release or cancel becomes
 * onStopTrackingTouch.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.welrirel.android.readercamera.R;

public class SeekBar extends SeekBarBase {

    public interface SeekBarChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }

    /**
     * Holds a single listener, replaced by each setOnSeekBarChangeListener call; null silences
     * every callback.
     */
    private SeekBarChangeListener  mSeekBarListener;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * SeekBarBase calls this on ACTION_DOWN before the first position update, so a listener always
     * sees the start before any progress from that touch.
     */
    @Override
    void initDefaults() {
        if (null != mSeekBarListener) {
            mSeekBarListener.onStartTrackingTouch(SeekBar.this);
        }
    }

    @Override
    void onFractionChanged(float fraction, boolean fromUser) {
        // The base call runs first so the thumb bounds already match the new value when the
        // listener reads getProgress.
        super.onFractionChanged(fraction, fromUser);
        if (null != mSeekBarListener) {
            mSeekBarListener.onProgressChanged(SeekBar.this, getProgress(), fromUser);
        }
    }

    @Override
    void onStopTrackingTouch() {
        if (null != mSeekBarListener) {
            mSeekBarListener.onStopTrackingTouch(SeekBar.this);
        }
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener l) {
        mSeekBarListener = l;
    }

}
