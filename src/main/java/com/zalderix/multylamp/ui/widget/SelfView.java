/*
 * Shows the bitmap it is given, stretched over the view, and on a lift maps the touch to a bitmap
 * pixel. With white on, near-grey pixels go to the white listener; every other pixel goes to the
 * colour listener.
 */
package com.zalderix.multylamp.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture and reports the colour under the finger. With white on, a grey point (its
 * channels within 16 of each other) is reported instead as a white level, its brightness 0..255.
 */
@SuppressLint("ViewConstructor")
public class SelfView extends ImageView {

    public interface OnColorListener {
        void onColorTempReceived(int r, int g, int b);
    }

    public interface OnWhiteListener {
        void onWhiteChanged(int white);
    }

    private final Bitmap bitmap;
    private final boolean white;
    private OnColorListener colorListener;
    private OnWhiteListener whiteListener;

    /**
     * This view is made only in code: there is no constructor taking an AttributeSet, hence the
     * suppressed lint check.
     */
    public SelfView(Context context, Bitmap bitmap, boolean white) {
        super(context);
        this.bitmap = bitmap;
        this.white = white;
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
    }

    public void setOnGetColorListener(OnColorListener listener) {
        this.colorListener = listener;
    }

    public void setOnGetDoubleColorListener(OnWhiteListener listener) {
        this.whiteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            // The touch coordinates are scaled by bitmap size over view size and clamped to the
            // last row and column.
            int x = (int) Math.max(0, Math.min(bitmap.getWidth() - 1, event.getX() * bitmap.getWidth() / getWidth()));
            int y = (int) Math.max(0, Math.min(bitmap.getHeight() - 1, event.getY() * bitmap.getHeight() / getHeight()));
            int pixel = bitmap.getPixel(x, y);
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // (200, 205, 210) has a spread of 10 and reports white 205; (200, 220, 210) has a
            // spread of 20 and reports a colour.
            if (white && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 16) {
                // Without a white listener, a grey point is dropped rather than sent as a colour.
                if (whiteListener != null) {
                    whiteListener.onWhiteChanged((r + g + b) / 3);
                }
            } else if (colorListener != null) {
                colorListener.onColorTempReceived(r, g, b);
            }
        }
        return true;
    }
}
