/*
 * Controls the brightness of the lamps in LampManager.pendingLamps with a circular seek bar
 * running from 0 to 200. It sends a value only when the user lets go of the bar, after raising
 * anything at or below 2 up to 2. A toolbar switch toggles power for every lamp, and the menu and
 * view both read the first lamp, so the list must not be empty.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class SingleColorFragment.
 */
public class SingleColorFragment extends Fragment {
	/**
	 * The seek bar.
	 */
	private CircularSeekBar seekBar;
	/**
	 * The lamp list.
	 */
	private List<Lamp> lamps = new ArrayList<>();

	/**
	 * invalidateOptionsMenu in onOptionsItemSelected re-runs this method, so the icon follows the
	 * first lamp's new state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Throws if pendingLamps is empty.
		Lamp lamp = LampManager.pendingLamps.get(0);
		menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This shares the list object rather than copying it, so updated lightness values are
		// visible to other users of pendingLamps.
		lamps = LampManager.pendingLamps;
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_control_s, container, false);
		final TextView progressText = (TextView) rootView.findViewById(R.id.progressText);
		
		seekBar = (CircularSeekBar) rootView.findViewById(R.id.seek_bar);
		seekBar.setMax(200.0f);
		seekBar.setProgress(lamps.get(0).getLightness());
		// The int cast comes before the division. For example, progress 151.6 becomes 151, and
		// 151*100/200 gives "75%".
		progressText.setText(((int) seekBar.getProgress()) * 100 / 200 + "%");
		
		seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar,
					float progress, boolean fromUser) {
				Log.d("Main", String.format("Progress changed to %.2f, fromUser %s", progress, fromUser));
			}

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				Log.d("Main", "onStopTrackingTouch");
				// The floor of 2 applies before the loop, so the lamps get what the bar shows.
				if (seekBar.getProgress() <= 2.0f) {
					seekBar.setProgress(2.0f);
				}
				for (int i = 0; i < lamps.size(); i++) {
					Lamp lamp = lamps.get(i);
					// Each lamp receives the same truncated int. Its cached lightness is updated
					// to match, so the bar starts there next time.
					DataService.getInstance().send(getActivity(), lamp.getMac(), 162, lamp.getLampId(), (int)seekBar.getProgress()); 
					lamp.setLightness((int)seekBar.getProgress());
				}
				progressText.setText(((int) seekBar.getProgress()) * 100 / 200 + "%");
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				Log.d("Main", "onStartTrackingTouch");
			}
		});
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 200 matches the item id added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 200:
			List<Lamp> lamps = LampManager.pendingLamps;
			// The new state is the inverse of the first lamp's state, so a mixed group ends up
			// uniform. Example: first lamp on and second lamp off leaves both off.
			boolean on = lamps.get(0).isOn();
			for (int i = 0; i < lamps.size(); i++) {
				Lamp lamp = lamps.get(i);
				lamp.setOn(!on);
				// Sends 17 when the lamp is now on and 18 when it is off.
				DataService.getInstance().send(getActivity(), lamp.getMac(), 163, lamp.getLampId(), lamp.isOn() ? 17 : 18); 
			}
			// Rebuilds the menu so the switch icon reflects the new state.
			getActivity().invalidateOptionsMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
