/*
 * Immutable record of one media store song, as built by PlaylistDao: id, title, artist and file
 * path.
 */
package com.music.entity;

/**
 * One song of the phone's media store.
 */
public class Song {
    private final long songId;
    private final String title;
    private final String artist;
    private final String path;

    public Song(long songId, String title, String artist, String path) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    /** The media store's audio id. */
    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The file path read from the DATA column, which MusicPlayService hands to MediaPlayer.
     */
    public String getPath() {
        return path;
    }
}
