/*
 * Shows a layout with two images, each of which opens WebPageActivity on its own fixed mobile web
 * address, passed in the "url" extra. The fragment keeps no state and does nothing beyond starting
 * that activity.
 */
package com.music.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.music.activity.WebPageActivity;

public class CloudMusicFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_cloud, container, false);

        ImageView kugou = (ImageView) view.findViewById(R.id.kugou);
        ImageView kuwo = (ImageView) view.findViewById(R.id.kuwo);

        // Both listeners build the same kind of intent and differ only in the address. The key
        // "url" is the only link to WebPageActivity, so it must match the key that activity reads.
        kugou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebPageActivity.class);
                intent.putExtra("url", "http://m.kugou.com/");
                startActivity(intent);
            }
        });
        kuwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebPageActivity.class);
                intent.putExtra("url", "http://m.kuwo.cn/");
                startActivity(intent);
            }
        });

        return view;
    }
}
