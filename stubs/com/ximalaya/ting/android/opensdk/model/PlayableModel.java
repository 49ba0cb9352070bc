/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.model;

public class PlayableModel {
    protected long dataId;
    protected String kind;
    /** The sound's file, under the app's files folder. */
    protected String playUrl;

    public long getDataId() {
        return dataId;
    }

    public String getKind() {
        return kind;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
