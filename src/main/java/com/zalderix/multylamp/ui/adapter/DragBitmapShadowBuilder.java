/*
 * Builds a drag shadow from a snapshot of the dragged view. The shadow is drawn at twice the
 * view's width and height, with the touch point at the middle of its bottom edge.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DragBitmapShadowBuilder extends View.DragShadowBuilder {

    private static Drawable dragDrawable ;

    public DragBitmapShadowBuilder(Context context, View view) {
        super(view);

        view.setDrawingCacheEnabled(true);
        Bitmap dragBitmap = view.getDrawingCache();
        dragDrawable = new BitmapDrawable(context.getResources(),dragBitmap);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        dragDrawable.draw(canvas);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

        int width = getView().getWidth()*2;
        int height = getView().getHeight()*2;
        dragDrawable.setBounds(0,0,width,height);
        outShadowSize.set(width,height);
        // For a 100x40 view the shadow is 200x80 and the finger sits at (100, 80), centred under
        // the bottom edge.
        outShadowTouchPoint.set(width/2,height);
    }
}
