/*
 * A fake media store: a content provider over an in-memory SQLite database with songs in `audio`,
 * and tables for `playlists` and `members`. `with` builds it through Robolectric under the "media"
 * authority. That runs `onCreate`, which registers the URI patterns and creates the tables, so
 * `db` exists before any song is added. `query` and `insert` route by the matched URI code. A
 * playlist's members are read through a join with `audio`, ordered by `play_order`. `delete`
 * touches only playlists, and `update` and `getType` do nothing.
 */
package com.zalderix.multylamp.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's media store as the music screens use it: its songs, playlists and playlist
 * members, kept in a database of its own. Tests register it for the "media" authority.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Codes that `uris.match` returns for the three registered paths; any other URI gives
     * `NO_MATCH`.
     */
    private static final int SONGS = 1, PLAYLISTS = 2, MEMBERS = 3;
    private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Null until `onCreate` runs, so `addSong` needs the provider to be created first.
     */
    private SQLiteDatabase db;

    /** Registers the store for the app, holding these songs (title, artist, file). */
    public static MediaStoreProvider with(String[]... songs) {
        // `create("media")` registers the provider for that authority and calls `onCreate`. Each
        // song array must hold at least three entries (title, artist, file), or the loop throws.
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        for (String[] song : songs) {
            store.addSong(song[0], song[1], song[2]);
        }
        return store;
    }

    public long addSong(String title, String artist, String file) {
        ContentValues song = new ContentValues();
        song.put("title", title);
        song.put("artist", artist);
        song.put("_data", file);
        // Every song added here is flagged as music.
        song.put("is_music", 1);
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert("audio", null, song);
    }

    @Override
    public boolean onCreate() {
        uris.addURI("media", "external/audio/media", SONGS);
        uris.addURI("media", "external/audio/playlists", PLAYLISTS);
        // `#` matches one numeric segment. For `external/audio/playlists/5/members` the path
        // segments are external, audio, playlists, 5, members, so index 3 used below is the
        // playlist id, 5.
        uris.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        // A null path gives an in-memory database, so the store starts empty each time a provider
        // is created.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, _data TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        switch (uris.match(uri)) {
            case SONGS:
                return db.query("audio", projection, selection, args, null, null, order);
            case PLAYLISTS:
                return db.query("playlists", projection, selection, args, null, null, order);
            case MEMBERS:
                // Ignores the caller's projection, selection and order: always returns these four
                // columns for the playlist id taken from the URI, sorted by `play_order`.
                return db.rawQuery("SELECT audio_id, title, artist, _data FROM members JOIN audio ON audio._id = audio_id"
                        + " WHERE playlist_id = ? ORDER BY play_order", new String[]{uri.getPathSegments().get(3)});
            default:
                // Unmatched URIs, including a single song or playlist by id, yield a null cursor.
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uris.match(uri)) {
            case PLAYLISTS:
                // Appends the new row id to the request URI, e.g. `.../playlists` becomes
                // `.../playlists/7`. A failed insert appends -1.
                return Uri.withAppendedPath(uri, String.valueOf(db.insert("playlists", null, values)));
            case MEMBERS:
                // The playlist id from the path overrides any `playlist_id` in the caller's
                // values, and this changes the caller's `ContentValues` object.
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return Uri.withAppendedPath(uri, String.valueOf(db.insert("members", null, values)));
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only the playlists URI deletes rows; every other URI reports 0 rows removed.
        return uris.match(uri) == PLAYLISTS ? db.delete("playlists", selection, args) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
