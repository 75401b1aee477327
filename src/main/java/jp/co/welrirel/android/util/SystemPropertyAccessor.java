/*
 * Reads an Android system property by delegating to SystemProperties.get, returning def when the
 * key has no value.
 */
package jp.co.welrirel.android.util;

import android.os.SystemProperties;

/**
 * システムプロパティ取得クラス
 */
public class SystemPropertyAccessor {

	/**
	 * システムプロパティを取得します。
	 * @param key プロパティのキー
	 * @param def プロパティが存在しない場合、返される値
	 * @return 有効なプロパティ値または指定されたデフォルト値
	 */
	public static String get(String key, String def) {
		return SystemProperties.get(key, def);
	}
}
