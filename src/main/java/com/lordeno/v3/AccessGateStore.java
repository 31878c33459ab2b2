package com.lordeno.v3;

import android.content.Context;

/**
 * Remembers that the access code was accepted on this device.
 */
public final class AccessGateStore {

    private static final String PREFS_NAME = "castx_access_gate";
    private static final String KEY_GRANTED = "granted";

    private AccessGateStore() {
    }

    public static boolean isGranted(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_GRANTED, false);
    }

    public static void grant(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_GRANTED, true)
                .apply();
    }
}
