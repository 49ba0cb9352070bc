/*
 * A TextView given 14dp padding on every side, vertically centred text and a 16sp text size, all
 * set in code.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tappable row of the settings list; its label is the layout's android:text.
 */
public class SettingItemView extends TextView {
    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyDimension converts the 14dp to pixels for this screen.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(16);
    }
}
