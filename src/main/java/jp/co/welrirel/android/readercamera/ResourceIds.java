/*
 * Pairs attribute-id arrays with index constants for reading styled attributes. Each int array
 * lists R.attr ids in the order in which a TypedArray obtained with it returns values, and each
 * Name_attr constant selects a position in it.
 */
package jp.co.welrirel.android.readercamera;

public final class ResourceIds {
	
	public static final class Styleable {
        /**
         * Positions 0 to 2 follow the Theme array's order: textAppearance, progressBarStyle,
         * seekBarStyle.
         */
        public static final int Theme_textAppearance = 0;
        public static final int Theme_progressBarStyle = 1;
        public static final int Theme_seekBarStyle = 2;
        public static final int[] ProgressBar = {
        	R.attr.max, R.attr.progress, R.attr.maxWidth,
			R.attr.maxHeight
        };
        public static final int ProgressBar_max = 0;
        public static final int ProgressBar_progress = 1;
        public static final int ProgressBar_maxWidth = 2;
        public static final int ProgressBar_maxHeight = 3;
        public static final int[] SeekBar = {
			R.attr.verticalFlag, R.attr.thumb, R.attr.thumbOffset
        };
        public static final int SeekBar_verticalFlag = 0;
        public static final int SeekBar_thumb = 1;
        public static final int SeekBar_thumbOffset = 2;
        public static final int[] Theme = {
			R.attr.textAppearance, R.attr.progressBarStyle, R.attr.seekBarStyle
        };
    }
}
