/*
 * Controls brightness and white balance for the lamps in the shared LampManager.pendingLamps list.
 * A circular bar sets brightness on a 0–200 scale and shows it as a percentage. A linear bar
 * splits a 0–255 value between two white channels, an icon turns every lamp on at full brightness,
 * and a menu item toggles power. Each control updates the Lamp objects first and then sends one
 * DataService command per lamp, while the displayed values are read back from the first lamp only.
 * onCreateView binds the views and creates the timer that setUserVisibleHint later uses to rebuild
 * the options menu each second.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DoubleColorFragment extends Fragment {

    private final String logTag = DoubleColorFragment.class.getSimpleName();

    /**
     * Same list object as LampManager.pendingLamps, not a copy, so edits made here are seen by any
     * other code holding that list; every method reads lamps.get(0), so the list must not be
     * empty.
     */
    List<Lamp> lamps;
    private CircularSeekBar circularSeekBar;
    private SeekBar lightnessSeekBar;
    private TextView warmWhiteText;
    private TextView coolWhiteText;
    private RelativeLayout seekBarLayout;
    private ImageView seekBarBackground;
    private ImageButton leftButton;
    private ImageButton rightButton;
    /**
     * Static, so the value outlives this fragment instance; it is only read here, as the last
     * argument of the all-on command.
     */
    private static int savedWhiteLevel = 50;
    private ImageView allOnIcon;
    private TextView progressText;
    /**
     * Static brightness on the 0–200 scale, written by the all-on icon and the circular bar and
     * copied into every lamp before a power toggle.
     */
    private static int savedLightness = 50;
    /**
     * Holds the latest periodic task so it can be cancelled when the page is hidden.
     */
    private TimerTask refreshTask;
    private Timer refreshTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyApplication app = (MyApplication)getActivity().getApplication();
        lamps = LampManager.pendingLamps;
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_doublecolor, container, false);
        circularSeekBar = rootView.findViewById(R.id.doubleColorView);
        progressText = rootView.findViewById(R.id.progressText);
        allOnIcon = rootView.findViewById(R.id.imageView6);
        allOnIcon.setVisibility(View.VISIBLE);
        // Turns each lamp on in white mode at brightness 200 (100%), sends command 165 per lamp,
        // then redraws both bars from the first lamp.
        allOnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasMusicLamp = false;
                for(int i=0;i<lamps.size();i++){
                    Lamp lamp = lamps.get(i);
                    lamp.setOn(true);
                    lamp.setState(Lamp.STATE_WHITE);
                    lamp.setLightness_d(200);
                    savedLightness = lamp.getLightness_d();
                    DataService.getInstance().send(getActivity(),lamp.getMac(),165,lamp.getLampId(),savedWhiteLevel);
                    if(lamp.isHasMusic()){
                        hasMusicLamp = true;
                    }
                }
                refreshControls();
                // Music-capable lamps trigger an explanatory dialog; when only one lamp is
                // selected, the percentage label is then overwritten with the text 120.
                if(hasMusicLamp){
                    MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setType(1);
                    dialog.setMessage(getString(R.string.MusicImproveAlert));
                    dialog.show();
                    if(LampManager.pendingLamps.size() == 1) progressText.setText("120");
                }
            }
        });
        initView(rootView);

        // Max 200 matches the lightness_d scale, so bar progress maps directly to a lamp value.
        circularSeekBar.setMax(200);
        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            // Commands go out only when the finger lifts, not on each progress change, so one drag
            // sends a single value per lamp.
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                applyBarProgress(seekBar);
            }
        });
        // Clamps the first lamp's stored value into 0..200 before it is shown; for example 250
        // becomes 200 and the label reads 100.
        if(lamps.get(0).getLightness_d() < 0){
            lamps.get(0).setLightness_d(0);
        }else if(lamps.get(0).getLightness_d() > 200){
            lamps.get(0).setLightness_d(200);
        }
        circularSeekBar.setProgress(lamps.get(0).getLightness_d());
        // Integer percentage: a stored 150 gives 150*100/200 = 75.
        progressText.setText(""+(int)(lamps.get(0).getLightness_d()*100/200));

        initSeekBar(rootView);


        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);
        // Both arrows cast the host to ControlActivity, so this fragment works only inside that
        // activity.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ControlActivity)getActivity()).showPage(1);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ControlActivity)getActivity()).showPage(3);
            }
        });
        // While this stays null, visibility changes schedule nothing.
        refreshTimer = new Timer();
        return rootView;
    }

    /**
     * Raises the released bar to at least 5% of max, snaps anything above max-1 to max, then
     * writes the value to every lamp in white mode and sends command 167 per lamp. With max 200, a
     * release at 4 is raised to 10 and a release at 199.5 becomes 200. The label and
     * savedLightness follow the final value.
     */
    private void applyBarProgress( CircularSeekBar seekBar) {
        // keep at least 5% brightness
        if(seekBar.getProgress() < seekBar.getMax() * 5.F/100){
            seekBar.setProgress(seekBar.getMax() * 5.F / 100);
        }
        int progress = 0;
        // The int cast truncates, so a float progress of 150.7 is sent as 150.
        progress = (int)(seekBar.getProgress() > seekBar.getMax()-1 ? seekBar.getMax(): seekBar.getProgress());
        for(int i=0;i<lamps.size();i++){
            Lamp l = lamps.get(i);
            l.setLightness_d(progress);
            l.setState(Lamp.STATE_WHITE);
            DataService.getInstance().send(getActivity(),l.getMac(),167,l.getLampId(),progress);
        }
        progressText.setText(""+(int)(progress * 100 / 200));
        savedLightness = progress;
    }

    /**
     * Copies savedLightness into each lamp, sets power, and sends command 163 with 17 when on or
     * 18 when off. Lamps that end up on also get command 167 with their brightness, using 200 when
     * the stored value is 0. The bar and label then show the first lamp, and the menu is rebuilt
     * so the switch icon matches.
     */
    private void applyPowerState(boolean state){
        for(int i=0;i<lamps.size();i++){
            Lamp l = lamps.get(i);
            l.setLightness_d((int) savedLightness);
            l.setState(Lamp.STATE_WHITE);
            l.setOn(state);
            DataService.getInstance().send(getActivity(),l.getMac(),163,l.getLampId(),l.isOn() ? 17 : 18);
            if(l.isOn()){
                if(l.getLightness_d() == 0){
                    l.setLightness_d(200);
                }
                DataService.getInstance().send(getActivity(),l.getMac(),167,l.getLampId(),l.getLightness_d());
            }
        }
        Lamp lamp = lamps.get(0);
        circularSeekBar.setProgress(lamp.getLightness_d());
        progressText.setText(""+((int)(lamp.getLightness_d()*100/200)));
        // getActivity() is null once the fragment is detached, and the menu refresh is skipped in
        // that case.
        if(getActivity() != null) {
            try {
                getActivity().invalidateOptionsMenu();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the white-balance bar to its midpoint 127 and redraws brightness from the first lamp;
     * it sends no command.
     */
    private void refreshControls() {
                lightnessSeekBar.setProgress(127);
                circularSeekBar.setProgress(lamps.get(0).getLightness_d());
                getActivity().invalidateOptionsMenu();
        progressText.setText(""+(int)(lamps.get(0).getLightness_d()*100/200));
    }

    /**
     * Range 0..255 with 127 as the midpoint; the bar, its two labels, background and layout are
     * all hidden when the first lamp's type is 147 or 144.
     */
    private void initSeekBar(View rootView) {
        lightnessSeekBar = rootView.findViewById(R.id.seekBar_lightness_d);
        lightnessSeekBar.setMax(255);
        lightnessSeekBar.setProgress(127);
        Log.d(logTag,"lamp.type:0x"+Integer.toHexString(lamps.get(0).getType()));
        if(lamps.get(0).getType() == 147 || lamps.get(0).getType() == 144){
            lightnessSeekBar.setVisibility(View.GONE);
            warmWhiteText.setVisibility(View.GONE);
            coolWhiteText.setVisibility(View.GONE);
            seekBarBackground.setVisibility(View.GONE);
            seekBarLayout.setVisibility(View.GONE);
        }
        lightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("","onProgressChanged");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // On release, each lamp gets command 161 with the complementary pair 255-p and p, so
            // progress 200 sends 55 and 200; the lamp's mode id is reset to 0 and p is stored as
            // its white value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(int i=0;i<lamps.size();i++){
                    Lamp lamp = lamps.get(i);
                    DataService.getInstance().send(getActivity(),lamp.getMac(),161,lamp.getLampId(),255-seekBar.getProgress(),seekBar.getProgress());
                    lamp.setModeId(0);
                    lamp.setWhite(seekBar.getProgress());
                    lamp.setState(Lamp.STATE_WHITE);
                }
            }
        });

    }

    /**
     * Binds only the views that initSeekBar may hide, so it has to run before initSeekBar.
     */
    private void initView(View rootView) {
        warmWhiteText = rootView.findViewById(R.id.text_warmWhite);
        coolWhiteText = rootView.findViewById(R.id.text_coolWhite);
        seekBarBackground = rootView.findViewById(R.id.bg_seekBar);
        seekBarLayout = rootView.findViewById(R.id.seekBarLayout);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The icon reflects the first selected lamp's power state; item id 200 is matched again in
        // onOptionsItemSelected.
        Lamp lamp = LampManager.pendingLamps.get(0);
        menu.add(0,200,200,"").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 200){
            // The new state is the opposite of lamp 0's, and applyPowerState applies it to every
            // lamp, so a mixed selection all ends up in that one state.
            applyPowerState(!LampManager.pendingLamps.get(0).isOn());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Resyncs from the first lamp on becoming visible, so values changed elsewhere in the
        // shared list are shown.
        if(isVisibleToUser){
            Lamp lamp = lamps.get(0);
            circularSeekBar.setProgress(lamp.getLightness_d());
            progressText.setText("" + (int) (lamp.getLightness_d() * 100 / 200));
        }

        if(isVisibleToUser){
            if(refreshTimer != null) {
                // Runs immediately and then every 1000 ms, rebuilding the host's options menu on
                // the UI thread so the power icon follows the first lamp's state.
                refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getActivity().invalidateOptionsMenu();
                                }catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                };
                refreshTimer.schedule(refreshTask, 0, 1000);
            }
        }else{
            // Hiding cancels only the latest task; the Timer itself is kept for the next time the
            // page is shown.
            if(refreshTimer != null && refreshTask != null){
                refreshTask.cancel();
            }
        }
    }
}
