/*
 * Draws either two pause bars or a play triangle into its bounds, choosing by the pause flag that
 * showPause and showPlay set before invalidating. Alpha and the colour filter go straight to the
 * single paint, which starts white.
 */
package com.zalderix.multylamp.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A play triangle or two pause bars, in the colour its filter gives.
 */
public class TintableDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pause;

    public TintableDrawable() {
        paint.setColor(Color.WHITE);
    }

    /** Shows the pause bars; animate is accepted for the callers and the switch is immediate. */
    public void showPause(boolean animate) {
        pause = true;
        invalidateSelf();
    }

    public void showPlay(boolean animate) {
        pause = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (pause) {
            // Each bar is a third of the width, which leaves the middle third as the gap.
            float bar = b.width() / 3f;
            canvas.drawRect(b.left, b.top, b.left + bar, b.bottom, paint);
            canvas.drawRect(b.right - bar, b.top, b.right, b.bottom, paint);
        } else {
            Path triangle = new Path();
            // The triangle runs from the top-left corner to the middle of the right edge and back
            // down to the bottom-left corner.
            triangle.moveTo(b.left, b.top);
            triangle.lineTo(b.right, b.exactCenterY());
            triangle.lineTo(b.left, b.bottom);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the shapes leave parts of the bounds empty.
        return PixelFormat.TRANSLUCENT;
    }
}
