/*
 * UI-thread step that puts a downloaded bitmap into an ImageView only if the view's tag still
 * equals the URL the bitmap was fetched for, so a download that is no longer current never
 * overwrites a reused view. Both type values behave the same.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageBitmapRunnable implements Runnable {
    public final int type;
    public final String url;
    public final ImageView imageView;
    public final Bitmap bitmap;

    public ImageBitmapRunnable(String url, ImageView imageView, Bitmap bitmap, int type) {
        this.type = type;
        this.url = url;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // equals returns false for a null tag, so a view with no tag is never updated. url
                // must not be null.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            }
            default: {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            }
        }
    }
}
