/*
 * Runs an optional Runnable on click, with steps around it chosen by mode. Modes 0 and 1 show the
 * player controls, run the action and then reschedule hiding the controls; mode 1 also refreshes
 * the transport buttons before that. Any other mode dismisses a Dialog before running the action.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lordeno.v300.PlayerActivity;

public final class PlayerDialogClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Holds a PlayerActivity in modes 0 and 1 and a Dialog in any other mode; the cast happens on
     * each click, so a mismatch fails only then.
     */
    public final Object target;
    public final Runnable action;

    public PlayerDialogClickListener(Object target, Runnable r, int mode) {
        this.mode = mode;
        this.target = target;
        this.action = r;
    }

    @Override
    public final void onClick(View view) {
        Runnable r = action;
        Object t = target;
        switch (mode) {
            case 0:
                PlayerActivity a = (PlayerActivity) t;
                a.showControls();
                // A null action is skipped, but the controls are still shown and their hiding
                // rescheduled.
                if (r != null) {
                    r.run();
                }
                a.scheduleHideControls();
                break;
            case 1:
                PlayerActivity a2 = (PlayerActivity) t;
                a2.showControls();
                if (r != null) {
                    r.run();
                }
                a2.updateTransportButtons();
                a2.scheduleHideControls();
                break;
            default:
                ((Dialog) t).dismiss();
                if (r != null) {
                    r.run();
                }
                break;
        }
    }
}
