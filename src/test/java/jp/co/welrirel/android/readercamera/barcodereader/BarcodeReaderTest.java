/*
 * Drives BarcodeReader under Robolectric on a 360x640 dp xhdpi screen, with PictureCamera serving
 * a picture file as the camera image. The helpers act as a small phone: start builds the activity
 * and lets 6 s pass, run steps the main looper in 50 ms ticks while updating surfaces, and dialog,
 * button, row, key, tap and link act on the screen and then let 100 ms pass so posted work
 * finishes. Tests choose a picture with look, then check reader getters, dialog texts, started
 * intents and files in the barcode data folder. tearDown releases the camera and clears the
 * picture for the next test.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.businesscardreader.BusinessCardReader;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;
import phone.Phone;
import phone.PhoneStorage;
import phone.PictureCamera;
import phone.Surfaces;

/** The jobs of the barcode reader, run on pictures of real codes served by the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PictureCamera.class, PhoneStorage.class})
public class BarcodeReaderTest {
    // Kept so that tearDown and helpSwitchAndLeave can drive the lifecycle down to destroy.
    private ActivityController<BarcodeReader> controller;
    // Null until start runs; run reads it to decide whether there is a window to give surfaces to.
    private BarcodeReader reader;

    @Before
    public void setUp() {
        Phone.setUpPhone();
        // Every test starts with all permissions; missingPermissionOpensPermissionScreen then
        // denies just CAMERA.
        Phone.grantAll();
    }

    @After
    public void tearDown() {
        // Skips teardown when no reader was built or it is already destroyed, since destroying
        // twice would fail.
        if (reader != null && !reader.isDestroyed()) {
            controller.pause().stop().destroy(); // gives the camera back
        }
        // The picture is static state in PictureCamera, so it must be cleared or the next test
        // would start on it.
        PictureCamera.setPicture(null);
    }

    // ---- a small phone: start, time, camera, dialogs, keys ----

    /** Starts the reader with the intent, pointed at a picture, and lets the start-up guides time out. */
    private BarcodeReader start(Intent intent, String picture) {
        // The picture is set before the build so the first frames the camera serves already show
        // it.
        look(picture);
        // setup() carries the activity through create, start and resume, so the camera opens
        // inside this call.
        controller = Robolectric.buildActivity(BarcodeReader.class, intent).setup();
        reader = controller.get();
        // 6000 ms is 120 ticks of 50 ms.
        run(6000);
        return reader;
    }

    private BarcodeReader start(String picture) {
        // An intent with no action, so the reader runs its normal, non-intercept flow.
        return start(new Intent(), picture);
    }

    private void look(String picture) {
        // The path is relative to the working directory of the test run.
        PictureCamera.setPicture(new File("src/test/resources/pictures/" + picture));
    }

    /** Lets time pass; the window gives and takes the preview surface as a phone would. */
    private void run(long ms) {
        // Time moves in 50 ms steps and rounds up: run(120) makes three ticks (t = 0, 50, 100),
        // 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            // Passes null once the reader is finishing, so the preview surface is taken away as
            // the window closes.
            Surfaces.update(reader != null && !reader.isFinishing() ? reader : null);
            // Advances the fake clock and runs every main-thread task that falls due in the tick.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so message and button throw NullPointerException when
        // no dialog is showing.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void button(int which) {
        // which is one of the AlertDialog.BUTTON_ constants.
        dialog().getButton(which).performClick();
        run(100);
    }

    /** Chooses a row of the list in the open dialog. */
    private void row(int position) {
        // Uses the dialog's own list with id lst when the layout has one, and otherwise the
        // AlertDialog's built-in list.
        ListView list = dialog().findViewById(R.id.lst) != null ? dialog().findViewById(R.id.lst) : dialog().getListView();
        // Takes a fresh row view from the adapter rather than a laid-out child, so rows past the
        // visible area can be chosen too.
        View child = list.getAdapter().getView(position, null, list);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        run(100);
    }

    private void key(int code) {
        // Sends a down and an up, since the reader may act on either half of a key press.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(100);
    }

    private void tap(int id) {
        // performClick calls only the click listener; no touch events reach the view.
        reader.findViewById(id).performClick();
        run(100);
    }

    /** The shown view whose text is the given text (a button, a title), or null. */
    private View text(View view, String text) {
        // Depth-first, first match in child order. isShown needs the view and all its ancestors
        // visible, so text inside hidden panels is never returned.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View text(String text) {
        return text(reader.getWindow().getDecorView(), text);
    }

    /** Taps the link showing the text in a result entry. */
    private void link(String text) {
        // Finds the first spanned TextView that contains the text; if there is none, the next line
        // throws NullPointerException.
        TextView view = linkView(reader.getWindow().getDecorView(), text);
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // Clicks every span whose covered text equals the text exactly; a partial match clicks
            // nothing, and no intent is started.
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(view);
            }
        }
        run(100);
    }

    private TextView linkView(View view, String text) {
        // Only TextViews that hold Spanned text can carry ClickableSpans. Unlike text, this search
        // also looks inside hidden views.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = linkView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Intent started() {
        // Each call takes the oldest start not yet read, so calls must follow the order in which
        // the reader started activities.
        return shadowOf(reader).getNextStartedActivity();
    }

    private File[] saved() {
        File[] files = new File(Environment.getDataDirectory(), "data/jp.co.welrirel.android.readercamera/barcode").listFiles();
        // listFiles returns null when the folder does not exist yet; that case is turned into an
        // empty array.
        return files == null ? new File[0] : files;
    }

    // ---- the jobs ----

    /** Job 1: the reader saves itself as the last reader, opens the camera, runs the preview and arms recognition. */
    @Test
    public void openStartsPreviewAndRecognition() {
        start("blank.jpg");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // activity_id 0 is the same index LaunchTest uses to launch BarcodeReader.
        assertEquals(2, service.getIntExtra("start_type", 0));
        assertEquals(0, service.getIntExtra("activity_id", -1));
        assertTrue(reader.isCameraReady());
        CameraManager manager = reader.getCameraManager();
        assertTrue(manager.previewEnabled());
        assertTrue(manager.isRecognitionExecute());
        // The "reading" status label is shown while recognition runs.
        assertNotNull(text("読み取り中"));
    }

    /** Job 1: a low battery at start shows the note and its OK ends the reader. */
    @Test
    public void lowBatteryEndsReader() {
        // Set before start so the battery check made at start-up sees 5.
        Phone.battery(5);
        start("blank.jpg");
        assertEquals(reader.getString(R.string.reader_msg_low_battery_barcode_reader), message());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reader.isFinishing());
        // Ending the reader also gives the camera back.
        assertFalse(reader.isCameraReady());
    }

    /** Job 1: without the permissions the reader hands over to the permission screen and ends. */
    @Test
    public void missingPermissionOpensPermissionScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA");
        start("blank.jpg");
        Intent intent = started();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        // The extra tells the permission screen which reader handed over.
        assertEquals("Barcode", intent.getStringExtra("CallActivity"));
        assertTrue(reader.isFinishing());
    }

    /** Job 2: a scanned phone book code shows its title, its linked text and its action button. */
    @Test
    public void scanShowsParsedEntries() {
        start("qr_mecard.png");
        // Mode 1 means a result is shown; 0 is the finder, as pauseResumeAndTapToFocus shows.
        assertEquals(1, reader.getCurrentMode());
        assertNotNull(text("電話帳"));
        assertNotNull(linkView(reader.getWindow().getDecorView(), "電話番号: 0312345678"));
        assertTrue(text("電話帳登録") instanceof Button);
    }

    /** Job 3: the parts of a structured append code are asked for, counted, joined, and can be released. */
    @Test
    public void multiPartCodeIsJoinedOrReleased() {
        start("qr_part1.png");
        // (1/2) means one part of two has been collected.
        assertEquals("次のデータを読み取ってください。(1/2)", message());
        button(AlertDialog.BUTTON_NEGATIVE);      // release the collected part?
        button(AlertDialog.BUTTON_POSITIVE);      // yes
        // Releasing empties the result store, so the same first part can be collected again.
        assertEquals(0, reader.getResultStore().getCount());
        look("qr_part2.png");
        run(300);
        assertEquals("次のデータを読み取ってください。(1/2)", message());
        button(AlertDialog.BUTTON_POSITIVE);      // go on reading
        // The picture is unchanged, so the same part is read a second time and rejected.
        run(300);                                 // the same part again
        assertEquals(reader.getString(R.string.reader_msg_already_read_error), message());
        // The picture is switched before the OK, so the next frame after the dialog closes shows
        // the other code.
        look("qr_other2.png");                    // a part of another code
        button(AlertDialog.BUTTON_POSITIVE);
        run(300);
        assertEquals(reader.getString(R.string.reader_msg_parity_error), message());
        button(AlertDialog.BUTTON_POSITIVE);
        look("qr_part1.png");
        run(300);
        // Part 2 was read before part 1, yet the text joins in part order: the first half, then
        // the second.
        assertEquals("連結コードの前半と後半をつなげると、この文章がひとつになります。ABCDEFGHIJ",
                reader.getResultStore().getResultData());
        assertNotNull(text("連結コードの前半と後半をつなげると、この文章がひとつになります。ABCDEFGHIJ"));
    }

    /** Job 4: pause and resume from the menu; a tap on the preview focuses. */
    @Test
    public void pauseResumeAndTapToFocus() {
        start("qr_text.png");
        assertEquals(1, reader.getCurrentMode());
        key(KeyEvent.KEYCODE_BACK);
        // Back from a result asks a question whose positive button returns to the finder;
        // blank.jpg follows so the code is not read again.
        button(AlertDialog.BUTTON_POSITIVE);      // back to the finder
        look("blank.jpg");
        run(300);
        tap(R.id.menu_button);
        // In the finder, menu row 0 pauses; once paused, the same row reads again.
        row(0);                                   // pause
        assertFalse(reader.getCameraManager().isRecognitionExecute());
        assertNotNull(text("一時停止中"));
        look("qr_text.png");
        run(500);
        // Although a code is in view for 500 ms, the paused reader stays in the finder.
        assertEquals(0, reader.getCurrentMode());
        tap(R.id.menu_button);
        row(0);                                   // read again
        run(300);
        assertEquals(1, reader.getCurrentMode());
        key(KeyEvent.KEYCODE_BACK);
        button(AlertDialog.BUTTON_POSITIVE);
        View finder = reader.findViewById(R.id.Finder);
        long now = android.os.SystemClock.uptimeMillis();
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A down and an up 50 ms apart at (100, 100) inside the finder count as a tap.
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        run(500);
        // The tap switches the camera to auto focus for the focus run.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, reader.getCamera().getParameters().getFocusMode());
    }

    /** Job 5: exposure bar, mobile light and anti-flicker from the menu reach the camera. */
    @Test
    public void exposureLightAndFlickerFromMenu() {
        start("blank.jpg");
        tap(R.id.menu_button);
        row(1);                                   // brightness
        assertEquals(View.VISIBLE, reader.findViewById(R.id.BrightnessBarBackground).getVisibility());
        // Starting from the bar's value at start-up, one step down leaves both the reader's
        // brightness and the camera's exposure compensation at 1.
        key(KeyEvent.KEYCODE_DPAD_DOWN);          // the bar one step down
        assertEquals(1, reader.getLightSettings().getBrightness());
        assertEquals(1, reader.getCamera().getParameters().getExposureCompensation());
        tap(R.id.menu_button);
        row(2);                                   // mobile light
        // This second row() chooses within the list dialog opened by row 2.
        row(0);                                   // on
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, reader.getCamera().getParameters().getFlashMode());
        tap(R.id.menu_button);
        row(3);                                   // anti-flicker
        // Row 2 of the anti-flicker list sets 60 Hz banding.
        row(2);                                   // 60 Hz
        assertEquals(Camera.Parameters.ANTIBANDING_60HZ, reader.getCamera().getParameters().getAntibanding());
    }

    /** Job 6: dial, mail and web links of a result, a mail code and a web search hand over to the other apps. */
    @Test
    public void resultHandsOverToOtherApps() {
        start("qr_mecard.png");
        link("0312345678");
        // The phone link opens a choice dialog whose row 0 dials; the dial intent carries a tel:
        // URI.
        row(0);                                   // call
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
        link("taro@example.co.jp");
        row(0);                                   // write a mail
        assertEquals("mailto:taro@example.co.jp", started().getDataString());
        // Web links open straight away, with no choice dialog.
        link("http://www.example.co.jp/");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.co.jp/", view.getDataString());

        key(KeyEvent.KEYCODE_BACK);
        button(AlertDialog.BUTTON_POSITIVE);
        look("qr_matmsg.png");
        run(500);
        text("メール作成").performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Subject and body are percent-encoded in the mailto URI, so the string is decoded before
        // it is compared.
        assertEquals("mailto:taro@example.co.jp?subject=会議のお知らせ&body=明日10時から会議室Aで行います。",
                android.net.Uri.decode(mail.getDataString()));

        key(KeyEvent.KEYCODE_BACK);
        button(AlertDialog.BUTTON_POSITIVE);
        look("qr_text.png");
        run(500);
        text("検索").performClick();
        Intent search = started();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The whole text of the result becomes the query extra.
        assertEquals("こんにちは。QRコードのテキストです。", search.getStringExtra("query"));
    }

    /** Job 7: a phone book code is registered in the chosen account, and the new contact can be opened. */
    @Test
    public void phoneBookEntryIsRegisteredInChosenAccount() {
        // Same account type as the local account, so the chooser shows an explanation row and two
        // accounts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Work", Phone.LOCAL_ACCOUNT.type));
        start("qr_au_memory.png");
        text("電話帳登録").performClick();
        run(100);
        ListView accounts = dialog().getListView();
        assertEquals(3, accounts.getCount());     // the explanation and two accounts
        // The account order is not fixed, so the row of "Work" is looked up rather than assumed.
        int work = ((AccountData) accounts.getItemAtPosition(1)).getName().equals("Work") ? 1 : 2;
        accounts.performItemClick(accounts.getAdapter().getView(work, null, accounts), work, work);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(reader.getString(R.string.reader_msg_save_addressbook_comp), message());
        try (Cursor rows = reader.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + "=?", new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
             Cursor raw = reader.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("09012345678", rows.getString(1));
            assertTrue(raw.moveToFirst());
            // Exactly one raw contact exists, so registering added no duplicates.
            assertEquals(1, raw.getCount());
            // The positive button of the completion dialog opens the new contact for editing.
            button(AlertDialog.BUTTON_POSITIVE);  // open it
            Intent edit = started();
            assertEquals(Intent.ACTION_EDIT, edit.getAction());
            // The edit URI is the RawContacts URI followed by the new row's id.
            assertEquals(ContactsContract.RawContacts.CONTENT_URI + "/" + raw.getLong(0), edit.getDataString());
            assertEquals("Work", raw.getString(1));
        }
    }

    /** Job 8: the result menu saves the result, copies it and hands it to the memo pad. */
    @Test
    public void resultMenuSavesCopiesAndHandsToMemoPad() throws Exception {
        start("qr_text.png");
        // In result mode, the MENU key opens the result menu.
        key(KeyEvent.KEYCODE_MENU);
        row(0);                                   // save
        assertEquals(1, saved().length);
        // Names follow the shape two digits-two digits-two digits_two-two-two.txt, the same shape
        // as the files set up in the next test.
        assertTrue(saved()[0].getName().matches("\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        assertEquals(reader.getString(R.string.reader_msg_comp_entry), ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_MENU);
        row(1);                                   // copy all
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("こんにちは。QRコードのテキストです。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        key(KeyEvent.KEYCODE_MENU);
        row(2);                                   // memo pad
        Intent memo = started();
        assertEquals("jp.co.welrirel.android.intent.function.MEMOPAD_INSERT", memo.getAction());
        assertEquals("text/plain", memo.getType());
        File[] memos = reader.getExternalFilesDir(null).listFiles(); // the memo file, in the app's external files
        assertEquals(1, memos.length);
        assertEquals("\uFEFFこんにちは。QRコードのテキストです。", new String(java.nio.file.Files.readAllBytes(memos[0].toPath()), "UTF-8"));
    }

    /** Jobs 8 and 9: the saved-data list lists, opens, deletes one (also from its result) and deletes all. */
    @Test
    public void savedDataListOpensAndDeletes() throws Exception {
        File folder = new File(Environment.getDataDirectory(), "data/jp.co.welrirel.android.readercamera/barcode");
        folder.mkdirs();
        // Three saved results are set up before start so the list has rows to show; each file
        // holds "text of " plus its name.
        for (String name : new String[] {"26-01-01_10-00-00.txt", "26-01-02_10-00-00.txt", "26-01-03_10-00-00.txt"}) {
            java.nio.file.Files.write(new File(folder, name).toPath(), ("text of " + name).getBytes("UTF-8"));
        }
        start("blank.jpg");
        tap(R.id.menu_button);
        // Menu row 4 in the finder opens the saved-data list.
        row(4);                                   // saved data
        ListView list = (ListView) reader.findViewById(R.id.datalist);
        assertEquals(3, list.getCount());
        String first = saved()[0].getName();
        // getChildAt needs the list to be laid out; start's 6 s run provides that.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(100);
        // Opening a row loads that file's content into the result store.
        assertEquals("text of " + first, reader.getResultStore().getResultData());
        key(KeyEvent.KEYCODE_MENU);
        // When a result was opened from the list, menu row 2 deletes that file.
        row(2);                                   // delete this one
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, saved().length);
        // The view is looked up again after the delete, so the count is taken from the list now on
        // screen.
        list = (ListView) reader.findViewById(R.id.datalist);
        assertEquals(2, list.getCount());
        // The long-click listener is called directly; row 0 of the dialog it opens deletes that
        // file.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        row(0);                                   // delete this one
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, saved().length);
        key(KeyEvent.KEYCODE_MENU);
        // In the list, menu row 0 deletes every saved file.
        row(0);                                   // delete all
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, saved().length);
        // With no files left, the nodata view is shown.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.nodata).getVisibility());
    }

    /** Job 10: started with the intercept action, the result goes back to the caller as replace_key. */
    @Test
    public void interceptReturnsResult() {
        // With the intercept action, the result screen offers a "決定" (decide) button instead of
        // leaving the result in the reader.
        start(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT"), "qr_text.png");
        text("決定").performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The result text goes back to the caller in the replace_key extra.
        assertEquals("こんにちは。QRコードのテキストです。", shadowOf(reader).getResultIntent().getStringExtra("replace_key"));
    }

    /** Job 11: help from the menu, switching to another reader, and leaving with the release question. */
    @Test
    public void helpSwitchAndLeave() {
        start("blank.jpg");
        tap(R.id.menu_button);
        row(5);                                   // help
        assertTrue(reader.findViewById(R.id.help_OK_button).isShown());
        // Recognition stops while help is shown and starts again on its OK.
        assertFalse(reader.getCameraManager().isRecognitionExecute());
        tap(R.id.help_OK_button);
        assertFalse(reader.findViewById(R.id.guide_list).isShown());
        assertTrue(reader.getCameraManager().isRecognitionExecute());
        tap(R.id.reader_change_button);
        // The change button opens the reader choices; choosing business card starts
        // BusinessCardReader and ends this reader.
        tap(R.id.reader_change_button_businesscard);
        assertEquals(BusinessCardReader.class.getName(), started().getComponent().getClassName());
        assertTrue(reader.isFinishing());

        // The first reader is destroyed before the second start so the camera is free; start then
        // replaces controller and reader.
        controller.pause().stop().destroy();
        start("qr_part1.png");
        // The positive button of the (1/2) dialog goes on reading, so one part stays collected.
        button(AlertDialog.BUTTON_POSITIVE);      // go on reading
        key(KeyEvent.KEYCODE_BACK);
        // Back while a part is collected asks whether to release the data, and its positive button
        // ends the reader.
        assertEquals(reader.getString(R.string.reader_msg_data_release), message());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reader.isFinishing());
    }
}
