/*
 * A now-playing screen driven by the shared XmPlayerManager. onCreateView installs the toolbar as
 * the action bar, binds the views, and shows the title and image passed in the "name" and
 * "imageURL" arguments. It then starts progressUpdater, which refreshes the seek bar and time
 * labels once a second. Buttons go through onClick to play/pause, next, previous and a three-step
 * play-mode cycle, and the seek bar seeks only when the user lets go. The loop reposts itself on
 * the handler field until onDestroy removes it.
 */
package com.ximalaya.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.widget.TintableDrawable;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;

public class XMNowPlayingFragment extends Fragment implements View.OnClickListener {

    private ImageView albumArt;
    private TextView songTitle;
    private TextView songArtist;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private SeekBar progressBar;
    private TextView songAlbum;
    private TextView elapsedTimeText;
    private TextView durationText;
    private ImageView previousButton;
    private ImageView nextButton;
    private FloatingActionButton playPauseButton;
    /**
     * Drawable of the play/pause button; updatePlayPauseIcon switches it between its play and
     * pause shapes, and initView multiplies it with black.
     */
    TintableDrawable tintDrawable = new TintableDrawable();
    /**
     * The progress loop is posted to and removed from this handler, so onDestroy's removeCallbacks
     * must use this same instance.
     */
    Handler handler = new Handler();
    /**
     * Obtained in onCreateView; every handler and listener below reads it, so none may run before
     * the view is created.
     */
    private XmPlayerManager playerManager;

    /**
     * Maps the player's current mode to the repeat button icon.
     */
    private void updatePlayModeIcon(){
        XmPlayListControl.PlayMode playMode = playerManager.getPlayMode();
        switch (playMode){
            case PLAY_MODEL_LIST_LOOP:
                repeatButton.setImageResource(R.drawable.ic_player_mode_repeat);
                break;
            case PLAY_MODEL_RANDOM:
                repeatButton.setImageResource(R.drawable.ic_player_mode_shuffle);
                break;
            case PLAY_MODEL_SINGLE_LOOP:
                repeatButton.setImageResource(R.drawable.ic_player_mode_single);
                break;
            default:
                // Any mode outside the three known ones is first reset to list loop, so the player
                // and the icon agree.
                playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
                repeatButton.setImageResource(R.drawable.ic_player_mode_repeat);
                break;
        }
    }

    private void initView(View rootView) {
        albumArt = (ImageView) rootView.findViewById(R.id.album_art);
        songTitle = (TextView) rootView.findViewById(R.id.song_title);
        songArtist = (TextView) rootView.findViewById(R.id.song_artist);
        shuffleButton = (ImageView) rootView.findViewById(R.id.shuffle);
        repeatButton = (ImageView) rootView.findViewById(R.id.repeat);
        progressBar = (SeekBar) rootView.findViewById(R.id.song_progress);
        songAlbum = (TextView) rootView.findViewById(R.id.song_album);
        elapsedTimeText = (TextView) rootView.findViewById(R.id.song_elapsed_time);
        durationText = (TextView) rootView.findViewById(R.id.song_duration);
        previousButton = (ImageView) rootView.findViewById(R.id.previous);
        playPauseButton = (FloatingActionButton) rootView.findViewById(R.id.playpausefloating);
        nextButton = (ImageView) rootView.findViewById(R.id.next);

        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // MULTIPLY with black darkens every pixel of the drawable to black while keeping its
        // alpha.
        tintDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        playPauseButton.setImageDrawable(tintDrawable);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar units are milliseconds, because progressUpdater sets the max to the
                // track duration, so the progress value is passed straight to seekTo. Seeking only
                // on release gives one seek per drag instead of one per step.
                int progress = seekBar.getProgress();
                playerManager.seekTo(progress);
            }
        });
        // Requires arguments holding "name" and "imageURL"; the placeholder stays while the image
        // loads or when no URL is given.
        songTitle.setText(getArguments().getString("name"));
        songArtist.setText("");
        Glide.with(getActivity()).load(getArguments().getString("imageURL")).apply(new RequestOptions().placeholder(R.drawable.ic_empty_music2)).into(albumArt);
    }

    /**
     * Whole seconds only, with minutes not wrapped into hours. For example, 75500 ms gives 75 s,
     * which is "01:15", and 3723000 ms gives 62 min 3 s, which is "62:03".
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
        // The icon is chosen from the player's live state; the boolean arguments are passed
        // unchanged to TintableDrawable.
        if (playerManager.isPlaying()){
            tintDrawable.showPause(false);
        }else {
            tintDrawable.showPlay(true);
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
                // The icon is read back from the player rather than taken from the branch just
                // run.
                updatePlayPauseIcon();
                break;
            case R.id.repeat:
                // Cycles list loop to random, random to single loop, and single loop back to list
                // loop. Any other mode is left alone here and then reset to list loop by
                // updatePlayModeIcon.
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
        View rootView = inflater.inflate(R.layout.fragment_timber, container, false);

        // The manager is built from the host activity, so getActivity must be non-null here.
        playerManager = XmPlayerManager.getInstance(getActivity());

        //ToolBar设置
        Toolbar mToolbar = rootView.findViewById(R.id.tool_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        // The cast needs an AppCompatActivity host; getSupportActionBar returns the toolbar set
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
                // Runs once, 500 ms after the view is built, on a Handler separate from the
                // handler field. After that only a play/pause click refreshes the icon.
                updatePlayPauseIcon();
            }
        },500);

        // Sets the mode icon now, and resets an unknown mode to list loop.
        updatePlayModeIcon();
        // Posted with no delay, so the first refresh runs on the next pass of the main loop.
        handler.post(progressUpdater);
        return rootView;
    }

    /**
     * Each run sets the bar's max to the duration and its progress to the position, both in
     * milliseconds, and writes the same values through formatTime. The next run is scheduled
     * outside the try, so the loop keeps going even when a read throws.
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
                // When the position exceeds the reported duration, the duration label is hidden
                // rather than shown out of range.
                if (playerManager.getPlayCurrPositon() > playerManager.getDuration()){
                    durationText.setVisibility(View.GONE);
                }else {
                    durationText.setVisibility(View.VISIBLE);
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
        // Stops the once-a-second loop; the delayed icon refresh posted on a separate Handler is
        // not affected.
        handler.removeCallbacks(progressUpdater);
    }
}
