/*
 * Reacts to a view gaining or losing focus in the way set by the mode fixed at construction. Mode
 * 0 fades between alpha 1 and 0.92 over 140 ms, and mode 1 copies focus into the view's selected
 * state. Mode 2 scales the view to 1.05 and back over 100 ms. Any other mode animates the same 1
 * and 0.92 alpha over 110 ms, with scale held at 1.
 */
package app.ui;

import android.view.View;

public final class FocusAnimationListener implements View.OnFocusChangeListener {
    public final int mode;

    public FocusAnimationListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
        case 0:
            float alpha = hasFocus ? 1 : 0.92F;
            view.animate().alpha(alpha).setDuration(140L).start();
            break;
        case 1:
            boolean sel = hasFocus;
            view.setSelected(sel);
            break;
        case 2:
            float sc = hasFocus ? 1.05F : 1;
            float sc2 = hasFocus ? 1.05F : 1;
            view.animate().scaleX(sc).scaleY(sc2).setDuration(100L).start();
            break;
        default:
            float alpha2 = hasFocus ? 1 : 0.92F;
            float sc3 = hasFocus ? 1.0F : 1.0F;
            float sc4 = hasFocus ? 1.0F : 1.0F;
            view.animate().scaleX(sc4).scaleY(sc3).alpha(alpha2).setDuration(110L).start();
            break;
        }
    }
}
