/*
 * Shows the result of lamp configuration; OK moves every lamp in room -1 to room 0 and opens
 * ConfigLampActivity in place of this screen.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

public class CheckConfigResultActivity extends BaseActivity implements View.OnClickListener {
    private TextView okButton;

    /**
     * Despite its name, this only wires the OK button to this activity's click handler.
     */
    private void createIntentFilter() {
        okButton = (TextView) findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOK) {
            // Each lamp LampManager returns for room -1 is changed in place through setRoomId.
            for (Lamp lamp : LampManager.getLampsByRoom(-1)) {//更新灯具状态
                lamp.setRoomId(0);
            }
            // The lamps now in room 0 are named and placed next.
            startActivity(new Intent(this, ConfigLampActivity.class));
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_config_result);
        createIntentFilter();
    }


}
