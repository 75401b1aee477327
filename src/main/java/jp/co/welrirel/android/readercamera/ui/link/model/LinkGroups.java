/*
 * Bundles four arrays of results (contact items, email data, array pairs and spanned entries) so
 * they can be passed around as one object.
 */
package jp.co.welrirel.android.readercamera.ui.link.model;

public class LinkGroups
{
    private final ContactItem[] contactItems;
    private final EmailData[] emailData;
    private final ArrayPair[] arrayPairs;
    private final SpannedEntry[] spannedEntries;

    /**
     * The arrays are kept by reference as passed. Null arrays are accepted and handed back
     * unchanged.
     */
    public LinkGroups(ContactItem[] contactItems, EmailData[] emailData, ArrayPair[] arrayPairs, SpannedEntry[] spannedEntries) {
        this.contactItems = contactItems;
        this.emailData = emailData;
        this.arrayPairs = arrayPairs;
        this.spannedEntries = spannedEntries;
    }

    public ContactItem[] getContactItems() {
        return this.contactItems;
    }

    public EmailData[] getEmailData() {
        return this.emailData;
    }

    public SpannedEntry[] getSpannedEntries() {
        return this.spannedEntries;
    }
}
