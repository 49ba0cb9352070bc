/*
 * Builds a scrollable tab pager with one GroupFragment per Room stored in the database.
 * onCreateView must load the rooms before initViewPager, because the tabs are built from the rooms
 * list. Each page receives its room's id under "roomId", and each tab title is the room's name.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.adapter.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class ManageFragment extends android.support.v4.app.Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Filled only by loadRooms; initViewPager reads it, so its order sets the order of the tabs.
     */
    private List<Room> rooms = new ArrayList<>();


    private void initViewPager(View view){


        List<String> title = new ArrayList<String>();
        List<android.support.v4.app.Fragment> fragmentList = new ArrayList<android.support.v4.app.Fragment>();

        // Titles and fragments are added in step, so tab i shows the name of the room whose id
        // page i receives; with zero rooms the pager stays empty.
        for (int i = 0; i< rooms.size(); i++){
            title.add(rooms.get(i).getName());
            GroupFragment fragment = new GroupFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("roomId", rooms.get(i).getId()); //房间编号
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
        }

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragmentList, title);

        //viewPager加载adapter
        viewPager.setAdapter(tabAdapter);
        //tabLayout加载viewpager
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabsFromPagerAdapter(tabAdapter);

        // Scrollable mode lets any number of room tabs fit without squeezing.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.i( "", "viewpager position:"+i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manage, container, false);



        loadRooms(getActivity()); //加载房间信息


        initViewPager(view);

        return view;
    }


    /**
     * Clears the list first so that repeat calls do not duplicate rooms; a null result or a
     * DbException leaves the list empty rather than throwing.
     */
    public void loadRooms(Context context) {
        this.rooms.clear();
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            List<Room> rooms = db.findAll(Room.class);
            if (rooms != null) this.rooms.addAll(rooms);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
