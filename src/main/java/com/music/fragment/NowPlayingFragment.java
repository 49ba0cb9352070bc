/*
 * Full player screen for the shared MusicPlayService. onCreateView makes the toolbar the
 * activity's action bar, binds the views and starts updateRunnable. The runnable reposts itself
 * every second and copies duration, position, title, artist and, when the song changes, the cover
 * from the service into the views. Button clicks go to onClick, which calls the service and
 * updates only the icons that the loop does not refresh. onDestroy removes the pending run.
 */
package com.music.fragment;

import android.graphics.Bitmap;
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

import com.MyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.widget.TintableDrawable;
import com.music.util.PlaylistDao;
import com.music.service.MusicPlayService;

/**
 * Full player screen with controls, seek bar, times and cover. It is refreshed once a second from
 * the music service until onDestroy.
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener {

    /**
     * The same instance as every other music screen, taken from MyApplication in onCreateView.
     */
    private MusicPlayService musicService;

    private ImageView albumArt;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView previousButton;
    private FloatingActionButton playPauseButton;
    private ImageView nextButton;
    private SeekBar progressBar;
    private TextView titleText;
    private TextView artistText;
    private TextView albumText;
    private TextView elapsedText;
    private TextView durationText;

    /**
     * Id of the song whose cover is shown. It starts at 0, so the first refresh loads a cover
     * unless the current song's id is also 0.
     */
    private long currentSongId;

    TintableDrawable playPauseIcon = new TintableDrawable();

    /**
     * Play modes 1, 2 and 3 map to the single, repeat and shuffle icons. Any other value leaves
     * the icon unchanged.
     */
    private void updateRepeatIcon() {
        switch (musicService.getPlayMode()) {
            case 1:
                repeatButton.setImageResource(R.drawable.ic_player_mode_single);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.ic_player_mode_repeat);
                break;
            case 3:
                repeatButton.setImageResource(R.drawable.ic_player_mode_shuffle);
                break;
        }
    }

    /**
     * Must run before the first refresh, because updateRunnable and the icon methods use these
     * fields.
     */
    private void initView(View view) {
        albumArt = (ImageView) view.findViewById(R.id.album_art);
        titleText = (TextView) view.findViewById(R.id.song_title);
        artistText = (TextView) view.findViewById(R.id.song_artist);
        shuffleButton = (ImageView) view.findViewById(R.id.shuffle);
        repeatButton = (ImageView) view.findViewById(R.id.repeat);
        progressBar = (SeekBar) view.findViewById(R.id.song_progress);
        albumText = (TextView) view.findViewById(R.id.song_album);
        elapsedText = (TextView) view.findViewById(R.id.song_elapsed_time);
        durationText = (TextView) view.findViewById(R.id.song_duration);
        previousButton = (ImageView) view.findViewById(R.id.previous);
        playPauseButton = (FloatingActionButton) view.findViewById(R.id.playpausefloating);
        nextButton = (ImageView) view.findViewById(R.id.next);

        // All clicks go to onClick, which tells the buttons apart by view id.
        playPauseButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // Multiplying by black draws the play/pause icon black whatever its own color.
        playPauseIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        playPauseButton.setImageDrawable(playPauseIcon);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only when the drag ends, so the service gets one seek per drag. The position
            // uses the same units as getCurrentPosition, because max comes from getDuration.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                musicService.seekTo(progress);
            }
        });
    }

    /**
     * Formats milliseconds as mm:ss, e.g. 125000 gives "02:05". Minutes never roll over into
     * hours: 3725000 gives "62:05".
     */
    public String formatTime(int millis) {
        String output = "";
        // Integer division drops the leftover milliseconds, e.g. 125999 gives 125 seconds and so
        // "02:05".
        int seconds = millis / 1000;
        int minutes = seconds / 60;

        seconds = seconds % 60;

        if (minutes < 10) {
            output += "0";
        }
        output += minutes + ":";
        if (seconds < 10) {
            output += "0";
        }
        output += seconds;

        return output;
    }

    /**
     * Created on the thread that builds the fragment, the main thread, so the runnable may touch
     * views.
     */
    Handler handler = new Handler();
    /**
     * The once-a-second refresh. Failures are logged and the next run is still posted; onDestroy
     * removes it.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("", "更新UI");
            try {
                // Before any song has been chosen, the service reports 0 for both duration and
                // position, so the bar is empty and both times read "00:00".
                progressBar.setMax(musicService.getDuration());
                // Max is set before progress because SeekBar clamps progress to the current max.
                progressBar.setProgress(musicService.getCurrentPosition());

                //显示歌名
                titleText.setText(musicService.getTitle());

                //显示艺术家名字
                artistText.setText(musicService.getArtist());

                //显示时间
                elapsedText.setText(formatTime(musicService
                        .getCurrentPosition()));

                //显示时长
                durationText.setText(formatTime(musicService
                        .getDuration()));

                //刷新封面图片
                if (musicService.getCurrentSong().getSongId() != currentSongId) {
                    // The cover is decoded only when the song id changes, not every second. Before
                    // any song is chosen, getCurrentSong returns null, so this step throws into
                    // the catch below after the text fields have been set.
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

            // Posted after the try, so a failed refresh does not stop the loop.
            handler.postDelayed(updateRunnable, 1000);
        }
    };

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    public void updatePlayPauseIcon() {
        if (musicService.isPlaying()) {
            playPauseIcon.showPause(false);
        } else {
            playPauseIcon.showPlay(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playpausefloating:
                musicService.playOrPause();
                // The refresh loop never touches this icon, so it is updated here right after
                // toggling.
                updatePlayPauseIcon();
                break;
            case R.id.previous:
                // Previous and next only change the song; the next refresh, at most a second
                // later, shows its title, times and cover.
                musicService.previous();
                break;
            case R.id.next:
                musicService.next();
                break;
            case R.id.repeat:
                // Cycles mode 1 → 2 → 3 → 1. Any other mode is left as it is.
                switch (musicService.getPlayMode()) {
                    case 1:
                        musicService.setPlayMode(2);
                        break;
                    case 2:
                        musicService.setPlayMode(3);
                        break;
                    case 3:
                        musicService.setPlayMode(1);
                        break;
                }
                // The icon is refreshed after the mode changes; the refresh loop never updates it.
                updateRepeatIcon();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timber, container, false);
        // Read through the Application, so this screen drives the same player as the rest of the
        // app.
        musicService = ((MyApplication) getActivity().getApplication()).getPlayService();

        //初始化ActionBar
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.tool_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
        // The toolbar becomes the activity's action bar with a back arrow. This cast requires the
        // host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.Music));

        initView(view);
        // Both icons are set once here from the service state, after initView has bound the views.
        updatePlayPauseIcon();
        updateRepeatIcon();
        // Starts the refresh loop at once; onDestroy stops it.
        handler.post(updateRunnable);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the loop would keep reposting itself and keep the fragment and its views
        // alive.
        handler.removeCallbacks(updateRunnable);
    }
}
