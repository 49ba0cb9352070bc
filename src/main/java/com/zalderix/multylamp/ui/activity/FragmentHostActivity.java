package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * A screen with a toolbar that shows one fragment.
 */
public abstract class FragmentHostActivity extends BaseActivity {
    protected abstract Fragment createFragment();

    protected abstract String title();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        setToolbarTitle(title());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, createFragment()).commit();
        }
    }
}
