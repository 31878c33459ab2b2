/*
 * Persists one AppConfig as its toJson text under a single key in a private SharedPreferences
 * file, and rebuilds it with fromJson on read. A missing context, missing or blank text, or a
 * parse failure all give AppConfig.EMPTY, so read never returns null.
 */
package com.lordeno.v3;

import android.content.Context;

import org.json.JSONObject;

public final class AppSettingsStore {

    private static final String PREFS_NAME = "castx_app_state";
    private static final String KEY_APP_CONFIG_JSON = "app_config_json";

    private AppSettingsStore() {
    }

    /**
     * A null context or config is ignored. apply writes asynchronously, and each save replaces the
     * previous one under the same key.
     */
    public static void save(final Context context, final AppConfig appConfig) {
        if (context == null || appConfig == null) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_APP_CONFIG_JSON, appConfig.toJson().toString())
                .apply();
    }

    public static AppConfig read(final Context context) {
        if (context == null) {
            return AppConfig.EMPTY;
        }
        final String rawJson = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_APP_CONFIG_JSON, "");
        if (rawJson == null || rawJson.trim().isEmpty()) {
            return AppConfig.EMPTY;
        }
        try {
            return AppConfig.fromJson(new JSONObject(rawJson));
        } catch (Exception ignored) {
            return AppConfig.EMPTY;
        }
    }
}
