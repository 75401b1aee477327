/*
 * Extracts field values in the DoCoMo style, where a value follows either of two prefixes and ends
 * at a ';' that is not escaped by a backslash. The single public helper fixes ';' as the
 * terminator and delegates to the scanner. The scanner walks the text from left to right and takes
 * whichever prefix comes first. It runs each value through escapeDelete with the prefix that
 * matched.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;

abstract class AbstractDoCoMoResultParser extends ResultParser {
    private static String[] matchDelimitedPrefixedField(String prefix1,
                                                        String prefix2,
                                                        String rawText,
                                                        char endChar,
                                                        boolean trim) {
        DebugLog.warning("AbstractDoCoMoResultParser", "matchPrefixedField");
        if (prefix1 == null || prefix2 == null || rawText == null) {
            return null;
        }

        ArrayList<String> matches = null;
        int i = 0;
        int max = rawText.length();
        while (i < max) {
            String matchedPrefix = null;
            int s1 = rawText.indexOf(prefix1, i);
            int s2 = rawText.indexOf(prefix2, i);

            // When both prefixes occur, the earlier one wins; if they start at the same index, the
            // second prefix is used.
            if (s1 >= 0 &&
                    s2 >= 0) {
                int lowS = Math.min(s1, s2);
                if (s1 < s2) {
                    matchedPrefix = prefix1;
                }
                else {
                    matchedPrefix = prefix2;
                }
                s1 = lowS;
            }
            else if (s1 >= 0 &&
                    s2 < 0) {
                matchedPrefix = prefix1;
            }
            else if (s1 < 0 &&
                    s2 >= 0){
                matchedPrefix = prefix2;
                s1 = s2;
            }
            else {
                break;
            }
            int start = s1 + matchedPrefix.length(); // Skip past this prefix we found to start
            i = start;      // Found the start of a match here

            // Scans forward for a terminator; a value with no ';' after it is not added, and this
            // also ends the whole search.
            boolean done = false;
            while (!done) {
                int end = rawText.indexOf(endChar, i); // Find the next ';'

                if (end < 0) {
                    // No ending; end of string?
                    i = rawText.length();
                    done = true;
                } else if (rawText.charAt(end - 1) == '\\') {
                    // Count the escaping backslashes in front of the delimiter
                    int back;
                    // Counts the backslash run before the ';' two at a time. An odd run escapes
                    // it, so end moves past it and the search continues; an even run makes it a
                    // real terminator. Example: in "N:a\;b;" the first ';' follows one backslash
                    // and is skipped, giving the value "a\;b" before escapeDelete. In "N:a\\;" the
                    // run is two, so the value ends at that ';'.
                    for (back = 1; end - back >= i; back += 2) {
                        if (rawText.charAt(end - back) != '\\') {
                            if (matches == null) {
                                matches = new ArrayList<String>(3);
                            }
                            String text = rawText.substring(start, end);
                            text = escapeDelete(text, matchedPrefix);
                            if (trim) {
                                text = text.trim();
                            }
                            matches.add(text);
                            end++;
                            done = true;
                            break;
                        }
                        if (rawText.charAt(end - (back + 1)) != '\\') {
                            // single escape
                            end++;
                            break;
                        }
                    }
                    // The backslash run reaches back to the value start without meeting another
                    // character. The ';' is then taken as the terminator, and scanning resumes
                    // just after it.
                    if (end - back < i) {
                        if (matches == null) {
                            matches = new ArrayList<String>(3);
                        }
                        String text = rawText.substring(start, end);
                        text = escapeDelete(text, matchedPrefix);
                        if (trim) {
                            text = text.trim();
                        }
                        matches.add(text);
                        i = end + 1;
                        break;
                    }
                    // Resume just past the escaped ';' on the next pass.
                    i = end;
                } else {
                    if (matches == null) {
                        matches = new ArrayList<String>(3);
                    }
                    String text = rawText.substring(start, end);
                    text = escapeDelete(text, matchedPrefix);
                    if (trim) {
                        text = text.trim();
                    }
                    matches.add(text);
                    i = end + 1; // skip semicolon
                    done = true;
                }
            }
        }
        // Null rather than an empty array when no value was found.
        if (matches == null || matches.isEmpty()) {
            return null;
        }
        return toStringArray(matches);
    }
    
    public static String[] matchDoCoMoPrefixedField(String prefix1,
            String prefix2,
            String rawText,
            boolean trim) {
        DebugLog.warning("AbstractDoCoMoResultParser", "matchDoCoMoPrefixedField");
        return matchDelimitedPrefixedField(prefix1, prefix2, rawText, ';', trim);
   }
}
