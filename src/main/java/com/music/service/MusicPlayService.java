/*
 * Wraps one MediaPlayer with a song list, a current index and a play mode. index is -1 until
 * playAt first accepts a position, and while it is -1 the getters return 0, null or "". playAt
 * resets, loads, prepares and starts the player for a list position. next, previous and the
 * completion listener all pick a position and go through playAt.
 */
package com.music.service;

import android.media.MediaPlayer;

import com.music.entity.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The app's player: a play list, the current song and the play mode (1 single, 2 repeat the
 * list, 3 shuffle). It lives as long as the app, so every music screen sees the same state.
 */
public class MusicPlayService {
    private final MediaPlayer player = new MediaPlayer();
    private final Random random = new Random();
    /**
     * Holds the caller's list itself, not a copy.
     */
    private List<Song> playList = new ArrayList<>();
    /**
     * Set to -1 meaning no song has been chosen yet, which the getters check.
     */
    private int index = -1;
    /**
     * Starts in mode 2, which moves through the list in order and wraps around.
     */
    private int playMode = 2;

    public MusicPlayService() {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion, mode 1 replays the same index; other modes move on through next.
                if (playMode == 1) {
                    playAt(index);
                } else {
                    next();
                }
            }
        });
    }

    /**
     * index keeps its value, so the current-song getters read from the new list until playAt is
     * called.
     */
    public void setPlayList(List<Song> songs) {
        playList = songs;
    }

    public void playAt(int position) {
        // Positions outside the list are ignored and leave the player and index unchanged.
        if (position < 0 || position >= playList.size()) {
            return;
        }
        // index is updated before loading, so it points at the requested song even when loading
        // fails.
        index = position;
        try {
            // reset puts the player back in its idle state, which setDataSource requires. prepare
            // is synchronous and blocks the calling thread while the file is opened.
            player.reset();
            player.setDataSource(playList.get(position).getPath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playOrPause() {
        if (player.isPlaying()) {
            player.pause();
        } else if (index >= 0) {
            player.start();
        }
    }

    public void next() {
        if (!playList.isEmpty()) {
            // Mode 3 picks any position at random, possibly the current one. Other modes step
            // forward with wrap-around: index 4 in a list of 5 gives 0, and index -1 gives 0.
            playAt(playMode == 3 ? random.nextInt(playList.size()) : (index + 1) % playList.size());
        }
    }

    public void previous() {
        if (!playList.isEmpty()) {
            // Steps back with wrap-around: index 0 in a list of 5 gives 4. With no song chosen,
            // index -1 gives (-2+5)%5 = 3.
            playAt((index - 1 + playList.size()) % playList.size());
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public int getDuration() {
        return index >= 0 ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return index >= 0 ? player.getCurrentPosition() : 0;
    }

    public Song getCurrentSong() {
        return index >= 0 ? playList.get(index) : null;
    }

    public String getTitle() {
        return index >= 0 ? playList.get(index).getTitle() : "";
    }

    public String getArtist() {
        return index >= 0 ? playList.get(index).getArtist() : "";
    }
}
