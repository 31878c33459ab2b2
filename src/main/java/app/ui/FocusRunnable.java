/*
 * Runnable posted on a ContentActivity, where mode picks one focus or animation step. Mode 0
 * restores the initial focus and refreshes the focus visuals of every button and list item. Modes
 * 2 and 3 focus the first channel or server view, and mode 4 hides the focus indicator. Modes 1
 * and 5 call animateLogo. Any other mode runs one logo animation leg whose end action starts mode
 * 1, handing control back to animateLogo.
 */
package app.ui;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.lordeno.v300.ContentActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class FocusRunnable implements Runnable {
    public final ContentActivity activity;
    public final int mode;

    public FocusRunnable(ContentActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ContentActivity contentActivity = activity;
        switch (mode) {
            case 0: {
                View backBtn = contentActivity.backButton;
                ArrayList channels = contentActivity.channelItems;
                // Focus goes first to the back button, then to the selected category if its index
                // is in range, then to the first category, and to nothing if the list is empty.
                // For example, categoryIndex 5 with 3 items falls back to item 0.
                if (backBtn != null) {
                    backBtn.requestFocus();
                } else {
                    boolean validIndex = contentActivity.categoryIndex >= 0 && contentActivity.categoryIndex < channels.size();
                    if (validIndex) {
                        ((FrameLayout) channels.get(contentActivity.categoryIndex)).requestFocus();
                    } else if (!channels.isEmpty()) {
                        ((FrameLayout) channels.get(0)).requestFocus();
                    }
                }
                // After focus moves, every button and every category, channel and server view is
                // refreshed, so each visual matches the new focus.
                if (contentActivity.backButton != null) {
                    contentActivity.refreshFocusState(contentActivity.backButton);
                }
                if (contentActivity.refreshButton != null) {
                    contentActivity.refreshFocusState(contentActivity.refreshButton);
                }
                Iterator iterator = channels.iterator();
                while (iterator.hasNext()) {
                    FrameLayout layout = (FrameLayout) iterator.next();
                    contentActivity.refreshFocusState(layout);
                }
                Iterator iterator2 = contentActivity.channelViews.iterator();
                while (iterator2.hasNext()) {
                    FrameLayout layout2 = (FrameLayout) iterator2.next();
                    contentActivity.refreshFocusState(layout2);
                }
                Iterator iterator3 = contentActivity.serverViews.iterator();
                while (iterator3.hasNext()) {
                    FrameLayout layout3 = (FrameLayout) iterator3.next();
                    contentActivity.refreshFocusState(layout3);
                }
                contentActivity.updateFocusLinks();
                return;
            }
            case 1: {
                contentActivity.animateLogo();
                return;
            }
            case 2: {
                ((FrameLayout) contentActivity.channelViews.get(0)).requestFocus();
                return;
            }
            case 3: {
                ((FrameLayout) contentActivity.serverViews.get(0)).requestFocus();
                return;
            }
            case 4: {
                // The flag is cleared before updateFocusedItem runs, so that call sees the
                // indicator as hidden.
                contentActivity.focusVisible = false;
                contentActivity.updateFocusedItem();
                return;
            }
            case 5: {
                contentActivity.animateLogo();
                return;
            }
            default: {
                // One 2.6 s eased leg that moves the logo to translationY dp(2), scale 1 and
                // rotationY -1.4. The end action starts FocusRunnable mode 1, which calls
                // animateLogo again.
                contentActivity.logo.animate().translationY(contentActivity.dp(2.0f)).scaleX(1.0f).scaleY(1.0f).rotationY(-1.4f).setDuration(2600L).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new FocusRunnable(contentActivity, 1)).start();
                return;
            }
        }
    }
}
