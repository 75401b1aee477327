/*
 * Parses MECARD: text (all-upper or all-lower header) into a ContactItem, reading each field by
 * prefix. In names and readings the first comma becomes a space, and the birthday is kept only
 * when its first entry is eight digits. ADR: values go through analyzeAddress, which splits each
 * entry on unescaped commas into seven parts, reorders Japanese addresses and picks out a postal
 * code; the resulting address strings then have their escapes removed by escapeDelete. Text
 * without the header gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;

/**
 * <DoCoMoのQRコード読取時の結果パーサ>
 * DoCoMoの電話帳用のQRコードを読み取ったときの結果を解析し、出力用フォーマットに変換する。
 */
final class DocomoPhoneBookResultParser extends AbstractDoCoMoResultParser {

    /**
     * 引数のRawResultを解析しPhoneBook情報を返す
     *
     * @param rawText 解析対象の文字列
     * @return ret 電話帳情報　情報がなければ<null>
     */
    public static ContactItem parseDocomoPhoneBook(String rawText) {
        DebugLog.warning("PhoneBookDoCoMoResultParser", "DocomoPhoneBookParsedResult");

        ContactItem ret = null;

        if (null != rawText) {
            //rawTextがMECARDタグで始まっているかチェック
            if (rawText.startsWith("MECARD:") || rawText.startsWith("mecard:")) {
                final String[] rawNames = matchDoCoMoPrefixedField("N:","n:", rawText, true);
                final String[] names = (null != rawNames) ? parseName(rawNames) : null;
                final String[] rawReadingNames = matchDoCoMoPrefixedField("SOUND:", "sound:", rawText, true);
                final String[] readingNames = (null != rawReadingNames) ? parseName(rawReadingNames) : null;

                final String[] nickName = matchDoCoMoPrefixedField("NICKNAME:", "nickname:", rawText, true);

                final String[] phoneNumbers     = matchDoCoMoPrefixedField("TEL:", "tel:", rawText, true);
                final String[] avPhoneNumbers   = matchDoCoMoPrefixedField("TEL-AV:", "tel-av:", rawText, true);
                final String[] emailAddresses   = matchDoCoMoPrefixedField("EMAIL:", "email:", rawText, true);
                final String[] note = matchDoCoMoPrefixedField("NOTE:", "note:", rawText, false);

                String[] address = null;
                String[] postnumber  = null;

                final String[] raw_address = matchDoCoMoPrefixedField("ADR:", "adr:", rawText, true);
                // place[0] holds one display address per ADR: entry and place[1] the matching
                // postal code or null; place itself is null when there were no ADR: values.
                final String[][] place = analyzeAddress(raw_address);

                if (null != place) {
                    if ((null != place[0]) && (place[0].length > 0)) {
                        address = new String[place[0].length];

                        for (int i = 0; i < place[0].length; i++) {
                            address[i] = place[0][i];
                            // Escapes are removed only after splitting, so an escaped comma stays
                            // inside its part and becomes a plain comma here: "a\,b" turns into
                            // "a,b".
                            address[i] = escapeDelete(address[i], "ADR:");
                        }
                    }

                    if ((null != place[1]) && (place[1].length > 0)) {
                        postnumber = new String[place[1].length];
                        for (int i = 0; i < place[1].length; i++) {
                            // Entries without a postal code stay null in postnumber, keeping each
                            // index aligned with address.
                            postnumber[i]  = place[1][i];
                        }
                    }
                }                
                
                //birthdayのフォーマットチェック(8桁の数字)
                String[] birthday = matchDoCoMoPrefixedField("BDAY:", "bday:", rawText, true);
                                
                // Only the first entry is checked. If it is not exactly eight ASCII digits, the
                // whole birthday array is dropped, so "19800101" is kept and "1980/1/1" is not.
                if (birthday != null && birthday.length > 0 && !isStringOfDigits(birthday[0], 8)) {
                    birthday = null;
                }

                final String[] url  = matchDoCoMoPrefixedField("URL:", "url:", rawText, true);
                ret = new ContactItem(names, readingNames, nickName, phoneNumbers, avPhoneNumbers, emailAddresses, note, postnumber, address, birthday, url);

            }
        }
        return ret;
    }

    /**
     * 引数の文字列配列から取得した、DoCoMo仕様の電話帳の名前を解析し取得する
     * @param name 名前情報
     * @return nameResult 名前情報
     */
    private static String[] parseName(String[] name) {
        DebugLog.warning("PhoneBookDoCoMoResultParser", "parseName");

        String[] nameResult;
        if (name != null && name.length > 0) {
            nameResult = new String[name.length];
            for (int i = 0; i < name.length; i++) {
                // Only the first comma is replaced, so "A,B,C" becomes "A B,C"; a null or empty
                // array gives null.
                final int commaPoint = name[i].indexOf(',');
                if (commaPoint >= 0) {
                    nameResult[i] = name[i].substring(0, commaPoint) + ' ' + name[i].substring(commaPoint + 1);
                } else {
                    nameResult[i] = name[i];
                }
            }
        } else {
            nameResult = null;
        }
        return nameResult;
    }

    /**
     * 引数の電話帳の文字列を分析し、郵便番号か否かを判定する
     * @param checkNumber チェックしたい文字列
     * @return isNumber 判定結果
     */
    private static boolean isPostalCode(final String checkNumber) {
        DebugLog.warning("PhoneBookDoCoMoResultParser", "isPostalCode");

        boolean isNumber = false;

        // Every character must pass Character.isDigit or be '-' or the one other dash character
        // listed; null or empty gives false, so "100-0001" passes and "100 0001" does not.
        if (null != checkNumber && checkNumber.length() > 0) {

            for (int i = 0; i < checkNumber.length(); i++) {
                final char c = checkNumber.charAt(i);
                if (!Character.isDigit(c) && c != '-' && !Character.toString(c).equals("\u2015")) {
                    return isNumber;
                }
            }

            isNumber = true;
        }
        return isNumber;
    }

    /**
     * 引数を解析し日本住所か否かを判定し、該当住所及び郵便番号のStringを返す
     * @param raw_address 郵便番号・住所情報Strings
     * @return picAddressResult　郵便番号・住所情報
     */
    private static String[][] analyzeAddress(final String[] raw_address) {
        DebugLog.warning("PhoneBookDoCoMoResultParser", "analysAddress");
        String[][] picAddressResult = null;

        if (raw_address == null) {
            picAddressResult = null;
        } else if (raw_address.length <= 0){
            picAddressResult = null;
        } else {
            //String[2][n] => [0][..]には住所情報、[1][..]には郵便番号
            picAddressResult  = new String[2][raw_address.length];
            for (int i = 0; i < raw_address.length; i++) {
                //住所は最大7つに分割する
                String[] address  = {"", "", "", "", "", "", ""};
                final int rawStrLen = raw_address[i].length();
                final String checkStr = ",";

                //分割した住所を保存するための変数idx
                int idx = 0;
                //分割中の要素の開始位置j
                int j = 0;
                //","を検索する位置及び","が現れた場所を記憶しておくための変数k
                int k = 0;

                // j marks the start of the current part and k the search position. Parsing stops
                // once seven parts are stored, so any text after the seventh comma is ignored.
                while (k < rawStrLen) {
                    //もし住所が7つに分割できたらループを抜ける
                    if (idx == 7) {
                        break;
                    }
                    k = raw_address[i].indexOf(checkStr, k);
                    //もし","が現れなかったらループを抜ける
                    if (k < 0) {
                        address[idx] = raw_address[i].substring(j, rawStrLen).trim();

                        idx++;
                        break;
                    }

                    //","の直前に「\」がある場合、エスケープされた","かを判定する
                    if (k > 0 && (raw_address[i].charAt(k - 1) == '\\')) {
                        int p = 1;
                        for (p = 1; (k - p >= j); p = p + 2) {
                            if (raw_address[i].charAt(k - p) != '\\') {
                                address[idx]  = raw_address[i].substring(j, k).trim();
                                idx++;
                                k++;
                                j = k;
                                break;
                            }
                            if (k - (p + 1) < j || !(raw_address[i].charAt(k - (p + 1)) == '\\')) {
                                k++;
                                break;
                            }
                        }

                        // The backslash run reached the start of the part with an even count, so
                        // the comma is a real separator.
                        if (j < k && k - p < j) {
                            address[idx]  = raw_address[i].substring(j, k).trim();
                            idx++;
                            k++;
                            j = k;
                        }
                    } else {
                        //もし","が現れたら
                        //","が現れた場所まで配列に代入
                        address[idx]  = raw_address[i].substring(j, k).trim();

                        //j = ","が現れた場所 + ","の長さ である
                        j = k + checkStr.length();
                        k = j;
                        idx++;
                    }
                }

                // Only an exact seven-part split is treated as structured; fewer parts fall
                // through to storing the raw entry.
                if (idx == 7) {    // 7つに分割できたら
                    if (address[6].equals("JAPAN") || address[6].equals("\u65e5\u672c")){
                        //address[4] から address[0] まで結合して新しいString を作り、result[i] へ
                        picAddressResult[0][i]   = address[4] + address[3] + address[2] + address[1] + address[0];
                    }
                    //日本の住所以外ならそのまま文字列を変える
                    else {
                        // Other countries keep every non-empty part, postal code and country
                        // included, joined by commas in their original order; skipping empty parts
                        // avoids doubled commas.
                        StringBuffer str = new StringBuffer("");
                        for (int q = 0; q < address.length; q++) {
                            if (!("".equals(address[q]))) {
                                if (!(str.length() == 0)) {
                                    str.append(",");
                                }
                                str.append(address[q]);
                            }
                        }
                        picAddressResult[0][i]   = str.toString();
                    }

                    //郵便番号のチェック
                    if (isPostalCode(address[5])) {
                        picAddressResult[1][i]   = address[5];
                    }

                } else {
                    //適切にADRを分割できなかったら
                    //raw_stringをそのまま入れる
                    picAddressResult[0][i]   = raw_address[i];
                }
            }  
        }
        return picAddressResult;
    }
}
