package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.fragment.ManageFragment;

/**
 * Lamp management: the rooms and their lamps, page by page. parentActivity is the screen that
 * opened it.
 */
public class DeviceManageActivity extends FragmentHostActivity {
    public static Activity parentActivity;

    @Override
    protected Fragment createFragment() {
        return new ManageFragment();
    }

    @Override
    protected String title() {
        return getString(R.string.DeviceList);
    }
}
