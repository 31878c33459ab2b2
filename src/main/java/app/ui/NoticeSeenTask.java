/*
 * Marks a launch notice as seen. When mode is "once", the value is written under
 * launch_notice_seen through SecurityGuard. Any other mode, including null, stores nothing. Both
 * kinds run the same code.
 */
package app.ui;

import app.security.SecurityGuard;

import com.lordeno.v300.HomeActivity;

public final class NoticeSeenTask implements Runnable {
    public final HomeActivity activity;
    public final String mode;
    public final String value;
    public final int kind;

    public NoticeSeenTask(HomeActivity activity, String mode, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final HomeActivity host = activity;
                // The check is written as "once".equals(mode), so a null mode skips the write
                // instead of throwing.
                if ("once".equals(mode)) {
                    SecurityGuard.writeSecureValue(host, "launch_notice_seen", value);
                }
                break;
            }
            default: {
                final HomeActivity host = activity;
                if ("once".equals(mode)) {
                    SecurityGuard.writeSecureValue(host, "launch_notice_seen", value);
                }
            }
        }
    }
}
