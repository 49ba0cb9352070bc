package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import org.xutils.ex.DbException;

/**
 * Puts the lamp given by "lampId" and "mac" into the outer group picked from the list (1..5).
 */
public class MoveGroupActivity extends BaseActivity {

    /** Stores the lamp's new place, tells the lamp, and closes with RESULT_OK. */
    static void saveAndSend(BaseActivity activity, Lamp lamp) {
        try {
            DatabaseHolder.getInstance().getDatabase(activity).saveOrUpdate(lamp);
        } catch (DbException e) {
            e.printStackTrace();
        }
        DataService.getInstance().sendSaveLampInfoCommand(activity, lamp);
        activity.setResult(RESULT_OK);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_wifi);
        setTitle(R.string.ChooseGroup);
        final Lamp lamp = LampManager.findLamp(getIntent().getIntExtra("lampId", 0), getIntent().getStringExtra("mac"));
        final String[] groups = new String[5];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = LampManager.buildOuterGroup(this, lamp.getRoomId(), i + 1).getName();
        }
        ListView list = (ListView) findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groups));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lamp.setOuterGroupId(position + 1);
                lamp.setOuterGroupName(groups[position]);
                saveAndSend(MoveGroupActivity.this, lamp);
            }
        });
    }
}
