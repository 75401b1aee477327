/*
 * Starts the app through a Phone helper and checks which activity comes up. A reader id in the
 * start command picks one of four readers, and an empty id reopens the last reader used. Without
 * granted permissions, PermissionsActivity stands in front; refusing twice leads to the app's
 * settings page. Each test scripts input as strings, and phone.input returns the screen text that
 * follows.
 */
package jp.co.welrirel.android.readercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader;
import jp.co.welrirel.android.readercamera.businesscardreader.BusinessCardReader;
import jp.co.welrirel.android.readercamera.informationreader.InformationReader;
import jp.co.welrirel.android.readercamera.textreader.TextReader;
import phone.Phone;
import phone.PhoneStorage;
import phone.PictureCamera;

/** The launch flow and the switch between readers, run on the phone of the start command. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, Phone.AppDetails.class, PhoneStorage.class})
public class LaunchTest {
    // One Phone per test instance; launch, input, screen and current all act on it.
    private final Phone phone = new Phone();

    @Before
    public void setUp() {
        // Runs before every test, so the grant state is reset; tests that call grantAll skip the
        // permission gate.
        Phone.setUpPhone();
    }

    // Reads the text of a TextView in whichever activity is current; a cast failure means the id
    // belongs to another view type.
    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    @Test
    public void readerIdOpensThatReader() {
        Phone.grantAll();
        // The array index is the reader id, so id 2 must open TextReader.
        Class<?>[] readers = {BarcodeReader.class, BusinessCardReader.class, TextReader.class, InformationReader.class};
        for (int id = 0; id < 4; id++) {
            assertEquals(readers[id], phone.launch(String.valueOf(id)).getClass());
        }
    }

    @Test
    public void withoutReaderIdTheLastReaderReopens() {
        Phone.grantAll();
        // On a fresh phone no reader has been used yet, and an empty id opens BarcodeReader.
        assertEquals(BarcodeReader.class, phone.launch("").getClass());
        phone.launch("2");
        // The earlier launch with "2" is remembered, so the empty id now reopens TextReader.
        assertEquals(TextReader.class, phone.launch("").getClass());
    }

    @Test
    public void firstStartAsksForThePermissionsThenOpensTheReader() throws Exception {
        Activity gate = phone.launch("1");
        assertEquals(PermissionsActivity.class, gate.getClass());
        assertTrue(phone.screen().contains(gate.getString(R.string.permissions_check_dialog_message)));
        // The positive button of the explanation dialog brings up the system permission dialog.
        assertTrue(phone.input("button positive").contains("permission dialog"));
        phone.input("grant");
        // After the grant, the reader asked for (id 1) opens without a new launch.
        assertEquals(BusinessCardReader.class, phone.current().getClass());
    }

    @Test
    public void permissionsRefusedForGoodLeadToTheSettings() throws Exception {
        Activity gate = phone.launch("1");
        phone.input("button positive");
        // The first refusal shows the explanation again instead of the settings dialog.
        phone.input("deny"); // asked again with the explanation
        phone.input("button positive");
        String screen = phone.input("deny");
        assertTrue(screen.contains(gate.getString(R.string.permissions_setting_dialog_message)));
        screen = phone.input("button positive");
        // The settings dialog's positive button opens the app details settings for this package.
        assertTrue(screen.contains("APPLICATION_DETAILS_SETTINGS package:" + gate.getPackageName()));
    }

    @Test
    public void changeButtonsAndFlingsSwitchReadersInRingOrder() throws Exception {
        Phone.grantAll();
        phone.launch("0");
        phone.input("wait 500");
        phone.input("tap reader_change_button_textreader");
        assertEquals(TextReader.class, phone.current().getClass());
        assertEquals(phone.current().getString(R.string.reader_label_text_reader), text(R.id.DescriptionName));
        // Every fling comes after a 6000 ms wait, the same span BarcodeReaderTest's start runs so
        // that the start-up guides time out.
        phone.input("wait 6000");
        // A left fling moves forward in the ring: Text, then Information, then back around to
        // Barcode.
        phone.input("fling left");
        assertEquals(InformationReader.class, phone.current().getClass());
        phone.input("wait 6000");
        phone.input("fling left");
        assertEquals(BarcodeReader.class, phone.current().getClass());
        phone.input("wait 6000");
        // A right fling moves backward, so from Barcode it wraps to Information.
        phone.input("fling right");
        assertEquals(InformationReader.class, phone.current().getClass());
    }
}
