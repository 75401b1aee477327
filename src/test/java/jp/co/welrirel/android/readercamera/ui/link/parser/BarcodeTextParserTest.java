/*
 * Checks BarcodeTextParser on MECARD, MEMORY, MATMSG, MAILTO, MEBKM and plain-text inputs: the
 * display text of each spanned entry, the link spans inside it, and the contact or mail records it
 * yields. Every call goes through parse, which fixes the context to the Robolectric application
 * and passes 4 as the third argument. links reads only the first entry's spans, in the order
 * getSpans returns them. An empty input yields null rather than an empty result.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;
import jp.co.welrirel.android.readercamera.ui.link.model.LinkGroups;
import jp.co.welrirel.android.readercamera.ui.link.model.SpannedEntry;
import jp.co.welrirel.android.readercamera.ui.link.span.LinkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Decoded barcode text split into link groups by BarcodeTextParser. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTextParserTest {

    private static LinkGroups parse(String text) {
        // Every test uses this same third argument, so results under other values are not covered
        // here.
        return BarcodeTextParser.parse(text, RuntimeEnvironment.getApplication(), 4);
    }

    /** The URLs of the links of the first entry. */
    private static List<String> links(LinkGroups groups) {
        // Only the first spanned entry is read; URLs are listed in the order getSpans returns
        // them.
        Spannable text = groups.getSpannedEntries()[0].getText();
        List<String> urls = new ArrayList<String>();
        for (LinkSpan span : text.getSpans(0, text.length(), LinkSpan.class)) {
            urls.add(span.getURL());
        }
        return urls;
    }

    @Test
    public void phoneBookEntriesBecomeContacts() {
        // In the Java source, "\\:" and "\\;" leave a backslash before the colon and the semicolon
        // in the NOTE value. The parser drops those escapes, so the note reads 10:00;受付 and is not
        // split at the semicolon.
        LinkGroups mecard = parse("MECARD:N:山田,太郎;SOUND:ﾔﾏﾀﾞ,ﾀﾛｳ;TEL:03-1234-5678;"
                + "TEL:０９０－１２３４－５６７８;EMAIL:taro@example.co.jp;"
                + "URL:http://www.example.com/;NOTE:10\\:00\\;受付;;");
        SpannedEntry entry = mecard.getSpannedEntries()[0];
        // Here the offset is 4, while the plain-text entry below has offset 0.
        assertEquals(4, entry.getOffset());
        assertEquals("名前: 山田 太郎\n読み: ﾔﾏﾀﾞ ﾀﾛｳ\n電話番号: 03-1234-5678\n"
                + "電話番号: ０９０－１２３４－５６７８\nメール: taro@example.co.jp\n"
                + "URL: http://www.example.com/\nメモ: 10:00;受付\n", entry.getText().toString());
        // Only phone numbers, the mail address and the URL become links. The full-width number's
        // tel link keeps its full-width digits, even though the contact below stores them in
        // ASCII.
        assertEquals(List.of("tel:03-1234-5678", "tel:０９０－１２３４－５６７８",
                "mailto:taro@example.co.jp", "http://www.example.com/"), links(mecard));
        ContactItem contact = mecard.getContactItems()[0];
        assertArrayEquals(new String[] {"山田 太郎"}, contact.getNames());
        // the full-width number is stored in ASCII for the contacts provider
        assertArrayEquals(new String[] {"03-1234-5678", "090-1234-5678"}, contact.getPhoneNumbers());
        assertArrayEquals(new String[] {"taro@example.co.jp"}, contact.getEmails());
        assertArrayEquals(new String[] {"10:00;受付"}, contact.getNotes());

        // In the CRLF-separated MEMORY form, the first line's value becomes the note and NAME2
        // becomes the reading.
        LinkGroups memory = parse("MEMORY:打合せ\r\nNAME1:鈴木花子\r\nNAME2:ｽｽﾞｷﾊﾅｺ\r\n"
                + "TEL1:09012345678\r\nMAIL1:hanako@example.ne.jp\r\n");
        assertEquals(List.of("tel:09012345678", "mailto:hanako@example.ne.jp"), links(memory));
        contact = memory.getContactItems()[0];
        assertArrayEquals(new String[] {"鈴木花子"}, contact.getNames());
        assertArrayEquals(new String[] {"ｽｽﾞｷﾊﾅｺ"}, contact.getReadings());
        assertArrayEquals(new String[] {"09012345678"}, contact.getPhoneNumbers());
        assertArrayEquals(new String[] {"打合せ"}, contact.getNotes());
    }

    @Test
    public void mailCodesBecomeMails() {
        // MATMSG fields end with ";" and the record ends with ";;". The display text labels each
        // field, but only the address is linked.
        LinkGroups matmsg = parse("MATMSG:TO:hanako@example.jp;SUB:会議;BODY:明日10時から;;");
        assertEquals("宛先: hanako@example.jp\n件名: 会議\n本文: 明日10時から\n",
                matmsg.getSpannedEntries()[0].getText().toString());
        assertEquals(List.of("mailto:hanako@example.jp"), links(matmsg));
        EmailData mail = matmsg.getEmailData()[0];
        assertArrayEquals(new String[] {"hanako@example.jp"}, mail.getToAddresses());
        assertArrayEquals(new String[] {"会議"}, mail.getSubjects());
        assertArrayEquals(new String[] {"明日10時から"}, mail.getBodies());

        // The CRLF-separated MAILTO form fills the same three mail fields as MATMSG.
        LinkGroups mailto = parse("MAILTO:hanako@example.jp\r\nSUBJECT:会議\r\nBODY:明日10時から\r\n");
        assertEquals(List.of("mailto:hanako@example.jp"), links(mailto));
        mail = mailto.getEmailData()[0];
        assertArrayEquals(new String[] {"hanako@example.jp"}, mail.getToAddresses());
        assertArrayEquals(new String[] {"会議"}, mail.getSubjects());
        assertArrayEquals(new String[] {"明日10時から"}, mail.getBodies());
    }

    @Test
    public void bookmarkAndPlainTextGetWebLinks() {
        // The bookmark's title is shown but not linked; only its URL gets a span.
        LinkGroups bookmark = parse("MEBKM:TITLE:Example;URL:http://www.example.com/;;");
        assertEquals("タイトル: Example\nURL: http://www.example.com/\n",
                bookmark.getSpannedEntries()[0].getText().toString());
        assertEquals(List.of("http://www.example.com/"), links(bookmark));

        LinkGroups plain = parse("詳しくは www.example.com/info をご覧ください");
        assertEquals(1, plain.getSpannedEntries().length);
        assertEquals(0, plain.getSpannedEntries()[0].getOffset());
        assertEquals(List.of("http://www.example.com/info"), links(plain));

        // Empty input yields null, not an empty LinkGroups.
        assertNull(parse(""));
    }
}
