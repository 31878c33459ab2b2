/*
 * Recolours a TextView as focus moves: every mode paints it rgb(255, 72, 86) while the watched
 * view has focus and white when it loses focus, and some modes also change the watched view
 * itself.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public final class FocusTextColorListener implements View.OnFocusChangeListener {
    public final int mode;
    public final TextView textView;

    public FocusTextColorListener(TextView textView, int mode) {
        this.mode = mode;
        this.textView = textView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        TextView textView = this.textView;
        int color = Color.WHITE;
        // Mode 3 and unlisted modes also mark the view selected, mode 2 dims it to 0.9 alpha while
        // focused, and modes 0 and 1 change only the text colour.
        switch (this.mode) {
            default: {
                view.setSelected(hasFocus);
                color = hasFocus ? Color.rgb(255, 72, 86) : Color.WHITE;
                textView.setTextColor(color);
                return;
            }
            case 3: {
                view.setSelected(hasFocus);
                color = hasFocus ? Color.rgb(255, 72, 86) : Color.WHITE;
                textView.setTextColor(color);
                return;
            }
            case 2: {
                view.setAlpha(hasFocus ? 0.9f : 1.0f);
                color = hasFocus ? Color.rgb(255, 72, 86) : Color.WHITE;
                textView.setTextColor(color);
                return;
            }
            case 1: {
                color = hasFocus ? Color.rgb(255, 72, 86) : Color.WHITE;
                textView.setTextColor(color);
                return;
            }
            case 0: 
        }
        color = hasFocus ? Color.rgb(255, 72, 86) : Color.WHITE;
        textView.setTextColor(color);
    }
}
