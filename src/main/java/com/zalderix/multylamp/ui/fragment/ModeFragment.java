/*
 * Shows a grid of eight preset lighting modes and sends the tapped one to every lamp in
 * LampManager.pendingLamps. A tap at grid position p sends command 0xA5 with value p + 11, so the
 * first cell sends 11 and the eighth sends 18, and it marks each lamp as on. The options menu
 * holds a single on/off item that switches all lamps to the opposite of the first lamp's state.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import java.util.List;

public class ModeFragment extends Fragment {

    private GridView gridView;

    private void initView(View view){
        gridView = (GridView) view.findViewById(R.id.gridView_mode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //按第一盏灯的开关状态显示On或Off图标
        Lamp firstLamp = LampManager.pendingLamps.get(0);
        // Id 200 is the item matched in onOptionsItemSelected.
        menu.add(0, 200, 200, "")
                .setIcon((firstLamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_mode_d, container, false);

        initView(view);

        ModeAdapter adapter = new ModeAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<Lamp> lamps = LampManager.pendingLamps;
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    // The mode value is the grid position offset by 11, so the order of the
                    // adapter's images decides which mode each cell sends.
                    DataService.getInstance().send(getActivity(), lamp.getMac(), 0xA5,lamp.getLampId(), position + 11);
                    lamp.setOn(true);
                    // The menu is invalidated so the switch icon shows the new on state; this call
                    // runs once per lamp in the loop.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 200) {
            List<Lamp> lamps = LampManager.pendingLamps;
            // The new state for every lamp is the opposite of the first lamp's state; 0x11 is sent
            // when a lamp ends up on and 0x12 when it ends up off, and no mode is set here.
            boolean isOnFlag = lamps.get(0).isOn();

            for (int i = 0; i < lamps.size(); i++) {
                Lamp lamp = lamps.get(i);
                lamp.setOn(!isOnFlag);
                DataService.getInstance().send(getActivity(), lamp.getMac(), 0xA3, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);
            }
            getActivity().invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * An inner class because the label array calls the fragment's getString when the adapter is
     * built, so it must be created while the fragment is attached.
     */
    class ModeAdapter extends BaseAdapter {
        private int[] imageIds = new int[]{
                R.drawable.mode_d_1, R.drawable.mode_d_2,
                R.drawable.mode_d_3, R.drawable.mode_d_4,
                R.drawable.mode_d_5, R.drawable.mode_d_6, R.drawable.mode_d_7,
                R.drawable.mode_d_8};

        /**
         * Must stay the same length as imageIds, since getView indexes both with the same position
         * and getCount uses imageIds.
         */
        private String[] labels = new String[]{
               getString(R.string.Sunrise),
               getString(R.string.Sunset),
               getString(R.string.Romantic),
               getString(R.string.Party),
               getString(R.string.Love),
               getString(R.string.Dinner),
               getString(R.string.Passion),
               getString(R.string.Bright)
        };

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // The click handler uses only the position, so no item object or id is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_mode, parent, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            TextView textView = (TextView) view.findViewById(R.id.name);
            imageView.setImageResource(imageIds[position]);
            textView.setText(labels[position]);
            // The label is set and then hidden; INVISIBLE keeps its space in the cell layout.
            textView.setVisibility(View.INVISIBLE);

            return view;
        }
    }

}
