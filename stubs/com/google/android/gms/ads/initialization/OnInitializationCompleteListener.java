// Stand-in for play-services-ads (an ad service that cannot run here): only what CastXAds calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(Object initializationStatus);
}
