/*
 * Converts Japanese text to hiragana. Full-width katakana is moved by a fixed code-point shift,
 * while half-width katakana and punctuation go through kanaMappingTable, whose three sub-tables
 * are indexed by type: 0 for plain, 1 for voiced and 2 for semi-voiced forms. convertHalfWidthKana
 * scans left to right, and when a half-width voicing mark follows a kana it merges the pair into
 * one voiced hiragana. Other characters pass through unchanged.
 */
package jp.co.welrirel.android.readercamera;

public class HalfWidthKanaConverter {

    // 半角カタカナ→ひらがな変換表
    private static final char[][][] kanaMappingTable = new char[][][] {
        // 清音
        {
            {'ｱ', 'あ'},
            {'ｲ', 'い'},
            {'ｳ', 'う'},
            {'ｴ', 'え'},
            {'ｵ', 'お'},
            {'ｧ', 'ぁ'},
            {'ｨ', 'ぃ'},
            {'ｩ', 'ぅ'},
            {'ｪ', 'ぇ'},
            {'ｫ', 'ぉ'},
            {'ｶ', 'か'},
            {'ｷ', 'き'},
            {'ｸ', 'く'},
            {'ｹ', 'け'},
            {'ｺ', 'こ'},
            {'ｻ', 'さ'},
            {'ｼ', 'し'},
            {'ｽ', 'す'},
            {'ｾ', 'せ'},
            {'ｿ', 'そ'},
            {'ﾀ', 'た'},
            {'ﾁ', 'ち'},
            {'ﾂ', 'つ'},
            {'ﾃ', 'て'},
            {'ﾄ', 'と'},
            {'ﾅ', 'な'},
            {'ﾆ', 'に'},
            {'ﾇ', 'ぬ'},
            {'ﾈ', 'ね'},
            {'ﾉ', 'の'},
            {'ﾊ', 'は'},
            {'ﾋ', 'ひ'},
            {'ﾌ', 'ふ'},
            {'ﾍ', 'へ'},
            {'ﾎ', 'ほ'},
            {'ﾏ', 'ま'},
            {'ﾐ', 'み'},
            {'ﾑ', 'む'},
            {'ﾒ', 'め'},
            {'ﾓ', 'も'},
            {'ﾔ', 'や'},
            {'ﾕ', 'ゆ'},
            {'ﾖ', 'よ'},
            {'ｬ', 'ゃ'},
            {'ｭ', 'ゅ'},
            {'ｮ', 'ょ'},
            {'ﾗ', 'ら'},
            {'ﾘ', 'り'},
            {'ﾙ', 'る'},
            {'ﾚ', 'れ'},
            {'ﾛ', 'ろ'},
            {'ﾜ', 'わ'},
            {'ｦ', 'を'},
            {'ﾝ', 'ん'},
            {'ｯ', 'っ'},
            {'ﾞ', '゛'},
            {'ﾟ', '゜'},
            {'｢', '「'},
            {'｣', '」'},
            {'ｰ', 'ー'},
            {'､', '、'},
            {'｡', '。'},
            {'･', '・'}
        },
        // 濁音変換表
        {
            {'ｶ', 'が'},
            {'ｷ', 'ぎ'},
            {'ｸ', 'ぐ'},
            {'ｹ', 'げ'},
            {'ｺ', 'ご'},
            {'ｻ', 'ざ'},
            {'ｼ', 'じ'},
            {'ｽ', 'ず'},
            {'ｾ', 'ぜ'},
            {'ｿ', 'ぞ'},
            {'ﾀ', 'だ'},
            {'ﾁ', 'ぢ'},
            {'ﾂ', 'づ'},
            {'ﾃ', 'で'},
            {'ﾄ', 'ど'},
            {'ﾊ', 'ば'},
            {'ﾋ', 'び'},
            {'ﾌ', 'ぶ'},
            {'ﾍ', 'べ'},
            {'ﾎ', 'ぼ'},
        },
        // 半濁音変換表
        {
            {'ﾊ', 'ぱ'},
            {'ﾋ', 'ぴ'},
            {'ﾌ', 'ぷ'},
            {'ﾍ', 'ぺ'},
            {'ﾎ', 'ぽ'},
        }
    };


    /**
     * Shifts the full-width katakana range 0x30A1 to 0x30F6 down by 0x60 into hiragana; for
     * example ア at 0x30A2 becomes あ at 0x3042. Anything outside the range is returned as is.
     */
    public static char toHiragana(char ch) {
        // 全角カタカナ 0x30a1 ← カナ ← 0x30f6
        if (ch >= 0x30a1 && ch <= 0x30f6) {
            // ひらがな[0x3041,0x3096]に変換
            ch -= 0x60;
        }
        return ch;
    }

    /**
     * v is the character after ch. Only the half-width voiced or semi-voiced mark selects table 1
     * or 2, and ch comes back unchanged when v is neither mark or ch has no entry in that table.
     */
    private static char applyVoicingMark(char ch, char v) {
        int type = 0;
        switch (v) {
            case 'ﾞ':          // 該当文字の次が濁音テーブルに該当するかチェック
                type = 1;
                break;
            case 'ﾟ':          // 該当文字の後が半濁音テーブルに該当するかチェック
                type = 2;
                break;
        }
        char result = ch;
        if (type != 0) {
            result = mapHalfWidthKana(ch, type);
        }
        return result;
    }

    public static char mapHalfWidthKana(char ch, int type) {
        // Only the half-width block 0xFF61 to 0xFF9F is searched, linearly; a char outside the
        // block or with no entry is returned unchanged. Example: ｶ with type 1 gives が, but with
        // type 2 it gives ｶ back.
        if (ch >= 0xff61 && ch <= 0xff9f) {
            int length = kanaMappingTable[type].length;
            int j = 0;
            for (j = 0; j < length; j++) {
                if (kanaMappingTable[type][j][0] == ch) {
                    break;
                }
            }
            if (j < length) {
                ch = kanaMappingTable[type][j][1];
            }
        }
        return ch;
    }

    public static String convertHalfWidthKana(String str) {
        if (str != null && str.length() != 0) {
            StringBuffer sb = new StringBuffer(str);
            int cnt;
            // Stops one short of the end so every character has a next one to check for a voicing
            // mark. The length is re-read on each pass because a merge shortens the buffer.
            for (cnt = 0; cnt < sb.length() - 1; cnt++) {
                char ch = sb.charAt(cnt);

                // 全角カタカナ→ひらがな変換
                char conv = toHiragana(ch);
                if (conv != ch) {
                    sb.setCharAt(cnt, conv);
                    continue;
                }

                // 濁点・半濁点適用
                conv = applyVoicingMark(ch, sb.charAt(cnt + 1));
                if (conv != ch) {
                    sb.setCharAt(cnt, conv);
                    sb.deleteCharAt(cnt + 1);
                    continue;
                }

                // 半角カタカナ→ひらがな変換
                conv = mapHalfWidthKana(ch, 0);
                if (conv != ch) {
                    sb.setCharAt(cnt, conv);
                }
            }
            // 文字列最後の一文字を変換
            if (cnt < sb.length()) {
                // 全角カタカナ→ひらがな変換
                char conv = toHiragana(sb.charAt(cnt));
                if (conv != sb.charAt(cnt)) {
                    sb.setCharAt(cnt, conv);
                } else {
                    // 半角カタカナ→ひらがな変換(最後の一文字のみ)
                    conv = mapHalfWidthKana(sb.charAt(cnt), 0);
                    if (conv != sb.charAt(cnt)) {
                        sb.setCharAt(cnt, conv);
                    }
                }
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Converts in place and returns the same array; null elements stay null, and a null array is
     * returned as is.
     */
    public static String[] convertHalfWidthKanaArray(String[] str) {
        if (str != null) {
            for (int i = 0; i < str.length; i++) {
                str[i] = convertHalfWidthKana(str[i]);
            }
        }
        return str;
    }

    /**
     * Writes one line per stack frame, then the throwable's own description, all through
     * DebugLog.verbose; t must not be null.
     */
    public static void logStackTrace(String tag, Throwable t) {
        StackTraceElement[] elm = t.getStackTrace();
        for (StackTraceElement e : elm) {
            DebugLog.verbose(tag, String.format("    at %s.%s(%s:%s)",
                         e.getClassName(), e.getMethodName(), e.getFileName(), e.getLineNumber()));
        }
        DebugLog.verbose(tag, t.toString());
    }
}
