// Stand-in for play-services-ads (an ad service that cannot run here): only what CastXAds calls.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
