// Stand-in for play-services-ads (an ad service that cannot run here): only what CastXAds calls.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
