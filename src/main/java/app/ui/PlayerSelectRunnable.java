/*
 * Passes a chosen server to the player activity. Modes 0 to 2 call selectServer. Mode 5 first
 * stores the server as current, uses its name as the subtitle when no channel is set, and
 * refreshes the title. All other modes call switchServer directly.
 */
package app.ui;

import com.lordeno.v300.PlayerActivity;

public final class PlayerSelectRunnable implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final ServerInfo item;

    public PlayerSelectRunnable(PlayerActivity activity, ServerInfo item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        ServerInfo s = item;
        PlayerActivity a = activity;
        switch (mode) {
        case 0:
            a.selectServer(s);
            break;
        case 1:
            a.selectServer(s);
            break;
        case 2:
            a.selectServer(s);
            break;
        case 3:
            a.switchServer(s);
            break;
        case 4:
            a.switchServer(s);
            break;
        case 5:
            // The current server is set before switchServer runs.
            a.currentServer = s;
            if (a.currentChannel == null) {
                a.subtitleText = s.name;
            }
            a.updateTitle();
            a.switchServer(s);
            break;
        default:
            a.switchServer(s);
            break;
        }
    }
}
