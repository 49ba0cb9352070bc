/* Stand-in for xUtils3's ImageOptions (org.xutils), which no registry here serves: how bind shows a picture. */
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {
    boolean crop;
    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    int width;
    int height;
    boolean useMemCache = true;
    boolean fadeIn = true;

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setCrop(boolean crop) {
            options.crop = crop;
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            options.scaleType = scaleType;
            return this;
        }

        public Builder setSize(int width, int height) {
            options.width = width;
            options.height = height;
            return this;
        }

        public Builder setUseMemCache(boolean useMemCache) {
            options.useMemCache = useMemCache;
            return this;
        }

        public Builder setFadeIn(boolean fadeIn) {
            options.fadeIn = fadeIn;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
