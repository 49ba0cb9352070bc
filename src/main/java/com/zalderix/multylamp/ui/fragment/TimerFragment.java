/*
 * Lists the timers of LampManager.pendingLamps and opens AddTimerActivity to add one; when that
 * screen returns OK, the timers are reloaded and the list is redrawn. The static encodeTimeParts
 * turns a clock time into the three-byte countdown that the timers use.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.AddTimerActivity;
import com.zalderix.multylamp.ui.adapter.TimerAdapter;
import com.zalderix.multylamp.ui.firmware.TimerManager;

import java.util.Calendar;

/**
 * The timers of the lamps in LampManager.pendingLamps: the list, and the button that adds one.
 */
public class TimerFragment extends Fragment {
    private final int addTimerRequest = 1;
    private TimerManager timerManager;
    private TimerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        // The manager is built here, not when the fragment is constructed, so onActivityResult
        // depends on onCreateView having run. The adapter reads this same manager, which is why
        // reloading it and notifying the adapter is enough to refresh the list.
        timerManager = new TimerManager(getActivity(), LampManager.pendingLamps);
        adapter = new TimerAdapter(getActivity(), timerManager);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), AddTimerActivity.class), addTimerRequest);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add, or any other request code, leaves the list as it was.
        if (requestCode == addTimerRequest && resultCode == Activity.RESULT_OK) {
            timerManager.loadTimers();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The time from now until the next hour:minute:second as the lamps' three timer bytes: the
     * seconds as hour*65536 + min*256 + sec, the form LampManager.formatTimeOfDay reads back.
     */
    public static int[] encodeTimeParts(Lamp lamp, int hour, int minute, int second) {
        Calendar now = Calendar.getInstance();
        // The clone keeps now's milliseconds, so the difference below is a whole number of
        // seconds.
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, second);
        // A time equal to or earlier than now is taken as tomorrow's: at 10:00:00 a target of
        // 09:00:00 gives 82800 seconds, and a target of exactly now gives 86400.
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        int seconds = (int) ((at.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        // The seconds count is split big-endian into three bytes: 5400 seconds (now 10:00:00,
        // target 11:30:00) is 0x001518, giving {0, 21, 24}.
        return new int[]{(seconds >> 16) & 0xff, (seconds >> 8) & 0xff, seconds & 0xff};
    }
}
