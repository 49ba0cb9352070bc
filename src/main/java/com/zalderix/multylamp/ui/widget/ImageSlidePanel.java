/*
 * Shows one of six mode pictures and, once startCycle is called, advances by one every three
 * seconds. On a lift it reads the pixel under the finger from the decoded bitmap and passes its
 * red, green and blue to the listener.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * Cycles through the mode pictures every three seconds and reports the colour under the finger.
 */
public class ImageSlidePanel extends ImageView {

    public interface OnColorChangedListener {
        void onColorTempReceived(int r, int g, int b);
    }

    private static final int[] IMAGES = {R.drawable.mode_sunlight, R.drawable.mode_warm, R.drawable.mode_dream,
            R.drawable.mode_relax, R.drawable.mode_reading, R.drawable.mode_work};
    private int index;
    private Bitmap bitmap;
    private OnColorChangedListener listener;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(index + 1);
            // The runnable reposts itself, so the cycle runs until onDetachedFromWindow removes
            // it.
            postDelayed(this, 3000);
        }
    };

    public ImageSlidePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        show(0);
    }

    private void show(int i) {
        // The modulo wraps from the sixth picture back to the first; the decoded bitmap is kept
        // for the pixel lookup.
        index = i % IMAGES.length;
        bitmap = BitmapFactory.decodeResource(getResources(), IMAGES[index]);
        setImageBitmap(bitmap);
    }

    public void setOnGetColorListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void startCycle() {
        // Removing first means that repeated calls restart the three-second wait instead of
        // running several cycles at once.
        removeCallbacks(next);
        postDelayed(next, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0 && getHeight() > 0) {
            // FIT_XY stretches the bitmap over the view, so the touch is scaled into bitmap
            // coordinates and clamped to its edges: a 540 px wide bitmap in a 1080 px wide view
            // maps x 540 to column 270.
            int x = (int) Math.max(0, Math.min(bitmap.getWidth() - 1, event.getX() * bitmap.getWidth() / getWidth()));
            int y = (int) Math.max(0, Math.min(bitmap.getHeight() - 1, event.getY() * bitmap.getHeight() / getHeight()));
            int pixel = bitmap.getPixel(x, y);
            listener.onColorTempReceived(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
        }
        return true;
    }
}
