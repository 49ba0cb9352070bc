/*
 * Maps a circular seek bar onto the music stream volume while leaving the lowest third of the
 * range off the bar. With a maximum of 15, the offset is 5 and the bar runs from 0 to 10. A
 * current volume of 8 shows as progress 3, and releasing at progress 6 sets the volume to 11. The
 * bar is re-synced to the system volume each time the page becomes visible.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

public class MusicVolumeFragment extends Fragment {
    private CircularSeekBar seekBar;

    /**
     * One third of the stream maximum, using integer division; it is recomputed whenever the page
     * becomes visible.
     */
    private int volumeOffset;
    private boolean userVisible;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_volume, container, false);

        seekBar = (CircularSeekBar) view.findViewById(R.id.doubleColorView);

        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //百分之百音量
        //进度条不显示最低的三分之一音量
        volumeOffset = maxVolume / 3;

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        seekBar.setMax(maxVolume-volumeOffset);

        // A volume below the offset cannot be shown on the bar, so it is clamped to 0.
        seekBar.setProgress((currentVolume-volumeOffset)>=0?(currentVolume-volumeOffset):0);


        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {

            }


            @Override
            public void onStopTrackingTouch(CircularSeekBar bar) {
                int systemVolume;

                // Progress of 3 or less mutes instead of adding back the offset; for example,
                // progress 2 gives 0 rather than offset + 2. Above 3, the float progress is
                // truncated to an int before the offset is added.
                if (bar.getProgress()<=3){
                    systemVolume=0; //进度不超过3时静音
                }else {
                    systemVolume = (int)bar.getProgress()+volumeOffset; //否则加回偏移量
                }

                // FLAG_PLAY_SOUND plays the system feedback sound at the new volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  systemVolume, AudioManager.FLAG_PLAY_SOUND );


            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });

        return view;
    }




    //  监听所有的界面可见，不可见变化
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
            //切换为到界面可见时候，初始化数据
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeOffset = maxVolume / 3;
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Only the progress is refreshed here; the bar's maximum stays as set in onCreateView.
            seekBar.setProgress((currentVolume-volumeOffset)>=0?(currentVolume-volumeOffset):0);
        }
    }

}
