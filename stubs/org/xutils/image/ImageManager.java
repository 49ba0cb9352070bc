/*
 * Stand-in for xUtils3's ImageManager (org.xutils), which no registry here serves: shows a picture
 * file in an ImageView, downscaled to the options' size, through a memory cache.
 */
package org.xutils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class ImageManager {
    private final LruCache<String, Bitmap> memCache = new LruCache<>(32);

    public void bind(ImageView view, String path, ImageOptions options) {
        String key = path + "#" + options.width + "x" + options.height;
        Bitmap bitmap = options.useMemCache ? memCache.get(key) : null;
        if (bitmap == null && path != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Only a local file path is decoded, so a network or asset uri leaves the view empty
            // here, unlike xUtils3, which loads those too.
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (options.width > 0 && options.height > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= options.width
                    && bounds.outHeight / (decode.inSampleSize * 2) >= options.height) {
                decode.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, decode);
            if (bitmap != null && options.useMemCache) {
                memCache.put(key, bitmap);
            }
        }
        view.setScaleType(options.crop ? ImageView.ScaleType.CENTER_CROP : options.scaleType);
        view.setImageBitmap(bitmap);
        if (options.fadeIn && bitmap != null) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(300);
            view.startAnimation(fade);
        }
    }

    public void clearMemCache() {
        memCache.evictAll();
    }

    /** Pictures are read straight from their files, so there is no cache on disk to clear. */
    public void clearCacheFiles() {
    }
}
