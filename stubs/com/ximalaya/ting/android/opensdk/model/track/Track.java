/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public class Track extends PlayableModel {
    public static class Announcer {
        private String nickname;

        public String getNickname() {
            return nickname;
        }
    }

    public static class SubordinatedAlbum {
        private long albumId;

        public long getAlbumId() {
            return albumId;
        }
    }

    private String trackTitle;
    private String trackIntro;
    private String coverUrlSmall;
    private String coverUrlLarge;
    private String radioName;
    private Announcer announcer = new Announcer();
    private SubordinatedAlbum album = new SubordinatedAlbum();

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getTrackIntro() {
        return trackIntro;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }

    public String getRadioName() {
        return radioName;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public SubordinatedAlbum getAlbum() {
        return album;
    }
}
