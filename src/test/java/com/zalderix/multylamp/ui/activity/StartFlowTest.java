/*
 * Drives the app's start-up screens under Robolectric against an in-process CloudServer, from the
 * first launch through login to the main screen. Each test starts with an emptied database and
 * lamp list and with AppConfig.hostAddress set to the server's address, and tearDown stops the
 * server and restores the JVM's default time zone. Screens are built one at a time, and the test
 * then checks which screen each one asked to start next. The seeded helper writes the preferences
 * and rooms that a completed first start leaves behind, so later tests can skip that flow. The
 * launchAtHour helper shifts the default zone so the app sees a chosen local hour.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.user.LoginAndRegActivity;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final CloudServer server = new CloudServer();
    /**
     * Captured when the instance is built so tearDown can restore it. launchAtHour replaces the
     * JVM-wide default zone, and without the restore that change would carry into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database and the static lamp list outlive a single test, so both are emptied before
        // each one to keep counts such as the seven rooms exact.
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
        // The address returned by start is kept in the static AppConfig.hostAddress, and tearDown
        // blanks it again.
        AppConfig.hostAddress = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.hostAddress = "";
        TimeZone.setDefault(zone);
    }

    /**
     * Peeks without consuming, so a polling loop can call it many times and still see the same
     * intent. Returns null while nothing has been started, which the waits below rely on.
     */
    private static String started(android.app.Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The database and preferences as a finished first start leaves them. */
    private void seeded() throws Exception {
        PrefsUtil.putString(context, "versionName", AppInfoUtils.getVersionName(context));
        // The same value the first test expects to find once seeding has run.
        PrefsUtil.putInt(context, "dbVersion", 142);
        DatabaseHolder.getInstance().getDatabase(context).save(LampManager.createDefaultRooms(context));
    }

    @Test
    public void firstStartShowsTheFirstStartScreenThenSeedsTheDataAndAsksForALogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each screen started is taken off the started list, so the wait below sees only what the
        // seeding screen starts.
        assertEquals(FirstStartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
        first.findViewById(R.id.btnStart).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        final SplashActivity seeding = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Seeding runs off the main thread, so the test polls until the splash has started
        // something.
        Looping.until(() -> started(seeding) != null);
        assertEquals(LoginAndRegActivity.class.getName(), started(seeding));
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        // Seven seeded rooms; the main-screen test counts eight gallery items against these.
        assertEquals(7, db.findAll(Room.class).size());
        assertEquals(21, db.findAll(Scene.class).size());
        // listFiles returns null if the app directory was never made, and the length check then
        // fails the test with an exception instead of a count mismatch.
        File[] pictures = new File(AppFileUtils.getAppDir(context)).listFiles((dir, name) -> name.startsWith("defaultScene"));
        assertEquals(17, pictures.length);
        assertEquals(142, PrefsUtil.getInt(context, "dbVersion", 0));
    }

    @Test
    public void registerThenLogInReachesTheMainScreenAndAWrongPasswordIsRefused() throws Exception {
        final LoginAndRegActivity login = Robolectric.buildActivity(LoginAndRegActivity.class).setup().get();
        final TextView info = login.findViewById(R.id.info);
        ((EditText) login.findViewById(R.id.name)).setText("anna");
        ((EditText) login.findViewById(R.id.psw)).setText("secret");
        ((EditText) login.findViewById(R.id.email)).setText("anna@home.example");
        login.findViewById(R.id.btnRegister).performClick();
        // The result arrives asynchronously, so the info text is polled until it holds anything.
        Looping.until(() -> info.getText().length() > 0);
        assertEquals(login.getString(R.string.Registered), info.getText().toString());

        ((EditText) login.findViewById(R.id.psw)).setText("wrong");
        // Cleared so the next wait cannot be satisfied by the earlier Registered message.
        info.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        Looping.until(() -> info.getText().length() > 0);
        assertTrue(info.getText().toString().startsWith(login.getString(R.string.LoginFailed)));
        // A refused login must start no screen; peeking keeps any started intent for the later
        // check.
        assertNull(started(login));

        ((EditText) login.findViewById(R.id.psw)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        Looping.until(() -> started(login) != null);
        assertEquals(MainActivity.class.getName(), started(login));
        // The successful login also stores the account, which a fresh SubAccountManager reads back
        // as its first user.
        assertEquals("anna", new SubAccountManager(context).users.get(0).getName());
        assertFalse(PermissionUtils.currentUser.getToken().isEmpty());
        assertEquals("anna@home.example", PermissionUtils.currentUser.getEmail());
    }

    @Test
    public void withASavedAccountLaunchGoesToTheMainScreenWithTheRoomsAndTheirGroupedLamps() throws Exception {
        seeded();
        byte[] status = {0x11, 80, (byte) 255, 0, 0, 0, 2, 0};
        // Three lamps in total: two numbered 1 and 2 under m1, and one under m2. The third is the
        // one later placed in group 2.
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 1, status);
        LampManager.upsertLampFromPacket(context, "home", "ip", "m1", 2, status);
        LampManager.upsertLampFromPacket(context, "home", "ip", "m2", 1, status);
        for (Lamp lamp : LampManager.allLamps) {
            lamp.setRoomId(1);
        }
        LampManager.allLamps.get(2).setOuterGroupId(2);
        LampManager.allLamps.get(2).setOuterGroupName("Desk");
        // Written to the database because the splash clears the in-memory list and only the saved
        // rows come back.
        LampManager.saveLampsToDb(context);
        // A saved account is what sends the splash straight to the main screen instead of to
        // login.
        new SubAccountManager(context).save("anna", "secret");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The list is cleared and the restarted transport reads the saved lamps back.
        assertEquals(3, LampManager.allLamps.size());
        // The main screen is started only after the main looper's clock moves on; 1100 ms is
        // enough for it here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(MainActivity.class.getName(), started(splash));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Gallery gallery = main.findViewById(R.id.gallery);
        // The seven seeded rooms plus the trailing gallery item, the one the rooms test clicks to
        // add a room.
        assertEquals(8, gallery.getAdapter().getCount());
        ExpandableListAdapter lamps = ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        // Lamps 0 and 1 have no outer group set and show together under "Group 1". Lamp 2, with
        // group id 2, forms the "Desk" group on its own.
        assertEquals(2, lamps.getGroupCount());
        assertEquals("Group 1", ((OuterGroup) lamps.getGroup(0)).getName());
        assertEquals(2, lamps.getChildrenCount(0));
        assertEquals("Desk", ((OuterGroup) lamps.getGroup(1)).getName());
        assertEquals("Bulb3", ((Lamp) lamps.getChild(1, 0)).getName());
    }

    @Test
    public void twoHomePressesWithinASecondBringTheAppBackThroughSplashActivity3() throws Exception {
        seeded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "homekey" reason extra is what marks the dialog-closing broadcast as a home press.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        context.sendBroadcast(home);
        // The clock is never advanced between the two sends, so they count as presses within one
        // second.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(started(main));
        context.sendBroadcast(home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SplashActivity3.class.getName(), started(main));

        SplashActivity3 bounce = Robolectric.buildActivity(SplashActivity3.class).setup().get();
        // SplashActivity3 only hands on to SplashActivity and finishes.
        assertEquals(SplashActivity.class.getName(), started(bounce));
        assertTrue(bounce.isFinishing());
    }

    private int launchAtHour(int hour) {
        // Picks the zone whose local hour equals the wanted hour at the current instant. For
        // example, for hour 22 at 09 UTC, (22 - 9) % 24 = 13, which is above 12, so the zone is
        // GMT-11 and its local hour is 22.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Java's % keeps the sign of the dividend, so the extra + 24 and % 24 turn a negative
        // difference into 0..23. For example, hour 12 at 20 UTC gives -8, which becomes 16 and is
        // then written as GMT-8.
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(offset > 12 ? "GMT-" + (24 - offset) : "GMT+" + offset));
        // The splash is built first so it applies the night-mode choice before the main screen
        // reads its theme.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        main.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        // For a colour attribute the resolved data is the ARGB value, which the test compares with
        // a parsed colour.
        return primary.data;
    }

    @Test
    public void nightHoursGiveTheDarkThemeUnlessTheStoredChoiceIsKept() throws Exception {
        seeded();
        // With automatic setting on, the hour decides and the result is written back to the
        // nightMode preference.
        PrefsUtil.putBoolean(context, "nightMode_AutoSet", true);
        assertEquals(Color.parseColor("#212121"), launchAtHour(22));
        assertTrue(PrefsUtil.getBoolean(context, "nightMode"));
        assertEquals(Color.parseColor("#1E88E5"), launchAtHour(12));
        assertFalse(PrefsUtil.getBoolean(context, "nightMode"));

        PrefsUtil.putBoolean(context, "nightMode_AutoSet", false);
        PrefsUtil.putBoolean(context, "nightMode", true);
        // With automatic setting off, the stored dark choice wins even at midday.
        assertEquals(Color.parseColor("#212121"), launchAtHour(12));
    }
}
