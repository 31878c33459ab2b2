/*
 * Click handler for ContentActivity buttons. Mode 0 finishes the activity, and any other mode
 * reloads the activity's current section by passing its own section field back to loadSection.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.ContentActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final ContentActivity activity;
    public final int mode;

    public ButtonClickListener(ContentActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ContentActivity act = activity;
        switch (mode) {
            case 0: {
                act.finish();
                return;
            }
            default: {
                act.loadSection(act.section);
                return;
            }
        }
    }
}
