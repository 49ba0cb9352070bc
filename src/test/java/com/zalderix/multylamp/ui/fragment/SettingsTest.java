/*
 * Robolectric tests for the settings fragment of MainActivity, each starting from a screen logged
 * in through the inherited home fixture. They click settings entries and check which activity is
 * started, what the dialogs say, and whether the remote-controller entry shows for the product set
 * in AppConfig. They also check that a data reset sends the next start to the first-start screen,
 * that a lamp with old firmware is brought to the latest, and that the night-mode switch changes
 * the theme of the next MainActivity. Work that finishes later is waited for with Looping.until.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.HomeTest;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.CommonProblemsActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.FirstStartActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity;
import com.zalderix.multylamp.ui.user.MyHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lamp.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HomeTest {

    /**
     * The settings fragment is taken as the second fragment in the manager's list, so this breaks
     * if MainActivity adds or reorders fragments ahead of it.
     */
    private static View settings(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().get(1).getView();
    }

    @Test
    public void everyEntryOpensItsScreenAndTheRemoteControllerShowsForTheHomeCenterOnly() throws Exception {
        MainActivity main = home.logIn();
        // With the default product the remote-controller entry is hidden; the end of the test
        // switches the product and opens a fresh MainActivity to see it appear.
        assertEquals(View.GONE, settings(main).findViewById(R.id.remoteController).getVisibility());
        Home.fromSettings(main, R.id.deviceManage, DeviceManageActivity.class);
        Home.fromSettings(main, R.id.nightMode, NightModeActivity.class);
        Home.fromSettings(main, R.id.feedback, FeedbackActivity.class);
        AboutActivity about = Home.fromSettings(main, R.id.about, AboutActivity.class);
        // Checking for an app update must end in a dialog that names version 1.0 and hides its
        // negative button, leaving a single choice.
        about.findViewById(R.id.update).performClick();
        assertTrue(Home.dialogText().contains("version 1.0"));
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Home.fromSettings(main, R.id.myHome, MyHomeActivity.class);
        HelpActivity help = Home.fromSettings(main, R.id.help1, HelpActivity.class);
        assertEquals(help.getString(R.string.Help), help.getSupportActionBar().getTitle().toString());
        CommonProblemsActivity problems = Home.fromSettings(main, R.id.commonProblems, CommonProblemsActivity.class);
        // The common-problems list, found by searching the window's decor view for a ListView,
        // must hold at least one entry.
        assertTrue(Home.find(problems.getWindow().getDecorView(), ListView.class).getAdapter().getCount() > 0);
        assertEquals(problems.getString(R.string.CommonProblems), problems.getSupportActionBar().getTitle().toString());

        // AppConfig.product is a static field, and the test relies on it being read when a screen
        // is built, hence a new MainActivity rather than reusing main.
        AppConfig.product = ConfigEntity.Product_Entity.HomeCenter;
        MainActivity homeCenter = Home.open(MainActivity.class, null);
        assertEquals(View.VISIBLE, settings(homeCenter).findViewById(R.id.remoteController).getVisibility());
    }

    @Test
    public void resettingTheDataSaysWhatItErasesAndTheNextStartIsAFirstStart() throws Exception {
        MainActivity main = home.logIn();
        settings(main).findViewById(R.id.dataReset).performClick();
        assertTrue(Home.dialogText().contains(main.getString(R.string.dataAlert2)));
        // android.R.id.button1 is the dialog's positive button, so this confirms the reset.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Runs what the confirmation posted to the main looper, so the request for SplashActivity
        // checked next has been made.
        shadowOf(Looper.getMainLooper()).idle();
        // The splash screen is opened with the very intent the reset asked for, and must in turn
        // ask for FirstStartActivity, showing the reset made the next start a first start.
        SplashActivity splash = Home.open(SplashActivity.class, Home.requested(main, SplashActivity.class.getName()).intent);
        Home.requested(splash, FirstStartActivity.class.getName());
    }

    @Test
    public void aLampWithOlderFirmwareIsUpdatedToTheEndThenTheAppSaysAllAreNewest() throws Exception {
        LampDevice lamp = home.lamp("ESP32U1", 1, 0x94, "Desk");
        // Firmware 1 puts the lamp behind LampDevice.LATEST_FIRMWARE so the update path is taken
        // rather than the up-to-date answer.
        lamp.firmware = 1;
        MainActivity main = home.logIn();
        settings(main).findViewById(R.id.updateHardware).performClick();
        Home.confirm();
        // Waits, with a limit of 30 passed to Looping.until, for the dialog offering the update;
        // the second confirm then starts it.
        Looping.until(30, () -> Home.dialogText().contains(main.getString(R.string.IsUpdate)));
        Home.confirm();
        // The lamp must reach 100 percent and report the latest firmware before the Done text is
        // awaited, so these waits follow the update in order.
        Looping.until(() -> lamp.updateProgress == 100 && lamp.firmware == LampDevice.LATEST_FIRMWARE);
        Looping.until(() -> Home.dialogText().contains(main.getString(R.string.Done)));
        assertTrue(Home.dialogText().contains(main.getString(R.string.UpdateHardware)));

        // A second check, with the lamp now current, must answer with the NewestVersion text
        // instead of offering an update.
        settings(main).findViewById(R.id.updateHardware).performClick();
        Home.confirm();
        Looping.until(30, () -> Home.dialogText().contains(main.getString(R.string.NewestVersion)));
    }

    /**
     * With resolveRefs true a reference to a colour resource is followed, so data holds the ARGB
     * value itself.
     */
    private static int primaryColour(Activity screen) {
        TypedValue primary = new TypedValue();
        screen.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        return primary.data;
    }

    @Test
    public void switchingNightModeGivesTheNextScreenTheOtherTheme() throws Exception {
        MainActivity main = home.logIn();
        NightModeActivity settings = Home.fromSettings(main, R.id.nightMode, NightModeActivity.class);
        // The parent of the Switch found is taken as the group holding both switches, addressed
        // below by child index.
        ViewGroup switches = (ViewGroup) Home.find(settings.getWindow().getDecorView(), Switch.class).getParent();
        ((Switch) switches.getChildAt(0)).setChecked(false);
        // Child 0 is turned off before child 1 is toggled, and the test relies on child 1 being
        // the night switch.
        Switch night = (Switch) switches.getChildAt(1);
        boolean wasNight = night.isChecked();
        night.setChecked(!wasNight);
        int day = Color.parseColor("#1E88E5"), dark = Color.parseColor("#212121");
        // Each check opens a fresh MainActivity because the theme is taken when a screen is
        // created; e.g. if night was off, after the toggle the new screen must show dark, and
        // after restoring it, day.
        assertEquals(wasNight ? day : dark, primaryColour(Home.open(MainActivity.class, null)));
        night.setChecked(wasNight);
        assertEquals(wasNight ? dark : day, primaryColour(Home.open(MainActivity.class, null)));
    }
}
