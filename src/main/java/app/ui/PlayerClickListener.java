/*
 * Handles clicks on the player screen: mode 0 releases the player and then finishes the activity,
 * and any other mode calls hidePanel with false, the same call PlayerActionRunnable mode 18 makes.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity a = this.activity;
        switch (mode) {
        case 0:
            a.releasePlayer();
            a.finish();
            break;
        default:
            a.hidePanel(false);
            break;
        }
    }
}
