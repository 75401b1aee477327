/*
 * Robolectric tests of InformationReader that start it with an ActivityController and send real
 * touch and key events through the activity's dispatch, not through Phone's commands. The screen
 * qualifiers are fixed so that views have set positions and sizes for the taps. settle moves the
 * main looper on in 10 ms steps, sleeps the same time for the worker threads, and hands the reader
 * to Surfaces each step. tap, row and captureAndRead all settle after acting. The static helpers
 * are reused by InformationResultTest. tearDown destroys any reader a test left alive and clears
 * the picture.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.readercamera.PermissionsActivity;
import jp.co.welrirel.android.readercamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Phone;
import phone.PictureCamera;
import phone.Surfaces;

/**
 * The information reader's finder jobs, started and worked as on the phone: opening, the reading
 * failure of a picture without text, and the camera settings, help guide, tap to focus and exit (the
 * reader switch by fling is in LaunchTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InformationReaderTest {
    /**
     * Both fields stay null if a test fails before open, which is why tearDown checks controller
     * first.
     */
    private ActivityController<InformationReader> controller;
    private InformationReader reader;

    @Before
    public void setUp() {
        Phone.setUpPhone();
    }

    @After
    public void tearDown() {
        // Only a reader that is not yet destroyed is taken through pause, stop and destroy, in
        // lifecycle order.
        if (controller != null && !reader.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        PictureCamera.setPicture(null);
    }

    /** Starts the reader as ReaderCamera does and lets the camera start and the preview run. */
    static ActivityController<InformationReader> open() {
        // setup() runs the reader through create, start and resume to visible. The 300 ms settle
        // then lets the camera open and the preview start.
        ActivityController<InformationReader> started = Robolectric.buildActivity(InformationReader.class).setup();
        settle(started.get(), 300);
        return started;
    }

    /** Lets time pass in 10 ms steps, in real time too for the worker threads; the reader's surface is given as the window manager does. */
    static void settle(InformationReader activity, long ms) {
        // The time is taken in 10 ms steps, rounded up. For example, 300 ms gives 30 steps, 10 ms
        // gives one step, and 15 ms gives two.
        for (long done = 0; done < ms; done += 10) {
            try {
                // The real sleep lets worker threads progress, because idleFor moves only the main
                // looper's clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A finishing reader is handed over as null instead of itself.
            Surfaces.update(activity.isFinishing() ? null : activity);
            shadowOf(getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** A finger on the middle of the view, through the activity's own dispatch. */
    static void tap(InformationReader activity, int id) {
        View view = activity.findViewById(id);
        // A tap on a hidden view fails here, instead of landing on whatever lies at that point.
        assertTrue(view.isShown());
        int[] at = new int[2];
        // The tap point is the view's centre in window coordinates. For example, a 100×40 view at
        // (0, 500) is tapped at (50, 520).
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point 80 ms apart, so they read as a short tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        // The 300 ms settle lets the tap's effect finish before the caller's next step.
        settle(activity, 300);
    }

    /** Closes the change panel of the first start, takes the picture and starts reading it. */
    static void captureAndRead(InformationReader activity, String picture) {
        PictureCamera.setPicture(new File("src/test/resources/pictures/" + picture));
        tap(activity, R.id.reader_change_button);
        tap(activity, R.id.shutter_button);
        tap(activity, R.id.recogn_button);
    }

    static AlertDialog dialog() {
        // The latest dialog must still be showing, so an older, dismissed dialog is never used.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A row of the open list dialog, as a finger picks it. */
    static void row(InformationReader activity, int position) {
        // The dialog's ListView is found in its decor view. The item view is built from the
        // adapter, and the position is also passed as the row id.
        ListView list = list(dialog().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(activity, 100);
    }

    private static ListView list(View view) {
        // The search is depth-first and returns the first ListView it meets, or null if the tree
        // holds none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The parameters are read from the controller each time, so they show the settings applied so
     * far.
     */
    private Camera.Parameters camera() {
        return reader.getCameraController().getParameters();
    }

    @Test
    public void opensWithDescriptionAndPreview() {
        Phone.grantAll();
        controller = open();
        reader = controller.get();

        assertTrue(reader.findViewById(R.id.DescriptionName).isShown());
        assertTrue(reader.findViewById(R.id.reader_change_button_barcode).isShown());
        assertTrue(reader.getCameraController().isPreviewEnabled());
    }

    @Test
    public void lowBatteryShowsTheClosingNote() {
        Phone.grantAll();
        // The battery is low before open, so the reader must show its note without opening the
        // camera.
        Phone.battery(5);
        controller = open();
        reader = controller.get();

        assertEquals(reader.getString(R.string.reader_msg_low_battery_information_reader),
                shadowOf(dialog()).getMessage().toString());
        assertFalse(reader.getCameraController().isCameraOpened());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One 10 ms step lets the click finish the reader.
        settle(reader, 10);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void missingPermissionsGoToThePermissionScreen() {
        // This test skips Phone.grantAll, so the reader must hand over to PermissionsActivity and
        // finish.
        controller = open();
        reader = controller.get();

        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Information", next.getStringExtra("CallActivity"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void pictureWithoutTextFailsAndReturnsToTheFinder() {
        Phone.grantAll();
        controller = open();
        reader = controller.get();
        captureAndRead(reader, "blank.jpg");

        assertEquals(reader.getString(R.string.reader_msg_reading_failure), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(reader, 300);
        assertTrue(reader.findViewById(R.id.shutter_button).isShown());
        assertTrue(reader.getCameraController().isPreviewEnabled());
    }

    @Test
    public void menuSettingsReachTheCamera() {
        Phone.grantAll();
        controller = open();
        reader = controller.get();
        tap(reader, R.id.reader_change_button);

        // rows: brightness, mobile light, focus, anti-flicker, help
        tap(reader, R.id.menu_button);
        // The focus row, then its first choice, must set the auto focus mode.
        row(reader, 2);
        row(reader, 0);
        assertEquals("auto", camera().getFocusMode());
        tap(reader, R.id.menu_button);
        row(reader, 1);
        row(reader, 0);
        assertEquals("torch", camera().getFlashMode());
        tap(reader, R.id.menu_button);
        // The anti-flicker row, then its third choice, must set 60 Hz antibanding.
        row(reader, 3);
        row(reader, 2);
        assertEquals("60hz", camera().getAntibanding());
        tap(reader, R.id.menu_button);
        row(reader, 0);
        assertTrue(reader.findViewById(R.id.BrightnessBar).isShown());
        long now = SystemClock.uptimeMillis();
        // The DPAD_UP press on the shown brightness bar must raise the exposure compensation above
        // zero.
        reader.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
        reader.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
        assertTrue(camera().getExposureCompensation() > 0);
        tap(reader, R.id.menu_button);
        row(reader, 4);
        assertTrue(reader.findViewById(R.id.guide_list).isShown());
        // the guide names the readers a fling leads to
        assertEquals(reader.getString(R.string.reader_label_help_change_barcode),
                ((TextView) reader.findViewById(R.id.guide_flick_left)).getText().toString());
        assertEquals(reader.getString(R.string.reader_label_help_change_textreader),
                ((TextView) reader.findViewById(R.id.guide_flick_right)).getText().toString());
        tap(reader, R.id.help_OK_button);
        assertFalse(reader.findViewById(R.id.guide_list).isShown());
    }

    @Test
    public void tapFocusesAndBackLeaves() {
        Phone.grantAll();
        controller = open();
        reader = controller.get();
        tap(reader, R.id.reader_change_button);

        tap(reader, R.id.camera_monitor);
        // The tap's settle gives the focus run 300 ms before the controller's focus state is read.
        assertEquals(2, reader.getCameraController().getFocusState());

        long now = SystemClock.uptimeMillis();
        // BACK from the finder closes the reader, with no dialog.
        reader.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        reader.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(reader.isFinishing());
    }
}
