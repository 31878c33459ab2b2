/*
 * Click handler for a channel entry in ContentActivity. A second click on the channel that is
 * already selected, with a server chosen, starts playback. Otherwise the click selects the
 * channel, picks its first server when one exists, and queues focus onto the server list.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.ContentActivity;

import app.api.Channel;
import app.api.Channel2;
import app.clockwidget.UiUtils;

import java.util.ArrayList;

public final class ItemClickListener implements View.OnClickListener {
    public final ContentActivity activity;
    public final int index;
    public final Channel category;

    public ItemClickListener(ContentActivity activity, int index, Channel channel) {
        this.activity = activity;
        this.index = index;
        this.category = channel;
    }

    @Override
    public final void onClick(View view) {
        ContentActivity act = activity;
        // Treated as a repeat click only when this index is already the channel index and
        // getSelectedServer returns non-null.
        if (act.channelIndex == index && act.getSelectedServer() != null) {
            act.startPlayback();
            return;
        }
        act.channelIndex = index;
        act.serverIndex = -1;
        act.setActivatedIndex(index, act.channelViews);
        act.refreshServers();
        ArrayList serverVs = act.serverViews;
        Channel cat = category;
        ArrayList list = cat.items;
        if (!list.isEmpty()) {
            act.serverIndex = 0;
            if (!serverVs.isEmpty()) {
                act.setActivatedIndex(act.serverIndex, serverVs);
            }
            Channel2 srv = (Channel2) list.get(0);
            String url = srv.url;
            boolean valid = url != null && !url.trim().isEmpty();
            // The first server becomes the pending pair if its URL is not blank or its rank is
            // positive. Otherwise a fixed message is shown and the previous pending pair is left
            // as it was.
            if (valid || srv.rank > 0) {
                act.pendingChannel = cat;
                act.pendingServer = srv;
            } else {
                UiUtils.runOnMainThread(act, "رابط السيرفر غير متوفر");
            }
        }
        act.updateFocusLinks();
        if (!serverVs.isEmpty()) {
            // FocusRunnable mode 3 focuses the first server view 40 ms later. The guard matches
            // that runnable's unchecked read of index 0.
            act.mainHandler.postDelayed(new FocusRunnable(act, 3), 40L);
        }
    }
}
