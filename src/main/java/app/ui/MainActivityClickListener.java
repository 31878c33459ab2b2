/*
 * Forwards a click to a MainActivity: mode 0 refocuses the input and every other mode submits it,
 * so all nonzero modes behave alike.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity a = activity;
        switch (mode) {
        case 0:
            a.refocusInput();
            break;
        default:
            a.submitInput();
            break;
        }
    }
}
