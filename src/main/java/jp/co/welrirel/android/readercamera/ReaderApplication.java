/*
 * Application class that, when the process starts, runs the initialize hook for subclasses and
 * then caches the display's scaled density, density dpi and pixel width and height in static
 * fields.
 */
package jp.co.welrirel.android.readercamera;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * アプリケーションクラス
 *
 */
public class ReaderApplication extends Application {
	/** デバイスから取得した画面の密度に基づくフォントのスケーリング係数 */
    private static float scaledDensity = 0;
    /** デバイスの LCD 密度 */
    private static int densityDpi = 0;
    /** デバイスの LCD の幅 (ピクセル単位) */
    private static int screenWidth = 0;
    /** デバイスの LCD の高さ (ピクセル単位) */
    private static int screenHeight = 0;

    /**
     * 派生クラスでの初期化処理をするメソッド
     */
    protected void initialize() {

    }

    /**
     * アプリケーションの生成時に呼ばれるメソッド
     */
	@Override
	public void onCreate() {
		super.onCreate();
		// initialize runs before the metrics are read, so a subclass override still sees the
		// fields at their earlier values, which are zero on first start.
		initialize();

		// DisplayMetrics を取得
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        // When no metrics are returned, the fields keep their previous values.
        if (outMetrics != null) {
        	// スケーリング係数を取得
        	scaledDensity = outMetrics.scaledDensity;
        	// LCD 密度を取得
        	densityDpi = outMetrics.densityDpi;
        	// LCD の幅を取得
        	screenWidth = outMetrics.widthPixels;
        	// LCD の高さを取得
            screenHeight = outMetrics.heightPixels;
        }
	}
}
