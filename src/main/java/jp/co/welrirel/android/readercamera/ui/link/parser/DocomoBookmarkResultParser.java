/*
 * Recognizes a bookmark code only when its text starts with MEBKM: in all-upper or all-lower case
 * (a mixed-case header is not matched). It then reads the TITLE: and URL: fields, each with either
 * case of prefix, and packs them into an ArrayPair with URLs first and titles second; any other
 * input gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.ArrayPair;

/**
 * <DoCoMoブックマークのQRコード読取時の結果パーサ>
 * DoCoMoのWebリンク用のQRコードを読み取ったときの結果を解析し、出力用フォーマットに変換する。
 */
final class DocomoBookmarkResultParser extends AbstractDoCoMoResultParser {

    /**
     * 引数のRawResultを解析しBookmark情報(URL及びTITLE)を返す
     *
     * @param rawText 解析対象の文字列
     * @return ブックマーク情報　ブックマークがなければ<null>
     */
    public static ArrayPair parseDocomoBookmark(String rawText) {
        DebugLog.warning("BookmarkDoCoMoResultParser", "DocomoBookmarkParsedResult");
        ArrayPair ret = null;

        if (null != rawText) {
            //rawTextがMEBKMタグで始まっているかチェック
            if (rawText.startsWith("MEBKM:") || rawText.startsWith("mebkm:")) {
                // Both fields are looked up in the whole text, header included, and the pair is
                // built whatever the two lookups return.
                final String[] titles = matchDoCoMoPrefixedField("TITLE:", "title:", rawText, true);
                final String[] urls = matchDoCoMoPrefixedField("URL:","url:", rawText, true);
                ret = new ArrayPair(urls, titles);
            }
        }
        return ret;
    }
}
