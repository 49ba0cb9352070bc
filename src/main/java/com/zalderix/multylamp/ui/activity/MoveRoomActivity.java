package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.adapter.MoveRoomAdapter;
import com.zalderix.multylamp.ui.listener.ItemClickListener;

import org.xutils.ex.DbException;

import java.util.List;

/**
 * Moves the lamp given by "lampId" and "mac" into the room picked from the list.
 */
public class MoveRoomActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_config_way);
        setToolbarTitle(getString(R.string.ChooseRoom));
        final Lamp lamp = LampManager.findLamp(getIntent().getIntExtra("lampId", 0), getIntent().getStringExtra("mac"));
        try {
            final List<Room> rooms = DatabaseHolder.getInstance().getDatabase(this).findAll(Room.class);
            RecyclerView list = (RecyclerView) findViewById(R.id.recyclerView);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(new MoveRoomAdapter(rooms, new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    lamp.setRoomId(rooms.get(position).getId());
                    MoveGroupActivity.saveAndSend(MoveRoomActivity.this, lamp);
                }
            }));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
