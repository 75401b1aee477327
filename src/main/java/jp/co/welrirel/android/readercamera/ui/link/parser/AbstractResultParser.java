/*
 * Instance helpers for checking candidate strings against a numeric type code and for appending
 * labelled lines to a SpannableStringBuilder. matchesType does the character-level test:
 * phone-number characters, ASCII alphanumerics and punctuation, or a whole-string match of an
 * EscapeDecoder pattern. validateString and filterArray also require Linkifier.addLinks to report
 * success on a throwaway SpannableString. The append methods add a newline only when the builder
 * already has text, so output never starts with a blank line.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.co.welrirel.android.readercamera.ui.link.span.EscapeDecoder;
import jp.co.welrirel.android.readercamera.ui.link.span.Linkifier;

/**
 * 表示項目の判定・追加を行う基底クラス。
 */
abstract public class AbstractResultParser {

    /**
     * All 32 printable ASCII punctuation characters; the space is not among them, so
     * isAlphanumeric rejects any text containing one.
     */
    private static final char[] specialChars = {
        '@', '.', '!', '"', '#', '$', '%', '&', '\'', '*', '+', '-', '/',
        ':', ';', '<', '=', '>', '[', ']', '\\', '?', '^', '_', '`', '{',
        '|', '}', '~', '(', ')', ','};

    /**
     * 指定された文字列が指定された種類に対応しているかをチェックする。<br>
     * この条件を満たせば、nullではない文字列が返る。<br>
     * @param string 対象文字列<String>
     * @param type   対象種類<int>
     * @return matches 条件を満たせば対象文字列<br>満たさなければnullを返す<String>
     */
    protected String validateString(final String string, final int type) {
        String matches = null;

        if ((string == null) || (string.length() <= 0)) {
            // 対象文字列がなければnull
        } else {
            // This spannable is only a probe: its spans are discarded and just the boolean from
            // addLinks decides the result.
            final SpannableString spannable = new SpannableString(string);

            if (matchesType(string, type)) {
                if (Linkifier.addLinks(spannable, type)) {
                    matches = string;
                }
            }
        }

        return matches;
    }

    /**
     * 項目追加
     *
     * line は項目の見出し<br>
     * data は項目のデータ<br>
     * builderは格納したい出力用ダイアログ要素<br>
     * それぞれnullの場合は格納されない<br>
     * @param line 出力用文字列<String>
     * @param data 出力用文字列<String>
     * @param builder 格納する出力フォーマットクラス<SpannableStringBuilder>
     */
    public void appendField(final String line, final String data, final SpannableStringBuilder builder) {
        if ((null != line) && (null != builder)) {
            // A newline separates entries only from the second entry on, and only when a header is
            // being written.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line + ": ");
        }
        // Data is appended even without a header, and in that case it continues the previous line
        // directly.
        if ((null != data) && (data.length() >= 0)) {
            builder.append(data);
        }
    }

    /**
     * 項目追加、リンク付き<br>
     * @param header 出力用文字列<String>
     * @param data 対象文字列<String>
     * @param builder 格納する出力フォーマットクラス<SpannableStringBuilder>
     * @param linkType 項目に追加したいリンク種類<int>
     */
    public void appendCheckedField(final String header, final String data,
            final SpannableStringBuilder builder, final int linkType) {
        if (null == header || null == data || data.length() < 0 || null == builder) {
            return;
        }
        final SpannableString spannable = new SpannableString(data);
        // The return value of addLinks is ignored, so the data is appended whether or not a link
        // was found.
        Linkifier.addLinks(spannable, linkType);

        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(header + ": ");
        builder.append(spannable);
    }

    /**
     * 項目追加<br>
     * 項目を複数行に渡って表示する<br>
     * @param header 出力用文字列<String>
     * @param data 対象文字列<String>
     * @param builder 格納する出力フォーマットクラス<SpannableStringBuilder>
     */
    public void appendFieldArray(final String header, final String[] data,
            final SpannableStringBuilder builder) {
        if (null == header || null == data || null == builder) {
            return;
        }
        // Each non-null element gets its own line repeating the header. For header "TEL" and data
        // {"1", null, "2"} on an empty builder, the result is "TEL: 1", a newline, then "TEL: 2".
        for (int i = 0; i < data.length; i++) {
            if ((null != data[i]) && (data[i].length() >= 0)) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(header + ": " + data[i]);
            }
        }
    }

    /**
     * 電話番号として使用できる文字のみで構成されているかをチェック(最大27文字)
     *
     * @return チェック結果
     */
    protected final boolean isPhoneNumber(String number) {
        // Accepts 1 to 27 characters of digits, '.', 'p', 'P', '#', '*', '-', '(', ')' and ',',
        // plus their full-width forms. '+' in half or full width is allowed only at index 0 or 1,
        // so "+81-3-1234" passes and "12+3" fails at index 2.
        if ((number == null) || (number.length() <= 0) || (number.length() > 27)) {
            return false;
        }
        final int numberLength = number.length();

        for(int cnt = 0; cnt < numberLength; cnt++){
            final char c = number.charAt(cnt);
            //'+'は頭(cnt=0もしくはcnt=1)にあるときだけ有効
            if (((c == '+' && (cnt == 0 || cnt == 1)) || Character.isDigit(c))
                || ('.' == c) || 'p' == c || 'P' == c
                ||(Character.toString(c).equals("＋") && (cnt == 0 || cnt == 1))   // 全角+は頭(cnt=0もしくはcnt=1)にあるときだけ有効
                || ('#' == c) || ('*' == c) || ('-' == c)        // 半角#*-
                || ('(' == c) || (')' == c) || (',' == c)        // 半角(),
                || Character.toString(c).equals("＃")            // 全角＃
                || Character.toString(c).equals("＊")            // 全角＊
                || Character.toString(c).equals("－")            // 全角－
                || Character.toString(c).equals("（")            // 全角（
                || Character.toString(c).equals("）")            // 全角）
                || Character.toString(c).equals("，")            // 全角，
                || Character.toString(c).equals("．")            // 全角．
                || Character.toString(c).equals("ｐ")            // 全角ｐ
                || Character.toString(c).equals("Ｐ")) {          // 全角Ｐ
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * 引数の電話番号候補及びEMAIL候補を分析し条件を満たしたStringを格納した文字列を抽出する
     * @param stringSet 電話番号・EMAIL情報文字列候補群
     * @param type チェックしたい文字列のタイプ
     * @return validatedStringSet 抽出された電話番号・EMAIL情報文字列候補群
     */
    protected String[] filterArray(final String[] stringSet, final int type) {
        if ((stringSet == null) || (stringSet.length <= 0)) {
            return null;
        }

        // Keeps entries that pass both matchesType and addLinks, in input order, skipping null or
        // empty ones. A null or empty input gives null, but an input with no valid entry gives a
        // zero-length array.
        final ArrayList<String> validatedStringSet = new ArrayList<String>();
        //候補群を順番に解析していく。
        for (int i = 0; i < stringSet.length; i++) {
            if ((stringSet[i] == null) || (stringSet[i].length() <= 0)) {
                continue;
            }

            final SpannableString spannable = new SpannableString(stringSet[i]);

            //電話番号用候補群の場合は番号を分析し、アドレス用候補群の場合はメール情報を解析し、
            //条件を満たす番号及び情報はArraylistに追加する。
            if (matchesType(stringSet[i], type)) {
                if (stringSet[i].length() > 0)    {
                    if (Linkifier.addLinks(spannable, type)) {
                        validatedStringSet.add(stringSet[i]);
                    }
                }
            }
        }
        return toStringArray(validatedStringSet);
    }

    /**
     * 半角英数字であるかをチェックする。
     *
     * @return チェック結果
     */
    protected final boolean isAlphanumeric(final String text) {
        if (text == null || text.length() <= 0) {
            return false;
        }
        final int length = text.length();

        for(int cnt = 0; cnt < length; cnt++){
            final char c = text.charAt(cnt);
            // Only ASCII letters, ASCII digits and specialChars count, so full-width letters, a
            // space, or null or empty text make the result false.
            if ((('a' <= c) && ('z' >= c)) || (('A' <= c) && ('Z' >= c)) ||(('0' <= c) && ('9' >= c))
                || isSpecialChar(c)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 特殊記号であるかチェックする。
     *
     * @param check 対象文字
     * @return true 特殊記号<br>
     *         false 特殊記号以外
     */
    private static boolean isSpecialChar(final char check) {
        boolean result = false;
        for (int i = 0; i < specialChars.length; i++) {
            if (check == specialChars[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 引数のタイプと条件、文字列がマッチするかを判定する。
     * @param string 検証したい文字列
     * @param type 判定タイプ
     * @return 判定結果
     */
    protected boolean matchesType(final String string, final int type)  {
        if (string == null || string.length() <= 0) {
            return false;
        }

        // Codes 8 and 16 are decided by character checks alone. Code 10 accepts phone-number text
        // and otherwise falls through to the primaryPattern check, as code 2 always does. Code 32
        // accepts alphanumeric text or a full secondaryPattern match, and any other code is false.
        switch(type){
            case 2:
                break;
            case 8:
                return isPhoneNumber(string);
            case 10:
                if (isPhoneNumber(string)) {
                    return true;
                }
                break;
            case 16:
                return isAlphanumeric(string);
            case 32:
                if(isAlphanumeric(string) == true){
                    return true;
                }
                else{
                    final Matcher m2 = EscapeDecoder.secondaryPattern.matcher(string);
                    if(m2.find()){
                        final int startIdx2 = m2.start();
                        final int endIdx2 = m2.end();

                        //文字列が条件にマッチするかチェック
                        return (string.length() == endIdx2-startIdx2);
                    }
                    return false;
                }
            default:
                return false;
        }

        // Same whole-string rule, applied to primaryPattern.
        final Matcher m = EscapeDecoder.primaryPattern.matcher(string);
        //文字列の先頭が条件に合致するかチェック
        if(m.find()){
            final int startIdx = m.start();
            final int endIdx = m.end();
            //文字列が条件にマッチするかチェック
            return (string.length() == endIdx-startIdx);
        }
        return false;
    }

    /**
     * 常にtrueを返す
     * @param numberStr 判定したい文字列
     * @return true
     */
    protected final boolean isAcceptedNumber(final String numberStr) {
        // Returns true for every input, null included.
        return true;
    }

    protected final boolean isAcceptedText(final String numberStr) {
        return true;
    }

    /**
     * 常にtrueを返す
     * @param numberStr 判定したい文字列
     * @return true
     */
    protected final boolean isAccepted(final String numberStr) {
        return true;
    }

    /**
     * リストから配列に変換して返却
     *
     * @param list リスト
     * @return 文字列の配列
     */
    protected String[] toStringArray(final ArrayList<String> list) {
        // A null list gives null, and an empty list gives a zero-length array.
        if (null == list) {
            return null;
        }
        final int size = list.size();
        final String[] array = new String[size];

        for (int i = 0; i < size; i++){
            array[i] = list.get(i);
        }
        return array;
    }
}
