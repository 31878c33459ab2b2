/*
 * Click handler for a server entry. It records the server index and the pending category and
 * server pair, refreshes the detail pane, marks the entry as activated, updates the focus links
 * and then starts playback straight away. Both modes run the same code.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.ContentActivity;

import app.api.Channel;
import app.api.Channel2;

import java.util.ArrayList;

public final class SelectClickListener implements View.OnClickListener {
    public final int mode;
    public final ContentActivity activity;
    public final int index;
    public final Channel category;
    public final Channel2 item;

    public SelectClickListener(ContentActivity activity, int index, Channel channel, Channel2 srv, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
        this.category = channel;
        this.item = srv;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                int idx = index;
                ContentActivity ca = activity;
                // The index and the pending pair are all written before startPlayback is called,
                // so the activity's state names this server by the time playback begins.
                ca.serverIndex = idx;
                ca.pendingChannel = category;
                ca.pendingServer = item;
                ca.updateDetail(category, item);
                ArrayList servers = ca.serverViews;
                // Activates by the serverIndex just assigned, which equals this listener's index.
                ca.setActivatedIndex(ca.serverIndex, servers);
                ca.updateFocusLinks();
                ca.startPlayback();
                return;
            }
            default: {
                int idx = index;
                ContentActivity ca = activity;
                ca.serverIndex = idx;
                ca.pendingChannel = category;
                ca.pendingServer = item;
                ca.updateDetail(category, item);
                ArrayList servers = ca.serverViews;
                ca.setActivatedIndex(ca.serverIndex, servers);
                ca.updateFocusLinks();
                ca.startPlayback();
                return;
            }
        }
    }
}
