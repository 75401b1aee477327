/*
 * Tests BusinessCardReader's result screen after card.jpg is read: the fields listed, the copy to
 * the clipboard, leaving the result, and registering the card as a contact. It reuses open,
 * captureAndRead and close from BusinessCardReaderTest with its own Phone, so the same shadows and
 * first-start steps apply. Before opening the reader, the registration test adds a second account
 * and declares contacts sync adapters. It then reads back what was stored through Phone.contacts
 * and the MediaStore images table.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.readercamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import phone.Phone;
import phone.PhoneStorage;
import phone.PictureCamera;

/** The business card reader's result jobs on a picture of a real card: read, copy, leave, register. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, PhoneStorage.class})
public class CardResultTest {
    // Each test instance has its own Phone, which tearDown passes to BusinessCardReaderTest.close.
    private final Phone phone = new Phone();

    @Before
    public void setUp() {
        Phone.setUpPhone();
    }

    @After
    public void tearDown() {
        BusinessCardReaderTest.close(phone);
    }

    /** The result rows, without the spaces the recognition may leave in a value. */
    private static List<String> rows(BusinessCardReader reader) {
        // result_item is expected to hold only TextViews, one per field. Any other child would
        // make the cast fail.
        LinearLayout items = (LinearLayout) reader.findViewById(R.id.result_item);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Removing every space makes the comparison independent of how the recognition spaced
            // the text. For example, "電話： 03 - 1234-5678" becomes "電話：03-1234-5678".
            rows.add(((TextView) items.getChildAt(i)).getText().toString().replace(" ", ""));
        }
        return rows;
    }

    @Test
    public void readsTheCardThenCopiesItAndLeavesTheResult() throws Exception {
        BusinessCardReader reader = BusinessCardReaderTest.open(phone);
        BusinessCardReaderTest.captureAndRead(phone, "card.jpg");

        List<String> rows = rows(reader);
        // Each assertion's message is the whole row list, so a failure shows everything that was
        // read.
        assertTrue(rows.toString(), rows.contains("姓：山田"));
        assertTrue(rows.toString(), rows.contains("名：太郎"));
        assertTrue(rows.toString(), rows.contains("電話：03-1234-5678"));
        assertTrue(rows.toString(), rows.contains("携帯：090-1234-5678"));
        assertTrue(rows.toString(), rows.contains("FAX：03-1234-5679"));
        assertTrue(rows.toString(), rows.contains("メール：taro.yamada@example.co.jp"));
        assertTrue(rows.toString(), rows.contains("住所：東京都千代田区丸の内1-2-3"));
        assertTrue(rows.toString(), rows.contains("会社：株式会社サンプル商事"));
        assertTrue(rows.toString(), rows.contains("URL：https://www.example.co.jp/"));

        // The MENU key opens the result menu, where row 0 copies all fields.
        phone.input("key MENU");
        phone.input("row 0"); // copy all
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only three values are checked, so the test does not depend on the exact order or labels
        // of the copied text.
        assertTrue(copied, copied.contains("山田") && copied.contains("03-1234-5678") && copied.contains("株式会社サンプル商事"));

        // phone.input returns the text that the input brought up. Here that text must hold the
        // question about releasing the read data.
        assertTrue(phone.input("key BACK").contains(reader.getString(R.string.reader_msg_data_release)));
        phone.input("button positive");
        // Confirming the release brings back the finder.
        assertTrue(reader.findViewById(R.id.shutter_button).isShown());
    }

    @Test
    public void registersTheCardInTheChosenAccountAndOpensTheContact() throws Exception {
        Account google = new Account("taro@example.com", "com.google");
        // The account type is registered as an authenticator and the account is added to the
        // shadow AccountManager.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(google.type);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
        // Both the phone's own account type and the added type are declared as contacts sync
        // adapters. The choice dialog is then expected to offer the added account.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, Phone.LOCAL_ACCOUNT.type, true, true),
            new SyncAdapterType(ContactsContract.AUTHORITY, google.type, true, true)});
        BusinessCardReader reader = BusinessCardReaderTest.open(phone);
        BusinessCardReaderTest.captureAndRead(phone, "card.jpg");

        String choice = phone.input("tap reg_button");
        assertTrue(choice, choice.contains(google.name));
        phone.input("row 2"); // under the message row: the phone's own account, then the added one
        phone.input("button positive");
        // The 500 ms wait lets the contact be saved before the completion message is checked.
        phone.input("wait 500");
        assertTrue(phone.screen().contains(reader.getString(R.string.reader_msg_save_addressbook_comp)));
        // Confirming the completion starts an EDIT intent on raw contact 1. It is the only raw
        // contact, because the store starts empty.
        assertTrue(phone.input("button positive").contains("android.intent.action.EDIT content://com.android.contacts/raw_contacts/1"));

        String contacts = Phone.contacts(reader);
        // Exactly one contact must be stored, and it must be under the chosen account.
        assertTrue(contacts, contacts.contains("contacts by account: {taro@example.com (com.google)=1}"));
        assertTrue(contacts, contacts.contains("name: data2=太郎 data3=山田"));
        // Splitting on the marker gives one more piece than there are matches. For example, three
        // phone rows give four pieces, 4 - 1 = 3, one each for the phone, mobile and FAX numbers.
        assertEquals(contacts, 3, contacts.split("phone_v2:").length - 1);
        assertTrue(contacts, contacts.contains("email_v2: data2=2 data1=taro.yamada@example.co.jp"));
        assertTrue(contacts, contacts.contains("postal-address_v2:"));
        assertTrue(contacts, contacts.contains("organization: data2=1 data1=株式会社サンプル商事"));
        assertTrue(contacts, contacts.contains("website: data1=https://www.example.co.jp/"));
        // A photo row must be stored with the contact.
        assertTrue(contacts, contacts.contains("photo: data15=("));
        // The taken picture must also be saved to MediaStore. Only the first image row's display
        // name is checked.
        try (Cursor images = reader.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(images.moveToFirst());
            assertTrue(images.getString(0), images.getString(0).endsWith("_meishi.jpg"));
        }
    }
}
