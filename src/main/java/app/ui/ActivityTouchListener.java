/*
 * Touch handler that runs a view's pressed state and click itself and always consumes the event.
 * The mode picks the host: mode 0 treats the activity as a ContentActivity, and any other mode
 * treats it as a PlayerActivity. On down it presses the view, on up it releases the view and
 * performs the click, and on cancel it only releases it. The content variant also takes focus and
 * restarts the auto-hide timer on down. The player variant shows the controls on down and
 * schedules both hides after the click.
 */
package app.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.lordeno.v300.ContentActivity;
import com.lordeno.v300.PlayerActivity;

public final class ActivityTouchListener implements View.OnTouchListener {
    /**
     * Cast according to mode in onTouch. The activity must be a ContentActivity for mode 0 and a
     * PlayerActivity otherwise, or the cast throws ClassCastException.
     */
    public final Activity activity;
    public final int mode;

    public ActivityTouchListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Activity host = activity;
        switch (mode) {
            case 0: {
                ContentActivity contentActivity = (ContentActivity) host;
                contentActivity.getClass();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                    contentActivity.scheduleAutoHide();
                    view.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    view.performClick();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                }
                // Returning true consumes the whole gesture, so the view's own touch-to-click
                // handling never runs and the performClick above is the only click delivered.
                return true;
            }
            default: {
                PlayerActivity playerActivity = (PlayerActivity) host;
                playerActivity.getClass();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    playerActivity.showControls();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    view.performClick();
                    playerActivity.scheduleHideControls();
                    playerActivity.scheduleOverlayHide();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                }
                return true;
            }
        }
    }
}
