/*
 * Updates a view's look when its focus changes, choosing behaviour by kind. Kind 0 copies the
 * focus state into the selected state of a FrameLayout target. Any other kind treats the target as
 * a PlayerActivity: it cancels the view's running animation, applies the activity's selected
 * styling, resets scale and translation, and shows the player controls when focus is gained and a
 * player view exists. The target must have the type its kind expects, or the cast throws.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lordeno.v300.PlayerActivity;

public final class ActivityFocusListener implements View.OnFocusChangeListener {

    public final KeyEvent.Callback target;

    public final int kind;

    public ActivityFocusListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(final View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                ((FrameLayout) target).setSelected(hasFocus);
                break;
            }
            default: {
                final PlayerActivity player = (PlayerActivity) target;
                // The running animation is cancelled first; otherwise it could keep writing scale
                // or translation after the reset to 1 and 0 below.
                view.animate().cancel();
                PlayerActivity.applySelectedState(view, hasFocus);
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                if (hasFocus && player.playerView != null) {
                    player.showControls();
                }
                break;
            }
        }
    }
}
