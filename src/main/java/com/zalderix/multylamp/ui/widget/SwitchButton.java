/*
 * An image that shows switch_on or switch_off according to its checked flag; setOn and toggle
 * always change the flag and the image together.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * An on/off switch; a tap does not flip it by itself, its click listener calls toggle.
 */
public class SwitchButton extends ImageView {
    private boolean checked;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starting in the off state sets both the image and the flag, even when the layout gives
        // neither.
        setOn(false);
    }

    public void setOn(boolean on) {
        checked = on;
        setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
    }

    public void toggle() {
        setOn(!checked);
    }

    public boolean isChecked() {
        return checked;
    }
}
