/*
 * ImageView that shows the play or pause drawable, depending on a stored flag.
 */
package com.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * Shows pause while a song plays and play otherwise.
 */
public class PlayPauseButton extends ImageView {
    private boolean played;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // played is still false here, so every new button starts out showing play.
        animatePlayState();
    }

    /**
     * Only stores the flag; animatePlayState must be called afterwards for the image to change.
     */
    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void animatePlayState() {
        setImageResource(played ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
    }
}
