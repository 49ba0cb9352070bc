/*
 * Inflates the my-song-list layout and keeps a reference to its ListView; nothing is bound to that
 * list here.
 */
package com.music.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * Description:我的歌单
 */
public class MySongListFragment extends Fragment {

    private ListView songListView;

    /**
     * Called from onCreateView right after inflation, because it looks the list up inside the
     * freshly inflated layout.
     */
    private void initView(View view) {
        songListView = (ListView) view.findViewById(R.id.mySongListView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_muisc_mysonglist, container, false);
        initView(view);

        return view;
    }
}
