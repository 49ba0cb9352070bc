package com.zalderix.multylamp.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture and reports the colour under the finger. With white on, it also reports the
 * brightness of that point, 0..255, as a white level.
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

    public SelfView(Context context, Bitmap bitmap, boolean white) {
        super(context);
        this.bitmap = bitmap;
        this.white = white;
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
    }

    public void setOngetColorListener(OnColorListener listener) {
        this.colorListener = listener;
    }

    public void setOnGetDoubleColorListener(OnWhiteListener listener) {
        this.whiteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int x = (int) Math.max(0, Math.min(bitmap.getWidth() - 1, event.getX() * bitmap.getWidth() / getWidth()));
            int y = (int) Math.max(0, Math.min(bitmap.getHeight() - 1, event.getY() * bitmap.getHeight() / getHeight()));
            int pixel = bitmap.getPixel(x, y);
            if (colorListener != null) {
                colorListener.onColorTempReceived(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
            }
            if (white && whiteListener != null) {
                whiteListener.onWhiteChanged((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
            }
        }
        return true;
    }
}
