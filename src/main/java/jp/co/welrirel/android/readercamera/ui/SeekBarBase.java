/*
 * Draws a draggable thumb over the progress drawing of ProgressView and turns touch and D-pad
 * input into progress values along one axis, chosen by the vertical style flag. onTouchEvent sends
 * each pointer position through trackTouch, which maps it to a value in 0..getMax() and calls
 * setProgressInternal. Changes come back through onFractionChanged, which moves the thumb bounds,
 * and onDraw paints the thumb shifted by padding and thumb offset. Subclasses get empty package
 * hooks for touch start (initDefaults), touch stop and key changes. setMax rescales the key step
 * so crossing the range takes at most about 20 presses.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewParent;

import jp.co.welrirel.android.readercamera.ResourceIds;

public abstract class SeekBarBase extends ProgressView {

    private Drawable    mThumb;
    /**
     * Pixels the thumb may reach beyond the padded track at each end; positioning adds 2 *
     * mThumbOffset of travel and onDraw moves the origin back by it.
     */
    private int         mThumbOffset;
    private boolean     mVertical;
    /**
     * Checked together with isEnabled in onTouchEvent; false makes the bar ignore touches while
     * D-pad keys still change it.
     */
    boolean             mTouchEnabled   = true;
    /**
     * Step for D-pad changes, kept non-negative by setKeyProgressIncrement and recomputed by
     * setMax.
     */
    private int         mKeyProgressIncrement       = 1;
    /**
     * Added to the touch-derived value only when the pointer lies inside the padded track, never
     * at the clamped ends.
     */
    float               mTouchOffset;

    public SeekBarBase(Context context) {
        super(context);
    }

    public SeekBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The SeekBar styleable supplies the thumb drawable, the thumb offset (default 0) and the
        // vertical flag (default false).
        TypedArray styleAttribute
            = context.obtainStyledAttributes(attrs,
                                        ResourceIds.Styleable.SeekBar,
                                        defStyle,
                                        0);
        setThumb(styleAttribute.getDrawable(ResourceIds.Styleable.SeekBar_thumb));
        setThumbOffset(styleAttribute.getDimensionPixelOffset(
                ResourceIds.Styleable.SeekBar_thumbOffset, 0));
        mVertical = styleAttribute.getBoolean(ResourceIds.Styleable.SeekBar_verticalFlag, false);
        styleAttribute.recycle();
        styleAttribute
            = context.obtainStyledAttributes(attrs,
                                        ResourceIds.Styleable.Theme,
                                        0,
                                        0);
        styleAttribute.recycle();
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The thumb gets this view as its callback in setThumb; accepting it here lets the thumb's
        // invalidations and animations redraw this view.
        return (who == mThumb) || super.verifyDrawable(who);
    }

    @Override
    void onFractionChanged(float fraction, boolean fromUser) {
        Drawable thumb = mThumb;
        // Integer.MIN_VALUE keeps the thumb's cross-axis bounds, so only its place along the track
        // moves. The track length is the height for a vertical bar and the width otherwise.
        if (thumb != null) {
            if (mVertical) {
                drawThumb(getHeight(), thumb, fraction, Integer.MIN_VALUE);
            } else {
                drawThumb(getWidth(), thumb, fraction, Integer.MIN_VALUE);
            }
            invalidate();
        }
    }

    /**
     * Places the thumb from the progress ratio after a size change; the ratio is 0 when getMax()
     * is not positive. When the thumb's intrinsic height fits in the smaller of minHeight and the
     * padded height, half the spare space becomes its cross-axis offset: for example, 40 available
     * and a 20-pixel thumb give a gap of 10. A larger thumb gets offset 0.
     */
    protected void layoutThumbVertical(int w, int h, int oldw, int oldh) {

        Drawable   thumb;
        if (mThumb == null) {
            thumb = null;
        } else {
            thumb = mThumb;
        }

        int         thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        int         availableHeight = Math.min(minHeight, h - getPaddingTop() - getPaddingBottom());
        int         maxTmp      = getMax();
        // For example, progress 30 of max 120 gives scale 0.25.
        float       scale       = (0 < maxTmp ? getProgress() / (float) maxTmp : 0);

        if (thumbHeight > availableHeight) {
            if (thumb != null) {
                drawThumb(w, thumb, scale, 0);
            }
        } else {
            int gap = (availableHeight - thumbHeight) / 2;
            if (thumb != null) {
                drawThumb(w, thumb, scale, gap);
            }
        }
    }

    /**
     * Mirrors layoutThumbVertical with intrinsic width and minWidth, passing the view height as
     * the length argument to drawThumb.
     */
    protected void layoutThumbHorizontal(int w, int h, int oldw, int oldh) {
        Drawable    thumb;
        if (mThumb == null) {
            thumb = null;
        } else {
            thumb = mThumb;
        }

        int         thumbWidth  = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int         availableWidth = Math.min(minWidth, w - getPaddingLeft() - getPaddingRight());
        int         maxTmp      = getMax();
        float       scale       = (0 < maxTmp ? getProgress() / (float) maxTmp : 0);

        if (thumbWidth > availableWidth) {
            if (thumb != null) {
                drawThumb(h, thumb, scale, 0);
            }
        } else {
            int gap = (availableWidth - thumbWidth) / 2;
            if (thumb != null) {
                drawThumb(h, thumb, scale, gap);
            }
        }
    }

    // Called when touch tracking ends
    void onStopTrackingTouch() {        
    }

    /* (non-Javadoc)
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Copies the view's pressed and focused state into a stateful thumb, so its image follows
        // the setPressed calls in onTouchEvent.
        if ((mThumb != null) && mThumb.isStateful()) {
            int[] state = getDrawableState();
            mThumb.setState(state);
        }
    }

    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }

    public int getThumbOffset() {
        return mThumbOffset;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mThumb != null) {
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.save();
            // The origin moves back by the offset along the track only. With offset 5, scale 0
            // draws the thumb 5 pixels before the padded start and scale 1 ends it 5 pixels past
            // the padded end.
            if (mVertical) {
                canvas.translate(getPaddingLeft(), getPaddingTop() - getThumbOffset());
            } else {
                canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            }
            mThumb.draw(canvas);
            // Restoring keeps the translation from affecting anything drawn later on this canvas.
            canvas.restore();
        }

    }

    // Called after the progress was changed by a key
    void onKeyProgressChange() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right act only on horizontal bars, up and down only on vertical ones; left and
        // up lower the progress. At 0, at getMax(), or on the other axis, the key goes to the
        // default View handling, so focus can move on. The requested value is not clamped here:
        // progress 2 with step 5 requests -3.
        int progress = getProgress();
        boolean      rtSet;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (!mVertical) {
                if (progress > 0) {
                    setProgressInternal(progress - mKeyProgressIncrement, true);
                    // The hook runs after the update so subclasses see the new progress.
                    onKeyProgressChange();
                    rtSet   = true;
                    break;
                } else {
                    rtSet   = super.onKeyDown(keyCode, event);
                    break;
                }
            } else {
                rtSet   = super.onKeyDown(keyCode, event);
                break;
            }
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (!mVertical) {
                if (progress < getMax()) {
                    setProgressInternal(progress + mKeyProgressIncrement, true);
                    onKeyProgressChange();
                    rtSet   = true;
                    break;
                } else {
                    rtSet   = super.onKeyDown(keyCode, event);
                    break;
                }
            } else {
                rtSet   = super.onKeyDown(keyCode, event);
                break;
            }
        case KeyEvent.KEYCODE_DPAD_UP:
            if (mVertical) {
                if (progress > 0) {
                    setProgressInternal(progress - mKeyProgressIncrement, true);
                    onKeyProgressChange();
                    rtSet   = true;
                    break;
                } else {
                    rtSet   = super.onKeyDown(keyCode, event);
                    break;
                }
            } else {
                rtSet   = super.onKeyDown(keyCode, event);
                break;
            }
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (mVertical) {
                if (progress < getMax()) {
                    setProgressInternal(progress + mKeyProgressIncrement, true);
                    onKeyProgressChange();
                    rtSet   = true;
                    break;
                } else {
                    rtSet   = super.onKeyDown(keyCode, event);
                    break;
                }
            } else {
                rtSet   = super.onKeyDown(keyCode, event);
                break;
            }
        default:
            rtSet       = super.onKeyDown(keyCode, event);
            break;
        }

        return rtSet;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the padding alone, resolved against the parent's specs, so a usable
        // size comes only from exact specs; wrap_content yields just the padding.
        int dw = 0;
        int dh = 0;
        dw = getPaddingLeft() + getPaddingRight();
        dh = getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec),
                resolveSize(dh, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The thumb is repositioned from the current progress whenever the size changes, because
        // the track length used by positioning depends on it.
        if (mVertical) {
            layoutThumbHorizontal(w, h, oldw, oldh);
        } else {
            layoutThumbVertical(w, h, oldw, oldh);
        }
    }

    // Called when touch tracking starts
    void initDefaults() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false, leaving the event unconsumed, when touch is switched off or the view is
        // disabled; otherwise every action is consumed, including ones not handled below.
        boolean rtSet   = true;
        if (!mTouchEnabled || !isEnabled()) {
            rtSet   = false;

        } else {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressed state is set before the start hook and the first position update, so a
                // stateful thumb shows pressed while the value jumps to the touch point.
                setPressed(true);
                initDefaults();
                trackTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                // During a drag, a scrolling parent is asked not to take over the gesture.
                disallowParentIntercept();
                break;
    
            case MotionEvent.ACTION_UP:
                // Release moves progress to the final point before the stop hook; cancel skips
                // that update and keeps the last tracked value.
                trackTouch(event);
                onStopTrackingTouch();
                setPressed(false);
                break;            
    
            case MotionEvent.ACTION_CANCEL:
                onStopTrackingTouch();
                setPressed(false);
                break;
            }
        }

        return rtSet;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (null != parent) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackTouch(MotionEvent event) {
        if (mVertical) {
            trackTouchVertical(event);
        } else {
            trackTouchHorizontal(event);
        }
    }

    /**
     * Maps x to progress. With width 200, padding 10 on each side and max 100, x = 100 gives share
     * (100 - 10) / 180 = 0.5 and value 50 plus mTouchOffset, then rounded. Points left of the
     * padding give 0 and points right of it give getMax(), without the touch offset; any result
     * outside 0..getMax() is clamped.
     */
    private void trackTouchHorizontal(MotionEvent event) {
        int widthTmp    = getWidth();
        int useWidth    = widthTmp - getPaddingLeft() - getPaddingRight();
        int xTmp        = (int) event.getX();
        float       share;
        float       nwChange;

        if (xTmp < getPaddingLeft()) {
            share       = 0;
            nwChange    = 0;
        } else if (xTmp > widthTmp - getPaddingRight()) {
            share       = 1;
            nwChange    = 0;
        } else {
            share       = (xTmp - getPaddingLeft()) / (float) useWidth;
            nwChange    = mTouchOffset;
        }

        int       maxTmp  = getMax();
        float   valTmp      = (nwChange + share * maxTmp);

        if (valTmp < 0) {
            valTmp          = 0;
        } else if (valTmp > maxTmp) {
            valTmp          = maxTmp;
        }

        setProgressInternal(Math.round(valTmp), true);
    }

    /**
     * Uses the same mapping on y: the top padding edge maps to 0 and the bottom padding edge to
     * getMax().
     */
    private void trackTouchVertical(MotionEvent event) {
        int h           = getHeight();
        int avaiH       = h - getPaddingTop() - getPaddingBottom();
        int yTmp        = (int) event.getY();
        float       share;
        float       nwChange;

        if (yTmp < getPaddingTop()) {
            share       = 0;
            nwChange    = 0;
        } else if (yTmp > h - getPaddingBottom()) {
            share       = 1;
            nwChange    = 0;
        } else {
            share       = (yTmp - getPaddingTop()) / (float) avaiH;
            nwChange    = mTouchOffset;
        }

        int       maxTmp  = getMax();
        float   valTmp      = (nwChange + share * maxTmp);

        if (valTmp < 0) {
            valTmp          = 0;
        } else if (valTmp > maxTmp) {
            valTmp          = maxTmp;
        }

        setProgressInternal(Math.round(valTmp), true);
    }

    /**
     * Integer.MIN_VALUE as top keeps the current vertical bounds.
     */
    private void positionThumbHorizontal(int width,
        Drawable drawable, float scale, int top) {
        int         avaiW       = width - getPaddingLeft() - getPaddingRight();
        int         wTmp        = drawable.getIntrinsicWidth();
        int         hTmp        = drawable.getIntrinsicHeight();
        int         top2        = top;
        int         bottom2     = hTmp + top;
        // The thumb's left edge runs from 0 at scale 0 to avaiW - thumbWidth + 2 * mThumbOffset at
        // scale 1, relative to the origin onDraw translates to. For example, avaiW 180, thumb 20,
        // offset 0 and scale 0.5 give left 80 and right 100.
        int         left2       = (int) ((avaiW - wTmp + 2 * mThumbOffset) * scale);
        int         right2      = wTmp + left2;

        // bottom2 was already derived from top, so with the sentinel both cross-axis edges are
        // taken from the existing bounds instead.
        if (top2 == Integer.MIN_VALUE) {
            Rect    bounds  = drawable.getBounds();
            top2        = bounds.top;
            bottom2     = bounds.bottom;
        }

        drawable.setBounds(left2, top2, right2, bottom2);
    }

    /**
     * Integer.MIN_VALUE as left keeps the current horizontal bounds.
     */
    private void positionThumbVertical(int height,
            Drawable drawable, float scale, int left) {
        int         avaiH       = height - getPaddingTop() - getPaddingBottom();
        int         wTmp        = drawable.getIntrinsicWidth();
        int         hTmp        = drawable.getIntrinsicHeight();
        int         left2       = left;
        int         right2      = wTmp + left;
        // Applies the same mapping along the height: avaiH 100, thumb 20, offset 5 and scale 1
        // give top 90 and bottom 110.
        int         top2        = (int) ((avaiH - hTmp + 2 * mThumbOffset) * scale);
        int         bottom2     = hTmp + top2;

        if (left2 == Integer.MIN_VALUE) {
            Rect    bounds  = drawable.getBounds();
            left2       = bounds.left;
            right2      = bounds.right;
        }

        drawable.setBounds(left2, top2, right2, bottom2);
    }

    private void drawThumb(int width, Drawable drawable, float scale, int offset) {
        // Routes by the vertical flag. The length argument is the full view length including
        // padding; offset is the cross-axis position, or Integer.MIN_VALUE to keep it.
        if (mVertical) {
            positionThumbVertical(width, drawable, scale, offset);
        } else {
            positionThumbHorizontal(width, drawable, scale, offset);
        }
    }

    public void setKeyProgressIncrement(int keyProgressIncrement) {
        // Negative steps are stored as their magnitude, so -3 becomes 3; zero is kept, and setMax
        // replaces it.
        mKeyProgressIncrement       = keyProgressIncrement < 0
                                        ? -keyProgressIncrement : keyProgressIncrement;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // The zero test comes first, so the division never sees zero. The step is raised whenever
        // more than 20 presses would cross the range: max 100 with step 1 gives 100 / 1 > 20, so
        // the step becomes round(100 / 20) = 5, while max 10 keeps step 1. Math.max keeps the step
        // at least 1 for a small max.
        if ((mKeyProgressIncrement == 0)
            || ((getMax() / mKeyProgressIncrement) > 20)) {
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }

    public void setThumb(Drawable thumb) {
        // Registers this view as the drawable's callback, which verifyDrawable then accepts; a
        // null thumb turns off thumb drawing, positioning and state updates.
        if (thumb != null) {
            thumb.setCallback(this);
        }
        mThumb      = thumb;
        invalidate();
    }

    public void setThumbOffset(int offset) {
        // onDraw uses the new offset at once, but the thumb bounds that also depend on it are only
        // recomputed on the next progress or size change.
        mThumbOffset        = offset;
        invalidate();
    }
}
