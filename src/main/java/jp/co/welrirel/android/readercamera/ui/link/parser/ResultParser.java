/*
 * Static helpers shared by the result parsers: copying a string list into an array, removing
 * backslash escapes from a field value according to its prefix, and checking for a fixed-length
 * string of ASCII digits.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;

/**
 * 結果パーサの基底クラス。
 */
public abstract class ResultParser {

    /**
     * リストから配列へ変換<br>
     * @param list リスト<ArrayList<String>>
     * @return stringArray 文字列配列<String[]>
     */
    protected static String[] toStringArray(final ArrayList<String> list) {
        String[] stringArray = null;
        if (null == list) {
            return stringArray;
        }
        // An empty list gives a zero-length array, not null.
        final int size = list.size();
        stringArray = new String[size];
        for (int i = 0; i < size; i++) {
            stringArray[i] = list.get(i);
        }
        return stringArray;
    }

    /**
     * エスケープ文字「\」を除去する。
     * matchStrまたはbeginがnullの場合は何も処理を行わない。
     * @param matchStr  検索対象文字列<String>
     * @param begin         前置記号<String>
     * @return matchString  エスケープ処理済み文字列<String>
     */
    protected static String escapeDelete(final String matchStr, final String begin){
        DebugLog.warning("ResultParser", "escapeDelete");
        if (null == matchStr) {
            return matchStr;
        }

        String matchString = matchStr;
        // 92 is the character code of the backslash. Text before the first one is copied
        // unchanged, and the rest is rewritten below.
        int matchPos = matchStr.indexOf(92);
        final int strLength = matchStr.length();

        if (matchPos >= 0) {
            final StringBuffer strBuf = new StringBuffer(strLength - 1);
            //対象文字の位置までコピー
            strBuf.append(matchStr.toCharArray(), 0, matchPos);


            // With a null prefix the original string is returned unchanged, even though it
            // contains a backslash.
            if ( null == begin ) {
                return matchString;
            }
            // For N:, SOUND: and ADR: fields, a backslash before ',', ';' or ':' is dropped, a
            // doubled backslash becomes one, and a backslash before any other character is kept:
            // "a\,b\\c" becomes "a,b\c".
            if (begin.equals("N:") || begin.equals("n:")
                    || begin.equals("SOUND:") || begin.equals("sound:")
                    || begin.equals("ADR:") || begin.equals("adr:")) {
                boolean needObliqueFlag = false;

                // A backslash at the very end only sets the flag and is never written, so a
                // trailing single backslash disappears.
                for (; matchPos < strLength; matchPos++) {
                    final char c = matchStr.charAt(matchPos);
                    // Docomoの場合「\\」は「\」に
                    if (c == 92) {
                        if (needObliqueFlag) {
                            strBuf.append(c);
                            needObliqueFlag = false;
                        } else {
                            needObliqueFlag = true;
                        }
                    } else {
                        // Docomoの場合「\,」、「\;」、「\:」は「,」、「;」、「:」に
                        if (needObliqueFlag && c != ':' && c != ';' && c != ',') {
                            strBuf.append('\\');
                        }
                        strBuf.append(c);
                        needObliqueFlag = false;
                    }
                }
            } else {
                // Other prefixes unescape only ';' and ':', so an escaped comma keeps its
                // backslash and "a\,b" stays "a\,b".
                boolean needObliqueFlag = false;

                for (; matchPos < strLength; matchPos++) {
                    final char c = matchStr.charAt(matchPos);
                    // Docomoの場合「\\」は「\」に
                    if (c == '\\') {
                        if (needObliqueFlag) {
                            strBuf.append(c);
                            needObliqueFlag = false;
                        } else {
                            needObliqueFlag = true;
                        }
                    } else {
                        // 「\;」、「\:」は「;」、「:」に
                        if (needObliqueFlag && c != ':' && c != ';') {
                            strBuf.append('\\');
                        }
                        strBuf.append(c);
                        needObliqueFlag = false;
                    }
                }
            } 
            matchString = strBuf.toString();
        }
        return matchString;
    }

    /**
     * 引数の文字列が指定長の数字のみで構成されているか否かを判定する<br>
     * @param str 数字列
     * @param size 数字文字列長
     * @return 数字か否か
     */
    protected static boolean isStringOfDigits(final String str, final int size) {
        boolean result = false;
        DebugLog.warning("ResultParser", "isStringOfDigits");
        // Length must equal size exactly and every character must be an ASCII digit: ("0123", 4)
        // is true, while ("123", 4) and ("12a4", 4) are false.
        if (str == null || size != str.length()) {
            return result;
        }
        for (int i = 0; i < size; i++) {
            final char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return result;
            }
        }
        result = true;
        return result;
    }
}
