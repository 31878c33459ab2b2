/*
 * Application start calls the two guard enforce methods and the TLS installer, in that order,
 * before syncing push topics.
 */
package com.lordeno.v3;

import android.app.Application;

public class CastXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RuntimeProtectionGuard.enforce(this);
        AppIntegrityGuard.enforce(this);
        UnsafeTlsOverride.installIfEnabled();
        CastXPushTopics.syncAsync(this);
    }
}
