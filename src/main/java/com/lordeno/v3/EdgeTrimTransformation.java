/*
 * A Glide bitmap transformation that removes a plain border around an image. It estimates the
 * background from the four corners and scans inward from each side for the first row or column
 * that differs, then crops with a one-pixel margin. It then flood-fills from the crop's border,
 * making connected background-like, near-transparent or pale low-saturation pixels transparent,
 * and crops again to the pixels that stay visible. Images under 8 pixels on a side, with nothing
 * to trim, or whose trimmed box would be under 22% of either side are returned unchanged.
 */
package com.lordeno.v3;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;

public final class EdgeTrimTransformation extends BitmapTransformation {
    /**
     * Fed into the disk cache key, so changing it invalidates previously cached transformed
     * images.
     */
    private static final String ID = "com.lordeno.v3.EdgeTrimTransformation.v3";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);
    private static final int COLOR_THRESHOLD = 58;
    private static final int ALPHA_THRESHOLD = 76;
    private static final int MATTE_ALPHA_THRESHOLD = 30;
    private static final float MATTE_SATURATION_THRESHOLD = 0.20f;
    private static final float MATTE_BRIGHTNESS_THRESHOLD = 0.82f;

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        if (width < 8 || height < 8) {
            return toTransform;
        }

        int backgroundColor = averageCornerColor(toTransform);
        int left = findLeftEdge(toTransform, backgroundColor);
        int top = findTopEdge(toTransform, backgroundColor);
        int right = findRightEdge(toTransform, backgroundColor);
        int bottom = findBottomEdge(toTransform, backgroundColor);

        // When every row and column matches the background, the edge finders return the full
        // bounds, so such images also exit here.
        if (left <= 0 && top <= 0 && right >= width - 1 && bottom >= height - 1) {
            return toTransform;
        }

        // Edges are inclusive indexes; for a 100-pixel-wide image a trimmed width of 21 is under
        // 22.0 and is rejected, while 22 is kept.
        int trimmedWidth = Math.max(1, right - left + 1);
        int trimmedHeight = Math.max(1, bottom - top + 1);
        if (trimmedWidth < width * 0.22f || trimmedHeight < height * 0.22f) {
            return toTransform;
        }

        Bitmap trimmed = Bitmap.createBitmap(toTransform, left, top, trimmedWidth, trimmedHeight);
        // Matte clearing and the final crop work only on the already trimmed region.
        Bitmap decontaminated = clearEdgeConnectedMatte(trimmed, backgroundColor);
        Bitmap croppedVisibleBounds = cropTransparentEdges(decontaminated);
        return croppedVisibleBounds != null ? croppedVisibleBounds : decontaminated;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public boolean equals(Object o) {
        // The transformation has no parameters, so every instance is equal and shares a constant
        // hash, letting Glide's caches treat them as one.
        return o instanceof EdgeTrimTransformation;
    }

    @Override
    public int hashCode() {
        return 984019034;
    }

    private int findLeftEdge(Bitmap bitmap, int backgroundColor) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (columnHasContent(bitmap, x, backgroundColor)) {
                // Keeps one background column before the first content column, clamped to 0; the
                // other edge finders do the same on their own side.
                return Math.max(0, x - 1);
            }
        }
        return 0;
    }

    private int findRightEdge(Bitmap bitmap, int backgroundColor) {
        for (int x = bitmap.getWidth() - 1; x >= 0; x--) {
            if (columnHasContent(bitmap, x, backgroundColor)) {
                return Math.min(bitmap.getWidth() - 1, x + 1);
            }
        }
        return bitmap.getWidth() - 1;
    }

    private int findTopEdge(Bitmap bitmap, int backgroundColor) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (rowHasContent(bitmap, y, backgroundColor)) {
                return Math.max(0, y - 1);
            }
        }
        return 0;
    }

    private int findBottomEdge(Bitmap bitmap, int backgroundColor) {
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            if (rowHasContent(bitmap, y, backgroundColor)) {
                return Math.min(bitmap.getHeight() - 1, y + 1);
            }
        }
        return bitmap.getHeight() - 1;
    }

    private boolean columnHasContent(Bitmap bitmap, int x, int backgroundColor) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // A single pixel that differs from the background is enough to mark the whole column
            // as content.
            if (!matchesBackground(bitmap.getPixel(x, y), backgroundColor)) {
                return true;
            }
        }
        return false;
    }

    private boolean rowHasContent(Bitmap bitmap, int y, int backgroundColor) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (!matchesBackground(bitmap.getPixel(x, y), backgroundColor)) {
                return true;
            }
        }
        return false;
    }

    private int averageCornerColor(Bitmap bitmap) {
        int[] corners = {
                bitmap.getPixel(0, 0),
                bitmap.getPixel(bitmap.getWidth() - 1, 0),
                bitmap.getPixel(0, bitmap.getHeight() - 1),
                bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1)
        };

        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int color : corners) {
            alpha += Color.alpha(color);
            red += Color.red(color);
            green += Color.green(color);
            blue += Color.blue(color);
        }

        // Each channel is averaged with integer division; for example, three white corners and one
        // black corner give 765 / 4 = 191 per channel.
        return Color.argb(alpha / 4, red / 4, green / 4, blue / 4);
    }

    private boolean matchesBackground(int pixel, int background) {
        // Pixels with alpha 12 or less always count as background, whatever the background colour.
        if (Color.alpha(pixel) <= 12) {
            return true;
        }

        // Every channel must be within tolerance; with a background of 250 per colour channel, a
        // pixel at 200 matches (difference 50), but one at 190 does not (60).
        return Math.abs(Color.alpha(pixel) - Color.alpha(background)) <= ALPHA_THRESHOLD
                && Math.abs(Color.red(pixel) - Color.red(background)) <= COLOR_THRESHOLD
                && Math.abs(Color.green(pixel) - Color.green(background)) <= COLOR_THRESHOLD
                && Math.abs(Color.blue(pixel) - Color.blue(background)) <= COLOR_THRESHOLD;
    }

    // Flood-fills from the border, clearing matte pixels connected to the edges.
    private Bitmap clearEdgeConnectedMatte(Bitmap bitmap, int backgroundColor) {
        // setPixel needs a mutable bitmap, so the work is done on an ARGB_8888 copy and the
        // trimmed input is left untouched.
        Bitmap working = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = working.getWidth();
        int height = working.getHeight();
        // Pixels are indexed as y * width + x and marked when enqueued, so each pixel enters the
        // queue at most once.
        boolean[] visited = new boolean[width * height];
        ArrayDeque<Integer> queue = new ArrayDeque<>();

        for (int x = 0; x < width; x++) {
            enqueueIfMatte(working, x, 0, backgroundColor, visited, queue);
            enqueueIfMatte(working, x, height - 1, backgroundColor, visited, queue);
        }
        // Rows 0 and height-1 were seeded in full above, so this loop skips the corners.
        for (int y = 1; y < height - 1; y++) {
            enqueueIfMatte(working, 0, y, backgroundColor, visited, queue);
            enqueueIfMatte(working, width - 1, y, backgroundColor, visited, queue);
        }

        // Breadth-first fill over 4-connected neighbours: matte regions cut off from the border by
        // content pixels are kept. Cleared pixels are already marked visited, so their new
        // transparency never re-queues them.
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            int x = index % width;
            int y = index / width;
            working.setPixel(x, y, Color.TRANSPARENT);
            enqueueIfMatte(working, x - 1, y, backgroundColor, visited, queue);
            enqueueIfMatte(working, x + 1, y, backgroundColor, visited, queue);
            enqueueIfMatte(working, x, y - 1, backgroundColor, visited, queue);
            enqueueIfMatte(working, x, y + 1, backgroundColor, visited, queue);
        }

        return working;
    }

    private void enqueueIfMatte(Bitmap bitmap, int x, int y, int backgroundColor, boolean[] visited, ArrayDeque<Integer> queue) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }

        int index = y * width + x;
        if (visited[index]) {
            return;
        }
        if (!matchesEdgeMatte(bitmap.getPixel(x, y), backgroundColor)) {
            return;
        }

        visited[index] = true;
        queue.add(index);
    }

    private boolean matchesEdgeMatte(int pixel, int backgroundColor) {
        if (Color.alpha(pixel) <= MATTE_ALPHA_THRESHOLD) {
            return true;
        }
        if (matchesBackground(pixel, backgroundColor)) {
            return true;
        }

        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        // Pale pixels with saturation at most 0.20 and brightness at least 0.82 count as matte; a
        // grey of 220 per channel (saturation 0, brightness about 0.86) is cleared even when it
        // belongs to the subject, provided it touches the border.
        return hsv[1] <= MATTE_SATURATION_THRESHOLD && hsv[2] >= MATTE_BRIGHTNESS_THRESHOLD;
    }

    private Bitmap cropTransparentEdges(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The box starts inverted, so if no pixel has alpha above 30 it stays inverted and the
        // bitmap is returned as is.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) <= MATTE_ALPHA_THRESHOLD) {
                    continue;
                }
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }

        if (right < left || bottom < top) {
            return bitmap;
        }

        // Adds a one-pixel margin clamped to the bitmap; if that covers everything, the same
        // bitmap is returned without copying.
        left = Math.max(0, left - 1);
        top = Math.max(0, top - 1);
        right = Math.min(width - 1, right + 1);
        bottom = Math.min(height - 1, bottom + 1);
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) {
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
