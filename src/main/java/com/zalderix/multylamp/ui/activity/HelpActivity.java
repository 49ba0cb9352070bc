package com.zalderix.multylamp.ui.activity;

import com.zalderix.multylamp.core.GuideImages;

import java.util.List;

/**
 * The app's guide pages.
 */
public class HelpActivity extends GuideLmapConfigActivity {
    @Override
    protected List<String> imageUrls() {
        return GuideImages.getGuidePageUrls();
    }
}
