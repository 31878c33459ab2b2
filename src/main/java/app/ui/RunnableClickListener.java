/*
 * Runs the stored Runnable on click. Mode 0 calls it without a null check, so a null action throws
 * NullPointerException there; any other mode skips a null action.
 */
package app.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Runnable r = action;
        switch (mode) {
        case 0:
            r.run();
            break;
        default:
            if (r != null) {
                r.run();
            }
            break;
        }
    }
}
