package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.lordeno.v300.PlayerActivity;

/**
 * Paints the text in the focus color (rgb 255, 72, 86) while focused and white (-1) otherwise.
 */
public final class FocusTextColorListener implements View.OnFocusChangeListener {
    public final int mode;
    public final TextView textView;

    public FocusTextColorListener(TextView textView, int n) {
        this.mode = n;
        this.textView = textView;
    }

    @Override
    public final void onFocusChange(View view, boolean bl) {
        TextView textView = this.textView;
        int n = -1;
        // Modes differ only in the extra effect on the focused view. Modes 0 and 1 change the text
        // color only. Mode 2 also dims the view to 0.9 alpha. Mode 3 and any other value also
        // mirror focus into the view's selected state.
        switch (this.mode) {
            default: {
                view.setSelected(bl);
                n = bl ? Color.rgb((int)255, (int)72, (int)86) : -1;
                textView.setTextColor(n);
                return;
            }
            case 3: {
                view.setSelected(bl);
                n = bl ? Color.rgb((int)255, (int)72, (int)86) : -1;
                textView.setTextColor(n);
                return;
            }
            case 2: {
                view.setAlpha(bl ? 0.9f : 1.0f);
                n = bl ? Color.rgb((int)255, (int)72, (int)86) : -1;
                textView.setTextColor(n);
                return;
            }
            case 1: {
                n = bl ? Color.rgb((int)255, (int)72, (int)86) : -1;
                textView.setTextColor(n);
                return;
            }
            case 0: 
        }
        n = bl ? Color.rgb((int)255, (int)72, (int)86) : -1;
        textView.setTextColor(n);
    }
}
