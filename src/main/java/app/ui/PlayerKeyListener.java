/*
 * Turns a select key pressed on a view into a click on that same view, so remote or D-pad input
 * reaches the view's click listener. PlayerActivity.isSelectKey decides which key codes count.
 * Listeners from both constructors behave the same; only the stored mode differs.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.lordeno.v300.PlayerActivity;

public final class PlayerKeyListener implements View.OnKeyListener {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerKeyListener(PlayerActivity activity, Runnable r) {
        this.mode = 0;
        this.activity = activity;
    }

    public PlayerKeyListener(PlayerActivity activity) {
        this.mode = 1;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        PlayerActivity a = this.activity;
        switch (mode) {
            case 0:
                a.getClass();
                // Only key-down of a select key is reported handled. Key-up and all other keys
                // return false, so the view's default key handling still runs for them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    boolean sel = PlayerActivity.isSelectKey(keyCode);
                    if (sel) {
                        view.performClick();
                        handled = true;
                    }
                }
                break;
            default:
                a.getClass();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    boolean sel2 = PlayerActivity.isSelectKey(keyCode);
                    if (sel2) {
                        view.performClick();
                        handled = true;
                    }
                }
                break;
        }
        return handled;
    }
}
