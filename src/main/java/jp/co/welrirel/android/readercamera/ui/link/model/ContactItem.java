/*
 * Holds the fields of one phone book entry (MECARD or au MEMORY:) as string arrays, in the order
 * the parsers pass them, and returns them as given.
 */
package jp.co.welrirel.android.readercamera.ui.link.model;

/**
 * The arrays are kept and handed out as the very same objects, so a caller that writes into a
 * returned array changes what every later getter call sees.
 */
public final class ContactItem
{
    private final String[] names;
    private final String[] readings;
    private final String[] nicknames;
    private final String[] phoneNumbers;
    private final String[] otherPhoneNumbers;
    private final String[] emails;
    private final String[] notes;
    private final String[] postalCodes;
    private final String[] addresses;
    private final String[] birthdays;
    private final String[] websites;

    /**
     * All eleven parameters have the same type, so arguments passed in the wrong order still
     * compile and land in the wrong field. Nothing is checked, so any argument may be null, and
     * its getter then returns null.
     */
    public ContactItem(String[] names, String[] readings, String[] nicknames,
            String[] phoneNumbers, String[] otherPhoneNumbers, String[] emails, String[] notes,
            String[] postalCodes, String[] addresses, String[] birthdays, String[] websites) {
        // Stores the caller's array reference itself; no copy is made here or in any getter.
        this.names = names;
        this.readings = readings;
        this.nicknames = nicknames;
        this.phoneNumbers = phoneNumbers;
        this.otherPhoneNumbers = otherPhoneNumbers;
        this.emails = emails;
        this.notes = notes;
        this.postalCodes = postalCodes;
        this.addresses = addresses;
        this.birthdays = birthdays;
        this.websites = websites;
    }

    /**
     * No empty array is substituted for a null field; callers must handle null themselves.
     */
    public String[] getNames() {
        return this.names;
    }

    public String[] getReadings() {
        return this.readings;
    }

    public String[] getNicknames() {
        return this.nicknames;
    }

    public String[] getPhoneNumbers() {
        return this.phoneNumbers;
    }

    public String[] getOtherPhoneNumbers() {
        return this.otherPhoneNumbers;
    }

    public String[] getEmails() {
        return this.emails;
    }

    public String[] getNotes() {
        return this.notes;
    }

    public String[] getPostalCodes() {
        return this.postalCodes;
    }

    public String[] getAddresses() {
        return this.addresses;
    }

    public String[] getBirthdays() {
        return this.birthdays;
    }

    public String[] getWebsites() {
        return this.websites;
    }
}
