package com.zalderix.multylamp.ui.fragment;

import com.zalderix.multylamp.entity.Lamp;

import java.util.Calendar;

public class TimerFragment {
    /**
     * The time from now until the next hour:minute:second as the lamps' three timer bytes: the
     * seconds as hour*65536 + min*256 + sec, the form LampManager.formatTimeOfDay reads back.
     */
    public static int[] encodeTimeParts(Lamp lamp, int hour, int minute, int second) {
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, second);
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        int seconds = (int) ((at.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        return new int[]{(seconds >> 16) & 0xff, (seconds >> 8) & 0xff, seconds & 0xff};
    }
}
