/*
 * Parses mail codes whose text contains MAILTO: anywhere. The MAILTO: value is split on commas
 * into recipients, and SUBJECT: and BODY: are searched only in the text after that value. Any of
 * recipients, subject and body may be null in the resulting EmailData, while text with no MAILTO:
 * at all gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;

/**
 * <AU by KDDIメール用のQRコード読取時の結果パーサ>
 * AU by KDDIのメール用のQRコードを読み取ったときの結果を解析し、出力用フォーマットに変換する。
 */
public class AusbEmailResultParser extends AbstractAusbResultParser {

    /**
     * メールと判定されたOCR結果文字列を解析しメール情報を取得する。
     * @param text <String> OCRで読み取った文字列
     * @return emailParsedResult <EmailData> メール情報
     */
    public static EmailData parseEmail(String text) {
        DebugLog.warning("EmailAUSBResultParser", "parse");
        EmailData emailParsedResult = null;

        // MAILTO: may appear at any position; the offset computed below starts from where it is
        // found.
        if (text != null && text.indexOf("MAILTO:") >= 0) {
            final String mailtoStr = matchSingleAusbPrefixedField("MAILTO:", text, true);
            final String[] to = getEmailAddresses(mailtoStr);
            String[] subject = null;
            String[] body = null;

            if (mailtoStr != null){
                // Offset just past the tag and its value. For example, a 12-character value after a
                // tag at index 0 gives 12 + 7 = 19, so subject and body are searched from index 19
                // onward.
                final int bodyIdx = text.indexOf("MAILTO:") + "MAILTO:".length() + mailtoStr.length();

                if (bodyIdx < text.length()) {
                    final String subBody = text.substring(bodyIdx);
                    subject = matchAusbPrefixedField("SUBJECT:", subBody, true);
                    // The body is fetched with the trim flag false, unlike the subject and
                    // recipients.
                    body = matchAusbPrefixedField("BODY:", subBody, false);
                }
            }
            // An EmailData is returned whenever MAILTO: was present, even if every field lookup
            // came back null.
            return new EmailData(to, subject, body);
        }
        return emailParsedResult;
    }

    /**
     * MAILTOタグタグの文字列を取得する<br>
     * 複数アドレスを取得
     *
     * @param emailAddress 内容を持つアドレス<String>
     * @return emailArray アドレス格納配列<String[]>
     */
    private static String[] getEmailAddresses(final String emailAddress) {
        DebugLog.warning("EmailAUSBResultParser", "getEmailAddress");
        String[] emailArray = null;
        // A null or empty value leaves the result null.
        if (emailAddress == null || "".equals(emailAddress)) {
            // アドレスがなければnull
        }
        // mailtoの後に「,」が読み取れない、1件のみの場合
        else if (emailAddress.indexOf(',') < 0) {
            emailArray = new String[]{emailAddress};
        }
        // mailtoの後に「,」が読み取れた場合、
        else {
            // Splits on every comma and keeps empty pieces between adjacent commas, but a trailing
            // comma adds nothing because the loop stops once i reaches the end. So "a,b,,c" gives
            // [a, b, "", c] and "a,b," gives [a, b].
            final ArrayList<String> allEmails = new ArrayList<String>(3);
            final int length = emailAddress.length();
            final int firstSeparator = emailAddress.indexOf(',');
            allEmails.add(emailAddress.substring(0, firstSeparator));
            for (int i = firstSeparator + 1; i < length;) {
                final int nextSeparator = emailAddress.indexOf(',', i);
                if (nextSeparator < 0) {
                    allEmails.add(emailAddress.substring(i, length));
                    break;
                }
                allEmails.add(emailAddress.substring(i, nextSeparator));
                i = nextSeparator + 1;
            }
            emailArray = toStringArray(allEmails);
        }
        return emailArray;
    }
}
