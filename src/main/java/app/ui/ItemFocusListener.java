/*
 * Focus handler for server entries. Gaining focus makes the category and server the pending pair,
 * updates the detail pane, fades the server title in and restarts auto-hide. Losing focus fades
 * the title out and refreshes the layout's focus visuals. Both modes run the same code. Because of
 * this, moving focus alone changes which server the activity holds as pending.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.lordeno.v300.ContentActivity;

import app.api.Channel;
import app.api.Channel2;

public final class ItemFocusListener implements View.OnFocusChangeListener {
    public final ContentActivity activity;
    public final Channel category;
    public final Channel2 item;
    public final FrameLayout layout;
    public final int mode;

    public ItemFocusListener(ContentActivity activity, Channel category, Channel2 item, FrameLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.category = category;
        this.item = item;
        this.layout = layout;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        Channel cat = category;
        Channel2 srv = item;
        ContentActivity act = activity;
        FrameLayout fl = layout;
        switch (mode) {
            case 0: {
                String name = srv.label;
                if (hasFocus) {
                    act.pendingChannel = cat;
                    act.pendingServer = srv;
                    act.updateDetail(cat, srv);
                    // fadeServerTitle is static and acts on the stored layout, using the server's
                    // label as its text.
                    ContentActivity.fadeServerTitle(fl, true, name);
                    act.scheduleAutoHide();
                } else {
                    act.getClass();
                    ContentActivity.fadeServerTitle(fl, false, name);
                    // The loss path leaves pendingChannel and pendingServer untouched, so the last
                    // focused server stays pending after focus moves away.
                    act.refreshFocusState(fl);
                }
                return;
            }
            default: {
                if (hasFocus) {
                    act.pendingChannel = cat;
                    act.pendingServer = srv;
                    act.updateDetail(cat, srv);
                    ContentActivity.fadeServerTitle(fl, true, srv.label);
                    act.scheduleAutoHide();
                } else {
                    act.getClass();
                    ContentActivity.fadeServerTitle(fl, false, srv.label);
                    act.refreshFocusState(fl);
                }
                return;
            }
        }
    }
}
