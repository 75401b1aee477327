/*
 * Robolectric tests drive BusinessCardReader through the Phone helper's text commands ("tap",
 * "wait", "row", "button", "key"), then check the screen text, the shown views and the camera
 * parameters that follow. Every test runs with the PictureCamera and PhoneStorage shadows. setUp
 * prepares the phone, and tearDown finishes every activity still open and clears the picture, so
 * each test starts with the camera free. The static helpers open, captureAndRead and close are
 * shared with CardResultTest. They are called in that order: open launches the reader with its
 * permissions, captureAndRead works on the open finder, and close ends the test.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import phone.Phone;
import phone.PhoneStorage;
import phone.PictureCamera;

/** The business card reader's finder jobs, worked on the phone of the start command. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, PhoneStorage.class})
public class BusinessCardReaderTest {
    // JUnit makes a new instance for each test, so each test gets its own Phone. close receives
    // this same Phone.
    private final Phone phone = new Phone();

    @Before
    public void setUp() {
        Phone.setUpPhone();
    }

    @After
    public void tearDown() {
        close(phone);
    }

    /** Closes what is left of the app, so that the camera is free for the next test. */
    static void close(Phone phone) {
        // phone.current() is read again after each finish and pump, so an activity that comes to
        // the front when the top one closes is also finished. The loop ends only when no activity
        // is left.
        for (Activity left = phone.current(); left != null; left = phone.current()) {
            left.finish();
            phone.pump();
        }
        // The picture is a static setting of the shadow camera, so a file set by one test would
        // otherwise still be there in the next.
        PictureCamera.setPicture(null);
    }

    /** Opens the reader with its permissions granted and lets the preview start. */
    static BusinessCardReader open(Phone phone) throws Exception {
        // Permissions must be granted before the launch. Without them the reader forwards to
        // PermissionsActivity instead, as missingPermissionLeadsToThePermissionScreen shows.
        Phone.grantAll();
        // The cast fails with a ClassCastException if the launched activity is not a
        // BusinessCardReader.
        BusinessCardReader reader = (BusinessCardReader) phone.launch("1");
        // The wait gives the camera time to start, because callers check isPreviewEnabled right
        // after open returns.
        phone.input("wait 1000");
        return reader;
    }

    /** Closes the change panel of the first start, takes the picture and reads it. */
    static void captureAndRead(Phone phone, String picture) throws Exception {
        // The file is set before the shutter tap, so that the capture returns this picture. The
        // path is relative to the project directory.
        PictureCamera.setPicture(new File("src/test/resources/pictures/" + picture));
        phone.input("tap reader_change_button");
        phone.input("tap shutter_button");
        // Each 300 ms wait lets the capture, and then the recognition, finish before the next
        // input or the caller's checks.
        phone.input("wait 300");
        phone.input("tap recogn_button");
        phone.input("wait 300");
    }

    @Test
    public void opensWithDescriptionAndPreview() throws Exception {
        BusinessCardReader reader = open(phone);

        assertTrue(reader.findViewById(R.id.DescriptionName).isShown());
        assertTrue(reader.findViewById(R.id.reader_change_button_information).isShown());
        assertTrue(reader.getCameraController().isPreviewEnabled());
    }

    @Test
    public void lowBatteryAtStartShowsItsDialogAndCloses() throws Exception {
        // Here the battery is set before the launch, so the low-battery check happens at start. No
        // wait is needed before the dialog is read.
        Phone.grantAll();
        Phone.battery(3);
        BusinessCardReader reader = (BusinessCardReader) phone.launch("1");

        assertTrue(phone.screen().contains(reader.getString(R.string.reader_msg_low_battery_businesscard_reader)));
        // Confirming the dialog is what closes the reader.
        phone.input("button positive");
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lowBatteryWhileTakingThePictureShowsItsDialog() throws Exception {
        BusinessCardReader reader = open(phone);
        PictureCamera.setPicture(new File("src/test/resources/pictures/card.jpg"));
        phone.input("tap reader_change_button");
        phone.input("tap shutter_button");

        // The battery drops only after the shutter tap, so the check being tested is the one made
        // while the picture is taken. The 100 ms wait lets it run.
        Phone.battery(3);
        phone.input("wait 100");
        assertTrue(phone.screen().contains(reader.getString(R.string.reader_msg_low_battery_businesscard_reader)));
        assertFalse(reader.findViewById(R.id.ocr_finder).isShown());
    }

    @Test
    public void threeMinutesWithoutInputCloseTheReader() throws Exception {
        BusinessCardReader reader = open(phone);

        // The reader is expected to close after three minutes without input. 175 s stays under
        // three minutes, and 175 + 10 = 185 s passes them, so the two checks bracket the limit.
        shadowOf(Looper.getMainLooper()).idleFor(175, TimeUnit.SECONDS);
        assertFalse(reader.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void missingPermissionLeadsToThePermissionScreen() {
        // This test skips Phone.grantAll and builds the activity directly. The reader must hand
        // over to the permission screen and finish itself.
        ActivityController<BusinessCardReader> controller = Robolectric.buildActivity(BusinessCardReader.class).setup();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells PermissionsActivity which reader called it.
        assertEquals("BusinessCard", next.getStringExtra("CallActivity"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pictureWithoutTextFailsBackToTheFinderThenBackLeaves() throws Exception {
        BusinessCardReader reader = open(phone);
        // blank.jpg holds no text, so the recognition must fail.
        captureAndRead(phone, "blank.jpg");

        assertTrue(phone.screen().contains(reader.getString(R.string.reader_msg_reading_failure)));
        // After the failure is confirmed the finder is back, and BACK from the finder closes the
        // reader.
        phone.input("button positive");
        assertTrue(reader.findViewById(R.id.shutter_button).isShown());
        phone.input("key BACK");
        assertTrue(reader.isFinishing());
    }

    @Test
    public void exposureMobileLightAndAntiFlickerReachTheCamera() throws Exception {
        BusinessCardReader reader = open(phone);
        // The change panel of the first start is closed before the menu button is tapped.
        phone.input("tap reader_change_button");

        phone.input("tap menu_button");
        phone.input("row 0"); // brightness
        assertTrue(reader.findViewById(R.id.BrightnessBar).isShown());
        // One DPAD_UP step must change the setting to EXPOSURE_VALUES[1] and give the camera a
        // positive exposure compensation.
        phone.input("key DPAD_UP");
        assertEquals(CameraSettings.EXPOSURE_VALUES[1], reader.getCameraSettings().getExposureValue());
        assertTrue(reader.getCameraController().getExposureCompensation() > 0);

        phone.input("tap menu_button");
        phone.input("row 1"); // mobile light
        phone.input("row 0"); // on
        // Turning the mobile light on must set the camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, reader.getCameraController().getParameters().getFlashMode());

        phone.input("tap menu_button");
        phone.input("row 2"); // anti-flicker
        phone.input("row 1"); // 50 Hz
        assertEquals(Camera.Parameters.ANTIBANDING_50HZ, reader.getCameraController().getParameters().getAntibanding());
    }

    @Test
    public void helpGuideThenSwitchToTheBarcodeReader() throws Exception {
        BusinessCardReader reader = open(phone);
        phone.input("tap reader_change_button");

        phone.input("tap menu_button");
        phone.input("row 3"); // help
        assertTrue(reader.findViewById(R.id.help_OK_button).isShown());
        phone.input("tap help_OK_button");
        assertTrue(reader.findViewById(R.id.shutter_button).isShown());

        // Choosing the barcode reader from the change panel makes BarcodeReader the current
        // activity and finishes this reader.
        phone.input("tap reader_change_button");
        phone.input("tap reader_change_button_barcode");
        assertEquals(BarcodeReader.class, phone.current().getClass());
        assertTrue(reader.isFinishing());
    }
}
