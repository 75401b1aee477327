/*
 * Scans decoded barcode text for MECARD, MATMSG and MEBKM records and turns each one into a
 * formatted display segment plus link-ready data for the phonebook, mail and bookmark actions. The
 * constructor loads label strings and then runs initialize. initialize adds line breaks to the
 * text, finds record regions with findLinkRegions and getProperty, and parses each region with
 * DocomoPhoneBookResultParser, DocomoEmailResultParser or DocomoBookmarkResultParser. It then
 * formats each region with a build method and filters its values with a get...LinkableData method.
 * Region arrays and data arrays share indexes and live in fields that the getters expose.
 * getOutputSegments later cuts the stored text into plain and record segments in position order.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.link.model.ArrayPair;
import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;
import jp.co.welrirel.android.readercamera.ui.link.model.SpannedEntry;
import jp.co.welrirel.android.readercamera.ui.link.span.EscapeDecoder;
import jp.co.welrirel.android.readercamera.ui.link.span.Linkifier;

/**
 * データの分析と表示を行う
 */
public class DocomoRegionParser extends AbstractResultParser {

    private static final String DEFAULT_ACTION = "";
    
    /**
     * Each record tag is recognised only in all-upper or all-lower case, and a mixed-case tag is
     * left as plain text. The upper and lower form of a tag have the same length, so code that
     * skips a found tag by the upper form's length also fits the lower form.
     */
    private static final String MECARD_UPPER = "MECARD:";
    private static final String MECARD_LOWER = "mecard:";
    private static final String MATMSG_UPPER = "MATMSG:";
    private static final String MATMSG_LOWER = "matmsg:";
    private static final String MEBKM_UPPER = "MEBKM:";
    private static final String MEBKM_LOWER = "mebkm:";

    /**
     * All six tags. findLinkRegions uses them to notice that a property inside a record actually
     * starts a new record.
     */
    static private final String[] prefixes = new String[] {
        MECARD_UPPER, MATMSG_UPPER, MEBKM_UPPER, MECARD_LOWER, MATMSG_LOWER,
        MEBKM_LOWER
    };

    /**
     * Input after addParagraphBreaks. Every region start and end offset refers to this string, and
     * getOutputSegments slices it, so it must not change after initialize. It is null when the
     * input was null or empty.
     */
    private String content = null;
    /**
     * Set true in initialize only when at least one region of that kind is found, and never reset
     * afterwards.
     */
    private boolean canRegToPhonebook = false;
    private boolean canCreateEmail = false;
    private boolean canAddToBookmark = false;
    /**
     * Regions found for each record kind, or null when there are none, because toRegionArray never
     * returns an empty array. initialize replaces each region's spannable with the formatted text
     * from the matching build method.
     */
    private DisplayItem[] phonebookRegions;
    private DisplayItem[] emailRegions;
    private DisplayItem[] bookmarkRegions;
    /**
     * Filtered data for each region, index-aligned with the region arrays above, so element i
     * belongs to region i. Stays null when no region of that kind exists.
     */
    private ContactItem[] phonebookData;
    private EmailData[] emailData;
    private ArrayPair[] bookmarkData;
    /**
     * Display labels read from resources in the constructor. The build methods map property names
     * to these through their keyTable.
     */
    private String name;
    private String sound;
    private String nickname;
    private String tel;
    private String mail;
    private String note;
    private String postcode;
    private String address;
    private String birthday;
    private String url;
    /**
     * Suffixes that formatBirthday places after the year, month and day digits.
     */
    private String birthdayYear;
    private String birthdayMonth;
    private String birthdayDay;
    private String mailTo;
    private String mailSubject;
    private String mailBody;
    private String bookmarkTitle;
    private String bookmarkUrl;

    /**
     * コンストラクタ。
     *
     * @param input データに基づいて設定する
     * @param context ラベル文字列を取得するコンテキスト
     */
    public DocomoRegionParser(String input, Context context) {
        // Every label is loaded before initialize runs, because the build methods it calls read
        // these fields. A label that is still null would be dropped by putStringEntry, and its
        // property would then be shown as raw text.
        name = context
        .getString(R.string.reader_label_barcode_phonebook_name);
        sound = context
        .getString(R.string.reader_label_barcode_phonebook_sound);
        tel = context
        .getString(R.string.reader_label_barcode_phonebook_tel);
        mail = context
        .getString(R.string.reader_label_barcode_phonebook_mail);
        note = context
        .getString(R.string.reader_label_barcode_phonebook_note);
        postcode = context.getString(R.string.reader_label_barcode_phonebook_postcode);
        address = context
        .getString(R.string.reader_label_barcode_phonebook_address);
        birthday = context
        .getString(R.string.reader_label_barcode_phonebook_birthday);
        url = context.getString(R.string.reader_label_barcode_phonebook_url);
        nickname = context.getString(R.string.reader_label_barcode_phonebook_nickname);
        birthdayYear = context.getString(R.string.reader_label_barcode_phonebook_birthday_year);
        birthdayMonth = context.getString(R.string.reader_label_barcode_phonebook_birthday_month);
        birthdayDay = context.getString(R.string.reader_label_barcode_phonebook_birthday_day);
        mailTo = context.getString(R.string.reader_label_barcode_mail_to);
        mailSubject = context.getString(R.string.reader_label_barcode_mail_sub);
        mailBody = context.getString(R.string.reader_label_barcode_mail_body);
        bookmarkTitle = context.getString(R.string.reader_label_barcode_bookmaark_title);
        bookmarkUrl = context.getString(R.string.reader_label_barcode_bookmaark_url);
        // Must stay last: it fills every region, flag and data field from the normalised input.
        initialize(input);
    }

    /**
     * 検出されるデータから表示するテキストを作成する
     * 
     * @param text 検出されるデータ
     */
    private Spannable buildBookmarkText(String text,
            ArrayPair data, int index) {
        DebugLog.warning("DocomoRegionParser", "getBookmarkTextResult");

        // Formats one MEBKM region for display by walking it one ';'-terminated property at a
        // time. Each property name picks a label from keyTable and a value array from valueTable,
        // and the nth occurrence of a property shows the nth parsed value. Returns null for null
        // text, for a missing tag, or for a record that has no closing lone ';'.
        if (text != null) {
            // Occurrence counters: i counts titles and j counts URLs. They advance even when the
            // value array is too short, so later occurrences stay matched to their parsed
            // positions.
            int i = 0;
            int j = 0;
            String label = null;
            String[] fieldValues = null;
            HashMap<String, String> keyTable =
                new HashMap<String, String>();
            
            // Upper- and lower-case property names map to the same label. A mixed-case name finds
            // no label and falls to the raw-text branch below.
            putStringEntry(keyTable, "TITLE:", bookmarkTitle);
            putStringEntry(keyTable, "URL:", bookmarkUrl);
            putStringEntry(keyTable, "title:", bookmarkTitle);
            putStringEntry(keyTable, "url:", bookmarkUrl);
            HashMap<String, Object> valueTable
            = new HashMap<String, Object>();
            
            // URLs come from the pair's keys and titles from its values. With null data valueTable
            // stays empty, so every known property is shown with its label and an empty value.
            if (data != null) {
                putObjectEntry(valueTable, "TITLE:", data.getValues());
                putObjectEntry(valueTable, "URL:", data.getKeys());
                putObjectEntry(valueTable, "title:", data.getValues());
                putObjectEntry(valueTable, "url:", data.getKeys());
            }
            SpannableStringBuilder displayText = new SpannableStringBuilder();
            
            String property = DEFAULT_ACTION;
            // Region text from findLinkRegions always begins with its tag, so the tag is normally
            // found at index 0.
            int start = text.indexOf(MEBKM_UPPER);
            int end = text.length();
            
            if (start < 0) {
                start = text.indexOf(MEBKM_LOWER);
                if (start < 0) {
                    return null;
                }
            }
            
            // Skipping by the upper-case length also fits the lower-case tag, because both have
            // the same length.
            start += MEBKM_UPPER.length();

            while (start < end) {
                // Example: for "MEBKM:\nTITLE:Top;\nURL:x;\n;" the properties read are
                // "\nTITLE:Top;", "\nURL:x;" and "\n;". After trimming, the last one is a lone ';'
                // and ends the loop.
                property = getProperty(text, ';', start);
                // A blank property means getProperty found no further unescaped ';' before the end
                // of the text. The record is then unterminated, and nothing is shown for it.
                if (DEFAULT_ACTION.equals(property.trim())) {
                    return null;
                } else if (";".equals(property.trim())) {
                    break;
                } else {
                    // The name is everything up to and including the first ':', for example
                    // "TITLE:". A property without ':' yields an empty name, which jumps start to
                    // end and stops the walk.
                    String action = getPropertyName(property.trim());
                    if (action != null && !DEFAULT_ACTION.equals(action)) {
                        fieldValues = null;
                        
                        label = keyTable.get(action);
                        
                        if (label != null) {
                            Object temp = valueTable.get(action);
                            // Only a String[] value is shown by position. A missing array, from
                            // null data or a null getter result that putObjectEntry refused to
                            // store, gives the label with an empty value instead.
                            if (temp instanceof String[]) {
                                if (action.equals("TITLE:")
                                        || action.equals("title:")) {
                                    fieldValues = (String[])temp;
                                    
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > i) {
                                            appendField(label,
                                                    fieldValues[i],
                                                    displayText);
                                        }
                                    }
                                    i++;
                                } else if (action.equals("URL:")
                                        || action.equals("url:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > j) {
                                            // Values that fail isAlphanumeric are appended
                                            // plainly. The rest go through appendCheckedField with
                                            // 32, the same number getBookmarkLinkableData passes
                                            // to validateString for URLs.
                                            if (!isAlphanumeric(fieldValues[j]))  {
                                                appendField(label,
                                                        fieldValues[j],
                                                        displayText);
                                            } else {
                                                appendCheckedField(label,
                                                        fieldValues[j],
                                                        displayText,
                                                        32);
                                            }
                                        }                                
                                    }                                
                                    j++;
                                }                                
                            } else {
                                appendField(label, "",
                                        displayText);
                            }
                        } else {
                            // An unknown property name is kept verbatim on its own line, so no
                            // part of the record is dropped from the display.
                            if (displayText.length() > 0) {
                                displayText.append('\n');
                            }
                            displayText.append(property.trim());
                        }

                        // Advancing by the untrimmed length puts start right after this property's
                        // ';'. The newline that follows is picked up and trimmed with the next
                        // property.
                        start += property.length();
                    } else {
                        start = end;
                    }
                }
            }
            // A trailing newline is always added, which separates this record from the segment
            // that follows it.
            displayText.append('\n');
            return displayText;
        }
        return null;
    }

    /**
     * 検出されるデータから表示するテキストを作成する
     * 
     * @param text 検出されるデータ
     */
    private Spannable buildEmailText(String text, EmailData data, int index) {
        DebugLog.warning("DocomoRegionParser", "getEmailTextResult");

        // Performs the same walk as buildBookmarkText over a MATMSG region. Separate counters i, j
        // and k track the occurrences of TO, SUB and BODY, so a second "TO:" in the text shows the
        // second parsed address.
        if (text != null) {
            int i = 0;
            int j = 0;
            int k = 0;
            String label = null;
            String[] fieldValues = null;
            HashMap<String, String> keyTable =
                new HashMap<String, String>();
            
            putStringEntry(keyTable, "TO:", mailTo);
            putStringEntry(keyTable, "SUB:", mailSubject);
            putStringEntry(keyTable, "BODY:", mailBody);
            putStringEntry(keyTable, "to:", mailTo);
            putStringEntry(keyTable, "sub:", mailSubject);
            putStringEntry(keyTable, "body:", mailBody);
            HashMap<String, Object> valueTable
            = new HashMap<String, Object>();
            
            if (data != null) {
                // Each value array is registered under both spellings of its property name, so
                // "TO:" and "to:" read the same parsed list and share one counter.
                putObjectEntry(valueTable, "TO:", data.getToAddresses());
                putObjectEntry(valueTable, "SUB:", data.getSubjects());
                putObjectEntry(valueTable, "BODY:", data.getBodies());
                putObjectEntry(valueTable, "to:", data.getToAddresses());
                putObjectEntry(valueTable, "sub:", data.getSubjects());
                putObjectEntry(valueTable, "body:", data.getBodies());
            }
            
            SpannableStringBuilder displayText
            = new SpannableStringBuilder();
            
            String property = DEFAULT_ACTION;
            int start = text.indexOf(MATMSG_UPPER);
            int end = text.length();
            
            if (start < 0) {
                start = text.indexOf(MATMSG_LOWER);
                if (start < 0) {
                    return null;
                }
            }
            
            start += MATMSG_UPPER.length();

            while (start < end) {
                property = getProperty(text, ';', start);
                if (DEFAULT_ACTION.equals(property.trim())) {
                    return null;
                } else if (";".equals(property.trim())) {
                    break;
                } else {
                    String action = getPropertyName(property.trim());
                    if (action != null && !DEFAULT_ACTION.equals(action)) {
                        fieldValues = null;
                        label = keyTable.get(action);
                        
                        if (label != null) {
                            Object temp
                            = valueTable.get(action);
                            if (temp instanceof String[]) {
                                if (action.equals("TO:")
                                        ||  action.equals("to:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > i) {
                                            // Addresses for which isAlphanumeric holds go through
                                            // appendCheckedField with 10, the number
                                            // getMailLinkableData passes to filterArray for
                                            // addresses. Other addresses are appended plainly.
                                            if (!isAlphanumeric(
                                                    fieldValues[i])) {
                                                appendField(label,
                                                        fieldValues[i],
                                                        displayText);
                                            } else {
                                                appendCheckedField(
                                                        label,
                                                        fieldValues[i],
                                                        displayText,
                                                        10);
                                            }
                                        }                                
                                    }                                
                                    i++;
                                } else if (action.equals("SUB:")
                                        ||  action.equals("sub:")) {
                                    // Subjects and bodies are always appended plainly, never
                                    // through appendCheckedField.
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > j) {
                                            appendField(label,
                                                    fieldValues[j],
                                                    displayText);
                                        }                                
                                    }                                
                                    j++;
                                } else if (action.equals("BODY:")
                                        ||  action.equals("body:")) {
                                    fieldValues = (String[])temp;
                                    
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > k) {
                                            appendField(label,
                                                    fieldValues[k],
                                                    displayText);
                                        }                                
                                    }                                
                                    
                                    k++;
                                }
                            } else {
                                appendField(label, "",
                                        displayText);
                            }
                        } else {
                            // An unknown name such as a mixed-case "To:" is shown as the trimmed
                            // raw property on a new line.
                            if (displayText.length() > 0) {
                                displayText.append('\n');
                            }
                            displayText.append(property.trim());
                        }

                        start += property.length();
                    } else {
                        start = end;
                    }
                }
            }
            displayText.append('\n');
            return displayText;
        }
        return null;
    }

    /**
     * 検出されるデータから表示するテキストを作成する
     * 
     * @param text 検出されるデータ
     */
    private Spannable buildPhonebookText(String text, ContactItem data, int index) {
        DebugLog.warning("DocomoRegionParser", "getPhonebookTextResult");

        // Formats one MECARD region. Ten occurrence counters pick the nth parsed value for the nth
        // occurrence of a property: i for N, j for SOUND, k for TEL, l for TEL-AV, m for EMAIL, n
        // for URL, p for NOTE, q for ADR, r for BDAY and s for NICKNAME.
        if (text != null) {
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            int m = 0;
            int n = 0;
            int p = 0;
            int q = 0;
            int r = 0;
            int s = 0;
            String label = null;
            String[] fieldValues = null;
            HashMap<String, String> keyTable =
                new HashMap<String, String>();
            
            putStringEntry(keyTable, "N:", name);
            putStringEntry(keyTable, "SOUND:", sound);
            putStringEntry(keyTable, "TEL:", tel);
            // TEL-AV shares the telephone label, so both kinds appear under the same caption. Each
            // still keeps its own value list and counter.
            putStringEntry(keyTable, "TEL-AV:", tel);
            putStringEntry(keyTable, "EMAIL:", mail);
            putStringEntry(keyTable, "BDAY:", birthday);
            putStringEntry(keyTable, "ADR:", address);
            putStringEntry(keyTable, "NOTE:", note);
            putStringEntry(keyTable, "URL:", url);
            putStringEntry(keyTable, "NICKNAME:", nickname);
            putStringEntry(keyTable, "n:", name);
            putStringEntry(keyTable, "sound:", sound);
            putStringEntry(keyTable, "tel:", tel);
            putStringEntry(keyTable, "tel-av:", tel);
            putStringEntry(keyTable, "email:", mail);
            putStringEntry(keyTable, "bday:", birthday);
            putStringEntry(keyTable, "adr:", address);
            putStringEntry(keyTable, "note:", note);
            putStringEntry(keyTable, "url:", url);
            putStringEntry(keyTable, "nickname:", nickname);
            HashMap<String, Object> valueTable
            = new HashMap<String, Object>();
            
            if (data != null) {
                putObjectEntry(valueTable, "N:", data.getNames());
                putObjectEntry(valueTable, "SOUND:", data.getReadings());
                putObjectEntry(valueTable, "TEL:", data.getPhoneNumbers());
                putObjectEntry(valueTable, "TEL-AV:", data.getOtherPhoneNumbers());
                putObjectEntry(valueTable, "EMAIL:", data.getEmails());
                // Birthdays are shown as reformatted by formatBirthday. getPhonebookLinkableData,
                // by contrast, passes the raw birthday strings on unchanged.
                putObjectEntry(valueTable, "BDAY:", formatBirthday(data.getBirthdays()));
                putObjectEntry(valueTable, "ADR:", data.getAddresses());
                putObjectEntry(valueTable, "NOTE:", data.getNotes());
                putObjectEntry(valueTable, "URL:", data.getWebsites());
                putObjectEntry(valueTable, "NICKNAME:", data.getNicknames());
                putObjectEntry(valueTable, "n:", data.getNames());
                putObjectEntry(valueTable, "sound:", data.getReadings());
                putObjectEntry(valueTable, "tel:", data.getPhoneNumbers());
                putObjectEntry(valueTable, "tel-av:", data.getOtherPhoneNumbers());
                putObjectEntry(valueTable, "email:", data.getEmails());
                putObjectEntry(valueTable, "bday:", formatBirthday(data.getBirthdays()));
                putObjectEntry(valueTable, "adr:", data.getAddresses());
                putObjectEntry(valueTable, "note:", data.getNotes());
                putObjectEntry(valueTable, "url:", data.getWebsites());
                putObjectEntry(valueTable, "nickname:", data.getNicknames());
                // Postal codes are stored under a key that has no ':' and no keyTable label. A
                // property name always ends with ':' or is empty, so no property ever matches this
                // entry; only the ADR branch reads it.
                putObjectEntry(valueTable, "POSTALCODE", data.getPostalCodes());
            }
            
            SpannableStringBuilder displayText
            = new SpannableStringBuilder();
            
            String property = DEFAULT_ACTION;
            int start = text.indexOf(MECARD_UPPER);
            int end = text.length();
            
            if (start < 0) {
                start = text.indexOf(MECARD_LOWER);
                if (start < 0) {
                    return null;
                }
            }
            
            start += MECARD_UPPER.length();

            while (start < end) {
                property = getProperty(text, ';', start);
                if (DEFAULT_ACTION.equals(property.trim())) {
                    return null;
                } else if (";".equals(property.trim())) {
                    break;
                } else {
                    String action = getPropertyName(property.trim());
                    if (action != null && !DEFAULT_ACTION.equals(action)) {
                        fieldValues = null;
                        label = keyTable.get(action);
                        
                        if (label != null) {
                            Object temp
                            = valueTable.get(action);
                            if (temp instanceof String[]) {
                                if (action.equals("N:") ||
                                        action.equals("n:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > i) {
                                            appendField(label,
                                                    fieldValues[i],
                                                    displayText);
                                        }
                                    }
                                    i++;
                                } else if (action.equals("SOUND:") ||
                                        action.equals("sound:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > j) {
                                            appendField(label,
                                                    fieldValues[j],
                                                    displayText);
                                        }
                                    }
                                    j++;
                                } else if (action.equals("TEL:") ||
                                        action.equals("tel:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > k) {
                                            // Telephone values passing isPhoneNumber go through
                                            // appendCheckedField with 8, the number
                                            // getPhonebookLinkableData passes to filterArray for
                                            // tels. Values that fail it are appended plainly.
                                            if (!isPhoneNumber(
                                                    fieldValues[k])) {
                                                appendField(label,
                                                        fieldValues[k],
                                                        displayText);
                                            } else {
                                                appendCheckedField(label,
                                                        fieldValues[k],
                                                        displayText,
                                                        8);
                                            }
                                        }                                
                                    }                                
                                    k++;
                                } else if (action.equals("TEL-AV:") ||
                                        action.equals("tel-av:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > l) {
                                            if (!isPhoneNumber(
                                                    fieldValues[l])) {
                                                appendField(label,
                                                        fieldValues[l],
                                                        displayText);
                                            } else {
                                                appendCheckedField(label,
                                                        fieldValues[l],
                                                        displayText,
                                                        8);
                                            }
                                        }
                                    }                                
                                    l++;
                                } else if (action.equals("EMAIL:") ||
                                        action.equals("email:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > m) {
                                            // Email values use 2 here, and URL values below use
                                            // 32. Each matches the number given to filterArray for
                                            // the same field in getPhonebookLinkableData.
                                            if (!isAlphanumeric(
                                                    fieldValues[m])) {
                                                appendField(label,
                                                        fieldValues[m],
                                                        displayText);
                                            } else {
                                                appendCheckedField(label,
                                                        fieldValues[m],
                                                        displayText,
                                                        2);
                                            }
                                        }                                
                                    }                                
                                    m++;
                                } else if (action.equals("URL:") ||
                                        action.equals("url:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0
                                            && fieldValues.length > n) {
                                        if (!isAlphanumeric(
                                                fieldValues[n]))  {
                                            appendField(label,
                                                    fieldValues[n],
                                                    displayText);
                                        } else {
                                            appendCheckedField(label,
                                                    fieldValues[n],
                                                    displayText,
                                                    32);
                                        }
                                    }
                                    n++;
                                } else if (action.equals("NOTE:") ||
                                        action.equals("note:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > p) {
                                            appendField(label,
                                                    fieldValues[p],
                                                    displayText);
                                        }
                                    }                                
                                    p++;
                                } else if (action.equals("ADR:") ||
                                        action.equals("adr:")) {
                                    // ADR shows two lines taken from the same position q: the
                                    // postal code under the postcode label, then the address under
                                    // the ADR label. Null or empty entries are skipped. Example:
                                    // with postal codes {"100", ""} and addresses {"A", "B"}, the
                                    // first ADR shows 100 and A, and the second shows only B.
                                    fieldValues
                                    = (String[])valueTable.get("POSTALCODE");
                                    String [] addressValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > q
                                                && fieldValues[q] != null && fieldValues[q].length() > 0) {
                                            appendField(postcode,
                                                    fieldValues[q],
                                                    displayText);
                                        }
                                    }                                
                                    if (addressValues != null
                                            && addressValues.length > 0) {
                                        if (addressValues.length > q && addressValues[q] != null
                                                && addressValues[q].length() > 0) {
                                            appendField(label,
                                                    addressValues[q],
                                                    displayText);
                                        }
                                    }                                
                                    q++;
                                } else if (action.equals("BDAY:") ||
                                        action.equals("bday:")) {
                                    // BDAY values are already formatted here. For example,
                                    // "19800115" has become 1980, 01 and 15, each followed by its
                                    // label, and any entry of the wrong length is an empty string.
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > r) {
                                            appendField(label,
                                                    fieldValues[r],
                                                    displayText);
                                        }                                
                                    }                                
                                    r++;
                                } else if (action.equals("NICKNAME:") ||
                                        action.equals("nickname:")) {
                                    fieldValues = (String[])temp;
                                    if (fieldValues != null
                                            && fieldValues.length > 0) {
                                        if (fieldValues.length > s) {
                                            appendField(label,
                                                    fieldValues[s],
                                                    displayText);
                                        }
                                    }                                
                                    s++;
                                }
                            } else {
                                appendField(label, "",
                                        displayText);
                            }
                        } else {
                            // As in the other build methods, an unlabelled property is kept as raw
                            // trimmed text on a new line.
                            if (displayText.length() > 0) {
                                displayText.append('\n');
                            }
                            displayText.append(property.trim());
                        }
                        
                        start += property.length();
                    } else {
                        start = end;
                    }
                }
            }
            displayText.append('\n');
            return displayText;
        }
        return null;
    }

    /**
     * 区切り文字までのプロパティを取得する
     * @param text 対象テキスト
     * @param delimiter 区切り文字
     * @param beginIndex 取得を開始するインデックス
     * @return 開始位置から"\"でエスケープされていない区切り文字までの文字列
     */
    private String getProperty(String text, char delimiter, int beginIndex) {
        DebugLog.warning("DocomoRegionParser", "getProperty");
        String result = "";
            // Returns the text from beginIndex through the first delimiter that is not escaped by an
            // odd run of backslashes, delimiter included, or "" when no such delimiter exists.
            // Example from 0: in "A:x\;y;" the first ';' is escaped and "A:x\;y;" is returned. In
            // "A:x\\;y;" the two backslashes cancel, so "A:x\\;" is returned.
            if (text != null) {
                int p = beginIndex;
                int end = 0;
                int t = 0;

                end = text.length();

                while ( p < end) {
                    /** ";"のインデックスを取得する */
                    p = text.indexOf(delimiter, p);

                    if (p < 0) {
                        p = text.length();
                    } else {
                        // Backslashes before the delimiter are counted back in steps of two. A
                        // non-backslash at odd distance t means a run of t-1, which is even, so
                        // the delimiter is real. A non-backslash at distance t+1 means a run of t,
                        // which is odd, so the delimiter is escaped and the search resumes one
                        // character later.
                        if (text.charAt(p - 1) == '\\') {
                            for (t = 1; p - t >= beginIndex; t = t + 2) {
                                /** ";"の追加時の判断*/
                                if (text.charAt(p - t) != '\\') {

                                    /** ";"有り結果後ろ*/
                                    result = text.substring(beginIndex, p + 1);
                                    p = end;
                                    break;
                                } else if (text.charAt(p - (t + 1)) != '\\') {

                                    /** ";"無し結果後ろ*/
                                    p += Character.toString(delimiter).length();
                                    result = "";
                                    break;
                                }
                            }

                            /** ";"追加時の判断*/
                            if (p - t < beginIndex) {
                                return text.substring(beginIndex, p + 1);
                            }
                        } else {
                            result = text.substring(beginIndex, p + 1);
                            p = end;
                        }
                    }
                }
            } else {
                // Null text gives null. A missing delimiter, by contrast, gives an empty string.
                result = null;
            }

            return result;
    }

    /**
     * チェックされるデータは有効または無効を返す
     * @param data
     * @return 有効または無効
     */
    private ArrayPair getBookmarkLinkableData(ArrayPair data) {
        DebugLog.warning("DocomoRegionParser", "getBMLinkableData");
        String []  bookmarkUrls = null;
        String []  bookmarkTitles = null;
        ArrayPair temData = null;
        // Builds a new ArrayPair from the parsed one. Each key (URL) is replaced by
        // validateString(key, 32), and each value (title) is kept only where isAccepted holds. A
        // rejected title is left null at its index, so titles stay aligned with URLs. Null or
        // empty arrays stay null, and null input gives null.
        if (data != null) {
            int i = 0;
            if (data.getKeys() != null && data.getKeys().length > 0) {
                bookmarkUrls = new String[data.getKeys().length];
                for (i = 0; i < data.getKeys().length; i++) {
                    bookmarkUrls[i]
                    = validateString(data.getKeys()[i], 32);
                }
            }
            if (data.getValues() != null && data.getValues().length > 0) {
                bookmarkTitles = new String[data.getValues().length];
                for (i = 0; i < data.getValues().length; i++) {
                    if (isAccepted(data.getValues()[i])) {
                        bookmarkTitles[i] = data.getValues()[i];
                    }
                }
            }
            temData = new ArrayPair(bookmarkUrls, bookmarkTitles);
        }
        return temData;
    }

    /**
     * チェックされるデータは有効または無効を返す
     * @param data
     * @return 有効または無効
     */
    private EmailData getMailLinkableData(EmailData data) {
        DebugLog.warning("DocomoRegionParser", "getMailLinkableData");
        String []  toAddresses = null;
        String []  subjects = null;
        String []  bodies = null;
        EmailData temData = null;
        // Addresses pass through filterArray with 10. Subjects are kept where isAccepted holds and
        // bodies where isAcceptedNumber holds. A rejected entry is left null at its index, so
        // positions still match the parsed data; null or empty arrays stay null.
        if (data != null) {
            int t = 0;

            toAddresses = filterArray(data.getToAddresses(), 10);
            if (data.getSubjects() != null && data.getSubjects().length > 0) {
                subjects = new String[data.getSubjects().length];
                for (t = 0; t < data.getSubjects().length; t++) {
                    if (isAccepted(data.getSubjects()[t])) {
                        subjects[t] = data.getSubjects()[t];
                    }
                }
            }
            if (data.getBodies() != null && data.getBodies().length > 0) {
                bodies = new String[data.getBodies().length];
                for (t = 0; t < data.getBodies().length; t++) {
                    if (isAcceptedNumber(data.getBodies()[t])) {
                        bodies[t] = data.getBodies()[t];
                    }
                }
            }
            temData = new EmailData(toAddresses, subjects, bodies);
        }
        return temData;
    }

    /**
     * チェックされるデータは有効または無効を返す
     * @param data
     * @return 有効または無効
     */
    private ContactItem getPhonebookLinkableData(ContactItem data) {
        DebugLog.warning("DocomoRegionParser", "getPBLinkableData");
        String []  tels = null;
        String []  telAvs = null;
        String []  emails = null;
        String []  urls = null;
        String []  names = null;
        String []  sounds = null;
        String []  notes = null;
        String []  addresses = null;
        String []  nicknames = null;
        String []  postalCodes = null;
        String []  birthdays = null;
        ContactItem temData = null;
        // Builds a new ContactItem in which every field has passed its own check, so the phonebook
        // action receives only accepted values. Null input gives null.
        if (data != null) {
            int t = 0;

            // Telephone lists are filtered first, and then each entry of the filtered array is
            // replaced by its EscapeDecoder.decode result.
            tels = filterArray(data.getPhoneNumbers(), 8);
            if (tels != null && tels.length > 0) {
                for (t = 0; t < tels.length; t++) {
                    tels[t] = EscapeDecoder.decode(tels[t]);
                }
            }
            telAvs = filterArray(data.getOtherPhoneNumbers(), 8);
            if (telAvs != null && telAvs.length > 0) {
                for (t = 0; t < telAvs.length; t++) {
                    telAvs[t] = EscapeDecoder.decode(telAvs[t]);
                }
            }
            emails = filterArray(data.getEmails(), 2);
            // URLs are filtered only when present. Otherwise urls stays null.
            if (data.getWebsites() != null && data.getWebsites().length > 0) {
                urls = filterArray(data.getWebsites(), 32);
            }            
            // Each text field keeps an entry only when its check passes: names use isAccepted,
            // sounds use isAcceptedText, and notes, addresses and nicknames use isAcceptedNumber.
            // A rejected entry becomes null at the same index, so every list keeps the length of
            // the parsed one.
            if (data.getNames() != null && data.getNames().length > 0) {
                names = new String[data.getNames().length];
                for (t = 0; t < data.getNames().length; t++) {
                    if (isAccepted(data.getNames()[t])) {
                        names[t] = data.getNames()[t];
                    }
                }
            }
            if (data.getReadings() != null && data.getReadings().length > 0) {
                sounds = new String[data.getReadings().length];
                for (t = 0; t < data.getReadings().length; t++) {
                    if (isAcceptedText(data.getReadings()[t])) {
                        sounds[t] = data.getReadings()[t];
                    }
                }
            }
            if (data.getNotes() != null && data.getNotes().length > 0) {
                notes = new String[data.getNotes().length];
                for (t = 0; t < data.getNotes().length; t++) {
                    if (isAcceptedNumber(data.getNotes()[t])) {
                        notes[t] = data.getNotes()[t];
                    }
                }
            }
            if (data.getAddresses() != null && data.getAddresses().length > 0) {
                addresses = new String[data.getAddresses().length];
                for (t = 0; t < data.getAddresses().length; t++) {
                    if (isAcceptedNumber(data.getAddresses()[t])) {
                        addresses[t] = data.getAddresses()[t];
                    }
                }
            }
            if (data.getNicknames() != null && data.getNicknames().length > 0) {
                nicknames = new String[data.getNicknames().length];
                for (t = 0; t < data.getNicknames().length; t++) {
                    if (isAcceptedNumber(data.getNicknames()[t])) {
                        nicknames[t] = data.getNicknames()[t];
                    }
                }
            }
            // Postal codes and birthdays are copied without any check. Birthdays stay in their raw
            // form, not the labelled form built for display.
            if (data.getPostalCodes() != null && data.getPostalCodes().length > 0) {
                postalCodes = new String[data.getPostalCodes().length];
                for (t = 0; t < data.getPostalCodes().length; t++) {
                    postalCodes[t] = data.getPostalCodes()[t];
                }
            }
            if (data.getBirthdays() != null && data.getBirthdays().length > 0) {
                birthdays = new String[data.getBirthdays().length];
                for (t = 0; t < data.getBirthdays().length; t++) {
                    birthdays[t] = data.getBirthdays()[t];
                }
            }
            // Arguments follow the ContactItem constructor order: names, sounds, nicknames, tels,
            // telAvs, emails, notes, postalCodes, addresses, birthdays, urls.
            temData = new ContactItem(names, sounds, nicknames, tels, telAvs, emails,
                    notes, postalCodes, addresses, birthdays, urls);
        }
        return temData;
    }

    private void putObjectEntry(
            HashMap<String, Object> table, String key, Object value) {
        // Stores only non-null keys and values. An absent getter result therefore leaves no entry,
        // and the build methods fall back to showing the label with an empty value.
        if (table != null && key != null && value != null) {
            table.put(key, value);
        }
    }

    private void putStringEntry(
            HashMap<String, String> table, String key, String value) {
        // Same guard for labels. A null label leaves its property without a keyTable entry, so
        // that property is shown as raw text.
        if (table != null && key != null && value != null) {
            table.put(key, value);
        }
    }


    /**
     * パラメータの差異の有無は有効または無効を返す
     * @param text チェックされるデータ
     * @param propertyNames 入力パラメータ
     * @return 結果
     */
    private boolean isDistinctProperty(String text, String[] propertyNames) {
        DebugLog.warning("DocomoRegionParser", "propertyIsDistinction");
        boolean result = false;
        // Compares the text up to and including its first ':' with each listed name. Example:
        // "MATMSG:\nTO:a;" gives "MATMSG:" and matches prefixes, while "N:x;" gives "N:" and does
        // not. Text with no ':' never matches.
        if (text != null) {
            int p = 0;
            String property = null;
            p = text.indexOf(":");
            if (p >= 0) {
                property = text.substring(0, p + 1);
                if (isPropertyName(property, propertyNames)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 誕生日を解析する
     * @param input チェックされるデータ
     * @return 結果
     */
    private String[] formatBirthday(String [] input) {

        DebugLog.warning("DocomoRegionParser", "analysBirthday");
        String [] result = null;

        // Splits each 8-character entry into 4, 2 and 2 characters without checking that they are
        // digits, and puts the matching label after each part. For example, "19800115" becomes
        // 1980 + birthdayYear + 01 + birthdayMonth + 15 + birthdayDay. Null entries or other
        // lengths become empty strings, which keeps positions. Null or empty input gives null.
        if (input != null && input.length > 0) {
            result = new String[input.length];
            for (int t = 0; t < input.length; t++) {
                if (input[t] != null && input[t].length() == 8) {
                    result[t] = input[t].substring(0, 4)
                    + birthdayYear
                    + input[t].substring(4, 6)
                    + birthdayMonth
                    + input[t].substring(6, 8)
                    + birthdayDay;
                } else {
                    result[t] = "";
                }
            }
        }
        return result;
    }

    /**
     * データを取得するのリンク可能な領域を作成する
     * @param text 対象テキスト
     * @param upperTag 検索するタグ（大文字）
     * @param lowerTag 検索するタグ（小文字）
     * @param delimiter 区切り文字
     * @return リンク可能な領域オブジェクトが配列です
     */
    private DisplayItem[] findLinkRegions(String text, String upperTag,
            String lowerTag, char delimiter) {
        DebugLog.warning("DocomoRegionParser", "getLinkRegion");
        DisplayItem[] result = null;

        // Finds every complete record whose tag is upperTag or lowerTag; the two parameters are the
        // upper- and lower-case forms of one tag. Each region runs from the tag through the ';'
        // that closes the record. It is stored with its tag and its start and end offsets in text.
        if (text != null && upperTag != null && lowerTag != null) {
            ArrayList<DisplayItem> regionItems = null;
            String[] temTag = {upperTag, lowerTag};

            int p = 0;
            int beginIndex = 0;
            int endIndex = 0;
            String tag = null;
            String property = null;
            int t = 0;

            /** Get Length */
            int length = text.length();

            // Each outer pass jumps to the nearest remaining tag of either case, then reads
            // properties until the record is closed or abandoned.
            while (p < length) {

                /** Begin Tag Index */
                beginIndex = text.indexOf(upperTag, p);

                /** End Tag Index */
                endIndex = text.indexOf(lowerTag, p);

                // When both tags occur, the earlier one wins, and its position becomes the
                // record's start offset beginIndex.
                if (beginIndex >= 0 && endIndex >= 0) {
                    if (beginIndex < endIndex) {
                        tag = upperTag;
                    } else {
                        tag = lowerTag;
                    }
                    p = Math.min(beginIndex, endIndex);
                } else if (beginIndex >= 0 && endIndex < 0) {
                    p = beginIndex;
                    tag = upperTag;
                } else if (beginIndex < 0 && endIndex >= 0) {
                    p = endIndex;
                    tag = lowerTag;
                } else {
                    break;
                }

                if (p >= 0) {
                    beginIndex  = p;
                } else {
                    break;
                }

                // Properties are read from just after the tag. Once addDistinctionBreaks has run,
                // this position holds a newline, which trimming removes.
                p += tag.length();

                while (p < length) {

                    /** 要素を取得するのテキスト */
                    property = getProperty(text, delimiter, p);
                    // No unescaped delimiter remains, so the whole search ends here. Only regions
                    // already found are returned, even if more tags follow.
                    if (DEFAULT_ACTION.equals(property.trim())) {
                        return toRegionArray(regionItems);
                    } else if (";".equals(property.trim())) {
                        if (regionItems == null) {
                            regionItems = new ArrayList<DisplayItem>(1);
                        }
                        // The property may begin with whitespace, so the index of the lone ';' is
                        // searched from p rather than taken from p.
                        t = text.indexOf(delimiter, p);
                        regionItems
                        .add(new DisplayItem(text.substring(
                                beginIndex, t + 1), tag, true, beginIndex, t + 1));
                        p = t + 1;
                        break;
                    } else if (isValidPropertyName(property.trim())) {
                        if (isDistinctProperty(
                                property.trim(), prefixes)) {
                            // A tag of the same kind means the current record was never closed, so
                            // it is dropped. p still points at that property, so the next outer
                            // pass starts the new record there.
                            if (isDistinctProperty(
                                    property.trim(), temTag)) {
                                break;
                            } else {
                                // A tag of another kind also drops the current record, and the
                                // outer search resumes at beginIndex plus this property's length.
                                p = beginIndex + property.length();
                                break;
                            }
                        } else {
                            // An ordinary field: move past it and read the next property of the
                            // same record.
                            p += property.length();
                        }
                    } else {
                        // A property with an invalid or missing name abandons the record. The
                        // outer search then resumes at beginIndex plus this property's length.
                        p = beginIndex + property.length();
                        break;
                    }
                }
            }
            result = toRegionArray(regionItems);
        }
        return result;
    }

    /**
     * 領域のリストを配列に変換する
     *
     * @param regions 領域オブジェクトのリスト
     * @return 領域オブジェクトの配列
     */
    public static DisplayItem[] toRegionArray(
            ArrayList<DisplayItem> regions) {
        DisplayItem[] returnedRegions = null;

        /** regionsは配列に変更される */
        if (regions != null && !regions.isEmpty()) {
            int size = regions.size();
            returnedRegions = new DisplayItem[size];

            for (int i = 0; i < size; i++) {
                returnedRegions[i] = regions.get(i);
            }
        }
        return returnedRegions;
    }

    /**
     * ｋｅｙはパラメータと一致するのどうかを判断する
     *
     * @param key チェックされるデータ
     * @param propertyNames 入力パラメータ
     * @return 結果
     */
    private boolean isPropertyName(String key, String[] propertyNames) {
        DebugLog.warning("DocomoRegionParser", "isPropertyName");
        boolean result = false;
        // Uses an exact, case-sensitive match against any listed name. A null key, or a null or
        // empty list, never matches.
        if (key == null || propertyNames == null || propertyNames.length <= 0) {
            return false;
        } else {
            for (int i = 0; i < propertyNames.length; i++) {
                if (key.equals(propertyNames[i])) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * データを解析して電話帳、メール、ブックマークの領域を作成する。
     *
     * @param text 解析するテキスト
     */
    private void initialize(String text) {
        DebugLog.warning("DocomoRegionParser", "init");
        // Normalises the text once and stores it as content before any region search. Region
        // offsets from findLinkRegions therefore index the same string that getOutputSegments
        // later slices.
        String rawText = addParagraphBreaks(text);
        content = rawText;
        int i;
        // Phonebook, mail and bookmark records each go through three steps. First the regions are
        // found, then each region's own text is parsed, and then its spannable is replaced by
        // formatted text while the filtered data is kept at the same index.
        phonebookRegions
        = findLinkRegions(rawText, MECARD_UPPER, MECARD_LOWER, ';');

        if (phonebookRegions != null && phonebookRegions.length > 0) {
            canRegToPhonebook = true;
            DebugLog.warning("DocomoRegionParser", "canRegToPhonebook = true!");
            ContactItem[]  phonebook
            = new ContactItem[phonebookRegions.length];
            phonebookData
            = new ContactItem[phonebookRegions.length];
            for (i = 0; i < phonebookRegions.length; i++) {
                // Each parser sees only its region's text, from the tag through the closing ';'.
                String regionText = phonebookRegions[i].getSpannableText().toString();
                phonebook[i]
                = DocomoPhoneBookResultParser.parseDocomoPhoneBook(regionText);
                // The parsed ContactItem feeds both the display text and getPhonebookLinkableData.
                // Only the filtered copy is kept in phonebookData.
                phonebookRegions[i].setSpannable(
                        buildPhonebookText(regionText, phonebook[i], i));
                phonebookData[i] = getPhonebookLinkableData(phonebook[i]);
            }
        }

        emailRegions
        = findLinkRegions(rawText, MATMSG_UPPER, MATMSG_LOWER, ';');

        if (emailRegions != null && emailRegions.length > 0) {
            canCreateEmail = true;
            DebugLog.warning("DocomoRegionParser", "canCreateEmail = true!");
            EmailData[]  emailAddress
            = new EmailData[emailRegions.length];
            emailData = new EmailData[emailRegions.length];
            for (i = 0; i < emailRegions.length; i++) {
                /** Get spannableText */
                String regionText = emailRegions[i].getSpannableText().toString();

                /** メール情報を解析する */
                emailAddress[i]
                = DocomoEmailResultParser.parseDocomoEmail(regionText);

                /** 領域に表示テキストを設定する */
                emailRegions[i]
                .setSpannable(
                        buildEmailText(regionText, emailAddress[i], i));

                /** リンク可能なデータを作成する */
                emailData[i] = getMailLinkableData(emailAddress[i]);
            }
        }

        // Each kind is searched independently over the whole text. Regions of different kinds are
        // only merged and ordered later, in getOutputSegments.
        bookmarkRegions
        = findLinkRegions(rawText, MEBKM_UPPER, MEBKM_LOWER, ';');
        if (bookmarkRegions != null && bookmarkRegions.length > 0) {
            canAddToBookmark = true;
            DebugLog.warning("DocomoRegionParser", "canAddToBookmark = true!");
            ArrayPair[]  bookmark
            = new ArrayPair[bookmarkRegions.length];
            bookmarkData
            = new ArrayPair[bookmarkRegions.length];
            for (i = 0; i < bookmarkRegions.length; i++) {
                String regionText = bookmarkRegions[i].getSpannableText().toString();
                bookmark[i]
                = DocomoBookmarkResultParser.parseDocomoBookmark(regionText);
                bookmarkRegions[i].setSpannable(
                        buildBookmarkText(regionText, bookmark[i], i));
                bookmarkData[i] = getBookmarkLinkableData(bookmark[i]);
            }
        }
    }

    /**
     * セクションテキストを追加する。
     *
     * @param rawText 対象テキスト
     * @return セクションテキストを追加するストリング
     */
    private String addParagraphBreaks(String rawText) {
        DebugLog.warning("DocomoRegionParser", "addParagraph");
        // Tag breaks go in first, then delimiter breaks. Null or empty input gives null from the
        // first step, and the second step passes that null straight through.
        rawText = addDistinctionBreaks(rawText);
        rawText = addPropertyBreaks(rawText);
        return rawText;
    }

    /**
     * MECARD、MATMSG、MEBKMの各タグの前後に改行を挿入する
     *
     * @param rawText 対象テキスト
     * @return セクションテキストを追加するストリング
     */
    private String addDistinctionBreaks(String rawText) {
        DebugLog.warning("DocomoRegionParser", "addDistinctionParagraph");
        String result = null;    
        // Only the first occurrence of each of the six tags is changed. A newline goes before the
        // tag unless the tag starts the text or follows ';', and a newline always goes right after
        // the tag. Example: "xMECARD:N:A;;" becomes "x\nMECARD:\nN:A;;".
        if (rawText != null && rawText.length() > 0) {
            int length = 0;

            /** タグのインデックス */
            int end = 0;

            StringBuffer tem = new StringBuffer(rawText);
            end = tem.indexOf(MECARD_UPPER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    // end is moved past the inserted newline, so the second insert lands right
                    // after the tag itself.
                    end++;
                }
                length = MECARD_UPPER.length();
                tem.insert(end + length, "\n");
            }

            // Each search runs on the buffer already changed by earlier inserts, so its index
            // already accounts for them.
            end = tem.indexOf(MECARD_LOWER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    end++;
                }
                length = MECARD_LOWER.length();
                tem.insert(end + length, "\n");
            }

            end = tem.indexOf(MATMSG_UPPER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    end++;
                }
                length = MATMSG_UPPER.length();
                tem.insert(end + length, "\n");
            }

            end = tem.indexOf(MATMSG_LOWER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    end++;
                }
                length = MATMSG_LOWER.length();
                tem.insert(end + length, "\n");
            }

            end = tem.indexOf(MEBKM_UPPER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    end++;
                }
                length = MEBKM_UPPER.length();
                tem.insert(end + length, "\n");
            }

            end = tem.indexOf(MEBKM_LOWER);
            if (end >= 0) {
                if (end > 0 && (tem.charAt(end - 1) != ';')) {
                    tem.insert(end, "\n");
                    end++;
                }
                length = MEBKM_LOWER.length();
                tem.insert(end + length, "\n");
            }

            result = tem.toString();
        }
        return result;
    }

    /**
     * 区切り文字";"の後に改行を挿入する。
     * "\"でエスケープされた";"は区切りとして扱わない。
     * 例：MECARD:N:name;;
     *
     * @param rawText 対象テキスト
     * @return セクションテキストを追加するストリング
     */
    private String addPropertyBreaks(String rawText) {
        DebugLog.warning("DocomoRegionParser", "addPropertyParagraph");
        String result = null;    
        // Inserts a newline after every ';' that is not escaped by an odd run of backslashes, so
        // each property and the lone ';' of a ';;' terminator start on their own line. Example:
        // "A:x\;y;;" becomes "A:x\;y;\n;\n".
        if (rawText != null && rawText.length() > 0) {
            int delimiter = ';';
            int begin = 0;
            int end = 0;
            int n = 0;
            StringBuffer tem = new StringBuffer(rawText);
            end = tem.indexOf(Character.toString((char)delimiter));
            // Text without any ';' is returned unchanged.
            if (end < 0) {
                result = tem.toString();
            } else {
                int length = rawText.length();
                // length tracks the growing buffer. begin marks the position after the last
                // handled ';' or its newline, and bounds how far back backslashes are counted.
                while (end >= 0 && end < length) {
                    // A ';' at the very start has nothing before it that could escape it.
                    if (end == 0) {
                        end += 1;
                        tem.insert(end, "\n");
                        length++;
                    } else {
                        // Backslashes are counted back in pairs from the ';'. A pair continues the
                        // scan. A single backslash followed by a non-backslash means an odd run,
                        // so the ';' is escaped. A non-backslash at an odd distance means an even
                        // run, so the newline is inserted.
                        if (tem.charAt(end - 1) == '\\') {
                            for (n = 1; end - n >= begin; n = n + 2) {
                                if (tem.charAt(end - n) == '\\') {
                                    if (tem.charAt(end - (n + 1)) == '\\') {
                                        continue;
                                    } else {
                                        break;
                                    }
                                } else {
                                    end += 1;
                                    tem.insert(end, "\n");
                                    length++;
                                    break;
                                }
                            }
                            // If the backslash run reaches back past begin, the ';' is treated as
                            // unescaped and still gets its newline.
                            if (end - n < begin) {
                                end += 1;
                                tem.insert(end, "\n");
                                length++;
                            }
                        } else {
                            end += 1;
                            tem.insert(end, "\n");
                            length++;
                        }
                    }
                    // The next search starts after the inserted newline, or just after an escaped
                    // ';'.
                    begin = end + 1;
                    end = tem.indexOf(Character.toString((char)delimiter), begin);
                }
                result = tem.toString();
            }
        }
        return result;
    }

    /**
     * プロパティ名（":"より前の部分）が英字、数字、"-"のみで
     * 構成されているかを判断する
     *
     * @param property チェックされるデータ
     *
     * @return 結果
     */
    private boolean isValidPropertyName(String property) {
        DebugLog.warning("DocomoRegionParser", "isRightProperty");
        boolean result = false;

        int p = 0;

        // Example: "TEL-AV:123;" passes, "X_Y:1;" fails on '_', and text without ':' fails. An
        // empty name, as in ":x;", passes because the loop has nothing to check.
        if (property != null) {
            String text = property;

            /** ":"のインデックスを取得する */
            p = text.indexOf(":");
            if (p >= 0) {

                /** ":"の前のデータを取得する */
                text = text.substring(0, p);
                for (int t = 0; t < text.length(); t++) {
                    char ch = text.charAt(t);
                    if (!((ch >= 'a' && ch <= 'z')
                            || (ch >= 'A' && ch <= 'Z')
                            || (ch >= '0' && ch <= '9')
                            || ch == '-')) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * パラメータのタイトルを取得する
     *
     * @param property 整形データ
     * @return パラメータタイトル
     */
    private String getPropertyName(String property) {
        DebugLog.warning("DocomoRegionParser", "getPropertyName");

        /**　返す値を設置する*/
        String result = "";

        // Keeps everything up to and including the first ':', so "TEL:123;" gives "TEL:". With no
        // ':' indexOf gives -1 and the result is empty; null input also gives an empty name.
        if (property != null) {
            result = property.substring(0, property.indexOf(':') + 1);
        }
        return result;
    }

    /**
     * フラグの値を取得する
     *
     * @return フラグの値はtrue|false
     */
    public boolean getCanRegToPhonebook() {
        // True once initialize has found at least one MECARD region.
        return canRegToPhonebook;
    }

    /**
     * フラグの値を取得する
     *
     * @return フラグの値はtrue|false
     */
    public boolean getCanCreateEmail() {
        return canCreateEmail;
    }

    /**
     * フラグの値を取得する
     *
     * @return フラグの値はtrue|false
     */
    public boolean getCanAddToBookmark() {
        return canAddToBookmark;
    }

    /**
     * 電話帳データを取得する
     *
     * @return 電話帳データ
     */
    public ContactItem[] getPhonebookData() {
        // Index i holds the filtered data of the ith MECARD region in text order. Null when there
        // is none.
        return phonebookData;
    }

    /**
     * メール情報を取得する
     *
     * @return メール情報
     */
    public EmailData[] getEmailData() {
        // Index i holds the filtered data of the ith MATMSG region in text order. Null when there
        // is none.
        return emailData;
    }

    /**
     * ブックマーク情報を取得する
     *
     * @return ブックマーク情報
     */
    public ArrayPair[] getBookmarkData() {
        // Each pair holds URLs as keys and titles as values, index-aligned with the MEBKM regions.
        // Null when there is none.
        return bookmarkData;
    }

    /**
     * 発見されるテキストに基づいて発見された領域を返す。
     *
     * @return 読み取られるバーコードデータを含むセクションを
     *
     */
    public SpannedEntry[] getOutputSegments() {
        DebugLog.warning("DocomoRegionParser", "getOutputText");
        SpannedEntry[] segments = null;
        // Splits content into an ordered list of segments. Plain text between records becomes type
        // 0, and each record's formatted spannable is typed by its tag: 4 for MECARD, 2 for MATMSG
        // and 1 for MEBKM.
        String text = content;

        /** spannable取得する。     */
        SpannableStringBuilder linkedText
        = new SpannableStringBuilder(text);

        ArrayList<DisplayItem> regionCollection
        = new ArrayList<DisplayItem>();

        ArrayList<SpannedEntry> temCollection
        = new ArrayList<SpannedEntry>();

        /** リンクを設定する */
        Linkifier.addLinks(linkedText, 11);

        int i;

        if (phonebookRegions != null && phonebookRegions.length > 0) {
            for (i = 0; i < phonebookRegions.length; i++) {
                regionCollection.add(phonebookRegions[i]);                
            }
        }
        
        if (emailRegions != null && emailRegions.length > 0) {
            for (i = 0; i < emailRegions.length; i++) {
                regionCollection.add(emailRegions[i]);
            }
        }
        
        if (bookmarkRegions != null && bookmarkRegions.length > 0) {
            for (i = 0; i < bookmarkRegions.length; i++) {
                regionCollection.add(bookmarkRegions[i]);
            }
        }

        
        if (regionCollection != null && !regionCollection.isEmpty()) {
            // Regions of the three kinds are merged and ordered by start offset, so the gaps
            // between them can be cut in one pass.
            Collections.sort(
                    regionCollection, 
                    new Comparator<DisplayItem>() {
                        public int compare(
                                DisplayItem r1, DisplayItem r2) {
                            // Offsets are non-negative string indexes, so this subtraction cannot
                            // overflow.
                            return r1.getStart() - r2.getStart();
                        }
                    });
            int start = 0;
            int type = 0;
            

            for (i = 0; i < regionCollection.size(); i++) {
                // A gap segment is emitted only when this region starts after the previous
                // region's end. A region that starts inside the previous one adds no gap, and
                // start simply moves on to its end.
                if (start < regionCollection.get(i).getStart()) {
                    SpannableStringBuilder temputBuilder =
                        new SpannableStringBuilder(
                                linkedText.subSequence(
                                        start,
                                        regionCollection.get(i).getStart()));
                    temCollection.add(
                            new SpannedEntry(0, temputBuilder));
                }
                // The type is chosen by comparing getText() with the six tags, and any other value
                // gives type 0. A null value emits no record segment, but start still advances
                // past the region.
                String action = regionCollection.get(i).getText();
                
                if (action != null) {
                    if (action.equals(MECARD_UPPER)
                            || action.equals(MECARD_LOWER)) {
                        type = 4;
                    } else if (action.equals(MATMSG_UPPER)
                            || action.equals(MATMSG_LOWER)) {
                        type = 2;
                    } else if (action.equals(MEBKM_UPPER)
                            || action.equals(MEBKM_LOWER)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    // The build methods create SpannableStringBuilder instances, and this cast
                    // relies on that.
                    temCollection.add(
                            new SpannedEntry(type, (SpannableStringBuilder)
                                    regionCollection
                                    .get(i).getSpannable()));
                }
                start = regionCollection.get(i).getEnd();
            }

            // Text after the last region becomes a final plain segment.
            // SpannableStringBuilder.subSequence returns a SpannableStringBuilder, which this cast
            // relies on.
            if (start < linkedText.length()) {
                temCollection.add(new SpannedEntry(0, 
                        (SpannableStringBuilder)linkedText
                        .subSequence(start, linkedText.length())));
            }
            
        } else {
            // Without any region, the whole linkified text is a single plain segment.
            temCollection.add(new SpannedEntry(0, linkedText));
        }

        if (temCollection != null) {
            segments = new SpannedEntry[temCollection.size()];
            for (i = 0; i < temCollection.size(); i++) {
                segments[i] = temCollection.get(i);
            }
        }
        return segments;
    }
}
