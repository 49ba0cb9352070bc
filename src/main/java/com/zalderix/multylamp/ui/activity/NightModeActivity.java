package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.PrefsUtil;

/**
 * Chooses the dark theme: set by the hour at each start ("nightMode_AutoSet"), or fixed by the
 * user ("nightMode"). The choice shows from the next screen on.
 */
public class NightModeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Switch auto = new Switch(this);
        auto.setText(R.string.NightModeAuto);
        auto.setChecked(PrefsUtil.getBoolean(this, "nightMode_AutoSet"));
        final Switch night = new Switch(this);
        night.setText(R.string.NightMode);
        night.setChecked(PrefsUtil.getBoolean(this, "nightMode"));
        night.setEnabled(!auto.isChecked());
        auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(NightModeActivity.this, "nightMode_AutoSet", isChecked);
                night.setEnabled(!isChecked);
            }
        });
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(NightModeActivity.this, "nightMode", isChecked);
                LampManager.nightMode = isChecked;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        layout.addView(auto);
        layout.addView(night);
        setContentView(layout);
    }
}
