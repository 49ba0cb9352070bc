/* Stand-in for the Ximalaya open SDK (radio and audio catalogue, player), a content service that can't be had here: a plain stand-in that lets the music screens run. */
package com.ximalaya.ting.android.opensdk.player.service;

public class XmPlayListControl {
    public enum PlayMode {
        /**
         * This stub lacks the SDK's PLAY_MODEL_SINGLE and PLAY_MODEL_LIST modes.
         */
        PLAY_MODEL_LIST_LOOP, PLAY_MODEL_RANDOM, PLAY_MODEL_SINGLE_LOOP
    }
}
