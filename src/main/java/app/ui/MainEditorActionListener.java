/*
 * Submits the MainActivity input when the keyboard's Go action fires, returning true to mark the
 * event as handled. Any other action returns false and gets default handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lordeno.v300.MainActivity;

public final class MainEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public MainEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled;
        if (actionId == EditorInfo.IME_ACTION_GO) {
            activity.submitInput();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
