/*
 * Checks convertHalfWidthKana on five inputs: half-width katakana with voiced and semi-voiced
 * marks (ﾀﾞ to だ, ﾊﾟ to ぱ), half-width punctuation, full-width katakana, text with no kana (left
 * unchanged) and null (returned as null).
 */
package jp.co.welrirel.android.readercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Readings are turned into hiragana. */
public class HalfWidthKanaConverterTest {

    @Test
    public void convertsKatakanaToHiragana() {
        assertEquals("やまだ たろう", HalfWidthKanaConverter.convertHalfWidthKana("ﾔﾏﾀﾞ ﾀﾛｳ"));
        assertEquals("ぱんだ、がっこう", HalfWidthKanaConverter.convertHalfWidthKana("ﾊﾟﾝﾀﾞ､ｶﾞｯｺｳ"));
        assertEquals("すずきはなこ", HalfWidthKanaConverter.convertHalfWidthKana("スズキハナコ"));
        assertEquals("abc山田", HalfWidthKanaConverter.convertHalfWidthKana("abc山田"));
        assertNull(HalfWidthKanaConverter.convertHalfWidthKana(null));
    }
}
