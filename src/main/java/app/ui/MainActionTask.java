/*
 * Bundles many MainActivity actions behind one Runnable chosen by kind, so the same class can be
 * posted, delayed or used as an animation end action. The kinds cover focusing the link button,
 * opening one of the stored URLs, showing the update dialog, showing or hiding the input panel and
 * its focus chain, resubmitting or pre-filling the input, and forcing the soft keyboard. Kind 12
 * and above fetches settings and hands them to the UI thread through DelayedAction. Kind 11 posts
 * kind 6 as the end action of its hide animation.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lordeno.v300.MainActivity;

import app.api.ApiClient;
import app.clockwidget.UiUtils;
import app.task.ActionRunnable;
import app.core.AppSettings;
import app.core.DelayedAction;

public final class MainActionTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActionTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity host = activity;
        switch (kind) {
            case 0: {
                // requestFocusFromTouch lets the button take focus even in touch mode, and
                // requestFocus covers key navigation.
                host.linkButton.requestFocusFromTouch();
                host.linkButton.requestFocus();
                break;
            }
            case 1: {
                host.openInBrowser(host.telegramUrl);
                break;
            }
            case 2: {
                host.openInBrowser(host.instagramUrl);
                break;
            }
            case 3: {
                host.openInBrowser(host.facebookUrl);
                break;
            }
            case 4: {
                host.openInBrowser(host.youtubeUrl);
                break;
            }
            case 5: {
                host.showUpdateDialog();
                break;
            }
            case 6: {
                // End action of the hide animation. It sets the panel GONE, resets its offset, and
                // clears isDismissed so the next show posts the delayed task again. When
                // telegramButton exists, down-navigation from the link button skips the hidden
                // input and goes to it.
                host.inputPanel.setVisibility(View.GONE);
                host.inputPanel.setTranslationY(0f);
                host.isDismissed = false;
                if (host.telegramButton != null) {
                    host.linkButton.setNextFocusDownId(host.telegramButton.getId());
                    host.telegramButton.setNextFocusUpId(host.linkButton.getId());
                }
                break;
            }
            case 7: {
                // Submits only if the trimmed text still equals lastInput. For example, if
                // lastInput is "abc" and the field now reads "abcd", nothing is submitted.
                if (host.urlInput != null && host.playButton != null && host.playButton.isEnabled()) {
                    String current = host.urlInput.getText() == null ? "" : host.urlInput.getText().toString().trim();
                    if (current.equals(host.lastInput)) {
                        host.submitInput();
                    }
                }
                break;
            }
            case 8: {
                // Does nothing while an update is forced, the activity is blocked, a check is
                // running, or the play button is disabled.
                if (!host.forceUpdate && !host.isBlocked && !host.isChecking && host.urlInput != null && host.playButton != null && host.playButton.isEnabled()) {
                    host.urlInput.setText("2222");
                    host.checkForUpdate("2222");
                }
                break;
            }
            case 9: {
                // The keyboard is forced only while the panel is visible, so a delayed post that
                // arrives after the panel hides has no effect.
                if (host.urlInput != null && host.inputPanel != null && host.inputPanel.getVisibility() == View.VISIBLE) {
                    host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    host.urlInput.requestFocusFromTouch();
                    host.urlInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(host.urlInput, InputMethodManager.SHOW_FORCED);
                    }
                }
                break;
            }
            case 10: {
                host.openInBrowser(host.updateUrl);
                break;
            }
            case 11: {
                // Toggles the input panel: hide it when shown, otherwise slide it in and wire focus order.
                if (host.inputPanel.getVisibility() == View.VISIBLE) {
                    // The keyboard is hidden and the window set to keep it hidden. Focus then
                    // returns to the link button, so it is not left on views about to disappear.
                    if (host.urlInput != null) {
                        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(host.urlInput.getWindowToken(), 0);
                        }
                        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    host.urlInput.clearFocus();
                    host.playButton.clearFocus();
                    host.linkButton.requestFocus();
                    // Any running show animation is cancelled so the 180 ms fade starts from the
                    // current state. The panel only becomes GONE when kind 6 runs at the end.
                    host.inputPanel.animate().cancel();
                    ViewPropertyAnimator animator = host.inputPanel.animate()
                            .alpha(0f)
                            .translationY(-UiUtils.dpToPx(host, 8))
                            .setDuration(180);
                    MainActionTask task = new MainActionTask(host, 6);
                    animator.withEndAction(task).start();
                } else {
                    // The panel starts transparent and 10 dp higher, then fades and slides into
                    // place over 230 ms.
                    host.inputPanel.animate().cancel();
                    host.inputPanel.setAlpha(0f);
                    host.inputPanel.setTranslationY(-UiUtils.dpToPx(host, 10));
                    host.inputPanel.setVisibility(View.VISIBLE);
                    host.inputPanel.animate().alpha(1f).translationY(0f).setDuration(230).start();
                    // While the panel is shown, D-pad focus runs link button, input, play button,
                    // then telegramButton when present, with each pair linked in both directions.
                    host.linkButton.setNextFocusDownId(host.urlInput.getId());
                    host.urlInput.setNextFocusUpId(host.linkButton.getId());
                    host.urlInput.setNextFocusDownId(host.playButton.getId());
                    host.playButton.setNextFocusUpId(host.urlInput.getId());
                    if (host.telegramButton != null) {
                        host.playButton.setNextFocusDownId(host.telegramButton.getId());
                        host.telegramButton.setNextFocusUpId(host.playButton.getId());
                    }
                    host.urlInput.requestFocus();
                    host.refocusInput();
                    // isDismissed makes the delayed ActionRunnable post once per showing, 500 ms
                    // later. Kind 6 resets it when the panel hides.
                    if (!host.isDismissed && host.urlInput != null) {
                        host.isDismissed = true;
                        ActionRunnable hideTask = new ActionRunnable(6, host);
                        host.urlInput.postDelayed(hideTask, 500L);
                    }
                }
                break;
            }
            default: {
                // fetchSettings runs on whatever thread runs this task. The result reaches the UI
                // thread through runOnUiThread as DelayedAction code 24.
                ApiClient client = new ApiClient(host, 0);
                AppSettings config = client.fetchSettings();
                DelayedAction action = new DelayedAction(host, config, 24);
                host.runOnUiThread(action);
                break;
            }
        }
    }
}
