/*
 * A minimal progress view that keeps a maximum and a current progress value, clamps both, and
 * tells a hook when the progress fraction changes. `setProgress` goes through
 * `setProgressInternal`, which clamps and hands a changed value to `postProgress`. On the
 * constructing thread `postProgress` calls `applyProgress` at once; from any other thread it posts
 * a reusable `PendingUpdate` to the view's queue. `applyProgress` invalidates and calls
 * `onFractionChanged`. Only the progress value survives a save and restore; the view draws nothing
 * of its own and measures to its padding.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ResourceIds;

@RemoteViews.RemoteView
public class ProgressView extends View {

	/**
	 * Upper bound for progress; `setMax` never lets it go below 0, and `initDefaults` starts it at
	 * 100.
	 */
	private int maxLength;
	/**
	 * Held within 0..maxLength by `setProgressInternal` and `setMax`.
	 */
	private int progressLength;

	/**
	 * Turns the value into a fraction of the maximum, e.g. 25 of 100 gives 0.25; a maximum of 0
	 * leaves the fraction at 0 instead of dividing by zero. The value itself is not stored here,
	 * since callers have already set progressLength.
	 */
	private synchronized void applyProgress(int value, boolean fromUser) {
		float fraction = 0f;
		if (maxLength > 0) {
			fraction = (float)value / maxLength;
		}
		invalidate();
		onFractionChanged(fraction, fromUser);
	}

	/*
	 * update command
	 */
	private PendingUpdate pendingUpdate;
	/**
	 * Id of the thread that built the view; `postProgress` compares against it to decide between a
	 * direct call and a posted update.
	 */
	private long uiThreadId;

	/**
	 * Runnable carrying one progress update to the constructing thread, with its fields
	 * overwritten when the instance is reused.
	 */
	private class PendingUpdate implements Runnable {
		private int progress;
		private boolean fromUser;

		PendingUpdate(int progress, boolean fromUser) {
			this.progress = progress;
			this.fromUser = fromUser;
		}

		/**
		 * Lets a recycled instance carry the newest value instead of the one it was built with.
		 */
		public void update(int progress, boolean fromUser) {
			this.progress = progress;
			this.fromUser = fromUser;
		}

		@Override
		public void run() {
			applyProgress(progress, fromUser);
			// Hands the instance back for reuse, so the next off-thread update needs no new
			// allocation; while one is queued, pendingUpdate is null and a second off-thread call
			// builds a fresh instance.
			synchronized (ProgressView.this) {
				pendingUpdate = this;
			}
		}
	}

	/**
	 * Takes the spare `PendingUpdate` if there is one, clearing the field so two posts never share
	 * one queued instance, and sends it through `View.post`.
	 */
	private synchronized void postProgress(int value, boolean fromUser) {
		if (uiThreadId == Thread.currentThread().getId()) {
			applyProgress(value, fromUser);

		} else {
			PendingUpdate pu = null;
			if (pendingUpdate != null) {
				pu = pendingUpdate;
				pendingUpdate = null;
				pu.update(value, fromUser);
			} else {
				pu = new PendingUpdate(value, fromUser);
			}
			post(pu);
		}
	}

	/**
	 * Package-private hook called after every progress change with the fraction and whether the
	 * change came from the user; it does nothing here.
	 */
	void onFractionChanged(float fraction, boolean fromUser) {
		// do nothing
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public ProgressView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public ProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.progressBarStyle);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Captured before `setMax` and `setProgress` run below, so those calls see this thread as
		// the UI thread and apply directly.
		uiThreadId = Thread.currentThread().getId();
		// Defaults come first because each attribute lookup below falls back to the current field
		// value.
		initDefaults();

		TypedArray progressViewTypedArray = context.obtainStyledAttributes(
				attrs, ResourceIds.Styleable.ProgressBar, defStyle, 0);

		inSetup = true;

		// indices into the ProgressBar styleable: 0 max, 1 progress, 2 min width, 3 min height
		minWidth = progressViewTypedArray.getDimensionPixelSize(2, minWidth);
		minHeight = progressViewTypedArray.getDimensionPixelSize(3, minHeight);

		// Max is applied before progress so the progress clamps to the styled maximum, e.g. max 50
		// with progress 80 ends at 50.
		setMax(progressViewTypedArray.getInt(ResourceIds.Styleable.ProgressBar_max, maxLength));
		setProgress(progressViewTypedArray.getInt(ResourceIds.Styleable.ProgressBar_progress,
				progressLength));

		inSetup = false;

		progressViewTypedArray.recycle();
	}

	private void initDefaults() {
		maxLength = 100;
		progressLength = 0;
		minWidth = 48;
		minHeight = 48;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	/**
	 * Get the maximum progress value.
	 * 
	 * @return The upper limit of the progress.
	 */
	public synchronized int getMax() {
		return maxLength;
	}

	/**
	 * Get the current length.
	 * 
	 * see {@link #setProgress(int)}
	 * 
	 * @return The current progress, between 0 and {@link #getMax()}.
	 */
	public synchronized int getProgress() {
		return progressLength;
	}



	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Offsets the drawable's bounds by scroll and padding before invalidating, e.g. bounds
		// left 10, scrollX 0, paddingLeft 4 invalidates from x 14.
		if (verifyDrawable(drawable)) {
			Rect bounds = drawable.getBounds();
			int scrollX = getScrollX() + getPaddingLeft();
			int scrollY = getScrollY() + getPaddingTop();

			invalidate(bounds.left + scrollX, bounds.top + scrollY, bounds.right + scrollX,
					bounds.bottom + scrollY);
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted size is just the padding; `resolveSize` then fits it to the parent's spec.
		int dw = 0;
		int dh = 0;
		int desiredWidth;
		int desiredHeight;

		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();
		desiredWidth = dw;
		desiredHeight = dh;
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	/*
	 * Suppresses invalidation while the constructor applies the attributes.
	 */
	private boolean inSetup = false;

	@Override
	public void postInvalidate() {
		// `setMax` calls this, so while the constructor applies the styled maximum no redraw is
		// scheduled.
		if (!inSetup) {
			super.postInvalidate();
		}
	}

	/**
	 * Sets the current progress to the specified value. If the value is > the
	 * {@link #getMax() maximum value for this ProgressBar}, this method sets
	 * the length to the maximum. If the value is < 0, the length is set to
	 * zero.
	 * 
	 * @param length
	 *            the new progress value
	 */
	public synchronized void setProgress(int length) {
		setProgressInternal(length, false);
	}

	/**
	 * Negative values become 0; an unchanged maximum does nothing. Progress above a new, lower
	 * maximum is cut down to it without calling `onFractionChanged`.
	 */
	public synchronized void setMax(int length) {
		if (length < 0) {
			length = 0;
		}
		if (length != maxLength) {
			maxLength = length;
			postInvalidate();

			if (progressLength > maxLength) {
				progressLength = maxLength;
			}
		}
	}

	/**
	 * Clamps to 0..maxLength, e.g. with max 100, 150 becomes 100 and -5 becomes 0; only a value
	 * that differs from the stored one is stored and passed on with fromUser.
	 */
	synchronized void setProgressInternal(int length, boolean fromUser) {
		if (length < 0) {
			length = 0;
		}
		if (length > maxLength) {
			length = maxLength;
		}
		if (length != progressLength) {
			progressLength = length;
			postProgress(progressLength, fromUser);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who);
	}

	/**
	 * Saves only the progress; the maximum is not saved, so a restored value is clamped to
	 * whatever maximum the view has then.
	 */
	static class SavedState extends BaseSavedState {
		int progress;

		/**
		 * Constructor called from
		 * {@link ProgressView#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Written after the superclass state, in the same order the parcel constructor reads
			// it back.
			out.writeInt(progress);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			progress = in.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR
	                = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast holds only for state that `onSaveInstanceState` produced.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through `setProgress`, so clamping applies and the fromUser flag is false.
		setProgress(ss.progress);

	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Reads progressLength under the same lock the setters use.
		synchronized (this) {
			ss.progress = progressLength;
		}

		return ss;
	}

	/**
	 * Sets the visibility of this ProgressBar.
	 * 
	 * @param visibility
	 *            One of {@link android.view.View#VISIBLE},
	 *            {@link android.view.View#INVISIBLE}, or
	 *            {@link android.view.View#GONE}.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Calls the superclass only when the visibility actually changes.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
		}
	}

	int minWidth;
	int minHeight;
}
