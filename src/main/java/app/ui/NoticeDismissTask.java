/*
 * Handles the action on a launch notice. In "once" mode it stores the notice value under
 * launch_notice_seen. It then dismisses the dialog held in the first array slot and opens the
 * notice URL.
 */
package app.ui;

import android.app.Dialog;

import com.lordeno.v300.HomeActivity;

import app.core.AppSettings;
import app.security.SecurityGuard;

public final class NoticeDismissTask implements Runnable {

    public final HomeActivity activity;

    /**
     * The dialog is read from slot 0 only at run time, so it can be stored there after this task
     * is built. A null slot skips the dismiss.
     */
    public final Dialog[] dialogs;

    public final String mode;

    public final AppSettings info;

    public final String value;

    public NoticeDismissTask(HomeActivity activity, String mode, String value, Dialog[] dialogs, AppSettings info) {
        this.activity = activity;
        this.mode = mode;
        this.value = value;
        this.dialogs = dialogs;
        this.info = info;
    }

    @Override
    public final void run() {
        HomeActivity host = this.activity;
        // The constant is on the left of equals, so a null mode is treated as not "once".
        if ("once".equals(this.mode)) {
            SecurityGuard.writeSecureValue(host, "launch_notice_seen", this.value);
        }

        if (this.dialogs[0] != null) {
            this.dialogs[0].dismiss();
        }

        host.openUrl((String) this.info.noticeUrl);
    }
}
