/*
 * Builds the state a test starts from: a fresh database with the default rooms and scenes, and an
 * account that is registered on the account server and saved as the app's user. A test creates
 * Home, adds lamps with lamp(), then calls logIn(). logIn() waits for the app to reach the broker
 * and for every lamp to answer before it opens MainActivity. The static helpers drive screens and
 * dialogs the way a user would. Every screen opened through them goes into one shared list, which
 * close() tears down along with the lamps, the service and the server.
 */
package com.zalderix.multylamp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TestMyApplication;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.firmware.request.RequestGuard;
import com.zalderix.multylamp.ui.user.account.AccountAuth;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;
import lamp.LampDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user has it after a first start (rooms with their scenes): the account "anna" logged in, with the stand-in
 * lamps added here on her device list, in the first room and online on the broker (which the test
 * class starts first, with Broker.start()).
 */
public class Home {
    public final Context context = RuntimeEnvironment.getApplication();
    public final CloudServer server = new CloudServer();
    /**
     * Filled by lamp(). logIn() and close() work over this list, so lamps must be added before
     * logIn().
     */
    public final List<LampDevice> lamps = new ArrayList<>();
    /** Every screen opened, closed at the end as the system would close them. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    public Home() throws Exception {
        // FileProvider keeps the folders it resolved in a static cache; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, hence setAccessible; get(null) reads it as a static field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted up front, so screens that check for the camera find it allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
        AppConfig.hostAddress = server.start(0);
        // The stored version name and database version, together with the rooms and scenes below,
        // leave the app as a first start leaves it.
        PrefsUtil.putString(context, "versionName", AppInfoUtils.getVersionName(context));
        PrefsUtil.putInt(context, "dbVersion", 142);
        for (Room room : LampManager.createDefaultRooms(context)) {
            DatabaseHolder.getInstance().getDatabase(context).save(room);
            LampManager.createDefaultScenes(context, room);
        }
        server.register("anna", "secret");
        // The account exists on the server and is saved on the device, so logIn() can use it.
        new SubAccountManager(context).save("anna", "secret");
    }

    public LampDevice lamp(String mac, int lampId, int type, String name) throws Exception {
        LampDevice lamp = new LampDevice(mac, lampId);
        lamp.type = type;
        lamp.on = true;
        lamp.connect(TestMyApplication.BROKER);
        // The lamp is switched on, on the broker and on the account's device list before the app
        // logs in.
        server.addDevice(mac, lampId, "LAMP_AWS_IOT", 1, name, 1);
        lamps.add(lamp);
        return lamp;
    }

    /**
     * Once the app has reached the broker, logs in, waits for every lamp to be asked for its
     * status and come online, and opens the main screen.
     */
    public MainActivity logIn() throws Exception {
        // Waits at most 20 seconds; the test fails if the handler never becomes active.
        Looping.until(() -> DeviceMessageHandler.active);
        // Counts each lamp's messages before login, so any later message shows that the app asked
        // that lamp after logging in.
        int[] asked = new int[lamps.size()];
        for (int i = 0; i < asked.length; i++) {
            asked[i] = lamps.get(i).received.size();
        }
        new AccountAuth(context).login("anna", "secret", null);
        Looping.until(() -> {
            for (int i = 0; i < asked.length; i++) {
                LampDevice lamp = lamps.get(i);
                Lamp known = LampManager.findLamp(lamp.lampId, lamp.mac);
                // A lamp is ready only when it has received something new since the count and the
                // app both knows it and sees it connected. Any lamp that is not ready keeps the
                // wait going.
                if (lamp.received.size() == asked[i] || known == null || !known.isConnected()) {
                    return false;
                }
            }
            return true;
        });
        MainActivity main = open(MainActivity.class, null);
        // One second of looper time lets the main screen's posted work run before the screen is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return main;
    }

    /** The logged-in account's device list, as the account server answers it. */
    public static String deviceList() throws Exception {
        // Needs a logged-in user, because the token of PermissionUtils.currentUser is sent as a
        // query parameter.
        URL list = new URL(AppConfig.hostAddress + "/device/getDeviceList?token=" + PermissionUtils.currentUser.getToken());
        try (java.util.Scanner in = new java.util.Scanner(list.openStream(), "UTF-8")) {
            // The \\A delimiter matches only the start of the input, so next() returns the whole
            // body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The screen that the given one started last, opened as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Uses the next intent the screen started. Intents are taken off a queue, so each call
        // should match one started screen.
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the controller is kept so that turn() and
        // closeScreens() can reach it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The phone turned: an opened screen is made again from the state it saved. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turn(T screen) {
        // Finds the screen by identity among those opened with open(); any other screen gives
        // null.
        for (ActivityController<?> opened : screens) {
            if (opened.get() == screen) {
                // recreate() runs the save-and-restore cycle and returns the controller, now
                // holding the new activity, so it stays valid in screens.
                return (T) opened.recreate().get();
            }
        }
        return null;
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with no modifier keys: a tap, not a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper so click handlers posted by the touch run before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down and lifted at the middle of the view, where the laid-out screen shows it. */
    public static void tapOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a view at (100, 300) in its window, 200 wide and 80 high, is tapped at (200,
        // 340) on the root view, so whatever covers that point on screen receives the touch.
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** The request that the screen started for a result with this action or activity class. */
    public static ShadowActivity.IntentForResult requested(Activity from, String actionOrClass) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Looping.until(() -> {
            // Drains the queue of intents started for a result. Those that do not match are taken
            // off the queue and are lost to later calls.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                // Matches on the intent's action, or on its component's class name when the intent
                // has a component.
                if (actionOrClass.equals(r.intent.getAction())
                        || r.intent.getComponent() != null && actionOrClass.equals(r.intent.getComponent().getClassName())) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        // found is an array so the lambda can hand the match out; Looping fails the test after 20
        // seconds without one.
        return found[0];
    }

    /** Taps the row at this position of the dialog shown last (a FlycoDialog list). */
    public static void choose(int position) {
        // Uses the first ListView found among the dialog's views.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // position serves as both the child index and the adapter position; the two agree only
        // while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the input dialog shown last and presses OK. */
    public static void enter(String text) {
        // The cast fails if the last dialog shown is not an AlertDialog; the first EditText in it
        // receives the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the dialog shown last holds, one after another. */
    public static String dialogText() {
        StringBuilder texts = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Depth first. Buttons are TextViews, so their labels are collected too, and each text is
     * followed by a newline.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Presses OK (the positive button) in the dialog shown last. */
    public static void confirm() {
        // button1 is the id of an AlertDialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps this entry of the main screen's settings drawer and opens the screen it starts. */
    public static <T extends Activity> T fromSettings(MainActivity main, int item, Class<T> screen) throws Exception {
        // The drawer is taken to be the fragment at index 1 of the main screen's fragments. The
        // entry's request is then found by the class name of the screen to open.
        main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(item).performClick();
        return open(screen, requested(main, screen.getName()).intent);
    }

    /** Presses the button with this label in the dialog shown last. */
    public static void press(String label) {
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks every Button under view whose text equals the label, not only the first one.
     */
    private static void press(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    /** The first view of this type under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth first, checking the root itself first; returns null when no view of the type is
        // present.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the screens opened, as the system would at the test's end. */
    public static void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Screens already destroyed, for example by the test itself, are skipped; the rest go
            // through pause, stop and destroy in that order.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The list is static, so clearing it stops the next test from closing these screens again.
        screens.clear();
    }

    public void close() throws Exception {
        // Screens go first, then the services behind them.
        closeScreens();
        // Provisioning requests share one busy flag: one still ending here would refuse the next test's.
        Looping.until(() -> !new RequestGuard().isRunning());
        XmPlayerManager.release();
        for (LampDevice lamp : lamps) {
            lamp.disconnect();
        }
        DataService.getInstance().stop();
        server.stop();
        // Static settings return to their defaults, so the next test starts from them.
        AppConfig.hostAddress = "";
        AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
    }
}
