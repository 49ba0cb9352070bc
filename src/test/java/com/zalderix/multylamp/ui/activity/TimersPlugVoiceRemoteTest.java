/*
 * Exercises timers, smart-plug switching, voice commands and the remote controller through the
 * real screens, using the simulated lamps and login that HomeTest's home field provides. Each test
 * registers one or more LampDevice objects, logs in, opens a screen, performs taps, menu clicks
 * and dialog choices, and then polls with Looping.until until the simulated device's fields show
 * the command arrived. Results that Android would return from a started screen are handed back by
 * hand through receiveResult, using the intent the screen asked to start. The timer helpers chain
 * together: openAddTimer chooses a type, tapDay toggles one weekday, and addTimer sets the time
 * and saves with menu item 0.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.entity.Timer2;
import com.zalderix.multylamp.ui.Home;
import com.zalderix.multylamp.ui.HomeTest;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.fragment.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import lamp.LampDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimersPlugVoiceRemoteTest extends HomeTest {

    /**
     * Returns the view of the first TimerFragment among the control screen's fragments, or null if
     * none is attached. Callers use the result directly, so a missing page fails with a
     * NullPointerException.
     */
    private static View timerPage(ControlActivity control) {
        for (Fragment page : control.getSupportFragmentManager().getFragments()) {
            if (page instanceof TimerFragment) {
                return page.getView();
            }
        }
        return null;
    }

    /**
     * Adds a timer from the control screen's timer page: the type in this row of its list, a tap
     * on this day of the week (Monday is ticked at first) and the time.
     */
    private AddTimerActivity addTimer(ControlActivity control, int type, int day, int hour, int minute) throws Exception {
        AddTimerActivity add = openAddTimer(control, type);
        tapDay(add, day);
        TimePicker picker = add.findViewById(R.id.timerPicker);
        // The picker's hour and minute are what the saved timer carries. For example, addAlarm's
        // 15 and 30 appear as "15:30" in the timer list.
        picker.setHour(hour);
        picker.setMinute(minute);
        // Menu item 0 saves. When the same timer already exists, the screen stays open and shows a
        // dialog instead of finishing.
        shadowOf(add).clickMenuItem(0);
        return add;
    }

    /** Opens the add-timer screen from the timer page and chooses the type in this row. */
    private static AddTimerActivity openAddTimer(ControlActivity control, int type) throws Exception {
        timerPage(control).findViewById(R.id.fab).performClick();
        // The add screen is only requested by the timer page, so the test builds it from the
        // requested intent.
        AddTimerActivity add = Home.open(AddTimerActivity.class, Home.requested(control, AddTimerActivity.class.getName()).intent);
        // Opens the mode dialog, where Home.choose picks the list row at index type.
        add.findViewById(R.id.layout_alarmMode).performClick();
        Home.choose(type);
        Home.confirm();
        return add;
    }

    /** Opens the repeat dialog, taps this day of the week and confirms. */
    private static void tapDay(AddTimerActivity add, int day) {
        add.findViewById(R.id.layout_repeatMode).performClick();
        // Laid out as the screen shows it, so that the list knows which days are ticked.
        View days = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog width is fixed and its height is capped, so the list can measure itself to
        // its content.
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        days.layout(0, 0, 1080, days.getMeasuredHeight());
        // The day rows run from Monday at index 0, so index 2 is Wednesday; each tap toggles that
        // day.
        Home.choose(day);
        Home.confirm();
    }

    @Test
    public void theModeAndDayDialogsOpenAgainWithWhatWasChosen() throws Exception {
        home.lamp("ESP32T5", 1, 0x94, "Desk");
        AddTimerActivity add = openAddTimer(ControlTest.openRow(home.logIn(), 1), 2);
        add.findViewById(R.id.layout_alarmMode).performClick();
        // Reopening the mode dialog must show the previously chosen row, 2, as checked.
        assertEquals(2, Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getCheckedItemPosition());
        Home.confirm();
        // Wednesday ticked, and on the dialog's second opening ticked off again.
        tapDay(add, 2);
        tapDay(add, 2);
        // Wednesday ticked and then unticked leaves only the initial Monday, which the screen
        // writes with a trailing slash.
        assertEquals(add.getString(R.string.Monday) + "/", ((TextView) add.findViewById(R.id.repeatMode)).getText().toString());
    }

    /** Adds an alarm for Monday and Wednesday at 15:30. */
    private AddTimerActivity addAlarm(ControlActivity control) throws Exception {
        // Type row 2 and day index 2: Wednesday is added to the preset Monday.
        return addTimer(control, 2, 2, 15, 30);
    }

    @Test
    public void anAfternoonAlarmIsAddedListedSwitchedOnAndOffAndDeletedAndASecondOneRefused() throws Exception {
        LampDevice lamp = home.lamp("ESP32T1", 1, 0x94, "Desk");
        ControlActivity control = ControlTest.openRow(home.logIn(), 1);
        // Opens the timer page so that timerPage finds its fragment with a view.
        control.showPage(4);
        AddTimerActivity add = addAlarm(control);
        assertTrue(add.isFinishing());
        // Stands in for the add screen's OK result, which makes the timer page reload its list.
        shadowOf(control).receiveResult(new Intent(control, AddTimerActivity.class), Activity.RESULT_OK, null);
        RecyclerView list = timerPage(control).findViewById(R.id.recyclerView);
        // The row is bound only after the adapter loads and lays out, so the test polls for its
        // holder.
        Looping.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(control.getString(R.string.ALARM), ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("15:30", ((TextView) row.itemView.findViewById(R.id.time)).getText().toString());
        assertEquals("Monday/Wednesday", ((TextView) row.itemView.findViewById(R.id.whichDay)).getText().toString());

        row.itemView.findViewById(R.id.toggleButton).performClick();
        Looping.until(() -> lamp.timers.containsKey(3));
        // Hour 15, minute 30 and a day mask of 5, built from Monday's bit 1 and Wednesday's bit 4.
        assertArrayEquals(new int[]{15, 30, 1 | 4}, lamp.timers.get(3));
        row.itemView.findViewById(R.id.toggleButton).performClick();
        // Switching the same row off removes the timer from the lamp again.
        Looping.until(() -> lamp.timers.isEmpty());

        AddTimerActivity second = addAlarm(control);
        // Same type, time and days as the first alarm, so the save is refused and the list keeps
        // one row.
        assertTrue(!second.isFinishing());
        assertTrue(Home.dialogText().contains(second.getString(R.string.HasSameTimer)));
        assertEquals(1, list.getAdapter().getItemCount());

        // A long click asks for confirmation, and the delete also removes the row from the Timer2
        // table.
        row.itemView.performLongClick();
        Home.confirm();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(DatabaseHolder.getInstance().getDatabase(control).findAll(Timer2.class).isEmpty());
    }

    @Test
    public void aTimerAtFivePastSixWithNoDayAndASecondAreBothListedWhenTheTimerPageOpensAgain() throws Exception {
        home.lamp("ESP32T2", 1, 0x94, "Desk");
        MainActivity main = home.logIn();
        ControlActivity control = ControlTest.openRow(main, 1);
        // A timer-on with Monday, ticked at first, unticked.
        assertTrue(addTimer(control, 0, 0, 6, 5).isFinishing());
        addAlarm(control);

        // Opening the row again builds a new control screen, whose timer page must load both saved
        // timers from storage.
        control = ControlTest.openRow(main, 1);
        control.showPage(4);
        RecyclerView list = timerPage(control).findViewById(R.id.recyclerView);
        // Both rows are on screen at once.
        Looping.until(() -> list.findViewHolderForAdapterPosition(1) != null);
        // The second row's top lies inside the list, so it is actually shown rather than merely
        // bound.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.getTop() < list.getHeight());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("06:05", ((TextView) row.findViewById(R.id.time)).getText().toString());
        // A timer with no days shows an empty day text, not a separator.
        assertEquals("", ((TextView) row.findViewById(R.id.whichDay)).getText().toString());
    }

    @Test
    public void aSmartPlugIsSwitchedAndItsOnAndOffTimersSetAndCleared() throws Exception {
        LampDevice plug = home.lamp("ESP32P1", 1, 137, "Plug");
        MainActivity main = home.logIn();
        DeviceManageActivity manage = Home.fromSettings(main, R.id.deviceManage, DeviceManageActivity.class);
        GridView lamps = manage.findViewById(R.id.gridView_lamps);
        // Tapping the plug in the device grid makes the manage screen request the smart-plug
        // screen.
        lamps.performItemClick(lamps.getChildAt(0), 0, 0);
        SmartPlugActivity screen = Home.open(SmartPlugActivity.class, Home.requested(manage, SmartPlugActivity.class.getName()).intent);
        Home.tapOnScreen(screen.findViewById(R.id.switch_));
        // The switch toggles the plug, which the test expects to read as off afterwards.
        Looping.until(() -> !plug.on);

        int[] timers = {R.id.timerOn, R.id.timerOff};
        for (int timer : timers) {
            Home.tapOnScreen(screen.findViewById(timer));
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Both the on and the off timer are set to 07:05, so the info text is checked for that
            // time.
            picker.updateTime(7, 5);
            Home.confirm();
        }
        Looping.until(() -> plug.onTimer != null && plug.offTimer != null);
        TextView info = screen.findViewById(R.id.timerInfo);
        Looping.until(() -> info.getText().toString().contains("07:05"));
        for (int timer : timers) {
            Home.tapOnScreen(screen.findViewById(timer));
            // Cancelling the picker for a timer that is already set clears it on the plug; both
            // timers must end up cleared.
            ShadowDialog.getLatestDialog().cancel();
        }
        Looping.until(() -> plug.onTimer == null && plug.offTimer == null);
    }

    @Test
    public void spokenWordsBecomeTheLampsState() throws Exception {
        LampDevice lamp = home.lamp("ESP32V1", 1, 0x94, "Desk");
        lamp.on = false;
        ControlActivity control = ControlTest.openRow(home.logIn(), 1);
        String[] said = {"turn on", "red", "party"};
        for (String words : said) {
            // Menu item 300 starts speech recognition, and each phrase is returned as the
            // recogniser's only result.
            shadowOf(control).clickMenuItem(300);
            ShadowActivity.IntentForResult listening = Home.requested(control, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
            shadowOf(control).receiveResult(listening.intent, Activity.RESULT_OK, heard);
        }
        // The three phrases together must leave the lamp on, red at 255, 0, 0 and in mode 0x0e.
        Looping.until(() -> lamp.on && lamp.r == 255 && lamp.g == 0 && lamp.b == 0 && lamp.mode == 0x0e);
    }

    @Test
    public void theHomeCenterRemoteControllerIsFollowedByTheChosenLamps() throws Exception {
        AppConfig.product = ConfigEntity.Product_Entity.HomeCenter;
        LampDevice chosen = home.lamp("ESP32R1", 1, 0x94, "Desk");
        LampDevice other = home.lamp("ESP32R2", 1, 0x94, "Bed");
        MainActivity main = home.logIn();
        RemoteControllerSimpleActivity remote = Home.fromSettings(main, R.id.remoteController, RemoteControllerSimpleActivity.class);
        // The remote screen is searched for its first Button, which opens the lamp chooser.
        Home.find(remote.getWindow().getDecorView(), android.widget.Button.class).performClick();
        ShadowActivity.IntentForResult choose = Home.requested(remote, ChooseLampActivity.class.getName());
        ChooseLampActivity lamps = Home.open(ChooseLampActivity.class, choose.intent);
        ListView room = Home.find(lamps.getWindow().getDecorView(), ListView.class);
        // Row 0 is the first lamp added, Desk, so only that device should follow the remote.
        room.performItemClick(room.getChildAt(0), 0, 0);
        shadowOf(lamps).clickMenuItem(0);
        // Passes the chooser's own result code and intent back to the remote screen, as Android
        // would when the chooser finishes.
        shadowOf(remote).receiveResult(choose.intent, shadowOf(lamps).getResultCode(), shadowOf(lamps).getResultIntent());
        Looping.until(() -> chosen.followsRemote);
        assertTrue(!other.followsRemote);
    }
}
