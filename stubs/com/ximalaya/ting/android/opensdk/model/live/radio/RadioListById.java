/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import java.util.List;

public class RadioListById {
    private List<Radio> radios;

    public List<Radio> getRadios() {
        return radios;
    }
}
