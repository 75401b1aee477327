/*
 * Holds the recipients, subjects and bodies of one mail code (MATMSG or au MAILTO:) and returns
 * them as given.
 */
package jp.co.welrirel.android.readercamera.ui.link.model;

public final class EmailData
{
    private final String[] toAddresses;
    private final String[] subjects;
    private final String[] bodies;

    public EmailData(String[] toAddresses, String[] subjects, String[] bodies) {
        this.toAddresses = toAddresses;
        this.subjects = subjects;
        this.bodies = bodies;
    }

    public String[] getToAddresses() {
        return this.toAddresses;
    }

    public String[] getSubjects() {
        return this.subjects;
    }

    public String[] getBodies() {
        return this.bodies;
    }
}
