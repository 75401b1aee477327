/*
 * Stands in for the phone around the app: its system starts the app under Robolectric as a phone
 * would and a user works it by commands read one a line from standard input (see README.md,
 * "Start"). It launches ReaderCamera with the launcher intent (extra ReaderID from -Dreader),
 * starts every activity and service the app asks for (ActivityManager), pauses, stops and resumes
 * them, delivers activity results, answers permission requests (the permission dialog), prints the
 * intents meant for other apps, and after each command prints the screen. It also holds the
 * phone's local account with a contacts sync adapter and the contacts provider (ContactsStandIn).
 * Not a test: main() hands the class to JUnitCore so that it runs inside Robolectric.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import jp.co.welrirel.android.readercamera.CameraHolder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PictureCamera.class, Phone.AppDetails.class, PhoneStorage.class})
public class Phone {
    /** The local account AccountUtil takes as default on a phone. */
    public static final Account LOCAL_ACCOUNT = new Account("Phone", "jp.co.welrirel");

    /** One screen of the back stack: an activity of the app, or another app. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent otherApp;
        Entry caller;
        int requestCode;
        boolean started, resumed, focused;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> deniedOnce = new HashSet<>();
    private final Set<String> refusedForGood = new HashSet<>();
    private int toasts = 0;
    private int serviceStarts = 0;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("reader", args[0]);
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The system's app details screen, opened by LauncherApps as the system server would. */
    @Implements(LauncherApps.class)
    public static class AppDetails extends ShadowLauncherApps {
        /**
         * The source bounds and the options are ignored here, while LauncherApps on Android passes
         * them with the request to open the app details screen.
         */
        @Implementation
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
            RuntimeEnvironment.getApplication().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", component.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Sets up the phone: contacts provider, local account, contacts sync adapter. */
    public static void setUpPhone() {
        // the app's process starts anew: no camera is left held by an earlier run in the same sandbox
        ReflectionHelpers.setStaticField(CameraHolder.class, "sHolder", null);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        shadowOf(AccountManager.get(app)).addAuthenticator(LOCAL_ACCOUNT.type);
        shadowOf(AccountManager.get(app)).addAccount(LOCAL_ACCOUNT);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType(ContactsContract.AUTHORITY, LOCAL_ACCOUNT.type, true, true)});
        // the storage's free space (Robolectric reports none)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        battery(100);
        // and of all the rest: the data partition (PhoneStorage), the app's external files
        ShadowStatFs.registerStats(RuntimeEnvironment.getTempDirectory().getBasePath().toFile(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** The battery service's sticky state: the level in percent, not charging (status 3 = discharging). */
    public static void battery(int level) {
        // The sticky intent carries only level, scale and status, whereas Android's battery
        // broadcast also carries extras such as plugged, health and voltage; a reader of those
        // gets the default it passes to getIntExtra.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100).putExtra("status", 3));
    }

    /** Grants the app every permission it asks for, as a phone where they were granted before. */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void run() throws Exception {
        setUpPhone();
        if (Boolean.getBoolean("granted")) {
            grantAll();
        }
        launch(System.getProperty("reader", ""));
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                System.out.print(input(line));
            } catch (Throwable t) {
                // the app failed as it would on a phone ("has stopped"); the phone goes on
                System.out.println("!! " + t);
                t.printStackTrace();
                printScreen();
            }
        }
    }

    /** Does one command line as the user would; returns the screen after it. */
    public String input(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        command(words[0], words.length > 1 ? words[1] : "");
        pump();
        return screen();
    }

    /** The activity in front, or null. */
    public Activity current() {
        return top() == null ? null : top().activity;
    }

    /** Starts the app from the launcher, with a ReaderID extra when readerId is a number. */
    public Activity launch(String readerId) {
        if (readerId.contains(".")) { // "ACTION [CLASS]": another app starts the app with ACTION, for a result
            String[] words = readerId.split("\\s+");
            Intent intent = new Intent(words[0]).setPackage(app.getPackageName());
            if (words.length > 1) {
                intent.setClassName(app, app.getPackageName() + "." + words[1]);
            }
            pause(top()); // the other app comes to the front
            stop(top());
            Entry caller = new Entry();
            caller.otherApp = new Intent(Intent.ACTION_MAIN);
            stack.add(caller);
            startActivity(intent, 1);
            pump();
            return top() == null ? null : top().activity;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (readerId.matches("-?\\d+")) {
            intent.putExtra("ReaderID", Integer.parseInt(readerId));
        }
        // The launcher flags are not honored: each launch pushes a new activity on the stack, even
        // when one is already open, whereas on Android a launcher intent with these flags brings
        // the running task back to the front.
        app.startActivity(intent);
        pump();
        return top() == null ? null : top().activity;
    }

    private void command(String name, String arg) throws Exception {
        Entry top = top();
        if (top == null && name.matches("tap|touch|key|longkey|type|button|row|longrow|fling|shot")) {
            System.out.println("-- no app is in front: nothing to " + name);
            return;
        }
        switch (name) {
        case "launch":
            launch(arg);
            break;
        case "tap":
        case "touch":
            TextView link = Links.find(window(), arg);
            if (link != null) { // a link in a text, by the text it shows
                for (MotionEvent event : Links.tap(link, arg)) {
                    touch(link.getRootView(), event);
                }
            } else {
                tap(find(arg));
            }
            break;
        case "key":
            key(arg, false);
            break;
        case "longkey":
            key(arg, true);
            break;
        case "type":
            View focus = window().findFocus();
            EditText edit = focus instanceof EditText ? (EditText) focus : (EditText) shown(window(), EditText.class::isInstance);
            edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), arg);
            break;
        case "button":
            button(arg);
            break;
        case "row":
            AbsListView list = (AbsListView) shown(window(), AbsListView.class::isInstance);
            int row = Integer.parseInt(arg);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
            break;
        case "longrow": // a finger held on row N of the list on the screen
            AbsListView held = (AbsListView) shown(window(), AbsListView.class::isInstance);
            hold(held.getChildAt(Integer.parseInt(arg) - held.getFirstVisiblePosition()));
            break;
        case "fling":
            fling(top.activity, arg.equals("left"));
            break;
        case "grant":
        case "deny":
            answer(name.equals("grant"), arg.isEmpty() ? null : Arrays.asList(arg.split("\\s+")));
            break;
        case "battery":
            battery(Integer.parseInt(arg));
            break;
        case "picture":
            PictureCamera.setPicture(new File(arg));
            break;
        case "wait":
            waitMs(Long.parseLong(arg));
            break;
        case "shot":
            screenshot(new File(arg));
            break;
        case "contacts":
            System.out.print(contacts(app));
            break;
        default:
            System.out.println("?? unknown command: " + name);
        }
    }

    // ---- the system: activities, services, permission requests ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Lets the main looper run and the system act on what the app asked for, until all is quiet. */
    public void pump() {
        ShadowApplication system = shadowOf(app);
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent service;
            while ((service = system.getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            ShadowActivity.IntentForResult start;
            while ((start = system.getNextStartedActivityForResult()) != null) {
                startActivity(start.intent, start.requestCode);
                busy = true;
            }
            busy |= removeFinished();
            busy |= Surfaces.update(top() != null && top().resumed ? top().activity : null);
            busy |= dialogFocus();
        }
    }

    private void startService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            System.out.println("-> other app (service): " + intent);
            return;
        }
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(loadClass(name.getClassName(), Service.class), intent).create();
            services.put(name, controller);
        }
        // Start ids come from one counter shared by every service, so a service's first start need
        // not get id 1, unlike Android, which numbers the starts of each service on its own. The
        // flags are always 0 here.
        controller.withIntent(intent).startCommand(0, ++serviceStarts);
        // A service is destroyed only after it stops itself. Only started services are taken from
        // the queue, so a stopService call from the app does not destroy the service as Android
        // would.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
        }
    }

    private <T> Class<? extends T> loadClass(String name, Class<T> type) {
        try {
            return Class.forName(name, true, Phone.class.getClassLoader()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Every start adds a new entry on top of the stack. Intent flags and launch modes (such as
    // NEW_TASK, CLEAR_TOP or singleTop) are not looked at, so an activity that is already on the
    // stack is never reused as Android may do.
    private void startActivity(Intent intent, int requestCode) {
        Entry caller = top();
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            entry.otherApp = intent; // the system's permission dialog
            // The request is answered at once only when every permission it names was refused for
            // good. Android also answers without a dialog for permissions that are already
            // granted, and when only some are refused for good it asks just for the others; here
            // the dialog shows for all of them.
            if (refusedForGood.containsAll(Arrays.asList(permissions(entry)))) {
                stack.add(entry);
                answer(false, null); // refused for good: the system answers at once
                return;
            }
        } else if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("-> other app: " + describe(intent) + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
            entry.otherApp = intent;
        } else {
            entry.controller = Robolectric.buildActivity(loadClass(info.activityInfo.name, Activity.class), intent);
            entry.activity = entry.controller.get();
            System.out.println("-> start " + entry.activity.getLocalClassName());
        }
        pause(caller);
        stack.add(entry);
        if (entry.controller != null) {
            entry.controller.create();
            if (!entry.activity.isFinishing()) {
                entry.controller.start().postCreate(null);
                entry.started = true;
                resume(entry);
            }
        }
        if (entry.activity != null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            stop(caller); // the permission dialog leaves the app visible behind it
        }
    }

    private static String[] permissions(Entry entry) {
        return entry.otherApp.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    private void pause(Entry entry) {
        if (entry != null && entry.resumed) {
            entry.controller.windowFocusChanged(false).pause();
            entry.resumed = false;
        }
    }

    private void stop(Entry entry) {
        if (entry != null && entry.started) {
            entry.controller.stop();
            entry.started = false;
        }
    }

    private void resume(Entry entry) {
        if (entry.controller == null || entry.activity.isFinishing() || entry.resumed) {
            return;
        }
        if (!entry.started) {
            entry.controller.restart();
            entry.started = true;
        }
        entry.controller.resume().visible().windowFocusChanged(true);
        entry.resumed = true;
        entry.focused = true;
    }

    /** Takes finished activities off the stack, as the system does, delivering their result. */
    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.activity == null || !entry.activity.isFinishing()) {
                continue;
            }
            // Only an activity that finishes at the top passes on its result. One that finishes
            // lower in the stack is removed without delivering any result, while Android still
            // delivers it to the activity that asked for it.
            boolean wasTop = entry == top();
            pause(entry);
            stack.remove(i);
            System.out.println("<- finish " + entry.activity.getLocalClassName());
            if (wasTop) {
                ShadowActivity shadow = shadowOf(entry.activity);
                back(entry, shadow.getResultCode(), shadow.getResultIntent());
            }
            stop(entry);
            entry.controller.destroy();
            changed = true;
        }
        return changed;
    }

    /** Returns to the screen below the one that closed, delivering a result asked for. */
    private void back(Entry closed, int resultCode, Intent data) {
        Entry next = top();
        if (next == null) {
            return;
        }
        if (closed.requestCode >= 0 && closed.caller == next && next.otherApp != null && closed.activity != null) {
            System.out.println("<- result to other app: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + (data == null ? "" : " " + describe(data)));
        }
        // The result reaches the caller only when the caller is the screen directly below the one
        // that closed. In any other case nothing is delivered, unlike Android, which keeps the
        // result for the requesting activity until it resumes.
        if (closed.requestCode >= 0 && closed.caller == next && next.activity != null) {
            if (closed.otherApp != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(closed.otherApp.getAction())) {
                shadowOf(next.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                        closed.requestCode, resultCode, data);
            } else {
                shadowOf(next.activity).callOnActivityResult(closed.requestCode, resultCode, data);
            }
        }
        resume(next);
    }

    /**
     * Answers the permission dialog: grants (or denies) the permissions named, or all, and denies
     * (grants) the others. Denied twice is refused for good, as on Android 11 and later. Without a
     * pending request, "grant" grants them in the settings.
     */
    private void answer(boolean grant, List<String> named) {
        Entry top = top();
        boolean dialog = top != null && top.otherApp != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(top.otherApp.getAction());
        String[] permissions = dialog ? permissions(top) : new String[] {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            boolean granted = grant == (named == null || named.contains(p.substring(p.lastIndexOf('.') + 1)));
            // A permission refused for good is granted here like any other when the user grants it
            // in the dialog, whereas Android keeps such a permission denied and does not ask
            // again. Outside a dialog only a grant takes effect: "deny" leaves every permission
            // unchanged, unlike revoking it in Android's settings.
            if (granted) {
                shadowOf(app).grantPermissions(p);
            } else if (dialog) {
                shadowOf(app).denyPermissions(p);
                if (!deniedOnce.add(p)) {
                    refusedForGood.add(p);
                }
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, !refusedForGood.contains(p));
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (dialog) {
            stack.remove(top);
            back(top, Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    // ---- the user: touches, keys, dialogs ----

    /** The window in front: the open dialog of the top activity, or the activity. */
    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().activity.getWindow().getDecorView();
    }

    /** The window manager: the activity in front loses window focus while a dialog of it shows, and gets it back after. */
    private boolean dialogFocus() {
        Entry top = top();
        if (top == null || top.controller == null || !top.resumed || top.focused == (dialog() == null)) {
            return false;
        }
        top.focused = !top.focused;
        top.controller.windowFocusChanged(top.focused);
        return true;
    }

    private Dialog dialog() {
        Entry top = top();
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && top != null && context == top.activity) {
                found = dialog;
            }
        }
        return found;
    }

    private View find(String idName) {
        View view = shown(window(), v -> idName.equals(idName(v)));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    /** The first shown view under view (depth first) that passes test, or null. */
    public static View shown(View view, Predicate<View> test) {
        if (view.isShown() && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            String pkg = view.getResources().getResourcePackageName(view.getId());
            String entry = view.getResources().getResourceEntryName(view.getId());
            return pkg.equals("android") ? "android:" + entry : entry;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A finger down and up at the middle of the view, through its window. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(view.getRootView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 80 ms after the down event, but the looper clock does not move
        // between them, so code that measures press time against SystemClock sees no time pass,
        // unlike a real finger.
        touch(view.getRootView(), MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger held on the middle of the view until a long press, then lifted. */
    private void hold(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(view.getRootView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(view.getRootView(), MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void touch(View root, MotionEvent event) {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow().getDecorView() == root) {
            dialog.dispatchTouchEvent(event);
        } else {
            top().activity.dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** A quick horizontal swipe across the middle of the screen; "left" moves the finger leftwards. */
    private void fling(Activity activity, boolean left) {
        View root = activity.getWindow().getDecorView();
        float from = root.getWidth() * (left ? 0.8f : 0.2f);
        float to = root.getWidth() * (left ? 0.2f : 0.8f);
        float y = root.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(root, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            touch(root, MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        touch(root, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Presses a key (KEYCODE_ name without the prefix); "A+B" holds A while B is pressed. */
    private void key(String name, boolean longPress) {
        int plus = name.indexOf('+');
        if (plus > 0) {
            int held = keyCode(name.substring(0, plus));
            long now = SystemClock.uptimeMillis();
            key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, held, 0));
            key(name.substring(plus + 1), longPress);
            key(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, held, 0));
            return;
        }
        int code = keyCode(name);
        Entry top = top();
        if (top.otherApp != null) {
            if (code == KeyEvent.KEYCODE_BACK) { // back from the other app
                stack.remove(top);
                back(top, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        key(down);
        if (longPress) {
            waitMs(500);
            key(KeyEvent.changeTimeRepeat(down, now + 500, 1, down.getFlags() | KeyEvent.FLAG_LONG_PRESS));
        }
        key(new KeyEvent(now, now + (longPress ? 600 : 80), KeyEvent.ACTION_UP, code, 0));
    }

    private static int keyCode(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    private void key(KeyEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(event);
        } else {
            top().activity.dispatchKeyEvent(event);
        }
    }

    /** Presses a dialog button: positive, negative, neutral or its text. */
    private void button(String which) {
        Dialog dialog = dialog();
        int[] kinds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        List<String> names = Arrays.asList("positive", "negative", "neutral");
        if (dialog instanceof AlertDialog && names.contains(which)) {
            tap(((AlertDialog) dialog).getButton(kinds[names.indexOf(which)]));
            return;
        }
        View button = shown(window(), v -> v instanceof Button && which.equals(((Button) v).getText().toString()));
        if (button == null) {
            throw new IllegalArgumentException("no button " + which + " on the screen");
        }
        tap(button);
    }

    /** Lets time pass in 10 ms steps, in real time too, so timers, frames and worker threads run. */
    private void waitMs(long ms) {
        for (long done = 0; done < ms; done += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            pump();
        }
    }

    // ---- output ----

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /** Prints the screen: activity, texts with their id names, open dialog, permission request, toast. */
    public void printScreen() {
        System.out.print(screen());
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        Entry top = top();
        if (top == null) {
            out.append("== no activity: the app is closed (launch starts it again)\n");
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(top.otherApp == null ? null : top.otherApp.getAction())) {
            out.append("== permission dialog (grant / deny):");
            for (String p : permissions(top)) {
                out.append(' ').append(p.substring(p.lastIndexOf('.') + 1));
            }
            out.append('\n');
        } else if (top.otherApp != null) {
            out.append("== other app: ").append(describe(top.otherApp)).append(" (key BACK returns)\n");
        } else {
            out.append("== activity ").append(top.activity.getLocalClassName()).append('\n');
            Dialog dialog = dialog();
            views(top.activity.getWindow().getDecorView(), out, dialog == null ? "  " : "  (behind) ");
            if (dialog != null) {
                out.append("== dialog\n");
                if (dialog instanceof AlertDialog) {
                    ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                    if (alert.getTitle() != null && alert.getTitle().length() > 0) {
                        out.append("  title: ").append(alert.getTitle()).append('\n');
                    }
                    if (alert.getMessage() != null && alert.getMessage().length() > 0) {
                        out.append("  message: ").append(alert.getMessage()).append('\n');
                    }
                    String[] names = {"positive", "negative", "neutral"};
                    int[] kinds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                    for (int i = 0; i < 3; i++) {
                        Button button = ((AlertDialog) dialog).getButton(kinds[i]);
                        if (button != null && button.isShown()) {
                            out.append("  button ").append(names[i]).append(": ").append(button.getText()).append('\n');
                        }
                    }
                }
                views(dialog.getWindow().getDecorView(), out, "  ");
            }
        }
        // Only the text of the latest toast is printed. Several toasts shown since the last screen
        // appear as one line, while Android queues toasts and shows each in turn.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void views(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (id != null && (id.equals("android:message") || id.equals("android:alertTitle") || id.startsWith("android:button"))) {
            return; // printed as the dialog's title, message and buttons
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            Adapter adapter = list.getAdapter();
            out.append(indent).append(id == null ? "list" : id).append(" (rows: row N)\n");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                views(adapter.getView(i, null, list), row, " ");
                out.append(indent).append("  row ").append(i).append(list.isItemChecked(i) ? " [checked]" : "").append(':')
                        .append(row.toString().replace('\n', ' ')).append('\n');
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 || view instanceof EditText) {
                out.append(indent).append(id == null ? "-" : id).append(view instanceof EditText ? " [edit]" : "")
                        .append(view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : "")
                        .append(" \"").append(text).append("\"\n");
            }
        } else if (id != null && view.isClickable()) {
            out.append(indent).append(id).append(" (").append(view.getClass().getSimpleName()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** Saves what the screen shows as a PNG: the activity, and an open dialog over it. */
    private void screenshot(File file) throws Exception {
        View root = top().activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // The dialog is always drawn centred over the dimmed activity, whatever gravity or
            // position its window asks for, whereas Android places a dialog window according to
            // its layout parameters.
            canvas.translate((root.getWidth() - front.getWidth()) / 2f, (root.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    /** The stored contacts: each raw contact with its account and data rows, and a count by account. */
    public static String contacts(Context context) {
        StringBuilder out = new StringBuilder();
        Map<String, Integer> counts = new HashMap<>();
        try (Cursor raw = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"_id", "account_name", "account_type"}, null, null, "_id")) {
            while (raw.moveToNext()) {
                String account = raw.getString(1) + " (" + raw.getString(2) + ")";
                counts.merge(account, 1, Integer::sum);
                out.append("contact ").append(raw.getLong(0)).append(" in ").append(account).append('\n');
                try (Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        "raw_contact_id=?", new String[] {raw.getString(0)}, "_id")) {
                    while (data.moveToNext()) {
                        String mime = data.getString(data.getColumnIndex("mimetype"));
                        out.append("  ").append(mime.substring(mime.lastIndexOf('/') + 1)).append(':');
                        for (int i = 0; i < data.getColumnCount(); i++) {
                            String column = data.getColumnName(i);
                            if (column.matches("data\\d+") && !data.isNull(i)) {
                                out.append(' ').append(column).append('=').append(data.getType(i) == Cursor.FIELD_TYPE_BLOB
                                        ? "(" + data.getBlob(i).length + " bytes)" : data.getString(i));
                            }
                        }
                        out.append('\n');
                    }
                }
            }
        }
        out.append("contacts by account: ").append(counts).append('\n');
        return out.toString();
    }
}
