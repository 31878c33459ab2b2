/*
 * Focus handler for ContentActivity frames. Gaining focus restarts the auto-hide timer, and losing
 * focus asks the activity to refresh the focus visuals of the stored layout. Every mode runs the
 * same code, so mode does not change behaviour.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.lordeno.v300.ContentActivity;

public final class FocusListener implements View.OnFocusChangeListener {
    public final ContentActivity activity;
    public final FrameLayout layout;
    public final int mode;

    public FocusListener(ContentActivity activity, FrameLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        FrameLayout fl = layout;
        ContentActivity act = activity;
        switch (mode) {
            case 0: {
                if (hasFocus) {
                    act.scheduleAutoHide();
                } else {
                    // Refreshes the layout given at construction, which need not be the view that
                    // actually lost focus.
                    act.refreshFocusState(fl);
                }
                return;
            }
            case 1: {
                if (hasFocus) {
                    act.scheduleAutoHide();
                } else {
                    act.refreshFocusState(fl);
                }
                return;
            }
            default: {
                if (hasFocus) {
                    act.scheduleAutoHide();
                } else {
                    act.refreshFocusState(fl);
                }
                return;
            }
        }
    }
}
