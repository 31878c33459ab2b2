/*
 * Runs one animation step, chosen by kind. Kind 0 moves the HomeActivity logo down by twice the
 * distance (rounded), resets its scale and tilts it over 2600 ms, then chains kind 1, which calls
 * animateLogo with the same distance. Kind 2 calls animateLogo directly. Any other kind fades a
 * FrameLayout out while sliding it by a scaled 14-unit offset over 180 ms, then removes it through
 * ViewRemover.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.lordeno.v300.HomeActivity;

import app.notify.ViewRemover;
import app.clockwidget.UiUtils;

public final class HomeAnimationTask implements Runnable {

    public final KeyEvent.Callback target;

    public final float distance;

    public final int kind;

    public HomeAnimationTask(KeyEvent.Callback target, float distance, int kind) {
        this.kind = kind;
        this.target = target;
        this.distance = distance;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final HomeActivity host = (HomeActivity) target;
                // For example, distance 12.3 gives translationY Math.round(24.6) = 25.
                host.logoView.animate().translationY((Math.round(distance * 2.0f))).scaleX(1.0f).scaleY(1.0f).rotationY(-1.8f).setDuration(2_600L).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new HomeAnimationTask(host, distance, 1)).start();
                break;
            }
            case 1: {
                ((HomeActivity) target).animateLogo(distance);
                break;
            }
            case 2: {
                ((HomeActivity) target).animateLogo(distance);
                break;
            }
            default: {
                FrameLayout layout = (FrameLayout) target;
                layout.animate().alpha(0f).translationY(UiUtils.scale(14f, distance)).setDuration(180L).withEndAction(new ViewRemover(layout, 1)).start();
            }
        }
    }
}
