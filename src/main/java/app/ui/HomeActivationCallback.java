/*
 * Receives the result of a session check for HomeActivity. Kind 0 is the refresh-button path. On
 * success it runs a HomeActivationTask on the activity's executor to reload data. On failure it
 * ends the refreshing state, re-enables the button, shows any non-blank message and reports the
 * failure. Other kinds belong to a background check: success only clears sessionCheckRunning, and
 * failure shows the message or a built-in fallback text before reporting.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.HomeActivity;

import app.security.SessionCallback;
import app.clockwidget.UiUtils;

public final class HomeActivationCallback implements SessionCallback {

    public final HomeActivity activity;

    public final int kind;

    public HomeActivationCallback(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onSuccess() {
        switch (kind) {
            case 0: {
                HomeActivationTask task = new HomeActivationTask(this, 0);
                activity.executor.execute(task);
                break;
            }
            default: {
                activity.sessionCheckRunning = false;
            }
        }
    }

    @Override
    public final void onFailure(String message) {
        switch (kind) {
            case 0: {
                final HomeActivity host = activity;
                host.refreshing = false;
                View view = host.refreshButton;
                if (view != null) {
                    view.setEnabled(true);
                }
                String msg = message;
                // A null or blank message shows no toast on this path, but onSessionFailed still
                // receives the original message.
                if (msg != null && !msg.trim().isEmpty()) {
                    UiUtils.showToast(host, msg);
                }
                HomeActivity.onSessionFailed(host, message);
                break;
            }
            default: {
                final HomeActivity host = activity;
                host.sessionCheckRunning = false;
                String msg = message;
                // Unlike kind 0, this path always shows a toast and uses the built-in text when
                // the message is blank. onSessionFailed still receives the raw message, which may
                // be null.
                if (msg == null || msg.trim().isEmpty()) {
                    msg = "\u0627\u0646\u062A\u0647\u062A \u0635\u0644\u0627\u062D\u064A\u0629 \u0627\u0644\u062F\u062E\u0648\u0644";
                }
                UiUtils.showToast(host, msg);
                HomeActivity.onSessionFailed(host, message);
            }
        }
    }
}
