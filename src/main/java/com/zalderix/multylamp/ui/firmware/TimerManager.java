/*
 * Manages scheduled on/off timers for a group of lamps, stored in the xUtils database as Timer2
 * rows and pushed to lamps as a 0xd3 command. The first lamp's timers stand for the whole group:
 * loadTimers reads only that lamp's rows into the public timers list, and setTimerOn takes indexes
 * into that list as positions. createTimers writes one row per lamp but does not refresh timers,
 * so callers must reload before using new positions. deleteTimer reloads by itself.
 */
package com.zalderix.multylamp.ui.firmware;

import android.content.Context;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Timer2;
import com.zalderix.multylamp.service.DataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * 定时管理器
 */
public class TimerManager {
    public List<Timer2> timers;
    private final DbManager dbManager;
    private Context context;

    private List<Lamp> lamps;

    /**
     * lamps must hold at least one lamp. loadTimers runs here and reads lamps.get(0), so an empty
     * list throws IndexOutOfBoundsException, not DbException.
     */
    public TimerManager(Context context, List<Lamp> lamps) {
        this.context = context;
        this.lamps = lamps;
        dbManager = DatabaseHolder.getInstance().getDatabase(context);
        loadTimers();
    }

    public void loadTimers() {
        List<Timer2> list = new ArrayList<Timer2>();
        try {
            List<Timer2> timers = dbManager.selector(Timer2.class).where("lampIntName", "=", lamps.get(0).getIntName()).findAll();
            if (timers != null && timers.size() > 0) {
                list.clear();
                list.addAll(timers);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // After a DbException or when no rows are found, timers is an empty list rather than null.
        this.timers = list;
    }

    public void createTimers(int type, String whichDay, long time) {
        List<Timer2> timers = new ArrayList<Timer2>();
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            Timer2 timer = new Timer2();
            timer.setLampIntName(lamp.getIntName());
            timer.setOn(false);
            timer.setTriggerTime(time);
            timer.setType(type);
            timer.setWhichDay(whichDay);
            timers.add(timer);
        }
        try {
            // saveBindingId inserts every row and writes each generated id back onto its Timer2
            // object.
            dbManager.saveBindingId(timers);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * position indexes the list from the last loadTimers. The new state is saved before the
     * command is sent, and the command goes to LampManager.pendingLamps, not to the lamps this
     * manager was built with.
     */
    public void setTimerOn(int position, boolean isOn) {
        Timer2 timer = timers.get(position);
        timer.setOn(isOn);
        try {
            dbManager.saveOrUpdate(timer);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The hour of the day, 0 to 23, so 14:30 sends hour 14, minute 30.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timer.getTriggerTime());
        // 每个星期几占一位，周一为最低位
        byte[] d = new byte[7];
        // Days are matched by substring against the localized names from resources, so whichDay
        // must use the current locale's strings.
        if (timer.getWhichDay().contains(context.getString(R.string.Monday)))
            d[0] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Tuesday)))
            d[1] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Wednesday)))
            d[2] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Thursday)))
            d[3] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Friday)))
            d[4] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Saturday)))
            d[5] = 1;
        if (timer.getWhichDay().contains(context.getString(R.string.Sunday)))
            d[6] = 1;
        // Example: Monday and Wednesday set bits 0 and 2, giving 5; all seven days give 127.
        byte day = (byte) (d[0] | d[1] << 1 | d[2] << 2 | d[3] << 3 | d[4] << 4 | d[5] << 5 | d[6] << 6);
        List<Lamp> pendingLamps = LampManager.pendingLamps;
        // 对选定的灯进行操作
        for (int i = 0; i < pendingLamps.size(); i++) {
            Lamp lamp = pendingLamps.get(i);
            if (isOn) {
                // Hour and minute come from the trigger time in the default time zone, and the
                // date part is dropped.
                DataService.getInstance().send(context, lamp.getMac(), 0xd3, lamp.getLampId(), timer.getType(), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), 0, day);
            } else {
                // Turning a timer off sends the same type with zero hour, minute and day mask.
                DataService.getInstance().send(context, lamp.getMac(), 0xd3, lamp.getLampId(), timer.getType(), 0, 0, 0, 0);
            }
        }
    }

    public void deleteTimer(Timer2 timer) {
        try {
            dbManager.delete(timer);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Reloading renumbers the list, so earlier positions may now point to different timers.
        loadTimers();
    }
}
