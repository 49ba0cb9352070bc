/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: it plays the catalogue's sound files (playUrl, under the app's files folder) through MediaPlayer. */
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Keeps the play list, position and mode, and plays the current sound. */
public class XmPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static XmPlayerManager instance;
    private final Context context;
    private final List<IXmPlayerStatusListener> listeners = new ArrayList<>();
    private final Random random = new Random();
    private List<? extends PlayableModel> playList = new ArrayList<>();
    private int index = -1;
    private PlayableModel current;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean startWhenPrepared;
    private XmPlayListControl.PlayMode playMode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP;

    private XmPlayerManager(Context context) {
        this.context = context;
    }

    public static synchronized XmPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new XmPlayerManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null && instance.mediaPlayer != null) {
            instance.mediaPlayer.release();
        }
        instance = null;
    }

    /**
     * Does nothing in this stub, unlike the SDK, where init starts the player service that
     * playback depends on. Here the manager is ready as soon as getInstance returns.
     */
    public void init() {
    }

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.add(listener);
    }

    public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.remove(listener);
    }

    public PlayableModel getCurrSound() {
        return current;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    private void load(PlayableModel sound) {
        PlayableModel last = current;
        current = sound;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        prepared = false;
        startWhenPrepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(new File(context.getFilesDir(), sound.getPlayUrl()).getPath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        for (IXmPlayerStatusListener l : listeners) {
            l.onSoundSwitch(last, current);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        for (IXmPlayerStatusListener l : listeners) {
            l.onSoundPrepared();
        }
        if (startWhenPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        for (IXmPlayerStatusListener l : listeners) {
            l.onSoundPlayComplete();
        }
        if (playMode == XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP) {
            player.seekTo(0);
            play();
        } else {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        for (IXmPlayerStatusListener l : listeners) {
            l.onError(new XmPlayerException("Cannot play " + current.getPlayUrl() + " (" + what + ")"));
        }
        return true;
    }

    /**
     * In this stub, starting playback only fires onPlayStart and never produces onPlayProgress
     * callbacks, unlike the SDK, which keeps reporting the position while a sound plays. The same
     * holds for the buffering callbacks.
     */
    public void play() {
        if (current == null) {
            return;
        }
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        mediaPlayer.start();
        for (IXmPlayerStatusListener l : listeners) {
            l.onPlayStart();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        for (IXmPlayerStatusListener l : listeners) {
            l.onPlayPause();
        }
    }

    public void playLiveRadioForSDK(Radio radio, int index, int pos) {
        playList = new ArrayList<>();
        this.index = -1;
        load(radio);
        play();
    }

    public void setPlayList(List<Track> tracks, int startIndex) {
        playList = new ArrayList<>(tracks);
        index = startIndex;
        load(tracks.get(startIndex));
    }

    private void playAt(int step) {
        if (!playList.isEmpty()) {
            if (playMode == XmPlayListControl.PlayMode.PLAY_MODEL_RANDOM) {
                index = random.nextInt(playList.size());
            } else {
                index = (index + step + playList.size()) % playList.size();
            }
            load(playList.get(index));
            play();
        }
    }

    public void playNext() {
        playAt(1);
    }

    public void playPre() {
        playAt(-1);
    }

    public void seekTo(int pos) {
        if (prepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getPlayCurrPositon() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public XmPlayListControl.PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(XmPlayListControl.PlayMode mode) {
        playMode = mode;
    }
}
