/*
 * Shows one button that opens ChooseLampActivity for a result. When that activity returns
 * RESULT_OK, this activity reads ChooseLampActivity's static lamps list. It then sends each lamp
 * in that list through DataService.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

/**
 * Pairs lamps with the home center's remote controller: the lamps picked in ChooseLampActivity
 * are told to follow it (command 0x51).
 */
public class RemoteControllerSimpleActivity extends BaseActivity {
    private static final int CHOOSE_LAMPS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button choose = new Button(this);
        choose.setText(R.string.SetRemoteController);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is static and outlives this screen, so it is emptied before each
                // launch. Otherwise lamps picked on an earlier visit would be sent again.
                ChooseLampActivity.lamps.clear();
                startActivityForResult(new Intent(RemoteControllerSimpleActivity.this, ChooseLampActivity.class), CHOOSE_LAMPS);
            }
        });
        setContentView(choose);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick sends nothing, even if lamps were checked in the list before leaving.
        if (requestCode == CHOOSE_LAMPS && resultCode == RESULT_OK) {
            for (Lamp lamp : ChooseLampActivity.lamps) {
                // Sends once per lamp, addressed by the lamp's mac, with its lamp id as the value.
                // Two lamps sharing a mac get two sends.
                DataService.getInstance().send(this, lamp.getMac(), 0x51, lamp.getLampId());
            }
        }
    }
}
