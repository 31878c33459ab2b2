/*
 * Shows AdMob banner and interstitial ads only when the config enables ads and the device is not
 * using the TV UI. A banner refresh clears the container, then builds an adaptive-size AdView in a
 * posted task and collapses the container if loading fails. Interstitials are loaded ahead by
 * primeInterstitial into shared static state: the cached ad, its unit id and a loading flag.
 * showInterstitialIfEligible takes the cached ad, runs the caller's fallback after the ad closes
 * or fails, and loads the next one. A three-minute cooldown between interstitials is tracked
 * statically; while it runs, or when no ad is cached, the fallback runs at once.
 */
package com.lordeno.v3;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class CastXAds {

    private static final String TEST_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    private static final String TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Three minutes: 3 × 60 × 1000 = 180000 ms.
     */
    private static final long INTERSTITIAL_COOLDOWN_MS = 3 * 60 * 1000L;

    /**
     * Set once MobileAds.initialize has been called and never reset, so initialization happens at
     * most once per process.
     */
    private static boolean initialized;
    /**
     * True while an InterstitialAd.load is pending, so primeInterstitial cannot start a second
     * load at the same time; both load callbacks clear it.
     */
    private static boolean interstitialLoading;

    private static InterstitialAd interstitialAd;
    /**
     * Zero until the first interstitial flow finishes, so the first cooldown check compares the
     * current epoch time with zero and always passes.
     */
    private static long lastInterstitialShownAt;
    /**
     * Unit id of the cached interstitialAd, used to tell whether the cache matches the configured
     * unit; empty when nothing is cached.
     */
    private static String loadedInterstitialUnitId = "";

    private CastXAds() {
    }

    /**
     * Each public entry point gates on this: a non-null context and config, ads enabled in the
     * config, and no TV UI.
     */
    public static boolean shouldUseAds(@Nullable Context context, @Nullable AppConfig config) {
        return context != null
                && config != null
                && config.isAdsEnabled()
                && !TvExperience.shouldUseTvUi(context);
    }

    public static void initializeIfNeeded(@Nullable Context context, @Nullable AppConfig config) {
        if (!shouldUseAds(context, config) || initialized) {
            return;
        }
        // The completion callback is empty, so the flag below is set without waiting for
        // initialization to finish.
        MobileAds.initialize(context.getApplicationContext(), initializationStatus -> {
        });
        initialized = true;
    }

    public static void refreshBanner(@Nullable Activity activity,
                                     @Nullable FrameLayout container,
                                     @Nullable AppConfig config) {
        if (activity == null || container == null) {
            return;
        }
        // Views are removed before the eligibility check, so turning ads off also clears a banner
        // shown earlier.
        container.removeAllViews();
        if (!shouldUseAds(activity, config)) {
            container.setVisibility(View.GONE);
            return;
        }

        String adUnitId = resolveBannerUnitId(config);
        if (adUnitId.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        initializeIfNeeded(activity, config);
        container.setVisibility(View.VISIBLE);
        // Posting lets the container go through layout first, so resolveAdaptiveBannerSize may
        // read a real width; the activity can finish meanwhile, hence the check inside.
        container.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Two refreshBanner calls before the first posted task runs would otherwise leave two
            // ad views stacked, because each posted task adds one view.
            container.removeAllViews();
            AdView adView = new AdView(activity);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(resolveAdaptiveBannerSize(activity, container));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // A failed load removes the view and collapses the container so no empty strip
                    // stays on screen.
                    container.removeAllViews();
                    container.setVisibility(View.GONE);
                }
            });

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER;
            container.addView(adView, layoutParams);
            adView.loadAd(new AdRequest.Builder().build());
        });
    }

    public static void clearBanner(@Nullable FrameLayout container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void primeInterstitial(@Nullable AppCompatActivity activity, @Nullable AppConfig config) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!shouldUseAds(activity, config)) {
            // With ads off, any cached ad and the loading flag are dropped, so a later enable
            // starts a fresh load.
            interstitialAd = null;
            interstitialLoading = false;
            loadedInterstitialUnitId = "";
            return;
        }

        String adUnitId = resolveInterstitialUnitId(config);
        // A pending load is never restarted, even if the configured unit id has changed since it
        // began.
        if (adUnitId.isEmpty() || interstitialLoading) {
            return;
        }
        // A cached ad for the same unit is kept; a different configured unit starts a new load
        // whose result replaces the cache on success.
        if (interstitialAd != null && adUnitId.equals(loadedInterstitialUnitId)) {
            return;
        }

        initializeIfNeeded(activity, config);
        interstitialLoading = true;
        InterstitialAd.load(
                activity,
                adUnitId,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitialAd = ad;
                        loadedInterstitialUnitId = adUnitId;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialLoading = false;
                        // Clearing the cache on failure lets the next prime call retry.
                        interstitialAd = null;
                        loadedInterstitialUnitId = "";
                    }
                }
        );
    }

    public static void showInterstitialIfEligible(@Nullable AppCompatActivity activity,
                                                  @Nullable AppConfig config,
                                                  @Nullable Runnable fallbackAction) {
        if (!shouldUseAds(activity, config)) {
            runFallback(fallbackAction);
            return;
        }

        // Example: a flow finished at 100000 ms; at 200000 the gap of 100000 is below 180000, so
        // the ad is skipped; at 280000 the gap equals 180000 and is not below it, so the ad can
        // show.
        long now = System.currentTimeMillis();
        if (now - lastInterstitialShownAt < INTERSTITIAL_COOLDOWN_MS) {
            runFallback(fallbackAction);
            // Priming during the cooldown keeps an ad ready for when the cooldown ends.
            primeInterstitial(activity, config);
            return;
        }

        InterstitialAd ad = interstitialAd;
        if (ad == null) {
            runFallback(fallbackAction);
            primeInterstitial(activity, config);
            return;
        }

        // Clearing the cache before showing means this ad object is never shown twice, and lets
        // the prime call in finishFlow load a new one.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                finishFlow();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                finishFlow();
            }

            private void finishFlow() {
                // The cooldown starts when the ad closes or fails to show, not when it opens, so a
                // failed show also blocks the next interstitial for three minutes.
                lastInterstitialShownAt = System.currentTimeMillis();
                runFallback(fallbackAction);
                primeInterstitial(activity, config);
            }
        });
        // On this path the fallback runs only from the callback, so the caller's next step waits
        // until the ad is gone.
        ad.show(activity);
    }

    private static void runFallback(@Nullable Runnable fallbackAction) {
        if (fallbackAction != null) {
            fallbackAction.run();
        }
    }

    /**
     * An empty result, including for a null config, makes refreshBanner hide the container instead
     * of loading.
     */
    private static String resolveBannerUnitId(@Nullable AppConfig config) {
        String configured = config == null ? "" : config.getAdmobBanner();
        if (!configured.isEmpty()) {
            return configured;
        }
        return "";
    }

    /**
     * An empty result makes primeInterstitial do nothing.
     */
    private static String resolveInterstitialUnitId(@Nullable AppConfig config) {
        String configured = config == null ? "" : config.getAdmobInterstitial();
        if (!configured.isEmpty()) {
            return configured;
        }
        return "";
    }

    private static AdSize resolveAdaptiveBannerSize(@NonNull Activity activity, @NonNull FrameLayout container) {
        int width = container.getWidth();
        // Before layout the container has no width yet, so use the screen width.
        if (width <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
        // Pixels are converted to dp with a floor of 320: 1080 px at density 2.625 gives 411 dp,
        // while 240 px at density 1.5 gives 160 dp, which is raised to 320.
        int adWidthDp = Math.max(320, Math.round(width / activity.getResources().getDisplayMetrics().density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDp);
    }
}
