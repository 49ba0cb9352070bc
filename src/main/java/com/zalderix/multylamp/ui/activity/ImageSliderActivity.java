/*
 * Sends colors picked from a sliding image panel to every lamp in LampManager's pending list.
 * onCreate registers this activity as the panel's color listener and starts the panel's cycle
 * after a 1200 ms delay through the handler. From then on, each color the panel reports becomes
 * one send per lamp, and each lamp's local state is updated to match.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.ImageSlidePanel;

import java.util.List;

public class ImageSliderActivity extends BaseActivity implements ImageSlidePanel.OnColorChangedListener {
    private ImageSlidePanel slidePanel;
    /**
     * This is the same list object as LampManager.pendingLamps, assigned in onCreate. The color
     * callback iterates it, so it must be set before the panel can report a color.
     */
    private List<Lamp> lamps;
    private Handler handler;

    @Override
    public void onColorTempReceived(int r, int g, int b) {
        // An all-zero color is dropped, so black never reaches the lamps and their local state
        // stays untouched.
        if (r == 0 && g == 0 && b == 0) {
            return;
        }
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            // Each lamp gets its own send, addressed by its MAC and lamp id. Right after the send,
            // the local Lamp object is set to mode 0 and on.
            DataService.getInstance().send(this, lamp.getMac(), 0xa1, lamp.getLampId(), r, g, b);
            lamp.setModeId(0);
            lamp.setOn(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);
        lamps = LampManager.pendingLamps;
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Color In Image");
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        slidePanel = (ImageSlidePanel) findViewById(R.id.image_slide_panel);
        slidePanel.setOnGetColorListener(this);
        // A Handler built with no looper binds to the current thread's looper, here the main
        // thread, so startCycle runs on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                slidePanel.startCycle();
            }
        };
        // The runnable only sends message 1, and handleMessage ignores the message content. The
        // net effect is that startCycle runs 1200 ms after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 1200);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
