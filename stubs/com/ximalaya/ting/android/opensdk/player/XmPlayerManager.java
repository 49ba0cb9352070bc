/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;

import java.util.ArrayList;
import java.util.List;

/** Keeps the play list, position and mode; it plays no sound. */
public class XmPlayerManager {
    private static XmPlayerManager instance;
    private final List<IXmPlayerStatusListener> listeners = new ArrayList<>();
    private List<? extends PlayableModel> playList = new ArrayList<>();
    private int index = -1;
    private PlayableModel current;
    private boolean playing;
    private int position;
    private XmPlayListControl.PlayMode playMode = XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP;

    public static synchronized XmPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new XmPlayerManager();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void init() {
    }

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        listeners.add(listener);
    }

    public PlayableModel getCurrSound() {
        return current;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (current != null) {
            playing = true;
            for (IXmPlayerStatusListener l : listeners) {
                l.onPlayStart();
            }
        }
    }

    public void pause() {
        playing = false;
        for (IXmPlayerStatusListener l : listeners) {
            l.onPlayPause();
        }
    }

    private void switchTo(PlayableModel next) {
        PlayableModel last = current;
        current = next;
        position = 0;
        for (IXmPlayerStatusListener l : listeners) {
            l.onSoundSwitch(last, next);
        }
        play();
    }

    public void playLiveRadioForSDK(Radio radio, int index, int pos) {
        switchTo(radio);
    }

    public void setPlayList(List<Track> tracks, int startIndex) {
        playList = tracks;
        index = startIndex;
        PlayableModel last = current;
        current = tracks.isEmpty() ? null : tracks.get(startIndex);
        for (IXmPlayerStatusListener l : listeners) {
            l.onSoundSwitch(last, current);
        }
    }

    public void playNext() {
        if (!playList.isEmpty()) {
            index = (index + 1) % playList.size();
            switchTo(playList.get(index));
        }
    }

    public void playPre() {
        if (!playList.isEmpty()) {
            index = (index - 1 + playList.size()) % playList.size();
            switchTo(playList.get(index));
        }
    }

    public void seekTo(int pos) {
        position = pos;
    }

    public int getDuration() {
        return 0;
    }

    public int getPlayCurrPositon() {
        return position;
    }

    public XmPlayListControl.PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(XmPlayListControl.PlayMode mode) {
        playMode = mode;
    }
}
