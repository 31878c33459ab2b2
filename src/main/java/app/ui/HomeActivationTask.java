/*
 * Reloads data in two stages after an activation check succeeds. Kind 0 runs on the executor: it
 * fetches and applies settings, reads the stored activation token and device fingerprint, fetches
 * live, movies and series content in that order, then posts kind 1 to the UI thread. Any nonzero
 * kind ends the refreshing state, re-enables the refresh button and recreates the activity with a
 * fade.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.HomeActivity;

import app.api.ApiClient;
import app.core.AppSettings;
import app.security.SecurityGuard;

public final class HomeActivationTask implements java.lang.Runnable {

    public final HomeActivationCallback callback;

    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final HomeActivity activity = callback.activity;
                AppSettings updateConfig = new ApiClient(activity, 0).fetchSettings();
                activity.applySettings(updateConfig);
                String token = SecurityGuard.readSecureValue(activity, "activation_token");
                String fingerprint = SecurityGuard.deviceFingerprint(activity);
                // A separate client built with kind 1 makes the three content calls. They run one
                // after another on this background thread, before the UI stage is posted.
                ApiClient client = new ApiClient(activity, 1);
                client.fetchContent("live", token, fingerprint);
                client.fetchContent("movies", token, fingerprint);
                client.fetchContent("series", token, fingerprint);
                HomeActivationTask task = new HomeActivationTask(callback, 1);
                activity.runOnUiThread(task);
                break;
            }
            default: {
                final HomeActivity activity = callback.activity;
                // The activity may have closed while the background calls ran. In that case
                // nothing is touched or recreated, and refreshing stays set.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshing = false;
                    View view = activity.refreshButton;
                    if (view != null) {
                        view.setEnabled(true);
                    }
                    activity.recreate();
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }
    }

    public HomeActivationTask(HomeActivationCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }
}
