/*
 * Shows and controls a smart plug built from the shared pending lamp list. The first lamp's state
 * drives the labels, while each action is applied to every lamp in the list. onCreateView binds
 * the list, wires the three buttons and draws the first state. onClick then changes lamp fields,
 * sends one command per lamp through DataService and calls refreshState to redraw. The two timer
 * buttons first check the "Timer" permission, then open a time picker whose confirm sets and sends
 * a timer and whose cancel clears it.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.DialogUtil;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SmartPlugFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SmartPlugFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private TextView timerInfoView;
    private ImageView logoView;
    private TextView connectedView;
    private ImageView switchView;
    private ImageView timerOnView;
    private ImageView timerOffView;
    /**
     * Set in onCreateView to the LampManager.pendingLamps reference itself, so field changes made
     * here act on the same Lamp objects other holders of that list see; it must hold at least one
     * lamp before refreshState or onClick runs, since both read index 0.
     */
    private List<Lamp> lamps;


    public static SmartPlugFragment newInstance(String param1, String param2) {
        SmartPlugFragment smartPlugFragment = new SmartPlugFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        smartPlugFragment.setArguments(args);
        return smartPlugFragment;
    }

    public SmartPlugFragment() {
        // Required empty public constructor
    }

    /**
     * Redraws the power label, the logo and the timer text from the first lamp only, even when the
     * list holds several lamps.
     */
    private void refreshState() {
        Lamp lamp = lamps.get(0);
        if (lamp.isConnected()) {
            connectedView.setText(R.string.SmartPlugHasPower);
        } else {
            connectedView.setText(R.string.SmartPlugNoPower);
        }
        if (lamp.isOn()) {
            logoView.setImageResource(R.drawable.smartplug_logo_on);
        } else {
            logoView.setImageResource(R.drawable.smartplug_logo_off);
        }
        // The on-timer part starts with a space and the off-timer part with a newline, so an on
        // time of 07:05 and an off time of 22:30 give two lines; with only an off time the text
        // starts with the newline.
        String info = "";
        if (lamp.getTimerONTime() != null) {
            info += " " + getString(R.string.TimerOn) + "  " + lamp.getTimerONTime();
        }
        if (lamp.getTimerOFFTime() != null) {
            info += "\n " + getString(R.string.TimerOff) + " " + lamp.getTimerOFFTime();
        }

        // Both timer times null leaves info empty, and the view is removed from layout rather than
        // shown blank.
        if (!TextUtils.isEmpty(info)) {
            timerInfoView.setVisibility(View.VISIBLE);
            timerInfoView.setText(info);
        } else {
            timerInfoView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }


    private void initView(View view) {
        timerInfoView = view.findViewById(R.id.timerInfo);
        logoView = view.findViewById(R.id.logo);
        connectedView = view.findViewById(R.id.isConnected);
        switchView = view.findViewById(R.id.switch_);
        timerOnView = view.findViewById(R.id.timerOn);
        timerOffView = view.findViewById(R.id.timerOff);

        switchView.setOnClickListener(this);
        timerOnView.setOnClickListener(this);
        timerOffView.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_plag, container, false);
        lamps = LampManager.pendingLamps;
        // Must come before refreshState, which writes to the views that initView looks up.
        initView(view);
        refreshState();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the two timer cases set these; the other cases return before they are used.
        DialogInterface.OnCancelListener cancelListener = null;
        Dialog dlg = null;
        switch (v.getId()) {
            case R.id.switch_:
                // Every lamp is set to the opposite of the first lamp's state, so mixed states
                // become uniform: first on and second off makes both off.
                boolean isOn = lamps.get(0).isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(!isOn);
                    // Value 0x11 is sent after a lamp is turned on and 0x12 after it is turned
                    // off, with command 163 for each lamp.
                    DataService.getInstance().send(getActivity(), lamp.getMac(), 163,
                            lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);

                }
                refreshState();
                // Returns rather than breaks so the dialog code after the switch is skipped.
                return;

            case R.id.timerOn:
                // Without the "Timer" permission the permission dialog is shown instead and no
                // timer dialog opens.
                if(!PermissionUtils.hasPermission("Timer")){
                    PermissionUtils.showPermissionDialog(getActivity());
                    return;
                }
                dlg = DialogUtil.createTimePickerDialog(getActivity(), R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);

                            lamp.setTimerOnONOn(true);
                            // Pads single digits to two, so hour 7 and minute 5 give "07:05" while
                            // 13 and 30 give "13:30".
                            String hourText = hour > 9 ? "" + hour : "0" + hour;
                            String minuteText = minute > 9 ? "" + minute : "0" + minute;
                            lamp.setTimerONTime(hourText + ":" + minuteText);

                            // Encodes the chosen time per lamp with seconds fixed at 0; the three
                            // resulting parts are sent as the arguments of command 177.
                            int[] t = TimerFragment.encodeTimeParts(lamp, hour, minute, 0);
                            DataService.getInstance().send(getActivity(), lamp.getMac(), 177, lamp.getLampId(), t[0], t[1], t[2]);

                        }
                        refreshState();
                    }
                }, null);
                // Cancelling the picker clears the on-timer
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Lamp lamp : lamps) {
                            // Command 178 is sent with no time parts, then the local on-timer
                            // fields are cleared so refreshState drops that line.
                            DataService.getInstance().send(getActivity(), lamp.getMac(), 178, lamp.getLampId());
                            lamp.setTimerOnONOn(false);
                            lamp.setTimerONTime(null);
                        }
                        refreshState();
                    }
                };
                break;

            case R.id.timerOff:
                if(!PermissionUtils.hasPermission("Timer")){
                    PermissionUtils.showPermissionDialog(getActivity());
                    return;
                }
                dlg = DialogUtil.createTimePickerDialog(getActivity(), R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {

                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);

                            // Mirrors the on-timer branch but fills the off-timer fields and sends
                            // command 179.
                            lamp.setTimerOnOFFOn(true);
                            String hourText = hour > 9 ? "" + hour : "0" + hour;
                            String minuteText = minute > 9 ? "" + minute : "0" + minute;
                            lamp.setTimerOFFTime(hourText + ":" + minuteText);

                            int[] t = TimerFragment.encodeTimeParts(lamp, hour, minute, 0);
                            DataService.getInstance().send(getActivity(), lamp.getMac(), 179, lamp.getLampId(), t[0], t[1], t[2]);

                        }
                        refreshState();
                    }
                }, null);
                // Cancelling the picker clears the off-timer
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Lamp lamp : lamps) {
                            // Command 180 clears the off-timer on each lamp before its local
                            // off-timer fields are reset.
                            DataService.getInstance().send(getActivity(), lamp.getMac(), 180, lamp.getLampId());
                            lamp.setTimerOnOFFOn(false);
                            lamp.setTimerOFFTime(null);
                        }
                        refreshState();
                    }
                };
                break;

            default:
                // Returning here keeps dlg from being used while still null.
                return;
        }
        // Reached only from the two timer cases, each of which has set both dlg and its matching
        // cancel listener.
        dlg.setOnCancelListener(cancelListener);
        dlg.show();
    }
}
