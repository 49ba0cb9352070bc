package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.GuideImages;

import java.util.List;

/**
 * The app's guide pages.
 */
public class HelpActivity extends GuideLmapConfigActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Help);
    }

    @Override
    protected List<String> imageUrls() {
        return GuideImages.getGuidePageUrls();
    }
}
