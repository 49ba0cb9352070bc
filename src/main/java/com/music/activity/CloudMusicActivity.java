/*
 * Hosts CloudMusicFragment in the shared fragment-host screen and gives it the CloudMusic title.
 */
package com.music.activity;

import android.support.v4.app.Fragment;

import com.music.fragment.CloudMusicFragment;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.FragmentHostActivity;

/**
 * The online music sites.
 */
public class CloudMusicActivity extends FragmentHostActivity {
    @Override
    protected Fragment createFragment() {
        return new CloudMusicFragment();
    }

    @Override
    protected String title() {
        return getString(R.string.CloudMusic);
    }
}
