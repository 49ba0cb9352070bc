package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * Shown once after an install or update; Start leads back through SplashActivity, which then
 * prepares the data.
 */
public class FirstStartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstStartActivity.this, SplashActivity.class));
                finish();
            }
        });
    }
}
