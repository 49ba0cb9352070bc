/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioListById;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.Map;

public class CommonRequest {
    private static final int UNAVAILABLE = 503;
    private static final String MESSAGE = "The Ximalaya catalogue is not available here";

    public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callback) {
        callback.onError(UNAVAILABLE, MESSAGE);
    }

    public static void getAlbumList(Map<String, String> params, IDataCallBack<AlbumList> callback) {
        callback.onError(UNAVAILABLE, MESSAGE);
    }

    public static void getRadiosByIds(Map<String, String> params, IDataCallBack<RadioListById> callback) {
        callback.onError(UNAVAILABLE, MESSAGE);
    }
}
