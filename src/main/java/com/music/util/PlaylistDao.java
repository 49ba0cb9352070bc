/*
 * Reads and writes the media store's playlists and songs through the ContentResolver. Both song
 * queries share one private reader that builds Song objects from four columns in a fixed order.
 * The ids in those Songs are audio ids, the same that getAlbumArt and addSongsToPlaylist take.
 * Every cursor is closed by try-with-resources; a cursor that could not be opened gives -1, null
 * or an empty result.
 */
package com.music.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.music.entity.Song;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's playlists and songs, read from and written to the media store.
 */
public class PlaylistDao {
    /**
     * Playlist ids as strings in _ID order, filled only by loadPlaylistIds and shared by every
     * caller.
     */
    public static ArrayList<String> playlistIds = new ArrayList<>();

    /** The id of the playlist with this name, or -1. */
    public static long getPlaylistId(Context context, String name) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null)) {
            // When several playlists share the name, the first row the query returns is used.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public static void loadPlaylistIds(Context context) {
        // Cleared first, so a reload replaces the old ids instead of adding to them.
        playlistIds.clear();
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, null, null, MediaStore.Audio.Playlists._ID)) {
            while (c != null && c.moveToNext()) {
                playlistIds.add(String.valueOf(c.getLong(0)));
            }
        }
    }

    /** Every music file of the media store, or null when the store can't be read. */
    public static ArrayList<Song> queryAllSongs(Context context) {
        // IS_MUSIC != 0 keeps music and leaves out other audio such as ringtones or notifications.
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.IS_MUSIC + "!=0");
    }

    /** The songs of one playlist, in their order. */
    public static ArrayList<Song> querySongs(Context context, long playlistId) {
        // AUDIO_ID is read as the id column, so the Songs carry audio ids and not the playlist's
        // member row ids.
        return querySongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null);
    }

    /**
     * Column order is fixed: id, title, artist, data. The Song constructor reads them by index 0
     * to 3. A null cursor gives null; an empty result gives an empty list.
     */
    private static ArrayList<Song> querySongs(Context context, Uri uri, String idColumn, String where) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{idColumn, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA}, where, null, null)) {
            if (c == null) {
                return null;
            }
            ArrayList<Song> songs = new ArrayList<>();
            while (c.moveToNext()) {
                songs.add(new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
            }
            return songs;
        }
    }

    public static void addSongsToPlaylist(Context context, long[] songIds, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // One insert per song. Play order is the position in songIds, counting from 0 in every
        // call: {42, 17} gives 42 order 0 and 17 order 1.
        for (int i = 0; i < songIds.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.insert(uri, values);
        }
    }

    public static void addSongListToPlaylist(Context context, List<Song> songs, long playlistId) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getSongId();
        }
        addSongsToPlaylist(context, ids, playlistId);
    }

    /** The cover of the song's album, or null when it has none. */
    public static Bitmap getAlbumArt(Context context, long songId) {
        // The album art path of the audio item with this id.
        Uri uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Any failure, including missing art, ends in null, and decodeStream itself gives null
            // for data it cannot decode.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
