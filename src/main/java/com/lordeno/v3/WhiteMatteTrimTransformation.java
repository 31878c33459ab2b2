/*
 * Glide bitmap transformation that strips a white or near-transparent frame from around an image
 * and crops to what remains. A breadth-first flood fill starts from the border pixels that count
 * as matte and clears every connected matte pixel to transparent. The result is then cropped to
 * the bounding box of clearly visible pixels plus a one-pixel margin. The requested output size is
 * not used.
 */
package com.lordeno.v3;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;

public final class WhiteMatteTrimTransformation extends BitmapTransformation {

    private static final String ID = "com.lordeno.v3.WhiteMatteTrimTransformation.v1";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    /**
     * A pixel with alpha up to 18 counts as matte outright. Otherwise it needs alpha of at least
     * 34, saturation of at most 0.18 and HSV value of at least 0.89. Pixels with alpha 19 to 33
     * are therefore never matte.
     */
    private static final int MAX_TRANSPARENT_ALPHA = 18;
    private static final int MIN_VISIBLE_ALPHA = 34;
    private static final float MAX_SATURATION = 0.18f;
    private static final float MIN_BRIGHTNESS = 0.89f;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap inputBitmap, int outWidth, int outHeight) {
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        // An image under 8 pixels in either dimension is returned untouched.
        if (width < 8 || height < 8) {
            return inputBitmap;
        }

        // The fill writes into a mutable ARGB_8888 copy, leaving inputBitmap unchanged so it can
        // still be returned as the fallback below.
        Bitmap cleaned = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        boolean[] visited = new boolean[width * height];
        ArrayDeque<Integer> queue = new ArrayDeque<>();

        // Seed the flood fill from every border pixel.
        for (int x = 0; x < width; x++) {
            enqueueIfMatte(cleaned, x, 0, visited, queue);
            enqueueIfMatte(cleaned, x, height - 1, visited, queue);
        }

        for (int y = 1; y < height - 1; y++) {
            enqueueIfMatte(cleaned, 0, y, visited, queue);
            enqueueIfMatte(cleaned, width - 1, y, visited, queue);
        }

        // Clear matte pixels connected to the border.
        while (!queue.isEmpty()) {
            int packed = queue.removeFirst();
            // Queue entries are row-major indices; with width 100, index 250 decodes to x 50 and y
            // 2.
            int x = packed % width;
            int y = packed / width;
            cleaned.setPixel(x, y, Color.TRANSPARENT);

            enqueueIfMatte(cleaned, x - 1, y, visited, queue);
            enqueueIfMatte(cleaned, x + 1, y, visited, queue);
            enqueueIfMatte(cleaned, x, y - 1, visited, queue);
            enqueueIfMatte(cleaned, x, y + 1, visited, queue);
        }

        Bitmap cropped = cropTransparentEdges(cleaned);
        // A null crop means no remaining pixel has alpha above 34, and in that case the cleared
        // copy is returned as it is.
        if (cropped == null) {
            return cleaned;
        }

        // Too aggressive a crop likely ate real content; keep the original.
        if (cropped.getWidth() < width * 0.42f || cropped.getHeight() < height * 0.42f) {
            return inputBitmap;
        }

        return cropped;
    }

    private void enqueueIfMatte(Bitmap bitmap, int x, int y, boolean[] visited, ArrayDeque<Integer> queue) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }

        int index = y * width + x;
        if (visited[index]) {
            return;
        }

        // The pixel is marked visited before the colour test, so non-matte pixels are also
        // examined only once, and each pixel enters the queue at most once.
        visited[index] = true;
        if (!isWhiteMatte(bitmap.getPixel(x, y))) {
            return;
        }

        queue.add(index);
    }

    private boolean isWhiteMatte(int pixel) {
        int alpha = Color.alpha(pixel);
        if (alpha <= MAX_TRANSPARENT_ALPHA) {
            return true;
        }

        // Example: opaque grey 230,230,230 has saturation 0 and value about 0.902, so it is matte;
        // 225,225,225 has value about 0.882 and is kept.
        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        return alpha >= MIN_VISIBLE_ALPHA
                && hsv[1] <= MAX_SATURATION
                && hsv[2] >= MIN_BRIGHTNESS;
    }

    private Bitmap cropTransparentEdges(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int minX = width;
        int minY = height;
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The test is strictly greater than 34, so a pixel at exactly alpha 34 can be
                // matte and yet not count as visible content.
                if (Color.alpha(bitmap.getPixel(x, y)) > MIN_VISIBLE_ALPHA) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        if (maxX < minX || maxY < minY) {
            return null;
        }

        // Adds one pixel of margin on each side, clamped to the image. For example, visible
        // columns 10 to 189 in a 200-wide image give columns 9 to 190, a width of 182.
        int cropLeft = Math.max(0, minX - 1);
        int cropTop = Math.max(0, minY - 1);
        int cropRight = Math.min(width - 1, maxX + 1);
        int cropBottom = Math.min(height - 1, maxY + 1);

        // When the margin already covers the whole image, the same bitmap is returned instead of a
        // copy.
        if (cropLeft == 0 && cropTop == 0 && cropRight == width - 1 && cropBottom == height - 1) {
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropRight - cropLeft + 1, cropBottom - cropTop + 1);
    }

    /**
     * All instances behave identically, so equals accepts any instance, hashCode returns a fixed
     * constant and the disk cache key is the fixed ID bytes. Glide uses these three to treat every
     * instance as the same transformation for both memory and disk cache keys.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WhiteMatteTrimTransformation;
    }

    @Override
    public int hashCode() {
        return 998465677;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
