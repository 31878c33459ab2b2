/*
 * Defers applying one channel to the player activity until run, so the switch can be posted and
 * take effect later.
 */
package app.ui;

import com.lordeno.v300.PlayerActivity;

public final class ChannelSelectTask implements Runnable {
    public final PlayerActivity activity;
    public final ChannelInfo channel;
    public final int mode;

    public ChannelSelectTask(PlayerActivity playerActivity, ChannelInfo channelInfo, int mode) {
        this.mode = mode;
        this.activity = playerActivity;
        this.channel = channelInfo;
    }

    @Override
    public final void run() {
        ChannelInfo channelInfo = this.channel;
        PlayerActivity playerActivity = this.activity;
        // Mode 0 falls through to the call below, and other modes make the same call in default.
        switch (this.mode) {
            default: {
                playerActivity.applyChannel(channelInfo);
                return;
            }
            case 0: 
        }
        playerActivity.applyChannel(channelInfo);
    }
}
