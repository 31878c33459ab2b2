/*
 * Click handler whose target and index mean different things in each mode. Modes 0 and 1 select a
 * category or a channel in a ContentActivity, reset the selections that depend on it, and refresh
 * the dependent lists and focus links. Any other mode works on an H0.l: it reads fields e, f and
 * d, calls H0.s_2.b with the entry d[index] when index differs from e, and then dismisses f.r.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.ContentActivity;

public final class ClickListener implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final int mode;

    public ClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                ContentActivity contentActivity = (ContentActivity) target;
                int idx = index;
                contentActivity.categoryIndex = idx;
                // Choosing a category makes the earlier channel and server choices meaningless, so
                // both are set to -1 before the lists are rebuilt.
                contentActivity.channelIndex = -1;
                contentActivity.serverIndex = -1;
                contentActivity.setActivatedIndex(idx, contentActivity.channelItems);
                contentActivity.refreshChannels();
                contentActivity.refreshServers();
                contentActivity.updateFocusLinks();
                if (!contentActivity.channelViews.isEmpty()) {
                    // Posts FocusRunnable mode 2 on the main handler 40 ms later to focus the
                    // first channel view. The emptiness check matters because that runnable reads
                    // index 0 without a bounds check.
                    contentActivity.mainHandler.postDelayed(new FocusRunnable(contentActivity, 2), 40L);
                }
                return;
            }
            case 1: {
                ContentActivity ca = (ContentActivity) target;
                int i = index;
                ca.channelIndex = i;
                ca.serverIndex = -1;
                // The pending pair is cleared so that a server from the previous channel cannot
                // stay queued for playback.
                ca.pendingChannel = null;
                ca.pendingServer = null;
                ca.setActivatedIndex(i, ca.channelViews);
                ca.refreshServers();
                ca.updateFocusLinks();
                return;
            }
            default: {
                H0.l menuDialog = (H0.l) target;
                int sel = menuDialog.e;
                int idx = index;
                H0.s_2 holder = menuDialog.f;
                // b is called only when the clicked index differs from e. Picking the current
                // entry just dismisses the dialog.
                if (idx != sel) {
                    H0.s_2.b(holder, menuDialog.d[idx]);
                }
                holder.r.dismiss();
                return;
            }
        }
    }
}
