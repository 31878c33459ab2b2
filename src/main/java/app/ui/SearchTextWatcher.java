/*
 * Watches an input field, and on each text change trims the text and checks it with
 * MainActivity.isValidCode. A valid code is kept in lastInput and a MainActionTask of mode 7 is
 * posted on urlInput to run after 850 ms; an invalid one clears lastInput. The before and after
 * callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.lordeno.v300.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        String raw;
        // A null sequence is treated as empty text before validation.
        if (sequence == null) {
            raw = "";
        } else {
            raw = sequence.toString();
        }
        MainActivity a = this.activity;
        String text;
        if (raw == null) {
            text = "";
        } else {
            a.getClass();
            text = raw.trim();
        }
        a.getClass();
        boolean valid = MainActivity.isValidCode(text);
        if (!valid) {
            a.lastInput = "";
        } else {
            a.lastInput = text;
            // Each change that yields a valid code posts its own delayed task; earlier posts are
            // not removed.
            a.urlInput.postDelayed(new MainActionTask(a, 7), 850L);
        }
    }
}
