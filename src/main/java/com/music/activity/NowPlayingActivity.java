/*
 * Full-screen host for NowPlayingFragment, in a layout that has no toolbar of its own.
 */
package com.music.activity;

import android.os.Bundle;

import com.music.fragment.NowPlayingFragment;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.BaseActivity;

/**
 * The song that plays now, full screen; NowPlayingFragment brings its own toolbar.
 */
public class NowPlayingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // After recreation the fragment manager restores the old fragment, so a new one is added
        // only on first creation, or two would stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, new NowPlayingFragment()).commit();
        }
    }
}
