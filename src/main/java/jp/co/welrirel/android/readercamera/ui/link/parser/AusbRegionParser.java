/*
 * Splits decoded text into phonebook blocks, each opened by a line starting with "MEMORY:", and
 * mail blocks, each opened by a line starting with "MAILTO:". Each block grows over the following
 * lines whose property names belong to the same set. The constructor loads the display labels and
 * runs the whole scan at once, so every later call only reads stored state. Each block is parsed
 * by the matching AUSB result parser, its display text is replaced by a labelled summary, and a
 * filtered copy is kept for links. getOutputText then joins the linkified input and the blocks, in
 * text order, into typed entries.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;
import jp.co.welrirel.android.readercamera.ui.link.model.EmailData;
import jp.co.welrirel.android.readercamera.ui.link.model.SpannedEntry;
import jp.co.welrirel.android.readercamera.ui.link.span.EscapeDecoder;
import jp.co.welrirel.android.readercamera.ui.link.span.Linkifier;

public class AusbRegionParser extends AbstractResultParser {

    private String nameLabel;
    private String soundLabel;
    private String nicknameLabel;
    private String telLabel;
    private String mailLabel;
    private String noteLabel;
    private String addressLabel;
    private String urlLabel;
    private String mailToLabel;
    private String mailSubjectLabel;
    private String mailBodyLabel;

    /**
     * Parallel arrays: entry i of phonebookResults is the filtered data for phonebookRegions[i].
     * Both stay null when no phonebook block is found, and the mail pair below follows the same
     * rule.
     */
    private DisplayItem[] phonebookRegions;
    private ContactItem[] phonebookResults;
    private DisplayItem[] emailRegions;
    private EmailData[] emailResults;

    /**
     * The raw text as passed in; the region offsets and getOutputText both refer to it.
     */
    private String inputText;

    /**
     * Set only by initRegions, once at least one block of that kind is found; never reset
     * afterwards.
     */
    private boolean hasPhonebookRegions = false;
    private boolean hasEmailRegions = false;

    public AusbRegionParser(String contents, Context context) {
        DebugLog.warning("RegionParser", "AUSBRegionParser");
        
        // Labels are resolved before initRegions is called, because buildPhonebookText and
        // buildEmailText read them while the regions are processed.
        nameLabel = context.getString(R.string.reader_label_barcode_phonebook_name);
        soundLabel = context.getString(R.string.reader_label_barcode_phonebook_sound);
        nicknameLabel = context.getString(R.string.reader_label_barcode_phonebook_nickname);
        telLabel = context.getString(R.string.reader_label_barcode_phonebook_tel);
        mailLabel = context.getString(R.string.reader_label_barcode_phonebook_mail);
        noteLabel = context.getString(R.string.reader_label_barcode_phonebook_note);
        addressLabel = context.getString(R.string.reader_label_barcode_phonebook_address);
        urlLabel = context.getString(R.string.reader_label_barcode_phonebook_url);
        mailToLabel = context.getString(R.string.reader_label_barcode_mail_to);
        mailSubjectLabel = context.getString(R.string.reader_label_barcode_mail_sub);
        mailBodyLabel = context.getString(R.string.reader_label_barcode_mail_body);

        inputText = contents;

        // All parsing happens here, so the getters that follow are plain reads of the results.
        initRegions();
    }

    private void initRegions() {
        DebugLog.warning("RegionParser", "init");
        
        // phonebookPrefixes[0] is "MEMORY:", the line that opens a block; the whole array is the
        // set of property names allowed to continue it.
        phonebookRegions = getLinkRegions(inputText, phonebookPrefixes[0], phonebookPrefixes, "\n");
        if (phonebookRegions != null && phonebookRegions.length > 0) {
            DebugLog.warning("RegionParser", "canRegToPhonebook = true!");
            hasPhonebookRegions = true;
            ContactItem[] outputTemps = new ContactItem[phonebookRegions.length];
            phonebookResults = new ContactItem[phonebookRegions.length];
            for (int i = 0; i < phonebookRegions.length; i++) {
                // The raw region text is parsed first; the next line then stores the labelled
                // summary in the same item, which getOutputText later emits in place of the raw
                // text.
                outputTemps[i] = AusbPhoneBookResultParser.parsePhoneBook(phonebookRegions[i].getSpannableText().toString());
                phonebookRegions[i].setSpannable(buildPhonebookText(outputTemps[i], i));
                // The parsed item is reduced to the values that pass the field checks, for use as
                // link targets.
                phonebookResults[i] = linkPhonebookData(outputTemps[i]);
            }
        }
        // Scanned separately from the phonebook blocks; a "MEMORY:" line ends a mail block because
        // it is in the stop list.
        emailRegions = getLinkRegions(inputText, emailPrefixes[0], emailPrefixes, "\n");
        if (emailRegions != null && emailRegions.length > 0) {
            DebugLog.warning("RegionParser", "canCreateEmail = true!");
            hasEmailRegions = true;
            EmailData[] outputTemps = new EmailData[emailRegions.length];
            emailResults = new EmailData[emailRegions.length];
            for (int i = 0; i < emailRegions.length; i++) {
                outputTemps[i] = AusbEmailResultParser.parseEmail(emailRegions[i].getSpannableText().toString());
                emailRegions[i].setSpannable(buildEmailText(outputTemps[i], i));
                emailResults[i] = linkEmailData(outputTemps[i]);
            }
        }
    }

    public boolean canRegToPhonebook() {
        DebugLog.warning("RegionParser", "canRegToPhonebook");
        return hasPhonebookRegions;
    }
    public boolean canCreateEmail() {
        DebugLog.warning("RegionParser", "canCreateEmail");
        return hasEmailRegions;
    }

    /**
     * Returns the slice from start up to and including the next occurrence of target, or up to the
     * end when there is none, so start plus its length lands on the next line. Example: text
     * "NAME1:Taro\nTEL1:1" with target "\n" and start 0 gives "NAME1:Taro\n", which is 11
     * characters long. Null inputs or a negative start give an empty string.
     */
    private String getNextProperty(String text, String target, int start) {
    	DebugLog.warning("RegionParser", "getNextProperty");
        String temp = "";
        if (text != null && target != null && start >= 0) {
            int end = text.indexOf(target, start);
            if (end >= 0) {
                temp = text.substring(start, end + target.length());
            }
            else {
                temp = text.substring(start);
            }
        }
        return temp;
    }
    
    /**
     * Finds every block that opens with regionTarget at a line start. It grows the block line by
     * line while each next line begins with a name from targetArray and not with a stop prefix.
     * Example: "MEMORY:Taro\nTEL1:123\nhello\n" gives one block over [0,21), because "hello" has
     * no property name. Returns null when no block is found, never an empty array.
     */
    private DisplayItem[] getLinkRegions(String text, String regionTarget, String[] targetArray, String delimiter) {
        DebugLog.warning("RegionParser", "getLinkRegion");
        if (text == null || regionTarget == null || delimiter == null) {
            return null;
        }
   
        int length = text.length();
        int index = 0;
        ArrayList<DisplayItem> result = null;
        while (index < length) {
            int start = text.indexOf(regionTarget, index);
            if (start < 0) {
                break;
            }
            // At offset 0 there is no previous line, so the line-start check is skipped.
            if (start > 0) {
                // A region only starts at the beginning of a line
                int previousIndex = text.lastIndexOf(delimiter, start);
                // lastIndexOf searches backward from start, so the match only counts when a
                // newline sits directly before it. With no newline before it, -1 + 1 is 0 and the
                // match is skipped. Searching then resumes past the prefix.
                if ((previousIndex + 1) != start) {
                    index = start + regionTarget.length();
                    continue;
                }
            }
            int firstDelimiter = text.indexOf(delimiter, start);
            // A prefix on the last line, with no newline after it, makes a block that runs to the
            // end of the text, and no later block can follow.
            if (firstDelimiter < 0) {
                String temp = text.substring(start, length);
                if (result == null) {
                    result = new ArrayList<DisplayItem>(1);
                }
                result.add(new DisplayItem(temp, regionTarget, true, start, length));
                break;
            }
            else {
                // The opening line always belongs to the block; continuation checks start on the
                // next line.
                index = firstDelimiter + delimiter.length();
                while (index < length) {
                    String property = getNextProperty(text, delimiter, index);
                    // For phonebook blocks targetArray also holds "MEMORY:", so only the trimmed
                    // stop check keeps a second "MEMORY:" line from merging into the current
                    // block.
                    if (!isRightProperty(property, targetArray) ||
                            isDistinctProperty(property.trim(), stopPrefixes)) {
                        break;
                    }
                    index += property.length();
                }

                if (result == null) {
                    result = new ArrayList<DisplayItem>(1);
                }
                // index now points just past the last accepted line. The next prefix search also
                // begins there, so blocks never overlap.
                String temp = text.substring(start, index);
                result.add(new DisplayItem(temp, regionTarget, true, start, index));
            }
        }

        if (result != null) {
            DisplayItem[] arrayOfDisplay = new DisplayItem[result.size()];
            for (int i = 0; i < result.size(); i++) {
                arrayOfDisplay[i] = result.get(i);
            }
            return arrayOfDisplay;
        }
        else {
            return null;
        }
    }

    /**
     * Takes the text up to and including the first ':' and checks that it equals one of the names.
     * So "TEL1:0312\n" matches "TEL1:", while "tel1:..." or a line without a colon does not.
     */
    private boolean isRightProperty(String text, String[] targetArray) {
        DebugLog.warning("RegionParser", "isRightProperty");
        boolean result = false;
        if (text != null &&
            !"".equals(text)) {
            int index = text.indexOf(':');
            if (index >= 0) {
                String pre = text.substring(0, index + 1);
                if (isPropertyName(pre, targetArray)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same test as isRightProperty; the caller passes a trimmed line and the stop list, so a line
     * that opens a new block of either kind ends the current one.
     */
    private boolean isDistinctProperty(String text, String[] targetArray) {
        DebugLog.warning("RegionParser", "propertyIsDistinction");
        boolean result = false;
        if (text != null) {
            int index = text.indexOf(":");
            if (index >= 0) {
                String pre = text.substring(0, index + 1);
                if (isPropertyName(pre, targetArray)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive equality; an empty name or a null list is never a match.
     */
    private boolean isPropertyName(String target, String[] propertyArray) {
        DebugLog.warning("RegionParser", "isPropertyName");
        if (target == null ||
            "".equals(target) ||
            propertyArray == null) {
            return false;
        }

        for (int i = 0; i < propertyArray.length; i++) {
            if (target.equals(propertyArray[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the labelled summary shown for a phonebook block in a fixed order: name, sound,
     * nickname, tels, mails, address, note, url, then one trailing newline. A null item gives an
     * empty builder. Tel, mail and url entries go through appendCheckedField one at a time with
     * their own numeric argument; the other fields go through appendFieldArray.
     */
    private Spannable buildPhonebookText(ContactItem phonebookItem, int i) {
        DebugLog.warning("RegionParser", "getPhonebookTextResult");

        SpannableStringBuilder returnedText = new SpannableStringBuilder();
        if (phonebookItem != null) {
            // get name
            String[] name = phonebookItem.getNames();
            appendFieldArray(nameLabel, name, returnedText);
            
            // get sound
            String[] sound = phonebookItem.getReadings();
            appendFieldArray(soundLabel, sound, returnedText);        
            
            // get nickname
            String[] nickname = phonebookItem.getNicknames();
            appendFieldArray(nicknameLabel, nickname, returnedText);
            
            // get tel
            String[] tel = phonebookItem.getPhoneNumbers();
            if (tel != null && tel.length > 0) {
                for (int j = 0; j < tel.length; j++) {
                    appendCheckedField(telLabel, tel[j], returnedText, 8);
                }
            }
            
            // get mail
            String[] mail = phonebookItem.getEmails();
            if (mail != null && mail.length > 0) {
                for (int j = 0; j < mail.length; j++) {
                    appendCheckedField(mailLabel, mail[j], returnedText, 2);
                }
            }

            // get address
            String[] address = phonebookItem.getAddresses();
            appendFieldArray(addressLabel, address, returnedText);
            
            // get note
            String[] note = phonebookItem.getNotes();
            appendFieldArray(noteLabel, note, returnedText);
            
            // get url
            String[] url = phonebookItem.getWebsites();
            if (url != null && url.length > 0) {
                for (int j = 0; j < url.length; j++) {
                    appendCheckedField(urlLabel, url[j], returnedText, 32);
                }
            }
            
            returnedText.append('\n');
        }
        return returnedText;
    }

    /**
     * Same pattern for a mail block: each address goes through appendCheckedField, then subject
     * and body are added with their labels, followed by a trailing newline.
     */
    private Spannable buildEmailText(EmailData emailItem, int i) {
        DebugLog.warning("RegionParser", "getEmailTextResult");

        SpannableStringBuilder returnedText = new SpannableStringBuilder();
        if (emailItem != null) {
            // get to
            String[] to = emailItem.getToAddresses();
            if (to != null && to.length > 0){
                for (int j = 0; j < to.length; j++) {
                    appendCheckedField(mailToLabel, to[j], returnedText, 10);
                }
            }
            
            // get sub
            String[] sub = emailItem.getSubjects();
            appendFieldArray(mailSubjectLabel, sub, returnedText);
            
            // get body
            String[] body = emailItem.getBodies();
            appendFieldArray(mailBodyLabel, body, returnedText);
            
            returnedText.append('\n');
        }

        return returnedText;
    }

    /**
     * Builds the ContactItem used for link actions. Tel and mail come through filterArray, and
     * each kept tel is replaced by its EscapeDecoder.decode result. The name, sound, note, address
     * and url arrays keep their original length; constructor slots not filled here are passed as
     * null.
     */
    private ContactItem linkPhonebookData(ContactItem phonebookItem) {
        DebugLog.warning("RegionParser", "getPBLinkableData");
        
        ContactItem result = null;
        if (phonebookItem != null) {
            // tel
            String[] tel = filterArray(phonebookItem.getPhoneNumbers(), 8);
            if (tel != null && tel.length > 0) {
                for (int i = 0; i < tel.length; i++) {
                    tel[i] = EscapeDecoder.decode(tel[i]);
                }
            }
            // mail
            String[] mail = filterArray(phonebookItem.getEmails(), 2);
            // name
            String[] name = null;
            // Positions are kept, so a rejected name leaves a null at the same index instead of
            // shifting the later names forward.
            if (phonebookItem.getNames() != null && phonebookItem.getNames().length > 0) {
                name = new String[phonebookItem.getNames().length];
                for (int i = 0; i < phonebookItem.getNames().length; i++) {
                    if (isAccepted(phonebookItem.getNames()[i])) {
                        name[i] = phonebookItem.getNames()[i];
                    }
                }
            }
            // sound
            String[] sound = null;
            if (phonebookItem.getReadings() != null && phonebookItem.getReadings().length > 0) {
                sound = new String[phonebookItem.getReadings().length];
                for (int i = 0; i < phonebookItem.getReadings().length; i++) {
                    if (isAcceptedText(phonebookItem.getReadings()[i])) {
                        sound[i] = phonebookItem.getReadings()[i];
                    }
                }
            }
            // note
            String[] note = null;
            if (phonebookItem.getNotes() != null && phonebookItem.getNotes().length > 0) {
                note = new String[phonebookItem.getNotes().length];
                for (int i = 0; i < phonebookItem.getNotes().length; i++) {
                    if (isAcceptedNumber(phonebookItem.getNotes()[i])) {
                        note[i] = phonebookItem.getNotes()[i];
                    }
                }
            }
            // address
            String[] address = null;
            if (phonebookItem.getAddresses() != null && phonebookItem.getAddresses().length > 0) {
                address = new String[phonebookItem.getAddresses().length];
                for (int i = 0; i < phonebookItem.getAddresses().length; i++) {
                    if (isAcceptedNumber(phonebookItem.getAddresses()[i])) {
                        address[i] = phonebookItem.getAddresses()[i];
                    }
                }
            }
            // url
            String[] url = null;
            if (phonebookItem.getWebsites() != null && phonebookItem.getWebsites().length > 0) {
                url = new String[phonebookItem.getWebsites().length];
                for (int i = 0; i < phonebookItem.getWebsites().length; i++) {
                    if (isAlphanumeric(phonebookItem.getWebsites()[i])) {
                        url[i] = phonebookItem.getWebsites()[i];
                    }
                }
            }
            result = new ContactItem(name, sound, null, tel, null, mail, note, null, address, null, url);
        }
        return result;
    }

    /**
     * Mail counterpart: addresses go through filterArray, and subject and body are copied slot by
     * slot only where isAccepted approves, with rejected slots left null.
     */
    private EmailData linkEmailData(EmailData emailItem) {
        DebugLog.warning("RegionParser", "getMailLinkableData");
        EmailData result = null;
        if (emailItem != null) {
            // address
            String[] address = filterArray(emailItem.getToAddresses(), 10);
            // subject
            String[] subject = null;
            if (emailItem.getSubjects() != null && emailItem.getSubjects().length > 0) {
                subject = new String[emailItem.getSubjects().length];
                for (int i = 0; i < emailItem.getSubjects().length; i++) {
                    if (isAccepted(emailItem.getSubjects()[i])) {
                        subject[i] = emailItem.getSubjects()[i];
                    }
                }
            }
            // body
            String[] body = null;
            if (emailItem.getBodies() != null && emailItem.getBodies().length > 0) {
                body = new String[emailItem.getBodies().length];
                for (int i = 0; i < emailItem.getBodies().length; i++) {
                    if (isAccepted(emailItem.getBodies()[i])) {
                        body[i] = emailItem.getBodies()[i];
                    }
                }
            }
            result = new EmailData(address, subject, body);
        }
        return result;
    }

    public ContactItem[] getPhonebookResults() {
        DebugLog.warning("RegionParser", "getPhoneBookParsedResult");
        return phonebookResults;
    }

    public EmailData[] getEmailResults() {
        DebugLog.warning("RegionParser", "getEmailAddressParsedResult");
        return emailResults;
    }

    /**
     * Rebuilds the whole input as typed entries in text order. Stretches outside any block become
     * PAYLOAD entries cut from a linkified copy of the input. Each block becomes a PHONEBOOK or
     * MAILTO entry holding its labelled summary instead of its raw text. With no blocks, the
     * result is a single PAYLOAD entry holding the whole linkified text.
     */
    public SpannedEntry[] getOutputText() {
        DebugLog.warning("RegionParser", "getOutputText");
        SpannableStringBuilder result = new SpannableStringBuilder(inputText);
        ArrayList<ArrayList<Object>> outputSpannaleTextList = new ArrayList<ArrayList<Object>>();
        ArrayList<DisplayItem> items = new ArrayList<DisplayItem>();
               
        // Links are added to the full copy before slicing, so each gap slice keeps the spans that
        // fall inside it.
        Linkifier.addLinks(result, 11);
        
        if (phonebookRegions != null && phonebookRegions.length > 0) {
            for (int i = 0; i < phonebookRegions.length; i++) {
                items.add(phonebookRegions[i]);
            }
        }
        if (emailRegions != null && emailRegions.length > 0) {
            for (int i = 0; i < emailRegions.length; i++) {
                items.add(emailRegions[i]);
            }
        }

        // Phonebook and mail blocks were collected separately, so they must be merged by start
        // offset before the gaps between them can be cut.
        if (items != null && !items.isEmpty()) {
            // sort
            Collections.sort(items, new Comparator(){
                public int compareItems(DisplayItem obj, DisplayItem obj1) {
                    final int BEFORE = -1;
                    final int EQUAL = 0;
                    final int AFTER = 1;
                    int result = 0;
                    int startA = obj.getStart();
                    int startB = obj1.getStart();
                    if (startA < startB) {
                        result = BEFORE;
                    } else
                        if (startA > startB) {
                            result = AFTER;
                        } else {
                            result = EQUAL;
                        }
                    return result;
               }
               @Override
               public int compare(Object obj, Object obj1) {
                   return compareItems((DisplayItem)obj, (DisplayItem)obj1);
               }
           });

            // lastEnd is the end offset of the last emitted block; text between it and the next
            // block's start becomes a PAYLOAD slice. Example: for a 40-character input with blocks
            // [5,20) and [25,40), the entries are gap [0,5), block, gap [20,25), block. There is
            // no tail entry because lastEnd reaches 40.
            int lastEnd = 0; 
            SpannableStringBuilder temp;
            for (int i = 0; i < items.size(); i++) {
                // No gap entry is made when the next block starts exactly where the previous one
                // ended.
                if (lastEnd < items.get(i).getStart()) {
                    temp = new SpannableStringBuilder(result.subSequence(lastEnd, (items.get(i).getStart())));
                    ArrayList<Object> commonText = new ArrayList<Object>(2);
                    commonText.add(0, (Integer)PAYLOAD);
                    commonText.add(temp);
                    outputSpannaleTextList.add(commonText);
                }
                // The item text is compared with the region prefixes to pick the entry type; any
                // other text falls back to PAYLOAD.
                String str = items.get(i).getText();
                if (str != null) {
                    ArrayList<Object> output = new ArrayList<Object>(2);
                    if ("MEMORY:".equals(str)){
                        output.add(0, (Integer)PHONEBOOK);
                        output.add((SpannableStringBuilder)items.get(i).getSpannable());
                        outputSpannaleTextList.add(output);
                    } else if ("MAILTO:".equals(str)) {
                        output.add(0, (Integer)MAILTO);
                        output.add((SpannableStringBuilder)items.get(i).getSpannable());
                        outputSpannaleTextList.add(output);
                    } else {
                        output.add(0, (Integer)PAYLOAD);
                        output.add((SpannableStringBuilder)items.get(i).getSpannable());
                        outputSpannaleTextList.add(output);
                    }
                }
                lastEnd = items.get(i).getEnd();
            }
            // Text after the last block is emitted as a final PAYLOAD slice.
            if (lastEnd < result.length()) {
                ArrayList<Object> commonText = new ArrayList<Object>(2);
                commonText.add(0, (Integer)PAYLOAD);
                commonText.add((SpannableStringBuilder)result.subSequence(lastEnd, (result.length())));
                outputSpannaleTextList.add(commonText);
            }
        } else {
            ArrayList<Object> commonText = new ArrayList<Object>(2);
            commonText.add(0, (Integer)PAYLOAD);
            commonText.add(result);
            outputSpannaleTextList.add(commonText);
        }
        
  
        // Each type and text pair becomes one SpannedEntry, in the order built above.
        SpannedEntry[] returnResult = null;
        if (outputSpannaleTextList != null) {
            returnResult = new SpannedEntry[outputSpannaleTextList.size()];
            for (int i = 0; i < outputSpannaleTextList.size(); i++) {
                returnResult[i] = new SpannedEntry(((Integer)outputSpannaleTextList.get(i).get(0)).intValue(),
                                               ((SpannableStringBuilder)outputSpannaleTextList.get(i).get(1)));
            }
        }
        return returnResult;
    }
    
    /**
     * Output entry types
     */
    private static final int PAYLOAD = 0;
    /**
     * Entry type codes for blocks, passed to SpannedEntry alongside PAYLOAD, which marks plain
     * text.
     */
    private static final int PHONEBOOK = 4;
    private static final int MAILTO = 2;

    /**
     * Property prefixes
     */
    private static final String[] emailPrefixes = {
        "MAILTO:",
        "BODY:",
        "SUBJECT:"
    };
    /**
     * The first entry opens a phonebook block, and every entry may continue one; the email list
     * plays the same role for mail blocks, with "MAILTO:" first.
     */
    private static final String[] phonebookPrefixes = {
        "MEMORY:",
        "NAME1:",
        "NAME2:",
        "NICKNAME:",
        "MAIL1:",
        "MAIL2:",
        "MAIL3:",
        "TEL1:",
        "TEL2:",
        "TEL3:",
        "ADD:",
        "ADR:",
        "URL:"
    };
    /**
     * A line starting with either of these names always ends the current block, because it opens a
     * new one.
     */
    private static final String[] stopPrefixes = {
        "MEMORY:",
        "MAILTO:"
    };
}
