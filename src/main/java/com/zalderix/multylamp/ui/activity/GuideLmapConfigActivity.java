package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.support.v7.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.GuideImages;

import java.util.Collections;
import java.util.List;

/**
 * The pictures that show how to ready a lamp for setup, in the phone's language.
 */
public class GuideLmapConfigActivity extends BaseActivity {
    protected List<String> imageUrls() {
        return Collections.singletonList(GuideImages.getSmartConfigGuideUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        for (String url : imageUrls()) {
            ImageView page = new ImageView(this);
            page.setAdjustViewBounds(true);
            Glide.with(this).load(url).into(page);
            pages.addView(page);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        // A toolbar above the pages shows the screen's title.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        screen.addView(toolbar);
        screen.addView(scroll);
        setContentView(screen);
        setSupportActionBar(toolbar);
        setTitle(R.string.ConfigLamp);
    }
}
