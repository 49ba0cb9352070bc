package com.zalderix.multylamp.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.BitmapTransformation;

public class AlphaTransformation extends BitmapTransformation {
    /**
     * ID and alpha feed both the disk cache key and hashCode, so changing ID makes earlier cached
     * results unreachable.
     */
    private static final String ID = "jp.wasabeef.glide.transformations.AlphaTransformation.1";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private int alpha;

    public AlphaTransformation(int alpha) {
        this.alpha = alpha;
    }

    @Override
    protected Bitmap transform(@NonNull Context context, @NonNull BitmapPool pool,
                              @NonNull Bitmap toTransform,
                              int outWidth, int outHeight) {
        // Sized from the source bitmap, not from outWidth/outHeight.
        Bitmap alphaBmp = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);

        alphaBmp.setHasAlpha(true);
        Paint srcPaint = new Paint();
        srcPaint.setAntiAlias(true);
        srcPaint.setColor(Color.RED);

        Canvas canvas = new Canvas(alphaBmp);

        // Draws the source first, then the black overlay on top. alpha runs 0..255: 0 leaves the
        // image unchanged, 255 turns it fully black.
        canvas.drawBitmap(toTransform, 0, 0, srcPaint);
        //overlay black with the given alpha
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));

        return alphaBmp;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key depends on ID and alpha, so two alphas never share a cached result.
        messageDigest.update(ID_BYTES);
        messageDigest.update((byte) alpha);
    }

    @Override
    public boolean equals(Object o) {
        // Instances with the same alpha compare equal and hash alike.
        return o instanceof AlphaTransformation && ((AlphaTransformation) o).alpha == alpha;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + alpha;
    }

    @Override
    public String toString() {
        return "hahaha";
    }
}
