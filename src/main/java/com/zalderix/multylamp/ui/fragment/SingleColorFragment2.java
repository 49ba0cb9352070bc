/*
 * Sets the white brightness of the pending lamps from a DoubleColorView with a maximum of 200.
 * Each value change goes through sendBrightness, which sends at most once per 200 ms and schedules
 * lateSend so the last value of a drag is still sent. A logo image toggles power for the first
 * lamp only, while the toolbar switch toggles all lamps. Both read pendingLamps.get(0), so the
 * list must not be empty.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.listener.OnValueChangedListener;
import com.zalderix.multylamp.ui.widget.DoubleColorView;

import java.util.List;

/**
 * The Class SingleColorFragment2.
 */
public class SingleColorFragment2 extends Fragment {
	/**
	 * The lamp list.
	 */
	List<Lamp> lamps;
	/**
	 * The progress text.
	 */
	private TextView progressText;
	/**
	 * The color view.
	 */
	private DoubleColorView colorView;
	/**
	 * The last change time.
	 */
	private long lastChangeTime;

	/**
	 * Send brightness.
	 *
	 * @param v the v
	 */
	/** Sends the value that came too soon after the last one, once the 200 ms are up. */
	private final Runnable lateSend = new Runnable() {
		// Reads colorView when it runs, so it sends the newest position rather than the one that
		// scheduled it.
		@Override
		public void run() {
			sendBrightness(colorView);
		}
	};

	/**
	 * Example: after a send at t=1000, a change at t=1120 gives a wait of 80 and posts lateSend. A
	 * change at t=1150 replaces that post with one of 50 ms, so only one delayed send is pending.
	 * That post sends once the wait is no longer positive.
	 */
	private void sendBrightness(DoubleColorView v) {
		// A change arriving less than 200 ms after the last accepted one waits out the rest of the
		// 200 ms, so the final position of a drag is still sent.
		long wait = 200 - (System.currentTimeMillis() - lastChangeTime);
		if (wait > 0) {
			// Removing the previous post first keeps at most one delayed send queued.
			v.removeCallbacks(lateSend);
			v.postDelayed(lateSend, wait);
			return;
		}
		// lastChangeTime starts at 0, so the first change is sent immediately.
		lastChangeTime = System.currentTimeMillis();
		
		// Floor of 5% of the maximum: with a maximum of 200 that is 200*5/100 = 10, so a progress
		// of 4 is raised to 10.
		if (v.getProgress() < v.getProgressMax() * 5 / 100) {
			v.setProgress(v.getProgressMax() * 5 / 100);
		}
		
		int p = 0;
		// Any progress at or above the maximum is sent as exactly the maximum.
		if (v.getProgress() > v.getProgressMax() - 1) {
			p = v.getProgressMax();
        } else {
        	p = v.getProgress();
        }
		
		for (int i = 0; i < lamps.size(); i++) {
			Lamp lamp = lamps.get(i);
			lamp.setLightness_d(p);
			// Each lamp is marked as being in the white state as well as getting the new value.
			lamp.setState(Lamp.STATE_WHITE);
			DataService.getInstance().send(getActivity(), lamp.getMac(), 167, lamp.getLampId(), p); 
		}
		// Shows a plain percentage with no sign, for example p = 150 gives "75".
		progressText.setText(p * 100 / 200 + "");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// invalidateOptionsMenu calls from the image and from the menu item re-run this, so the
		// icon tracks the first lamp.
		Lamp lamp = LampManager.pendingLamps.get(0);
		menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		lamps = LampManager.pendingLamps;
		// Throws if pendingLamps is empty; this lamp drives the image, the power toggle and the
		// initial position.
		final Lamp lamp = lamps.get(0);

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_singlecolor2, container, false);

		colorView = (DoubleColorView) rootView.findViewById(R.id.doubleColorView);
		progressText = (TextView) rootView.findViewById(R.id.progressText);
		final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView6);
		imageView.setImageResource(lamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles only the first lamp, unlike the toolbar switch, which sets every lamp.
				lamp.setOn(!lamp.isOn());
				imageView.setImageResource(lamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
				DataService.getInstance().send(getActivity(), lamp.getMac(), 163, lamp.getLampId(),
						lamp.isOn() ? 17 : 18);
				getActivity().invalidateOptionsMenu();
			}
		});
		// The maximum is set before the initial progress, so the 5% floor in sendBrightness works
		// out to 10.
		colorView.setProgressMax(200);
		colorView.setOnValueChangedListener(new OnValueChangedListener() {
			@Override
			public void onValueChanged(int v) {
				sendBrightness(colorView);
			}
		});
		colorView.setProgress(lamp.getLightness());
		// The initial label comes from the stored lightness, using the same percentage formula as
		// sendBrightness.
		progressText.setText(lamp.getLightness() * 100 / 200 + "");
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 200:
			List<Lamp> lamps = LampManager.pendingLamps;
			// All lamps are set to the inverse of the first lamp's state, giving a uniform group.
			boolean on = lamps.get(0).isOn();
			for (int i = 0; i < lamps.size(); i++) {
				Lamp lamp = lamps.get(i);
				lamp.setOn(!on);
				DataService.getInstance().send(getActivity(), lamp.getMac(), 163, lamp.getLampId(),
						lamp.isOn() ? 17 : 18);
			}
			getActivity().invalidateOptionsMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
