/*
 * Handles clicks on HomeActivity controls, chosen by kind. Kind 0 starts a refresh through an
 * activation check. Kind 1 closes the whole task stack with finishAffinity. Kinds 2 and 3 open the
 * live and movies categories, and any higher kind opens series.
 */
package app.ui;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.lordeno.v300.HomeActivity;

import app.security.SecurityGuard;

public final class HomeClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final int kind;

    public HomeClickListener(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final HomeActivity host = activity;
        switch (kind) {
            case 0: {
                // refreshing guards against repeat clicks, so only one check starts at a time.
                // HomeActivationCallback clears it on failure, and HomeActivationTask clears it
                // after the reload.
                if (!host.refreshing) {
                    host.refreshing = true;
                    View button = host.refreshButton;
                    if (button != null) {
                        button.setEnabled(false);
                        // The spinning icon is expected as an ImageView stored in the button's
                        // tag. Any other tag just skips the spin.
                        Object tag = host.refreshButton.getTag();
                        View icon;
                        if (tag instanceof ImageView) {
                            icon = (ImageView) tag;
                        } else {
                            icon = null;
                        }
                        if (icon != null) {
                            // One full 360-degree turn over 520 ms runs while the button stays
                            // disabled.
                            icon.animate().rotationBy(360.0f).setDuration(520L)
                                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                    }
                    HomeActivationCallback callback = new HomeActivationCallback(host, 0);
                    // The check uses the activity's executor and reports to a kind-0 callback.
                    // That callback either reloads data or restores the button.
                    SecurityGuard.verifyActivation(host, host.executor, callback);
                }
                break;
            }
            case 1: {
                host.finishAffinity();
                break;
            }
            case 2: {
                host.openCategory("live");
                break;
            }
            case 3: {
                host.openCategory("movies");
                break;
            }
            default: {
                host.openCategory("series");
            }
        }
    }
}
