/*
 * Draws a stroked outline over the camera preview around one extracted text line of a ReadOutData,
 * and lets the caller step through the lines. initialize must run first. It stores the text data,
 * reads the display rotation and preview size from the host, and derives the scale factors and
 * stroke width. Every navigation method then sets mLineIndex and calls updateCoordinates to turn
 * that line's rectangle into view coordinates for the current orientation. It then invalidates the
 * view so onDraw paints the outline from the stored corner fields.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;

public class PreviewRectangle extends View {

	private static final String TAG = "PreviewRectangle";
	
	/**
	 * Source of the line rectangles and the line count; null until initialize runs and again after
	 * release.
	 */
	private ReadOutData mTextData = null;
	
	private Paint mPaint = null;
	/**
	 * Index of the highlighted line. The navigation methods keep it in 0..mLineNum-1 by wrapping,
	 * but setFirstCoordinate stores it unchecked.
	 */
	private int mLineIndex = 0;
	private int mLineNum = 0;
	/**
	 * Rotation value from the host. updateCoordinates compares it with 0 in portrait and with 1 in
	 * landscape to choose the mapping.
	 */
	private int mDisplayRotation = 0;
	/**
	 * Corners of the outline in view pixels, recomputed by updateCoordinates and read by onDraw.
	 */
	private float mStartX = 0;
	private float mStartY = 0;
	private float mEndX = 0;
	private float mEndY = 0;
	private float mCoordinateScaleX = 0;
	private float mCoordinateScaleY = 0;
	/**
	 * Long and short side of the preview in pixels, whichever way the host reports the preview.
	 */
	private float mWidthLength = 0;
	private float mHeightLength = 0;
	private int mStrokeWidth = 0;
	
	public PreviewRectangle(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		DebugLog.warning(TAG, "PreviewRectangle() Constractor");
		mPaint = new Paint();
		
	}
	
	/**
	 * Maps the rectangle of line mLineIndex from source units into view coordinates. In portrait
	 * the axes are swapped. With rotation 0, the line's bottom and top become x measured back from
	 * the short side: with mHeightLength 720, scale 0.6 and bottom 500, mStartX = 720 - 300 = 420.
	 * Any other rotation uses the mirrored mapping. Needs initialize first and an index inside the
	 * extracted array.
	 */
	private void updateCoordinates(){
		int configOrientation = this.getResources().getConfiguration().orientation;
		if(configOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if(mDisplayRotation == 0){
				mStartX = mHeightLength - (mTextData.getExtractedTextData()[mLineIndex].bottom * mCoordinateScaleY);
				mStartY = mTextData.getExtractedTextData()[mLineIndex].left * mCoordinateScaleX;
				mEndX = mHeightLength - (mTextData.getExtractedTextData()[mLineIndex].top * mCoordinateScaleY);
				mEndY = mTextData.getExtractedTextData()[mLineIndex].right * mCoordinateScaleX;
			}
			else{
				mStartX = mTextData.getExtractedTextData()[mLineIndex].top * mCoordinateScaleY;
				mStartY = mWidthLength - (mTextData.getExtractedTextData()[mLineIndex].right * mCoordinateScaleX);
				mEndX = mTextData.getExtractedTextData()[mLineIndex].bottom * mCoordinateScaleY;
				mEndY = mWidthLength - (mTextData.getExtractedTextData()[mLineIndex].left * mCoordinateScaleX);
			}	
		} else {
			// In landscape, rotation 1 maps directly, and any other rotation flips both axes
			// against the long and short sides.
			if(mDisplayRotation == 1){
				mStartX = mTextData.getExtractedTextData()[mLineIndex].left * mCoordinateScaleX;
				mStartY = mTextData.getExtractedTextData()[mLineIndex].top * mCoordinateScaleY;
				mEndX = mTextData.getExtractedTextData()[mLineIndex].right * mCoordinateScaleX;
				mEndY = mTextData.getExtractedTextData()[mLineIndex].bottom * mCoordinateScaleY;
			} else {
				mStartX = mWidthLength - (mTextData.getExtractedTextData()[mLineIndex].right * mCoordinateScaleX);
				mStartY = mHeightLength - (mTextData.getExtractedTextData()[mLineIndex].bottom * mCoordinateScaleY);
				mEndX = mWidthLength - (mTextData.getExtractedTextData()[mLineIndex].left * mCoordinateScaleX);
				mEndY = mHeightLength - (mTextData.getExtractedTextData()[mLineIndex].top * mCoordinateScaleY);
			}

		}
		// Widen the rectangle by half the stroke width and keep it inside the view
		if( mStrokeWidth > 1 ){
			// Half the stroke uses integer division, so a width of 5 moves each edge by 2 pixels,
			// and a width of 1 or less skips this block entirely.
			mStartX -= (mStrokeWidth / 2);
			mStartY -= (mStrokeWidth / 2);
			mEndX += (mStrokeWidth / 2);
			mEndY += (mStrokeWidth / 2);
			if( mStartX < (mStrokeWidth / 2) ){
				mStartX = (mStrokeWidth / 2);
			}
			if( mStartY < (mStrokeWidth / 2) ){
				mStartY = (mStrokeWidth / 2);
			}
			// The far-edge limit follows the swapped axes: in portrait, x runs along the short
			// side and y along the long side.
			if(configOrientation == Configuration.ORIENTATION_PORTRAIT){
				if( mEndX > (mHeightLength - (mStrokeWidth / 2)) ){
					mEndX = mHeightLength - (mStrokeWidth / 2);
				}
				if( mEndY > (mWidthLength - (mStrokeWidth / 2)) ){
					mEndY = mWidthLength - (mStrokeWidth / 2);
				}
			} else {
				if( mEndX > (mWidthLength - (mStrokeWidth / 2)) ){
					mEndX = mWidthLength - (mStrokeWidth / 2);
				}
				if( mEndY > (mHeightLength - (mStrokeWidth / 2)) ){
					mEndY = mHeightLength - (mStrokeWidth / 2);
				}
			}
			
		}
		DebugLog.warning(TAG, "setCoordinate mStartX:" + mStartX);
		DebugLog.warning(TAG, "setCoordinate mStartY:" + mStartY);
		DebugLog.warning(TAG, "setCoordinate mEndX:" + mEndX);
		DebugLog.warning(TAG, "setCoordinate mEndY:" + mEndY);
	}
	
	/**
	 * Steps back one line, wrapping from the first line to the last, then redraws.
	 */
	public void moveToPrevious() {

		DebugLog.warning(TAG, "setDecreaseCoordinate() start");

		mLineIndex--;
		if (mLineIndex < 0) {
			mLineIndex = mLineNum - 1;
		}
		
		DebugLog.warning(TAG, "setDecreaseCoordinate mLineIndex:" + mLineIndex);
		DebugLog.warning(TAG, "setDecreaseCoordinate mLineNum:" + mLineNum);

		updateCoordinates();

		invalidate();

		DebugLog.warning(TAG, "setDecreaseCoordinate() end");

	}

	/**
	 * Preview dimensions are sorted into long and short side, so the scales do not depend on how
	 * the host reports width and height. Source rectangles are treated as a 1600 by 1200 grid: a
	 * 1280 by 720 preview gives scale 0.8 on x and 0.6 on y. Nothing is positioned here; a
	 * navigation call must follow to set the first rectangle.
	 */
	public void initialize(TextStateHost host, ReadOutData textData) {
		DebugLog.warning(TAG, "initializePreviewRectangle() start");

		mTextData = textData;
        mDisplayRotation = host.getRotation();
        mWidthLength = Math.max(host.getPreviewWidth(), host.getPreviewHeight()); 
        mHeightLength = Math.min(host.getPreviewWidth(), host.getPreviewHeight());
        mCoordinateScaleX = mWidthLength / 1600.0F;
        mCoordinateScaleY = mHeightLength / 1200.0F;
        DebugLog.warning(TAG, "mCoordinateScaleX:" + mCoordinateScaleX);
        DebugLog.warning(TAG, "mCoordinateScaleY:" + mCoordinateScaleY);
		mLineNum = mTextData.getTextLineNum();
		
		// getDimension returns pixels as a float; the cast truncates it.
		mStrokeWidth = (int) this.getResources().getDimension(R.dimen.reader_text_stroke_width);


	}

	/**
	 * Advances one line, wrapping after the last back to index 0, then redraws.
	 */
	public void moveToNext() {
		DebugLog.warning(TAG, "setAddCoordinate() start");

		mLineIndex++;
		if (mLineIndex >= mLineNum) {
			mLineIndex = 0;
		}
		DebugLog.warning(TAG, "setAddCoordinate mLineIndex:" + mLineIndex);
		DebugLog.warning(TAG, "setAddCoordinate mLineNum:" + mLineNum);

		updateCoordinates();

		invalidate();

		DebugLog.warning(TAG, "setAddCoordinate() end");
	}

 	/** Releases the held resources. */
    public void release() {

        // After this, drawing or navigating would dereference the nulled fields, so the view must
        // not be drawn or navigated again.
        mTextData = null;
        mPaint = null;

    }
    
    public int getLineIndex() {
    	DebugLog.warning(TAG, "getLineIndex():" + mLineIndex);
    	return mLineIndex;
    }
    
	/**
	 * Draws the rectangle around the current line.
	 *
	 * @param canvas
	 *           {@link android.graphics.Canvas}
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		DebugLog.warning(TAG, "onDraw() start");
		
		// Fully transparent, with alpha and colour all zero.
		int frameBack = 0x00000000;
		
		if(canvas != null) {
			
			canvas.drawColor( frameBack );
			// The paint is reconfigured on every draw from the colour resource and the stroke
			// width. STROKE style means only the outline is drawn, so the text underneath stays
			// visible.
			mPaint.setColor(getResources().getColor(R.color.reader_preview_rectangle));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mStrokeWidth);
			canvas.drawRect(mStartX, mStartY, mEndX, mEndY, mPaint);
			
		} else {
			DebugLog.warning(TAG, "onDraw() canvas is null");
		}
		
		DebugLog.warning(TAG, "onDraw() end");
	}
	
	/**
	 * Jumps to a given line. An index past the end wraps to 0 and a negative one wraps to the last
	 * line, so -1 selects the last line.
	 */
	public void setCurrentCoordinate(int lineIndex) {
		mLineIndex = lineIndex;
		if(mLineIndex >= mLineNum) {
			mLineIndex = 0;
		} else if(mLineIndex < 0) {
			mLineIndex = mLineNum - 1;
		}
		
		DebugLog.warning(TAG, "setCurrentCoordinate mLineIndex:" + mLineIndex);
		DebugLog.warning(TAG, "setCurrentCoordinate mLineNum:" + mLineNum);
		
		updateCoordinates();

		invalidate();

		DebugLog.warning(TAG, "setCurrentCoordinate() end");
	}
	
	/**
	 * Unlike setCurrentCoordinate, the index is used as given, so the caller must pass a valid
	 * line index.
	 */
	public void setFirstCoordinate(int firstLineIndex) {

		DebugLog.warning(TAG, "setFirstCoordinate() start firstLineIndex = " + firstLineIndex);
		
		mLineIndex = firstLineIndex;
		updateCoordinates();
		invalidate();

		DebugLog.warning(TAG, "setFirstCoordinate() end");
	}
	
}
