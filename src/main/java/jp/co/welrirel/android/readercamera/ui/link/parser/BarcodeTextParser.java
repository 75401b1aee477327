/*
 * Chooses how decoded barcode text is split into link groups. Line breaks are first normalized to
 * "\n". Then the bookmark and AUSB parsers are tried, with the bookmark parser first on the DOCOMO
 * carrier and second otherwise, and the first non-null result is returned. When neither matches,
 * the whole text becomes one plain entry, linkified only when maskLink is 4. Null or empty text
 * gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.ui.link.model.LinkGroups;
import jp.co.welrirel.android.readercamera.ui.link.model.SpannedEntry;
import jp.co.welrirel.android.readercamera.ui.link.span.Linkifier;

public class BarcodeTextParser {
    public static LinkGroups parse(String contents, Context context, int maskLink) {
        DebugLog.warning("BarcodeTextParser", "parseResult");
        LinkGroups results = null;
        if (contents != null && contents.length() > 0) {
            DebugLog.warning("BarcodeTextParser", "Build.BRAND = " + Build.BRAND);
            DebugLog.warning("BarcodeTextParser", "Build.MODEL = " + Build.MODEL);
            DebugLog.warning("BarcodeTextParser", "Build.PRODUCT = " + Build.PRODUCT);
            // Normalizing before either parser matters, because the AUSB region scan splits lines
            // on "\n" only.
            String normalized = normalizeLineBreaks(new SpannableStringBuilder(contents));
            if (DeviceFeatures.getCarrier().equals("DOCOMO")) {
                results = BookmarkResultParser.parseBookmark(normalized, context);
                if (results != null) {
                    return results;
                }
                results = AusbParser.parse(normalized, context);
                if (results != null) {
                    return results;
                }
            } else {
                results = AusbParser.parse(normalized, context);
                if (results != null) {
                    return results;
                }
                results = BookmarkResultParser.parseBookmark(normalized, context);
                if (results != null) {
                    return results;
                }
            }

            SpannableStringBuilder spn = new SpannableStringBuilder(normalized);
            if (maskLink == 4) {
                Linkifier.addLinks(spn, 11);
            }
            ArrayList<SpannedEntry> entryList = new ArrayList<SpannedEntry>();
            // Type 0 is the same plain-text code that AusbRegionParser uses for PAYLOAD.
            SpannedEntry entry = new SpannedEntry(0, spn);
            entryList.add(entry);
            SpannedEntry[] entryArray = new SpannedEntry[entryList.size()];
            entryArray[0] = entryList.get(0);
            results = new LinkGroups(null, null, null, entryArray);
        }
        return results;
    }

    /**
     * Three passes in order: "\r\n", then "\n\r", then any lone "\r", each replaced by one "\n".
     * CRLF is handled first so it becomes a single newline instead of two. Example: "a\r\nb\rc"
     * becomes "a\nb\nc". After each replacement, the for-step moves i past the inserted newline.
     */
    private static String normalizeLineBreaks(SpannableStringBuilder spn) {
        for (int i = 0; i < spn.length(); i++) {
            i = spn.toString().indexOf("\r\n", i);
            if (i < 0) {
                break;
            }
            spn.replace(i, i + 2, "\n");
        }
        for (int i = 0; i < spn.length(); i++) {
            i = spn.toString().indexOf("\n\r", i);
            if (i < 0) {
                break;
            }
            spn.replace(i, i + 2, "\n");
        }
        for (int i = 0; i < spn.length(); i++) {
            i = spn.toString().indexOf("\r", i);
            if (i < 0) {
                break;
            }
            spn.replace(i, i + 1, "\n");
        }
        return spn.toString();
    }
}
