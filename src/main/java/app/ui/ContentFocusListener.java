/*
 * Reacts to focus changes on two ContentActivity controls. Gaining focus on either one calls
 * scheduleAutoHide. Losing focus calls refreshFocusState with the back button for kind 0, or the
 * refresh button for any other kind.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.ContentActivity;

public final class ContentFocusListener implements View.OnFocusChangeListener {
    public final ContentActivity activity;

    public final int kind;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                final ContentActivity host = activity;
                if (hasFocus) {
                    host.scheduleAutoHide();
                } else {
                    host.refreshFocusState(host.backButton);
                }
                break;
            }
            // This branch matches kind 0 except for the button handed to refreshFocusState.
            default: {
                final ContentActivity host = activity;
                if (hasFocus) {
                    host.scheduleAutoHide();
                } else {
                    host.refreshFocusState(host.refreshButton);
                }
            }
        }
    }

    public ContentFocusListener(ContentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
