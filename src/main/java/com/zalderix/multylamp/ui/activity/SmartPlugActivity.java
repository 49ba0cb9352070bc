/*
 * Shows the smart plug screen layout and nothing else; onCreate only sets the content view and
 * adds no behaviour or state.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

public class SmartPlugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug);
    }
}
