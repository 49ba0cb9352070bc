/*
 * Mutable snapshot of one sound's playback: name, URL, playing flag, position and duration, each
 * kept exactly as set by its plain setter, with no checks.
 */
package com.ximalaya.model;

public class PlaybackState {
    private String name;
    private boolean playing;
    /**
     * Position is held as an int while duration is a long.
     */
    private int position;
    private long duration;

    private String url;

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getPosition() {
        return position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return duration;
    }
}
