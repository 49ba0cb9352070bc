/*
 * Builds its view in code as one centred TextView showing the NoData string; there is no layout
 * file or state, so every instance looks the same.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * One of the home's readings (humidity, air, temperature...). No lamp here reports them yet, so
 * it says so.
 */
public class TemperatureFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Centre gravity puts the message in the middle of whatever space the container gives the
        // view.
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.NoData);
        return text;
    }
}
