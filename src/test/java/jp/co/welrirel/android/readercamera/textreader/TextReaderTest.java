/*
 * Drives TextReader in Robolectric through simulated key presses, touches, list rows and dialog
 * buttons, then checks the visible screens, started intents, toasts, clipboard and camera
 * parameters. Each test builds the activity through open, which advances the main looper past the
 * delayed camera start. Every helper idles the looper afterwards, so queued handler work has run
 * before the next assertion reads state. setUp runs before any activity exists, so the page
 * picture is already in place when a capture happens. recognize chains capture, line choice and
 * recognition, and most tests start from it.
 */
package jp.co.welrirel.android.readercamera.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.readercamera.R;
import phone.Phone;
import phone.PictureCamera;

/**
 * The text reader's jobs, run through TextReader as a user would: keys, taps, menus and dialogs,
 * with the camera stand-in looking at a page of printed text (lines top to bottom: a title, a
 * sentence, a phone number, a mail address, a URL, "Hello World 2026").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class TextReaderTest {
    /**
     * A relative path resolves against the working directory of the test run, so the tests expect
     * to run from the module root.
     */
    private static final File PAGE = new File("src/test/resources/pictures/text_page.jpg");

    /**
     * Kept so tearDown can close the activity. It stays null only when a test never calls open.
     */
    private ActivityController<TextReader> controller;
    private TextReader reader;

    @Before
    public void setUp() {
        Phone.setUpPhone();
        Phone.grantAll();
        // Set before open so the first capture takes this page; a test that wants another picture
        // calls setPicture again before open.
        PictureCamera.setPicture(PAGE);
    }

    /** Closes the reader, which hands the camera back for the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private TextReader open(Intent intent) {
        // setup() takes the activity through create, start and resume in one call, so the camera's
        // delayed opening is already queued when idle runs.
        controller = Robolectric.buildActivity(TextReader.class, intent).setup();
        reader = controller.get();
        // the camera opens 100 ms after onResume; the reader change buttons close by themselves
        idle(8000);
        return reader;
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task due within that
     * span, so delayed posts fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void key(int code) {
        long now = SystemClock.uptimeMillis();
        // The dialog is looked up once, before the down event, but isShowing is checked for each
        // event. If the down event closes the dialog, the up goes to the reader; a dialog that the
        // down event opens never receives the up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Down and up share the same times and a repeat count of 0, so the pair reads as one
            // short press.
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(event);
            } else {
                reader.dispatchKeyEvent(event);
            }
        }
        idle(100);
    }

    /**
     * The touches go straight to the view at local (1,1), bypassing window hit testing. They are
     * 50 ms apart, well below the long-press timeout, so the view handles a plain click.
     */
    private void tap(int id) {
        View view = reader.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    /** Chooses a row of the open list dialog. */
    private static void row(int position) {
        AbsListView list = (AbsListView) Phone.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class::isInstance);
        // The row view comes fresh from the adapter (null convertView), and position doubles as
        // the id, so the list's item-click listener sees the row as a user tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    /** Opens the finder menu and chooses the row with the given label. */
    private void menu(int label) {
        key(KeyEvent.KEYCODE_MENU);
        AbsListView list = (AbsListView) Phone.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class::isInstance);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.equals is false for a non-String item, so this only matches adapters whose
            // items are the label strings themselves.
            if (reader.getString(label).equals(list.getAdapter().getItem(i))) {
                row(i);
                return;
            }
        }
        // Failing here names the missing label instead of clicking a wrong row.
        throw new AssertionError("no menu row " + reader.getString(label));
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return reader.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Captures the page and recognizes the line reached with the given number of DPAD_LEFT presses. */
    private String recognize(int lefts) {
        // A capture is taken only when no preview is on screen, so calling recognize again while
        // the preview remains reuses the same picture.
        if (!shown(R.id.PreviewScreen)) {
            tap(R.id.shutter_button);
            idle(3000);
        }
        // Line index equals lefts on this page: 0 is the title, 1 the sentence, 2 the phone
        // number, 3 the mail address, 4 the URL. For example, recognize(2) yields the phone number
        // result.
        for (int i = 0; i < lefts; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        idle(1000);
        return text(R.id.ReadingResultText);
    }

    /** The outline PreviewRectangle draws, in view pixels. */
    private float[] outline() {
        final float[] rect = new float[4];
        // The Canvas subclass keeps only the arguments of the last drawRect call. If the view
        // draws several rectangles only the last counts, and if it draws none all four stay 0.
        reader.findViewById(R.id.preview_rectangle).draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rect[0] = left;
                rect[1] = top;
                rect[2] = right;
                rect[3] = bottom;
            }
        });
        return rect;
    }

    /** Share of dark pixels of the captured picture within a rectangle given in view pixels. */
    private double ink(BufferedImage picture, float left, float top, float right, float bottom) {
        // The scale comes from widths alone and is applied to both axes. For example, a
        // 1600-pixel-wide picture over an 800-pixel preview gives scale 2, so view x 10 to 20
        // covers picture columns 20 to 39.
        double scale = picture.getWidth() / (double) reader.getPreviewWidth();
        int dark = 0;
        int all = 0;
        for (int y = (int) (top * scale); y < (int) (bottom * scale); y++) {
            for (int x = (int) (left * scale); x < (int) (right * scale); x++) {
                int rgb = picture.getRGB(x, y);
                // A pixel counts as dark when R+G+B is below 300, that is, when the channel
                // average is under 100 of 255.
                dark += ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 300 ? 1 : 0;
                all++;
            }
        }
        // An empty rectangle gives 0/0.0, which is NaN. Both the > and < checks then fail, so an
        // outline of zero size cannot pass.
        return dark / (double) all;
    }

    @Test
    public void opensWithTheCameraPreviewRunning() {
        open(new Intent());
        assertTrue(shown(R.id.FinderScreen));
        assertTrue(shown(R.id.camera_preview));
        // Verifies that the camera is actually previewing, not just that the preview view is
        // visible.
        assertTrue(shadowOf(reader.getCamera()).isPreviewing());
        assertTrue(reader.isReadyForCapture());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lowBatteryClosesTheReader() {
        // The battery level is set before open, so the low-battery check runs on the first resume;
        // the dialog appears without any camera having been opened.
        Phone.battery(5);
        open(new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.reader_msg_low_battery_finish_text_reader),
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, reader.getCamera());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void missingPermissionsGoToThePermissionsScreen() {
        // Denying this one permission is enough to divert the start to the permissions activity,
        // even though everything else stays granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        open(new Intent());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals("jp.co.welrirel.android.readercamera.PermissionsActivity", next.getComponent().getClassName());
        assertEquals("Text", next.getStringExtra("CallActivity"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void captureOutlinesTheLinesOnThePictureAndRecognizesThePickedOne() throws Exception {
        open(new Intent());
        tap(R.id.shutter_button);
        idle(3000);
        assertTrue(shown(R.id.PreviewScreen));
        assertEquals(6, reader.getTextData().getTextLineNum());
        // The picture is decoded from the JPEG bytes the reader holds, so the ink checks compare
        // the outline with what was captured, not with the file.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(reader.getTextData().getJpegPictureData()));
        // the outline goes round the first line: ink inside, none just outside its long sides
        float[] first = outline();
        float band = 6;
        assertTrue(ink(picture, first[0], first[1], first[2], first[3]) > 0.05);
        // Strips 6 pixels wide, starting 2 pixels beyond the right and left edges, must be almost
        // free of ink (under 1% dark), while the inside must exceed 5%.
        assertTrue(ink(picture, first[2] + 2, first[1], first[2] + 2 + band, first[3]) < 0.01);
        assertTrue(ink(picture, first[0] - 2 - band, first[1], first[0] - 2, first[3]) < 0.01);

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        float[] second = outline();
        // The next line's outline lies wholly to the left of the first, so lines on this picture
        // run as columns and DPAD_LEFT steps leftward.
        assertTrue(second[2] <= first[0]);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        idle(1000);
        assertTrue(shown(R.id.ReadingResultScreen));
        assertEquals("認識結果[電話番号]\n03-1234-5678", text(R.id.ReadingResultText));
    }

    @Test
    public void menuSwitchesTheResultCategoryAndSaysWhenOneIsEmpty() {
        open(new Intent());
        recognize(2);
        key(KeyEvent.KEYCODE_MENU);
        // On the result screen, row 1 asks for the URL category; the phone line holds none, so
        // only a toast appears.
        row(1);
        assertEquals("URLは認識されませんでした", ShadowToast.getTextOfLatestToast());
        assertEquals("認識結果[電話番号]\n03-1234-5678", text(R.id.ReadingResultText));
        key(KeyEvent.KEYCODE_MENU);
        // Row 0 switches the result to the plain text category, showing the whole recognized line.
        row(0);
        // the whole line, whatever space the recognition leaves after 電話
        assertTrue(text(R.id.ReadingResultText), text(R.id.ReadingResultText).matches("認識結果\\[テキスト\\]\n電話 ?03-1234-5678"));
        // an empty category leaves the shown text, and Enter still takes it
        key(KeyEvent.KEYCODE_MENU);
        row(1);
        tap(R.id.enter_button);
        assertTrue(text(R.id.ReadingDataText), text(R.id.ReadingDataText).matches("電話 ?03-1234-5678"));
    }

    @Test
    public void acceptedLinesAddUpInTheReadingDataAndTheirLinksOpenOtherApps() {
        open(new Intent());
        recognize(2);
        tap(R.id.enter_button);
        assertTrue(shown(R.id.ReadingDataScreen));
        assertEquals("03-1234-5678", text(R.id.ReadingDataText));
        for (int line : new int[] {3, 4}) {
            key(KeyEvent.KEYCODE_MENU);
            // On the reading-data screen this row returns to the finder for another capture, and
            // the lines accepted so far are kept.
            row(1);
            assertTrue(shown(R.id.FinderScreen));
            recognize(line);
            tap(R.id.enter_button);
        }
        // Accepted results join with newlines in the order they were entered, each as its category
        // text: the number, mail address and URL alone.
        assertEquals("03-1234-5678\ninfo@example.co.jp\nhttps://www.example.co.jp/", text(R.id.ReadingDataText));

        // down then up selects the first link, each further down the next one
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_UP);
        String[] opened = new String[3];
        for (int i = 0; i < 3; i++) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            // getNextStartedActivity takes started intents oldest first, so each read pairs with
            // its own press when every press starts one activity.
            Intent intent = shadowOf(reader).getNextStartedActivity();
            opened[i] = intent.getAction() + " " + intent.getData();
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(Intent.ACTION_DIAL + " tel:03-1234-5678", opened[0]);
        assertEquals(Intent.ACTION_SENDTO + " mailto:info@example.co.jp", opened[1]);
        assertEquals(Intent.ACTION_VIEW + " https://www.example.co.jp/", opened[2]);
    }

    @Test
    public void readingDataGoesToTheMemoPadTheClipboardAndTheDictionaries() throws Exception {
        open(new Intent());
        recognize(1);
        tap(R.id.enter_button);
        // the line as read (the recognition may leave spaces in it) is what goes to the other apps
        String line = text(R.id.ReadingDataText);
        assertEquals("今日は晴れています。", line.replace(" ", ""));
        tap(R.id.reg_button);
        Intent memo = shadowOf(reader).getNextStartedActivity();
        assertEquals("jp.co.welrirel.android.intent.function.MEMOPAD_INSERT", memo.getAction());
        assertEquals("text/plain", memo.getType());
        // the document record names the file, which holds the text after a UTF-8 BOM
        ShadowContentResolver.InsertStatement record = shadowOf(reader.getContentResolver()).getInsertStatements().get(0);
        // A fresh resolver gives the inserted document row id 1, so the memo intent's data is the
        // record uri with /1 appended.
        assertEquals(memo.getData().toString(), record.getUri() + "/1");
        File file = new File(record.getContentValues().getAsString(MediaStore.Files.FileColumns.DATA));
        assertEquals("\uFEFF" + line, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        key(KeyEvent.KEYCODE_MENU);
        // Row 3 of the reading-data menu copies the data to the clipboard.
        row(3);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(line, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String[] actions = {"jp.co.welrirel.android.intent.function.NETDICTIONARY",
            "jp.co.welrirel.android.intent.function.XMDFDICTIONARY"};
        for (int i = 0; i < 2; i++) {
            key(KeyEvent.KEYCODE_MENU);
            // Row 2 opens a dictionary list, whose rows 0 and 1 choose the two actions in the
            // order of actions.
            row(2);
            row(i);
            Intent dictionary = shadowOf(reader).getNextStartedActivity();
            assertEquals(actions[i], dictionary.getAction());
            // The query carries the line exactly as read, spaces included.
            assertEquals(line, dictionary.getStringExtra(SearchManager.QUERY));
        }
    }

    @Test
    public void editedTextIsKeptAndLeavingAnEditAsksFirst() {
        open(new Intent());
        recognize(1);
        tap(R.id.enter_button);
        key(KeyEvent.KEYCODE_MENU);
        row(4);
        assertTrue(shown(R.id.TextEditScreen));
        ((TextView) reader.findViewById(R.id.TextEditArea)).setText("明日も晴れ");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(reader.getString(R.string.reader_msg_cancel_edit),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The negative button leaves the edit screen open with the typed text, so finish_button
        // can still keep it.
        button(AlertDialog.BUTTON_NEGATIVE);
        tap(R.id.finish_button);
        assertTrue(shown(R.id.ReadingDataScreen));
        assertEquals("明日も晴れ", text(R.id.ReadingDataText));

        // the reading data holds at most 256 characters
        key(KeyEvent.KEYCODE_MENU);
        row(4);
        ((TextView) reader.findViewById(R.id.TextEditArea)).setText("晴".repeat(300));
        tap(R.id.finish_button);
        // Of 300 characters only the first 256 are kept, and a toast reports the excess.
        assertEquals("晴".repeat(256), text(R.id.ReadingDataText));
        assertEquals(reader.getString(R.string.reader_msg_char_num_excess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingDataIsClearedAndAResultDiscardedOnRequest() {
        open(new Intent());
        recognize(1);
        tap(R.id.enter_button);
        // BACK on the reading-data screen asks first; the positive button clears the data and
        // returns to the finder.
        key(KeyEvent.KEYCODE_BACK);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(R.id.FinderScreen));
        assertEquals("", reader.getTextData().getRecognizingText().toString());

        recognize(2);
        // From the result screen, BACK with the positive button discards the result without adding
        // it.
        key(KeyEvent.KEYCODE_BACK);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(R.id.FinderScreen));
        assertEquals("", reader.getTextData().getRecognizingText().toString());
    }

    @Test
    public void interceptModeHandsTheTextBackToTheCaller() {
        // With this intercept action, Enter ends the reader and returns the category text as the
        // activity result, instead of adding it to the reading data.
        open(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT"));
        recognize(2);
        tap(R.id.enter_button);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("03-1234-5678", shadowOf(reader).getResultIntent().getStringExtra("replace_key"));
    }

    @Test
    public void finderSettingsReachTheCameraAndTheHelpGuideAndReaderSwitchWork() {
        open(new Intent());
        // menu finds rows by label; the index chosen afterwards selects a value in the submenu
        // that opens, here auto focus, 50 Hz antibanding and the torch.
        menu(R.string.reader_label_focus_setting);
        row(0);
        assertEquals("auto", reader.getCamera().getParameters().getFocusMode());
        menu(R.string.reader_label_anti_flicker);
        row(1);
        assertEquals("50hz", reader.getCamera().getParameters().getAntibanding());
        menu(R.string.reader_label_mobile_light);
        row(0);
        assertEquals("torch", reader.getCamera().getParameters().getFlashMode());
        menu(R.string.reader_label_brightness);
        assertTrue(shown(R.id.BrightnessBarBackground));
        // With the brightness bar shown, DPAD_DOWN moves the exposure compensation away from 0.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(reader.getCamera().getParameters().getExposureCompensation() != 0);

        menu(R.string.reader_label_help);
        assertTrue(reader.findViewById(R.id.guide_list).isShown());
        // performClick is used here instead of tap.
        reader.findViewById(R.id.help_OK_button).performClick();
        idle(100);
        assertFalse(reader.findViewById(R.id.guide_list).isShown());

        // The reader change buttons close by themselves after open, so tapping here shows them
        // again before the barcode one is clicked.
        tap(R.id.reader_change_button);
        reader.findViewById(R.id.reader_change_button_barcode).performClick();
        idle(100);
        assertEquals("jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader",
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aPictureWithoutTextSaysTheReadingFailedAndGoesBackToTheFinder() {
        // Replaces the page set in setUp, before the activity exists.
        PictureCamera.setPicture(new File("src/test/resources/pictures/blank.jpg"));
        open(new Intent());
        tap(R.id.shutter_button);
        idle(3000);
        assertEquals(reader.getString(R.string.reader_msg_reading_failure),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(R.id.FinderScreen));
        // Confirming the failure leaves no preview behind, so the next shutter press starts a new
        // capture.
        assertFalse(shown(R.id.PreviewScreen));
    }
}
