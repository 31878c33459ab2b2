/*
 * Glide bitmap transformation that crops away faint or transparent borders around an image. It
 * scans each pixel's alpha to find the bounding box of visible content, pads that box by one pixel
 * and returns the cropped region. The original is returned instead when the image is tiny, fully
 * transparent or already tight, or when the crop would leave a side under 30% of its size. equals,
 * hashCode and the disk cache key make every instance count as the same transformation for Glide's
 * caches.
 */
package com.lordeno.v3;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class TransparentTrimTransformation extends BitmapTransformation {

    private static final String ID = "com.lordeno.v3.TransparentTrimTransformation.v1";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);
    /**
     * Pixels with alpha above 24 (out of 255) count as content; fainter pixels are trimmed like
     * fully transparent ones.
     */
    private static final int MIN_VISIBLE_ALPHA = 24;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Images under 8 pixels on either side are returned untouched.
        if (width < 8 || height < 8) {
            return toTransform;
        }

        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = Color.alpha(toTransform.getPixel(x, y));
                if (alpha > MIN_VISIBLE_ALPHA) {
                    if (x < left) left = x;
                    if (y < top) top = y;
                    if (x > right) right = x;
                    if (y > bottom) bottom = y;
                }
            }
        }

        // No pixel passed the alpha test, so right and bottom are still -1 and the image is
        // returned as it is.
        if (right < left || bottom < top) {
            return toTransform;
        }

        // Keep a one-pixel margin around the visible content
        int cropLeft = Math.max(0, left - 1);
        int cropTop = Math.max(0, top - 1);
        int cropRight = Math.min(width - 1, right + 1);
        int cropBottom = Math.min(height - 1, bottom + 1);

        if (cropLeft == 0 && cropTop == 0 && cropRight == width - 1 && cropBottom == height - 1) {
            return toTransform;
        }

        int cropWidth = cropRight - cropLeft + 1;
        int cropHeight = cropBottom - cropTop + 1;
        // Example: in a 100x100 image with content at x 20..79, the crop is 19..80, width 62,
        // which clears the 30-pixel floor. Content at x 45..54 would give width 12, so the
        // original is kept.
        if (cropWidth < width * 0.30f || cropHeight < height * 0.30f) {
            return toTransform;
        }

        return Bitmap.createBitmap(toTransform, cropLeft, cropTop, cropWidth, cropHeight);
    }

    /**
     * All instances are interchangeable, so equality is by type alone and hashCode is a constant,
     * which lets Glide match cached results.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TransparentTrimTransformation;
    }

    @Override
    public int hashCode() {
        return -1664199979;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
