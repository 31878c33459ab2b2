/*
 * Reacts to a dialog closing in one of two ways set by mode: mode 0 resets the player activity's
 * dialog state, and any other mode detaches an image view from its parent.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordeno.v300.PlayerActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public DismissHandler(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The target must be the PlayerActivity in mode 0 and an ImageView otherwise, or the cast
        // throws.
        switch (this.mode) {
            case 0: {
                PlayerActivity playerActivity = (PlayerActivity)this.target;
                playerActivity.dialogShowing = false;
                playerActivity.panelShowing = false;
                playerActivity.trackDialog = null;
                playerActivity.scheduleHideControls();
                return;
            }
            default: break;
        }
        View view = (ImageView)this.target;
        // A view that is already detached, or whose parent is not a ViewGroup, is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }
}
