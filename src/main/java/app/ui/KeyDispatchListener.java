/*
 * Handles D-pad and Enter presses on a view by passing them to the target object given at
 * construction. Modes 0 and 1 cast the target to MainActivity: mode 0 refocuses input on center,
 * and on down or up it moves focus to the play or link button; mode 1 submits input on center or
 * Enter. Any other mode casts the target to MainActionTask and runs it. A key is reported handled
 * only on ACTION_DOWN for a listed key, so key-up events and other keys go on to the view's normal
 * handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.lordeno.v300.MainActivity;

public final class KeyDispatchListener implements View.OnKeyListener {
    public final int mode;
    /**
     * Its real type must match mode, because the cast happens only when a key arrives; a mismatch
     * throws ClassCastException at that point.
     */
    public final Object target;

    public KeyDispatchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        Object t = target;
        switch (mode) {
        case 0:
            MainActivity a = (MainActivity) t;
            a.getClass();
            // Without the ACTION_DOWN check each press would act twice, once for down and once for
            // up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    a.refocusInput();
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    a.playButton.requestFocus();
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    a.linkButton.requestFocus();
                    handled = true;
                }
            }
            break;
        case 1:
            MainActivity a2 = (MainActivity) t;
            a2.getClass();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    a2.submitInput();
                    handled = true;
                }
            }
            break;
        default:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((MainActionTask) t).run();
                    handled = true;
                }
            }
            break;
        }
        return handled;
    }
}
