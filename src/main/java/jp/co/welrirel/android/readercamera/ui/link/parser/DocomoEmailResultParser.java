/*
 * Recognizes a mail code only when its text starts with MATMSG: in all-upper or all-lower case and
 * builds an EmailData from its TO:, SUB: and BODY: fields. Null or any other text gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;

/**
 * <DoCoMoのQRコード読取時の結果パーサ>
 * DoCoMoのメール用のQRコードを読み取ったときの結果を解析し、出力用フォーマットに変換する。
 */
final class DocomoEmailResultParser extends AbstractDoCoMoResultParser {

    /**
     * 引数のRawResultを解析しEMAIL情報を返す
     * @param rawText 解析対象の文字列
     * @return EMAIL情報　情報がなければ<null>
     */
    public static EmailData parseDocomoEmail(String rawText) {
        DebugLog.warning("EmailDoCoMoResultParser", "parse");
        EmailData ret = null;

        //引数のnullチェック
        if (rawText != null) {
            //rawTextがMATMSGタグで始まっているかチェック
            if (rawText.startsWith("MATMSG:") || rawText.startsWith("matmsg:")) {
                // Recipients are fetched with the trim flag true, while subject and body pass
                // false.
                ret = new EmailData(matchDoCoMoPrefixedField("TO:", "to:", rawText, true),
                                matchDoCoMoPrefixedField("SUB:", "sub:", rawText, false), 
                                matchDoCoMoPrefixedField("BODY:", "body:", rawText, false));
            }
        }
        return ret;
    }
}
