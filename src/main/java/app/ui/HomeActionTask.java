/*
 * Runs one of four HomeActivity actions, chosen by kind. Kind 0 restores the initial focus and
 * tile state. Kind 1 starts the settings check at most once. Kind 2 clears the pending-refresh
 * flag and refreshes. Kind 3 and above fetches settings on the executor, then posts a kind-0
 * HomeUpdateTask to the UI thread.
 */
package app.ui;

import app.api.ApiClient;
import app.core.AppSettings;

import com.lordeno.v300.HomeActivity;

public final class HomeActionTask implements Runnable {
    public final HomeActivity activity;
    public final int kind;

    public HomeActionTask(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final HomeActivity host = activity;
        switch (kind) {
            case 0: {
                host.initialFocusView.requestFocus();
                host.onTileFocused();
                break;
            }
            case 1: {
                // Setting updateCheckStarted before submitting means repeated kind-1 posts queue
                // only one check. A finishing or destroyed activity gets no check.
                if (!host.updateCheckStarted && !host.isFinishing() && !host.isDestroyed()) {
                    host.updateCheckStarted = true;
                    HomeActionTask task = new HomeActionTask(host, 3);
                    host.executor.execute(task);
                }
                break;
            }
            case 2: {
                // The flag is cleared before refreshNow runs, so it shows that this queued refresh
                // is no longer pending.
                host.refreshPending = false;
                host.refreshNow();
                break;
            }
            default: {
                // Runs on the executor; the result is handled on the UI thread.
                AppSettings updateConfig = new ApiClient(host, 0).fetchSettings();
                HomeUpdateTask updateTask = new HomeUpdateTask(host, updateConfig, 0);
                host.runOnUiThread(updateTask);
            }
        }
    }
}
