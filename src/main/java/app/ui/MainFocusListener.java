/*
 * Focus effects for MainActivity views, chosen by kind. Kind 0 calls refocusInput when a view
 * gains focus while the input panel is visible. Kind 1 scales the view to 101.5% and lifts it 2
 * dp. Any other kind lifts it 4 dp at full opacity. Losing focus animates back to scale 1 and no
 * offset, and the last kind also drops to 92% opacity.
 */
package app.ui;

import android.view.View;

import com.lordeno.v300.MainActivity;

import app.clockwidget.UiUtils;

public final class MainFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final int kind;

    public MainFocusListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        final MainActivity host = activity;
        switch (kind) {
            case 0: {
                if (hasFocus) {
                    if (host.inputPanel != null && host.inputPanel.getVisibility() == View.VISIBLE) {
                        host.refocusInput();
                    }
                }
                break;
            }
            case 1: {
                // The animation starts from the current values, so a quick focus change reverses
                // smoothly instead of jumping.
                view.animate()
                        .scaleX(hasFocus ? 1.015f : 1f)
                        .scaleY(hasFocus ? 1.015f : 1f)
                        .translationY(hasFocus ? -UiUtils.dpToPx(host, 2) : 0f)
                        .setDuration(150)
                        .start();
                break;
            }
            default: {
                float translateY = hasFocus ? -UiUtils.dpToPx(host, 4) : 0f;
                float alpha = hasFocus ? 1f : 0.92f;
                view.animate().translationY(translateY).alpha(alpha).setDuration(140).start();
            }
        }
    }
}
