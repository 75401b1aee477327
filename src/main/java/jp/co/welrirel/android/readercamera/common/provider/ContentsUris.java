/*
 * Holds one fixed content URI for internal document media, nested by storage area and content
 * type.
 */
package jp.co.welrirel.android.readercamera.common.provider;

import android.net.Uri;

/**
 * コンテンツURIの定義クラス
 *
 */
public class ContentsUris {
	public static class Internal{
		public static class Document{
			public static Uri mediaUri
				= Uri.parse("content://jp.co.welrirel.android.provider.contentsmanager/internal/doc/media");
		}
	}
}
