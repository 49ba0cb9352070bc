/*
 * Gives FragmentHostActivity a new SceneFragment as its content and the Scene string resource as
 * its title.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.v4.app.Fragment;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.fragment.SceneFragment;

/**
 * The scenes of the rooms.
 */
public class SceneActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new SceneFragment();
    }

    @Override
    protected String title() {
        return getString(R.string.Scene);
    }
}
