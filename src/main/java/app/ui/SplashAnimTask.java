/*
 * Runs one step of the splash logo animation, chosen by mode. Mode 1 animates the image view, and
 * its end action posts a mode 2 task; modes 0 and 2 and any other mode pass the view and scale to
 * animateLogo.
 */
package app.ui;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.lordeno.v300.SplashActivity;

public final class SplashAnimTask
implements Runnable {
    public final SplashActivity activity;
    public final ImageView imageView;
    public final int mode;
    public final float scale;

    public SplashAnimTask(SplashActivity splashActivity, ImageView imageView, float scale, int mode) {
        this.mode = mode;
        this.activity = splashActivity;
        this.imageView = imageView;
        this.scale = scale;
    }

    @Override
    public final void run() {
        float scale = this.scale;
        ImageView imageView = this.imageView;
        SplashActivity splashActivity = this.activity;
        switch (this.mode) {
            default: {
                splashActivity.animateLogo(imageView, scale);
                return;
            }
            case 1: {
                // The offset of 2 is passed through scaleDimension with the stored scale, and the
                // view returns to 1.0 scale with a -3 degree Y rotation over 1350 ms.
                imageView.animate().translationY(SplashActivity.scaleDimension(2.0f, scale)).scaleX(1.0f).scaleY(1.0f).rotationY(-3.0f).setDuration(1350L).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new SplashAnimTask(splashActivity, imageView, scale, 2)).start();
                return;
            }
            case 0: 
        }
        splashActivity.animateLogo(imageView, scale);
    }
}
