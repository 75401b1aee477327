/*
 * Turns decoded barcode text into link groups when it holds at least one phonebook or mail block.
 * It returns null otherwise, including for null or empty text or a missing context.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.content.Context;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.LinkGroups;

public class AusbParser {
    public static LinkGroups parse(String contents, Context context) {
        DebugLog.warning("AUSBParser", "parseResult");
        LinkGroups results = null;
        if (contents != null && contents.length() > 0 && context != null) {
            AusbRegionParser regions = new AusbRegionParser(contents, context);
            // The region parser has already done the whole scan in its constructor, so these
            // checks only read its stored flags.
            if (regions.canRegToPhonebook()  || regions.canCreateEmail()) {
                results = new LinkGroups(regions.getPhonebookResults(), regions.getEmailResults(), null, regions.getOutputText());
            }
        }

        return results;
    }
}
