/*
 * Builds a scaled splash screen in code, with a glass-style card holding an animated logo, a
 * progress track and a loading label. It then starts background work and delayed tasks, and checks
 * any stored activation token. It leaves for the next screen only once four flags allow it. The
 * helper tasks receive this activity and share its public fields with it: activated, canProceed,
 * animationFinished and navigated. routeToNextScreen reads those fields and runs at most once. On
 * that single pass it compares the running version with the configured latest version. A forced
 * update clears stored credentials and opens the main screen in update mode.
 */
package com.lordeno.v300;

import common.DelayedAction;
import common.AppSettings;

import app.task.ActionRunnable;

import app.ui.SplashStartTask;
import app.ui.SplashAnimTask;
import ui.SessionCallback;

import app.clockwidget.UiUtils;

import app.security.SecurityGuard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends Activity {

    /**
     * Main-thread handler for the delayed navigation and start tasks; onDestroy clears everything
     * queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the start task and session validation run one after the other instead of
     * in parallel.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public TextView loadingText;
    /**
     * Three-state result: null means the session check has not finished, and routeToNextScreen
     * waits while it is null.
     */
    public Boolean activated;
    /**
     * Loaded when the activity is constructed, before onCreate; routeToNextScreen reads its
     * version and update fields.
     */
    public AppSettings updateConfig = AppSettings.load();
    public final ActionRunnable navigateTask = new ActionRunnable(8, this);

    public int progress = 0;
    public boolean animationFinished;
    public boolean canProceed;
    public boolean navigated;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Scales a 1280x720 design size to the screen and never returns less than 1 pixel. For
     * example, base 54 at scale 0.5 gives 27, while base 6 at scale 0.05 rounds to 0 and is raised
     * to 1.
     */
    public static int scaleDimension(float base, float scale) {
        return Math.max(1, Math.round(base * scale));
    }

    public final void animateLogo(ImageView logo, float scale) {
        // Lifts the logo by a scaled 6 px, grows it 3.5% and tilts it 4 degrees over 1350 ms. When
        // that finishes it hands off to SplashAnimTask in mode 1.
        logo.animate().translationY(-scaleDimension(6, scale)).scaleX(1.035f).scaleY(1.035f).rotationY(4f)
                .setDuration(1350L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new SplashAnimTask(this, logo, scale, 1))
                .start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.hideSystemBars(this);

        // Background layout
        ViewGroup root = UiUtils.createBackgroundLayout(this);
        // Prevent animations from being clipped by container
        root.setClipChildren(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the smaller of the two ratios so the layout fits both axes. A 1920x1080 screen
        // gives 1.5; a 1280x800 screen gives min(1.0, 1.11), which is 1.0.
        float scale = Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 720f);

        // Main card
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(scaleDimension(54, scale), scaleDimension(42, scale),
                scaleDimension(54, scale), scaleDimension(42, scale));

        GradientDrawable cardBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.argb(136, 13, 22, 48), Color.argb(104, 66, 19, 76), Color.argb(136, 9, 14, 34)});
        cardBg.setCornerRadius(scaleDimension(30, scale));
        cardBg.setStroke(UiUtils.dpToPx(this, 2), Color.argb(190, 178, 214, 255));
        card.setBackground(cardBg);
        // Forces left-to-right layout and text so the card does not mirror on right-to-left
        // locales.
        card.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        card.setTextDirection(View.TEXT_DIRECTION_LTR);

        root.addView(card, new FrameLayout.LayoutParams(
                scaleDimension(560, scale), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Logo
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_cast_watermark);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(logo, new LinearLayout.LayoutParams(
                scaleDimension(390, scale), scaleDimension(96, scale)));
        UiUtils.animateIn(logo, 90, scaleDimension(22, scale));
        // Starts SplashAnimTask in mode 0 after 650 ms, once the entrance animation above has had
        // time to play.
        logo.postDelayed(new SplashAnimTask(this, logo, scale, 0), 650);

        // Progress bar
        FrameLayout progressTrack = new FrameLayout(this);
        progressTrack.setBackground(UiUtils.createCardDrawable(
                Color.argb(124, 255, 255, 255), scaleDimension(6, scale), Color.argb(120, 179, 219, 255), 1));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                scaleDimension(340, scale), scaleDimension(11, scale));
        trackParams.topMargin = scaleDimension(34, scale);
        card.addView(progressTrack, trackParams);
        UiUtils.animateIn(progressTrack, 300, scaleDimension(12, scale));

        View bar = new View(this);
        GradientDrawable barGradient = UiUtils.createGradient(
                GradientDrawable.Orientation.LEFT_RIGHT,
                Color.rgb(0, 191, 255), Color.rgb(198, 54, 255), Color.rgb(255, 86, 191),
                scaleDimension(6, scale));
        bar.setBackground(barGradient);
        // The bar starts at zero width inside the track; DelayedAction is posted after layout so
        // the track has its measured size.
        progressTrack.addView(bar, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        progressTrack.post(new DelayedAction(bar, progressTrack, 26));

        // Loading text
        loadingText = new TextView(this);
        loadingText.setText("جاري التحميل");
        loadingText.setTextColor(Color.argb(224, 245, 238, 255));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDimension(15, scale));
        Typeface cairo = UiUtils.loadFont(this, R.font.cairo, false);
        loadingText.setTypeface(cairo);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.topMargin = scaleDimension(18, scale);
        card.addView(loadingText, loadingParams);
        UiUtils.animateIn(loadingText, 430, scaleDimension(12, scale));

        // Starts navigateTask 430 ms in, the same delay as the loading text's entrance.
        mainHandler.postDelayed(navigateTask, 430);

        setContentView(root);

        // Background tasks
        backgroundExecutor.execute(new SplashStartTask(this, 1));
        // A second start task in mode 0 is scheduled 4 seconds out on the main thread; the mode 1
        // task runs on the background executor immediately.
        mainHandler.postDelayed(new SplashStartTask(this, 0), 4000);

        // Validate session
        String token = SecurityGuard.readSecureValue(this, "activation_token");
        // Only a non-empty stored token is sent for validation. Otherwise the user is treated as
        // not activated straight away, and routing is attempted now; it still returns early until
        // the other flags are set.
        if (token != null && !token.isEmpty()) {
            SecurityGuard.validateSession(this, backgroundExecutor, new SessionCallback((Object) this));
        } else {
            activated = false;
            routeToNextScreen();
        }
    }

    public final void routeToNextScreen() {
        // All four conditions must hold: proceed allowed, activation known, animation done, and
        // not already navigated. Any caller can therefore invoke this freely, and only the call
        // that finds every gate open does anything.
        if (!canProceed || activated == null || !animationFinished || navigated) return;
        // Set before any work so a second caller arriving during this pass cannot launch another
        // activity.
        navigated = true;

        // Check force update
        AppSettings config = this.updateConfig;
        String currentVersion = "3.0.0".replaceAll("[^0-9.]", "");
        String latestVersion = "";
        String latestRaw = (String) config.latestVersion;
        if (latestRaw != null) {
            String trimmed = latestRaw.trim();
            // Ignore anything after a '-' in the version
            int dash = trimmed.indexOf('-');
            // Drops a suffix and any non-numeric characters. For example, " 3.1.0-beta " becomes
            // "3.1.0", which is newer than "3.0.0". A null latest value leaves "", which never
            // counts as an update.
            latestVersion = (dash >= 0 ? trimmed.substring(0, dash) : trimmed).replaceAll("[^0-9.]", "");
        }
        boolean needsUpdate = isNewVersionAvailable(currentVersion, latestVersion);

        if (needsUpdate && config.forceUpdate) {
            // Clear stored credentials
            SecurityGuard.clearSecureStore(this);

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("force_update", true);
            intent.putExtra("update_message", (String) config.updateMessage);
            intent.putExtra("update_url", (String) config.updateUrl);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            Intent intent = new Intent(this,
                    Boolean.TRUE.equals(activated) ? HomeActivity.class : MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Compares dotted versions numerically, field by field, treating missing fields as 0. So "3.0"
     * equals "3.0.0", and "3.0.0" against "3.0.1" returns true at the third field. Empty or
     * unparseable fields, including numbers too large for int, also count as 0.
     */
    private static boolean isNewVersionAvailable(String current, String latest) {
        if (latest == null || latest.trim().isEmpty()) return false;
        if (current == null || current.trim().isEmpty()) return true;

        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");
        int maxLen = Math.max(currentParts.length, latestParts.length);

        for (int i = 0; i < maxLen; i++) {
            int cur = 0;
            if (i < currentParts.length) {
                try {
                    String s = currentParts[i];
                    cur = Integer.parseInt(s == null || s.isEmpty() ? "0" : s);
                } catch (Exception ignored) {}
            }
            int lat = 0;
            if (i < latestParts.length) {
                try {
                    String s = latestParts[i];
                    lat = Integer.parseInt(s == null || s.isEmpty() ? "0" : s);
                } catch (Exception ignored) {}
            }
            // The first field that differs decides; equal versions fall through to false.
            if (cur != lat) return cur < lat;
        }
        return false;
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupts the running background task and drops queued ones so nothing outlives the
        // activity.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can reappear after focus changes, so they are hidden again on regaining
        // focus and on resume.
        if (hasFocus) UiUtils.hideSystemBars(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        UiUtils.hideSystemBars(this);
    }
}
