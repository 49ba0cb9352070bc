/*
 * Builds a new timer for the pending lamps from a time picker, a mode picked in a single-choice
 * dialog and weekdays picked in a multi-choice dialog. The picker listener and the two dialogs
 * write into the hour, minute, alarmMode, selectedDays and repeatText fields, and the Save menu
 * item reads them back. Saving is refused while the TimerManager already holds a timer of the same
 * type. Otherwise the timer is created and the screen finishes with RESULT_OK, while the up button
 * finishes with RESULT_CANCELED.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.firmware.TimerManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AddTimerActivity extends BaseActivity {
    private TimePicker timePicker;
    private TextView alarmModeView;
    private LinearLayout alarmModeLayout;
    private TextView repeatModeView;
    private LinearLayout repeatModeLayout;

    /**
     * Weekday names, each followed by a slash, in the form passed to TimerManager. It is rebuilt
     * from selectedDays only when the repeat dialog is confirmed.
     */
    private String repeatText = "";
    /**
     * Set to the current time in onCreate, then updated only when the picker reports a change.
     */
    private int hour,minute;
    /**
     * Day indexes from 0 (Monday) to 6 (Sunday), kept in the order they were ticked, which sets
     * the order of the names in repeatText.
     */
    ArrayList<Integer> selectedDays = new ArrayList<Integer>();
    /**
     * Index into the mode list, 0 to 4. It is saved as type alarmMode + 1, so index 0 (Timer-On)
     * becomes type 1, the value TimerAdapter labels Timer-On.
     */
    int alarmMode = 0;
    private TimerManager timerManager;

    private void initViews(){
        timePicker = (TimePicker)findViewById(R.id.timerPicker);
        alarmModeView = (TextView)findViewById(R.id.alarmMode);
        alarmModeLayout = (LinearLayout)findViewById(R.id.layout_alarmMode);
        repeatModeView = (TextView)findViewById(R.id.repeatMode);
        repeatModeLayout = (LinearLayout)findViewById(R.id.layout_repeatMode);
    }

    /**
     * Show a dialog to select Alarm mode. One of
     * Timer-On, Timer-Off, Alarm, Nature-Wake, Delay-Off
     */
    private void showAlarmModeDialog(){
        final String[] modes = {getString(R.string.TIMER_ON), getString(R.string.TIMER_OFF),
                getString(R.string.ALARM), getString(R.string.NatureWake), getString(R.string.DELAY_OFF)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.AlarmMode));
        // The current mode is shown as checked; alarmMode changes only on a tap. Confirming
        // without tapping keeps it.
        builder.setSingleChoiceItems(modes, alarmMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 alarmMode = which;
            }
        });
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(alarmMode != -1){
                    alarmModeView.setText(modes[alarmMode]);
                    // The toolbar title follows the confirmed mode. It starts as Timer-On, the
                    // mode at index 0.
                    getSupportActionBar().setTitle(modes[alarmMode]);
                }

            }
        });
        builder.show();
    }

    /**
     * Show a dialog listing all day in a week
     * You can select multiple choices and the
     * repeat text will set to the rules you selected.
     * (eg, Monday/Wednesday/Friday/)
     */
    private void showRepeatDialog(){
        final String[] weekDays = {getString(R.string.Monday), getString(R.string.Tuesday),
                getString(R.string.Wednesday),getString(R.string.Thursday),getString(R.string.Friday),
                getString(R.string.Saturday),getString(R.string.Sunday)
        };

        // The dialog opens with the days of selectedDays ticked. selectedDays, not this array, is
        // what gets saved.
        final boolean[] checkedDays = new boolean[weekDays.length];
        // Each stored index is 0 to 6, so it fits the seven-entry array.
        for (int day : selectedDays) {
            checkedDays[day] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Repeat));
        builder.setMultiChoiceItems(weekDays, checkedDays, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Ticking appends the day and unticking removes it by value. Integer.valueOf makes
                // the call remove(Object) rather than remove(int index).
                if(isChecked){
                    selectedDays.add(which);
                }
                else
                    selectedDays.remove(Integer.valueOf(which));
            }
        });
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: from the default [0], ticking Wednesday gives [0, 2] and repeatText
                // "Monday/Wednesday/". With every day unticked the text is empty.
                int count = selectedDays.size();
                repeatText = "";

                for(int i = 0; i < count; i++){
                    repeatText += weekDays[selectedDays.get(i)] + "/";
                }

                repeatModeView.setText(repeatText);
            }
        });
        builder.show();
    }

    /**
     * Show the tip of duplicated Timer
     */
    private void showDuplicateTipDialog(){
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.HasSameTimer));
        dialog.setType(1);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_add);

        Toolbar tool_bar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu_close);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.TIMER_ON));

        initViews();
        alarmModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlarmModeDialog();
            }
        });

        repeatModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        // Only changes reach these fields, so saving without moving the picker uses the time read
        // from Calendar below.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                AddTimerActivity.this.minute = minute;
            }
        });

        // Works on the timers of LampManager.pendingLamps. Its timers list is what the duplicate
        // check on save scans.
        timerManager = new TimerManager(this, LampManager.pendingLamps);

        Calendar cal = Calendar.getInstance();
        // The hour of the day, 0–23, like the picker's hourOfDay.
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        // Monday is selected by default
        selectedDays.add(0);
        // Kept in step with selectedDays, so saving without opening the repeat dialog stores
        // "Monday/".
        repeatText = getString(R.string.Monday) + "/";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the Save action that onOptionsItemSelected tests for.
        menu.add(0, 0, 0, getString(R.string.Save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 0) {
            // Today's date with the chosen hour and minute, stored as epoch milliseconds. Seconds
            // and milliseconds keep their current values.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            int timerType = alarmMode + 1;
            // only one timer per type is allowed
            for(int i = 0; i < timerManager.timers.size(); i ++){
                // Example: choosing Alarm (index 2) gives type 3, and an existing timer of type 3
                // stops the save and keeps the screen open.
                if(timerType == timerManager.timers.get(i).getType()){
                    showDuplicateTipDialog();
                    return true;
                }
            }

            timerManager.createTimers(timerType, repeatText, cal.getTimeInMillis());
            setResult(RESULT_OK);
            finish();
        }
        else if(item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
