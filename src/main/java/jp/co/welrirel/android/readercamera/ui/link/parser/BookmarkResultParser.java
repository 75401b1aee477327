/*
 * Turns recognized text into LinkGroups by handing it to DocomoRegionParser and collecting that
 * parser's phonebook, email, bookmark and output-segment results. Null comes back in three cases:
 * the text is null or empty, the context is null, or the parser found nothing it could register to
 * the phonebook, mail or bookmark.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.content.Context;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.LinkGroups;

public class BookmarkResultParser extends BarcodeTextParser {

    /**
     * 引数のOCR結果文字列を解析しBookmark情報を取得する。
     * @param text        OCRで読み取った文字列
     * @param context           コンテキスト
     *
     * @return bookmarkResult bookmark情報
     * @return <null>            DoCoMobookmark情報ヘッダーが検出されなかった場合
     */
    public static LinkGroups parseBookmark(String text, Context context) {
        DebugLog.warning("BookmarkDoCoMoResultParser", "parseResult");

        LinkGroups bookmarkResult = null;


        //引数がなければNull
        if(text != null && text.length() > 0 && context != null){

            DocomoRegionParser docomoParsedResult = new DocomoRegionParser(text, context);
            //DoCoMo情報ヘッダーが存在するかチェック
            if ((!docomoParsedResult.getCanRegToPhonebook())
                 && (!docomoParsedResult.getCanCreateEmail())
                 && (!docomoParsedResult.getCanAddToBookmark())){
                  return null;
            }

            bookmarkResult = new LinkGroups(docomoParsedResult.getPhonebookData(),
                                            docomoParsedResult.getEmailData(),
                                            docomoParsedResult.getBookmarkData(),
                                            docomoParsedResult.getOutputSegments());
        }

        return bookmarkResult;
    }
}
