/*
 * Result tests on the shop information of shop.jpg. setUp takes every test through the whole flow
 * to the result screen: it prepares the phone, grants the permissions, opens the reader, then
 * captures and reads the picture. Result rows are read from result_item, and stored contact rows
 * are queried from ContactsContract. The registration test survives a pause and resume, picks an
 * added account, waits for the worker threads, then checks the saved picture, the raw contact, its
 * data rows and the EDIT intent. The copy test checks the clipboard and that leaving the result
 * brings back the finder.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.captureAndRead;
import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.dialog;
import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.open;
import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.row;
import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.settle;
import static jp.co.welrirel.android.readercamera.informationreader.InformationReaderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Phone;
import phone.PictureCamera;

/**
 * The result jobs on the printed shop information of shop.jpg: the fields read, the registration
 * as a contact in the chosen account, the copy to the clipboard and leaving the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InformationResultTest {
    /**
     * Both fields are set in setUp for every test, so tearDown needs no null check.
     */
    private ActivityController<InformationReader> controller;
    private InformationReader reader;

    @Before
    public void setUp() {
        Phone.setUpPhone();
        Phone.grantAll();
        controller = open();
        reader = controller.get();
        captureAndRead(reader, "shop.jpg");
    }

    @After
    public void tearDown() {
        if (!reader.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        PictureCamera.setPicture(null);
    }

    /** The result rows, without the spaces the recognition may leave in a value. */
    private List<String> resultLines() {
        List<String> lines = new ArrayList<>();
        LinearLayout items = reader.findViewById(R.id.result_item);
        // A missing or hidden result_item gives an empty list. The copy test relies on this to
        // show the result is gone.
        for (int i = 0; items != null && items.isShown() && i < items.getChildCount(); i++) {
            lines.add(((TextView) items.getChildAt(i)).getText().toString().replace(" ", ""));
        }
        return lines;
    }

    private List<String> rows(String selection, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = reader.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA3},
                selection, args, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0).replaceAll(".*/", "") + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void readsListsAndRegistersTheShopInTheChosenAccount() {
        List<String> lines = resultLines();
        assertTrue(lines.toString(), lines.contains("店名：喫茶さくら"));
        assertTrue(lines.toString(), lines.contains("電話：03-9876-5432"));
        assertTrue(lines.toString(), lines.contains("URL：https://www.sakura-cafe.example.jp/"));
        // Only the start of the address is fixed, because the rest of the line depends on the
        // recognition.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("住所：〒150-0001")));
        // a leading keyword is the label the result adds; the FAX line goes to the other lines
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("（営業時間：10:00")));
        assertTrue(lines.toString(), lines.contains("（定休日：毎週水曜日）"));
        assertTrue(lines.toString(), lines.contains("（料金：コーヒー500円）"));
        assertTrue(lines.toString(), lines.contains("（その他：FAX092-111-3333）"));

        // the screen goes off and on again on the result: the picture stays for the registration
        controller.pause().resume();
        settle(reader, 300);
        AccountManager accounts = AccountManager.get(reader);
        // The account has the phone's own type, so it can be offered in the choice list.
        shadowOf(accounts).addAccount(new Account("Shop", Phone.LOCAL_ACCOUNT.type));
        tap(reader, R.id.reg_button);
        ListView list = dialog().getListView();
        // The search starts at row 1, and each row from there is taken as an AccountData until the
        // one named "Shop" is found.
        int shop = 1;
        while (!((AccountData) list.getAdapter().getItem(shop)).getName().equals("Shop")) {
            shop++;
        }
        list.performItemClick(list.getAdapter().getView(shop, null, list), shop, shop);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the picture and the contact are saved by worker threads
        for (int waited = 0; waited < 100 && !reader.getString(R.string.reader_msg_save_addressbook_comp)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); waited++) {
            settle(reader, 100);
        }

        try (Cursor c = reader.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            // Exactly one picture must be saved, with a name ending in _info.jpg.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(0), c.getString(0).endsWith("_info.jpg"));
        }
        assertEquals(reader.getString(R.string.reader_msg_save_addressbook_comp), shadowOf(dialog()).getMessage().toString());
        long id;
        try (Cursor c = reader.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[] {"Shop"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(0);
        }
        List<String> rows = rows(ContactsContract.Data.RAW_CONTACT_ID + "=?", String.valueOf(id));
        // The pattern allows one optional space inside the name, as the recognition may add one.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("name null 喫茶 ?さくら")));
        assertTrue(rows.toString(), rows.contains("phone_v2 03-9876-5432 null"));
        assertTrue(rows.toString(), rows.contains("website https://www.sakura-cafe.example.jp/ null"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("postal-address_v2 ")));
        // The note must hold the lines that were not given their own fields, separated by
        // newlines. Spaces are removed before some checks for the same reason as in the result
        // rows.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("note ") && r.contains("\n毎週水曜日\n") && r.replace(" ", "").contains("徒歩7分")
                && r.replace(" ", "").contains("\nFAX092-111-3333\n")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("photo ")));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(reader, 10);
        Intent edit = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Confirming the completion must open that same raw contact for editing.
        assertEquals(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id), edit.getData());
    }

    @Test
    public void copiesTheFieldsAndLeavesTheResult() {
        long now = SystemClock.uptimeMillis();
        // The MENU press opens the result menu, and row 0 is the copy.
        reader.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
        reader.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
        row(reader, 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy must start with the name, phone and address labels, in that order.
        assertTrue(copied, copied.replace(" ", "").startsWith("店名：喫茶さくら\n電話：03-9876-5432\n住所："));

        reader.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        reader.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // BACK on the result must first ask before releasing the read data.
        assertEquals(reader.getString(R.string.reader_msg_data_release), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(reader, 10);
        // Window focus is given back after the dialog closes, then 300 ms pass before the finder
        // is checked.
        controller.windowFocusChanged(true);
        settle(reader, 300);
        View shutter = reader.findViewById(R.id.shutter_button);
        assertTrue(shutter != null && shutter.isShown());
        // The result rows must be gone, which resultLines shows as an empty list.
        assertTrue(resultLines().isEmpty());
    }
}
