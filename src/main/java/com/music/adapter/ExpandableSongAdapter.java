/*
 * Lists the media store's playlists as groups, each expanding to its songs. reloadData fills two
 * lists that are kept in step by index: names[i] is the name of playlist i and songs[i] holds its
 * songs, read through PlaylistDao. Callers must call reloadData before showing the list, and then
 * tell the list view that the data has changed, because reloadData does not notify it.
 */
package com.music.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.music.entity.Song;
import com.music.util.PlaylistDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's playlists, each opening onto its songs.
 */
public class ExpandableSongAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final List<String> names = new ArrayList<>();
    private final List<List<Song>> songs = new ArrayList<>();

    public ExpandableSongAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Empties both lists first, so a reload replaces the data instead of adding to it. Playlists
     * come in _ID order, with one song query per playlist.
     */
    public void reloadData() {
        names.clear();
        songs.clear();
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists._ID)) {
            // A null cursor ends the loop at once and leaves both lists empty; try-with-resources
            // skips close on null.
            while (c != null && c.moveToNext()) {
                names.add(c.getString(1));
                List<Song> list = PlaylistDao.querySongs(activity, c.getLong(0));
                // A null song list is replaced by an empty one, so getChildrenCount and
                // getAllSongs never meet null.
                songs.add(list != null ? list : new ArrayList<Song>());
            }
        }
    }

    public List<Song> getSongs(int group) {
        return songs.get(group);
    }

    /**
     * Plain concatenation in group order, without removing duplicates: a song that appears in two
     * playlists is included twice.
     */
    public List<Song> getAllSongs() {
        List<Song> all = new ArrayList<>();
        for (List<Song> list : songs) {
            all.addAll(list);
        }
        return all;
    }

    @Override
    public int getGroupCount() {
        return names.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return songs.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return names.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return songs.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are media store audio ids, which can repeat across groups; hasStableIds stays
        // false.
        return songs.get(groupPosition).get(childPosition).getSongId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private View text(View convertView, String text, int leftPadding) {
        // Reuses a recycled view only if it is a TextView. Padding is given in pixels.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        view.setPadding(leftPadding, 16, 16, 16);
        view.setText(text);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Groups are indented by 48 px and children by 72 px, so songs sit visibly under their
        // playlist.
        return text(convertView, names.get(groupPosition), 48);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Song song = songs.get(groupPosition).get(childPosition);
        return text(convertView, song.getTitle() + " - " + song.getArtist(), 72);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
