/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.model.album;

public class Album {
    private long id;
    private String albumTitle;
    private long includeTrackCount;
    private String coverUrlSmall;
    private String coverUrlLarge;

    public long getId() {
        return id;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public long getIncludeTrackCount() {
        return includeTrackCount;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }
}
