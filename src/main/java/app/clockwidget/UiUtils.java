/*
 * Static helpers for the full-screen clock UI. They cover a fade-and-slide entrance animation, an
 * image-backed root layout, card and three-colour gradient drawables, and dp-to-pixel conversion.
 * Font loading falls back to a system typeface. There is also immersive full-screen setup that
 * branches by API level, and a way to run a TaskRunnable on the UI thread. The class is abstract
 * and holds only static members.
 */
package app.clockwidget;

import app.insets.InsetsHelper;

import app.display.LayoutParamsHelper;

import app.runtime.TaskRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class UiUtils {
  public static final int ZERO = 0;

  // Palette colors; the computed values are not kept.
  static {
    Color.rgb(224, 174, 62);
    Color.rgb(255, 226, 156);
    Color.rgb(5, 6, 8);
    Color.argb(218, 15, 35, 45);
    Color.argb(218, 128, 103, 34);
  }

  /**
   * The start state is set right away, so the view stays invisible and offset during the delay. It
   * then fades in and slides to its layout position over 520 ms; a positive fromY starts it below.
   */
  public static void animateIn(View v, long delay, float fromY) {
    v.setAlpha(0f);
    v.setTranslationY(fromY);
    v.animate()
      .alpha(1f)
      .translationY(0f)
      .setStartDelay(delay)
      .setDuration(520)
      .setInterpolator(new AccelerateDecelerateInterpolator())
      .start();
  }

  public static FrameLayout createBackgroundLayout(Activity ctx) {
    FrameLayout root = new FrameLayout(ctx);
    // LAYOUT_DIRECTION_LTR keeps the layout left-to-right even under right-to-left locales.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    root.setTextDirection(View.TEXT_DIRECTION_LTR);
    root.setBackgroundColor(Color.BLACK);
    // The image is the first child, so views added later are drawn above it.
    ImageView iv = new ImageView(ctx);
    iv.setImageResource(R.drawable.background);
    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    root.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    return root;
  }

  public static GradientDrawable createCardDrawable(int fill, float radiusPx, int stroke, int strokeDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(radiusPx);
    // A stroke is added only for a non-transparent colour and a positive width. Its width uses the
    // system density, so 2 dp at density 3 gives 6 px. The radius is already in pixels.
    if (stroke != Color.TRANSPARENT && strokeDp > 0) {
      float density = Resources.getSystem().getDisplayMetrics().density;
      d.setStroke(Math.round(strokeDp * density), stroke);
    }
    return d;
  }

  public static GradientDrawable createGradient(GradientDrawable.Orientation orientation, int a, int b, int c, float radiusPx) {
    int[] colors = new int[] { a, b, c };
    GradientDrawable d = new GradientDrawable(orientation, colors);
    d.setCornerRadius(radiusPx);
    return d;
  }

  public static int dpToPx(Context ctx, int dp) {
    float density = ctx.getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel. For example, 18 dp at density 2.75 gives 49.5, which rounds to
    // 50.
    return Math.round(dp * density);
  }

  public static Typeface loadFont(Context ctx, int resId, boolean bold) {
    // Resources.getFont exists from API 26. A missing or unreadable font throws a
    // RuntimeException, and both that case and older devices fall back to DEFAULT_BOLD or DEFAULT
    // according to bold.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        return ctx.getResources().getFont(resId);
      } catch (RuntimeException ignored) {
        return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
      }
    }
    return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
  }

  public static void hideSystemBars(Activity act) {
    Window window = act.getWindow();
    View decor = window.getDecorView();
    decor.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    decor.setTextDirection(View.TEXT_DIRECTION_LTR);
    // Keeps the screen awake while this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = window.getAttributes();
      LayoutParamsHelper.adjustAttributes(params);
      window.setAttributes(params);
    }
    // From API 30 the insets controller hides the status and navigation bars. Older versions use
    // the legacy system UI flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        controller.hide(types);
        InsetsHelper.configureBehavior(controller);
      }
    } else {
      int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      window.getDecorView().setSystemUiVisibility(flags);
    }
    // Runs on every API level after whichever branch ran, replacing any visibility flags set just
    // above.
    window.getDecorView().setSystemUiVisibility(5894);
  }

  public static int scaledPixels(float value, float scale) {
    // Never returns less than 1. For example, 0.3 × 1.5 = 0.45 rounds to 0 and is raised to 1.
    return Math.max(1, Math.round(value * scale));
  }

  public static void runOnMainThread(Activity act, String dialogTitle) {
    // runOnUiThread runs the task at once when called on the UI thread; otherwise it posts it to
    // that thread.
    act.runOnUiThread(new TaskRunnable(act, dialogTitle, 5));
  }
}
