package jp.co.welrirel.android.readercamera.ui.link.span;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link masks of Linkifier and the patterns of EscapeDecoder it matches with. */
@RunWith(RobolectricTestRunner.class)
public class LinkifierTest {

    private static List<String> links(String text, int mask) {
        SpannableString spannable = new SpannableString(text);
        Linkifier.addLinks(spannable, mask);
        List<String> urls = new ArrayList<String>();
        for (LinkSpan span : spannable.getSpans(0, spannable.length(), LinkSpan.class)) {
            urls.add(spannable.subSequence(spannable.getSpanStart(span), spannable.getSpanEnd(span))
                    + " -> " + span.getURL());
        }
        return urls;
    }

    @Test
    public void maskSelectsLinkKinds() {
        String text = "HP:Example.com/a メール:taro.y@example.co.jp 電話:０３（１２３４）５６７８";
        // 11 = web | mail | telephone; the mail's domain is not taken for a web address
        assertEquals(List.of("Example.com/a -> http://Example.com/a",
                "taro.y@example.co.jp -> mailto:taro.y@example.co.jp",
                "０３（１２３４）５６７８ -> tel:０３（１２３４）５６７８"), links(text, 11));
        assertEquals(List.of("taro.y@example.co.jp -> mailto:taro.y@example.co.jp"), links(text, 2));
        assertEquals(List.of("+81-3-1234-5678 -> tel:+81312345678"), links("+81-3-1234-5678", 4));
        // 32 takes any address text as http, 0x10 as mailto
        assertEquals(List.of("a..b@docomo.ne.jp -> mailto:a..b@docomo.ne.jp"),
                links("a..b@docomo.ne.jp", 0x10));
        assertEquals(List.of("HTTPS://example.com -> https://example.com"),
                links("HTTPS://example.com", 0x20));
        // a telephone number longer than 27 characters is no link
        assertEquals(List.of(), links("0123456789012345678901234567", 8));

        SpannableString linked = new SpannableString("www.example.com");
        Linkifier.addLinks(linked, 1);
        assertFalse(Linkifier.addLinks(linked, 0));
        assertEquals(1, linked.getSpans(0, linked.length(), LinkSpan.class).length);
    }
}
