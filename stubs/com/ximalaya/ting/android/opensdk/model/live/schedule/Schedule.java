/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.model.live.schedule;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public class Schedule extends PlayableModel {
    private String radioName;
    private long radioId;

    public String getRadioName() {
        return radioName;
    }

    public long getRadioId() {
        return radioId;
    }
}
