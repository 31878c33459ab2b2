/*
 * Styles and sizes a dialog's window once it is shown. It clears the window background and dims
 * what is behind it, adding a blur on Android 12 and later. It then picks a width from the
 * screen's orientation and shorter side, and lets the height wrap the content. Finally it posts a
 * TaskRunnable for the title and subtitle views on the root layout, 120 ms later.
 */
package app.clockwidget;

import app.runtime.TaskRunnable;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DimenUtil;

public final class DialogSizer implements DialogInterface.OnShowListener {
  public final Dialog dialog;
  public final Activity owner;
  public final DisplayMetrics metrics;
  public final float scale;
  public final LinearLayout root;
  public final TextView titleView;
  public final TextView subtitleView;

  public DialogSizer(Dialog dialog, Activity owner, DisplayMetrics metrics, float scale, LinearLayout root, TextView titleView, TextView subtitleView) {
    this.dialog = dialog;
    this.owner = owner;
    this.metrics = metrics;
    this.scale = scale;
    this.root = root;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @Override
  public void onShow(DialogInterface d) {
    Window win = dialog.getWindow();
    // getWindow can return null. In that case the styling is skipped but the delayed runnable is
    // still posted.
    if (win != null) {
      win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // FLAG_BLUR_BEHIND and setBlurBehindRadius are only used from API 31 (S) on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        win.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      }
      WindowManager.LayoutParams params = win.getAttributes();
      params.dimAmount = 0.62f;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        params.setBlurBehindRadius(UiUtils.dpToPx(owner, 18));
      }
      win.setAttributes(params);
      boolean landscape = metrics.widthPixels >= metrics.heightPixels;
      // Density is floored at 1, so shortDp is never larger than the shorter side in pixels.
      float dpDensity = Math.max(1f, metrics.density);
      float shortDp = Math.min(metrics.widthPixels, metrics.heightPixels) / dpDensity;
      // A shorter side under 700 dp counts as compact, which gets a wider share of the screen.
      boolean compact = shortDp < 700f;
      int width;
      if (!landscape) {
        width = Math.round(metrics.widthPixels * (compact ? 0.94f : 0.92f));
      } else {
        // Landscape takes a share of the screen width clamped between the scaled minimum and
        // maximum. For example, 2400 px wide and compact gives 1248 px before clamping. Math.max
        // is applied last, so the minimum wins if it exceeds the maximum.
        int percentWidth = Math.round(metrics.widthPixels * (compact ? 0.52f : 0.42f));
        int minWidth = DimenUtil.scaled(compact ? 620f : 520f, scale);
        int maxWidth = DimenUtil.scaled(compact ? 840f : 700f, scale);
        width = Math.max(minWidth, Math.min(percentWidth, maxWidth));
      }
      win.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    TaskRunnable runnable = new TaskRunnable(titleView, subtitleView, 4);
    // Posted on root with a 120 ms delay, so it runs after the show has begun rather than inside
    // this callback.
    root.postDelayed(runnable, 120L);
  }
}
