/*
 * Handles focus on HomeActivity tiles. Gaining focus always calls onTileFocused. Losing focus
 * passes the stored layout with false to updateCardFocus for kind 0, or to updateActionFocus for
 * any other kind.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.lordeno.v300.HomeActivity;

public final class HomeFocusListener implements View.OnFocusChangeListener {
    public final FrameLayout layout;

    public final HomeActivity activity;

    public final int kind;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                final HomeActivity host = activity;
                if (hasFocus) {
                    host.onTileFocused();
                } else {
                    host.updateCardFocus(layout, false);
                }
                break;
            }
            default: {
                final HomeActivity host = activity;
                if (hasFocus) {
                    host.onTileFocused();
                } else {
                    host.updateActionFocus(layout, false);
                }
                break;
            }
        }
    }

    /**
     * The layout given here is the one reset when focus is lost, not necessarily the view that
     * onFocusChange receives.
     */
    public HomeFocusListener(HomeActivity activity, FrameLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }
}
