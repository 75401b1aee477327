/*
 * Extracts the values of "NAME:value" fields that end at a newline in AUSB-style text, either as
 * an array or as the first value only. Both public helpers fix the end character to '\n' and
 * delegate to one private scanner. That scanner runs every value through escapeDelete with its
 * prefix and can trim it.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;

abstract class AbstractAusbResultParser extends ResultParser {
    /**
     * @param prefix The prefix string to be found
     * @param rawText The string to be searched for the prefix
     * @param endChar The character that ends a field
     * @param trim Whether each match is trimmed
     * @return the matched field values, or null if none was found
     */
    private static String[] matchPrefixedField(String prefix,
                                               String rawText,
                                               char endChar,
                                               boolean trim) {
        DebugLog.warning("AbstractAUSBResultParser", "matchPrefixedField");

        if (prefix == null || rawText == null) {
            return null;
        }

        ArrayList<String> matches = new ArrayList<String>(3);
        int i = 0;
        int max = rawText.length();
        // The prefix is found anywhere in the text, not only at a line start. Example: prefix
        // "TEL1:" on "TEL1:123\nTEL1:456" yields ["123", "456"]. The first value ends at the
        // newline at offset 8; the second has no newline, so it runs to the end, which also ends
        // the loop.
        while (i < max) {
            i = rawText.indexOf(prefix, i);

            if (i < 0) {
                break;
            }
            i += prefix.length(); // Skip past this prefix we found to start
            int start = i;      // Found the start of a match here

            int end = rawText.indexOf(endChar, i); // Find the next '\n'
            if (end < 0) {
                // No ending; end of string?

            	end = max;

            }
            String text = rawText.substring(start, end);
            text = escapeDelete(text, prefix);
            if (trim) {
                text = text.trim();
            }
            matches.add(text);
            i = end; // The next search resumes after this value
            if (end == max) {
                // At end; break out
                break;
            }
        }
        // An empty list becomes null, so callers never receive a zero-length array.
        return matches.isEmpty() ? null : toStringArray(matches);
    }

    public static String[] matchAusbPrefixedField(String prefix,
            String rawText,
            boolean trim) {
        DebugLog.warning("AbstractAUSBResultParser", "matchAUSBPrefixedField");
        // Newline is the only field terminator used for AUSB text.
        return matchPrefixedField(prefix, rawText, '\n', trim);
    }
    
    private static String matchSinglePrefixedField(String prefix,
                                                   String rawText,
                                                   char endChar,
                                                   boolean trim) {
        DebugLog.warning("AbstractAUSBResultParser", "matchSinglePrefixedField");
        if (prefix == null || rawText == null) {
            return null;
        }
        String[] matches = matchPrefixedField(prefix, rawText, endChar, trim);
        // Only the first occurrence is returned; later repeats of the same prefix are ignored.
        return matches == null ? null : matches[0];
    }

    public static String matchSingleAusbPrefixedField(String prefix, String rawText,
                                                   boolean trim) {
        DebugLog.warning("AbstractAUSBResultParser", "matchSingleAUSBPrefixedField");
        return matchSinglePrefixedField(prefix, rawText, '\n', trim);
    }
}
