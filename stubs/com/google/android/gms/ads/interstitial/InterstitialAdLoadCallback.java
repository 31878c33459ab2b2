// Stand-in for play-services-ads (an ad service that cannot run here): only what CastXAds calls.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
