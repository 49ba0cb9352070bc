/*
 * Turns the touch x position into a clamped progress on every touch event, then redraws a grey bar
 * with an amber fill of progress over progressMax. Only the lift is passed on to the
 * OnValueChangedListener.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalderix.multylamp.ui.listener.OnValueChangedListener;



/**
 * A bar dragged left to right to set a value from 0 to progressMax; the listener hears the value
 * when the finger lifts.
 */
public class DoubleColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressMax = 100;
    private int progress;
    private OnValueChangedListener listener;

    public DoubleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        invalidate();
    }

    public int getProgressMax() {
        return progressMax;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progressMax, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Math.max(1, width) avoids dividing by zero before layout, and setProgress pins drags
        // past either edge: with width 400 and max 100, x 100 gives 25 and x 500 gives 100.
        setProgress(Math.round(event.getX() / Math.max(1, getWidth()) * progressMax));
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onValueChanged(progress);
        }
        // Returning true for every event keeps the move and up events coming after the down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.rgb(255, 193, 7));
        // The float cast keeps the fill proportional, and a zero maximum draws no fill.
        canvas.drawRect(0, 0, progressMax > 0 ? getWidth() * progress / (float) progressMax : 0, getHeight(), paint);
    }
}
