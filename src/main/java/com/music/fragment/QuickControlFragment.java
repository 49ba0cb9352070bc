/*
 * Shows a bottom bar with the current song's cover, title, artist and progress, plus a play/pause
 * button, all read from the shared MusicPlayService. A Handler reruns updateRunnable every second
 * while the parent reports the bar as visible, and setUserVisibleHint is the only method that
 * starts that loop. Tapping the button toggles playback, and tapping the bar opens
 * NowPlayingActivity.
 */
package com.music.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.music.activity.NowPlayingActivity;
import com.music.util.PlaylistDao;
import com.music.service.MusicPlayService;
import com.music.widget.PlayPauseButton;

/**
 * Description:底部音乐控制栏
 */
public class QuickControlFragment extends Fragment implements View.OnClickListener {

    private MusicPlayService musicService;

    private ImageView albumArt;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView artistView;
    private PlayPauseButton playPauseButton;
    private RelativeLayout container;
    /**
     * Last play state shown on the button. It starts false, so the first update animates only when
     * the service is already playing.
     */
    private boolean playing;
    /**
     * Id of the song whose cover is shown. It starts at 0, so the first refresh loads the cover
     * for any song with another id.
     */
    private long currentSongId;

    private void initView(View view) {
        albumArt = (ImageView) view.findViewById(R.id.album_art_nowplayingcard);
        progressBar = (ProgressBar) view.findViewById(R.id.song_progress_normal);
        titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
        artistView = (TextView) view.findViewById(R.id.artist);
        playPauseButton = (PlayPauseButton) view.findViewById(R.id.play_pause);
        container = (RelativeLayout) view.findViewById(R.id.topContainer);
        playPauseButton.setOnClickListener(this);
    }

    /**
     * UI循环刷新
     */
    Handler handler = new Handler();
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("", "QuickControlFragment 更新UI");
            try {
                // Any exception in this block is only printed, so a failed refresh still reaches
                // the repost below and the loop continues.
                updatePlayState();

                progressBar.setMax(musicService.getDuration());
                progressBar.setProgress(musicService.getCurrentPosition());

                //显示歌名
                titleView.setText(musicService.getTitle());

                //显示艺术家名字
                artistView.setText(musicService.getArtist());

                //判断是否需要刷新封面图片
                if (musicService.getCurrentSong().getSongId() != currentSongId) {
                    // The cover is decoded only when the song id changes, not on every one-second
                    // tick; when there is no bitmap, a placeholder drawable is shown.
                    currentSongId = musicService.getCurrentSong().getSongId();
                    Bitmap bitmap = PlaylistDao
                            .getAlbumArt(getActivity(), currentSongId);
                    if (bitmap != null) {
                        albumArt.setImageBitmap(bitmap);
                    } else {
                        albumArt.setImageResource(R.drawable.ic_empty_music2);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reposts itself every time; setUserVisibleHint(false) or onDestroy removes the pending
            // run.
            handler.postDelayed(updateRunnable, 1000);
        }
    };

    /**
     * 刷新歌曲状态图标
     */
    public void updatePlayState() {
        boolean newState = musicService.isPlaying();
        // Returns early when nothing changed, so the animation plays once per switch between
        // playing and paused rather than on every tick.
        if (playing == newState) return;
        playing = newState;
        playPauseButton.setPlayed(playing);
        playPauseButton.animatePlayState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play_pause) {
            // The button is updated at once instead of waiting up to a second for the next
            // refresh.
            musicService.playOrPause();
            updatePlayState();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_nowplaying_card, container, false);
        // The service is fetched here, before updatePlayState, which reads it.
        musicService = ((MyApplication) getActivity().getApplication()).getPlayService();

        initView(view);
        updatePlayState();

        //点击跳转正在播放界面
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NowPlayingActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending run so that the loop stops with the fragment.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("", "isVisibleToUser:" + isVisibleToUser);
        if (isVisibleToUser) {
            // post runs the first refresh right away, and each run then reposts itself one second
            // later.
            handler.post(updateRunnable);
        } else {
            handler.removeCallbacks(updateRunnable);
        }
    }
}
