/*
 * A now-playing screen for the shared XmPlayerManager, using a plain ImageView play/pause button
 * with drawable resources. The album image spins continuously, and the once-a-second progress loop
 * also follows track changes. On each tick progressUpdater updates the seek bar and times, then
 * reads the current sound. If it is a Track whose title differs from the one shown, it replaces
 * the title and cover and stores both in XMNowPlayingActivity's static currentName and
 * currentImageUrl fields. onCreateView must run before the click, seek and loop code, since it
 * obtains the player and binds the views. onDestroy stops the loop and ends the rotation.
 */
package com.ximalaya.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.ximalaya.activity.XMNowPlayingActivity;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;

public class XMNowPlayingFragment2 extends Fragment implements View.OnClickListener {

    private ImageView albumArt;
    private TextView songTitle;
    private TextView songArtist;
    private ImageView repeatButton;
    private SeekBar progressBar;
    private TextView elapsedTimeText;
    private TextView durationText;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPauseButton;
    Handler handler = new Handler();
    private XmPlayerManager playerManager;
    /**
     * Created only in startRotation, which onCreateView calls; onDestroy calls end() on it, so it
     * assumes the view was created.
     */
    private ObjectAnimator rotateAnimator;

    private void startRotation() {
        // 初始化旋转动画
        rotateAnimator = ObjectAnimator.ofFloat(albumArt, "rotation", 0f,359f);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setDuration(10000); // 每整圈动画的时长（毫秒）
        // The linear interpolator keeps the speed constant, so there is no easing at the wrap from
        // 359 back to 0.
        rotateAnimator.setInterpolator(new LinearInterpolator());

        // 启动动画
        rotateAnimator.start();

        playerManager.isPlaying();
    }

    /**
     * Same mapping as the first now-playing screen, but with the "2" icon set; an unknown mode is
     * reset to list loop.
     */
    private void updatePlayModeIcon(){
        XmPlayListControl.PlayMode playMode = playerManager.getPlayMode();
        switch (playMode){
            case PLAY_MODEL_LIST_LOOP:
                repeatButton.setImageResource(R.drawable.ic_player_mode_repeat2);
                break;
            case PLAY_MODEL_RANDOM:
                repeatButton.setImageResource(R.drawable.ic_player_mode_random2);
                break;
            case PLAY_MODEL_SINGLE_LOOP:
                repeatButton.setImageResource(R.drawable.ic_player_mode_single2);
                break;
            default:
                playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
                repeatButton.setImageResource(R.drawable.ic_player_mode_repeat2);
                break;
        }
    }

    private void initView(View rootView) {
        albumArt = (ImageView) rootView.findViewById(R.id.album_art);
        songTitle = (TextView) rootView.findViewById(R.id.song_title);
        songArtist = (TextView) rootView.findViewById(R.id.song_artist);
        repeatButton = (ImageView) rootView.findViewById(R.id.repeat);
        progressBar = (SeekBar) rootView.findViewById(R.id.song_progress);
        elapsedTimeText = (TextView) rootView.findViewById(R.id.song_elapsed_time);
        durationText = (TextView) rootView.findViewById(R.id.song_duration);
        previousButton = (ImageView) rootView.findViewById(R.id.previous);
        playPauseButton = (ImageView) rootView.findViewById(R.id.playpausefloating);
        nextButton = (ImageView) rootView.findViewById(R.id.next);

        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // The play icon shows until updatePlayPauseIcon first runs 1200 ms later or a click
        // refreshes it.
        playPauseButton.setImageResource(R.drawable.ic_player_play);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, because the loop sets the max to the duration;
                // seeking happens only on release.
                int progress = seekBar.getProgress();
                playerManager.seekTo(progress);
            }
        });
        // Initial title and image come from the "name" and "imageURL" arguments; the loop later
        // compares the current track title against this text.
        songTitle.setText(getArguments().getString("name"));
        songArtist.setText("");
        Glide.with(getActivity()).load(getArguments().getString("imageURL")).apply(new RequestOptions().placeholder(R.drawable.ic_empty_music2)).into(albumArt);
    }

    /**
     * For example, 9000 ms gives 9 s, which is "00:09"; sub-second parts are dropped by integer
     * division.
     */
    public String formatTime(int milliSeconds){
        int seconds = milliSeconds/1000;
        // 分钟
        int min = seconds/60;
        // 剩余的秒
        int second = seconds%60;
        // 时间格式
        String minuteText;
        String secondText;
        if (min<10){
            minuteText = "0" + min + ":";
        }else { minuteText = min + ":";}
        if (second<10){
            secondText = "0" + second;
        }else { secondText = "" + second;}
        String format = minuteText + secondText;
        return format;
    }

    //更新播放按钮图标
    public void updatePlayPauseIcon(){
        // Swaps the image resource according to the player's live state rather than the last
        // click.
        if (playerManager.isPlaying()){
            playPauseButton.setImageResource(R.drawable.ic_player_pause);
        }else {
            playPauseButton.setImageResource(R.drawable.ic_player_play);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.playpausefloating:
                if (playerManager.isPlaying()){
                    playerManager.pause();
                }else {
                    playerManager.play();
                }
                updatePlayPauseIcon();
                break;
            case R.id.repeat:
                // Cycles list loop to random to single loop and back to list loop;
                // updatePlayModeIcon then shows the new mode.
                XmPlayListControl.PlayMode playMode = playerManager.getPlayMode();
                switch (playMode){
                    case PLAY_MODEL_LIST_LOOP:
                        playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_RANDOM);
                        break;
                    case PLAY_MODEL_RANDOM:
                        playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP);
                        break;
                    case PLAY_MODEL_SINGLE_LOOP:
                        playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
                        break;
                }
                updatePlayModeIcon();
                break;

            case R.id.next:
                playerManager.playNext();
                break;
            case R.id.previous:
                playerManager.playPre();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timber2, container, false);

        // The manager comes from the host activity; every handler below uses this instance.
        playerManager = XmPlayerManager.getInstance(getActivity());

        //ToolBar设置
        Toolbar mToolbar = rootView.findViewById(R.id.tool_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        // The cast requires an AppCompatActivity host; the action bar returned is the toolbar set
        // just above.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("播放");

        initView(rootView);

        //更新按钮图标
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once, 1200 ms after the view is built, on a Handler separate from the
                // handler field, so onDestroy does not remove it.
                updatePlayPauseIcon();
            }
        },1200);

        // Sets the mode icon before the loop starts, and resets an unknown mode to list loop.
        updatePlayModeIcon();
        handler.post(progressUpdater);
        // Rotation starts whatever the play state is, and nothing here pauses it when playback
        // pauses.
        startRotation();
        return rootView;
    }

    /**
     * Each run updates the bar and labels from the player in milliseconds, then checks for a track
     * change. It reposts itself after 1000 ms outside the try, so a failing read only skips that
     * tick.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            Log.i("","更新UI");
            try {
                progressBar.setMax(playerManager.getDuration());
                progressBar.setProgress(playerManager.getPlayCurrPositon());
                elapsedTimeText.setText(formatTime(playerManager.getPlayCurrPositon()));
                durationText.setText(formatTime(playerManager.getDuration()));
                // The duration label is hidden while the position is past the reported duration.
                if (playerManager.getPlayCurrPositon() > playerManager.getDuration()){
                    durationText.setVisibility(View.GONE);
                }else {
                    durationText.setVisibility(View.VISIBLE);
                }

                PlayableModel playableModel = playerManager.getCurrSound();
                // Only Track objects update the title and cover; any other PlayableModel, or null,
                // skips the block.
                if (playableModel instanceof Track){
                    Track track = (Track) playableModel;
                    String name = track.getTrackTitle();
                    String url = track.getCoverUrlLarge();
                    // The change test compares titles only. A new track with the same title as the
                    // one shown keeps the old cover, and a null title throws, which the catch
                    // absorbs.
                    if (!name.equals(songTitle.getText().toString())){
                        songTitle.setText(name);
                        Glide.with(getActivity()).load(url).into(albumArt);
                        // Static fields on XMNowPlayingActivity keep the latest title and cover
                        // URL, so they outlive this fragment.
                        XMNowPlayingActivity.currentName = name;
                        XMNowPlayingActivity.currentImageUrl = url;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.postDelayed(progressUpdater,1000);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        // end() jumps the animator to its final value and stops its repeats; rotateAnimator is
        // non-null only if onCreateView ran.
        rotateAnimator.end();
    }
}
