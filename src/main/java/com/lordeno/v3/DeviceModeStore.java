/*
 * Stores the phone or TV launch mode in private shared preferences. When no valid value is stored,
 * it infers a default from the device's features. Reads ignore case and surrounding whitespace,
 * and writes turn any value other than "tv" into "phone".
 */
package com.lordeno.v3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public final class DeviceModeStore {
    public static final String MODE_PHONE = "phone";
    public static final String MODE_TV = "tv";

    private static final String PREFS_NAME = "castx_launch_mode";
    private static final String KEY_DEVICE_MODE = "device_mode";

    private DeviceModeStore() {
    }

    public static boolean hasSelection(Context context) {
        // Any non-empty stored string counts, even one that getSelectedMode treats as
        // unrecognized.
        return !readStoredMode(context).isEmpty();
    }

    public static String getSelectedMode(Context context) {
        String stored = readStoredMode(context);
        // A missing or unrecognized value triggers detection on every call; the detected mode is
        // never written back.
        return MODE_PHONE.equals(stored) || MODE_TV.equals(stored)
                ? stored
                : detectDefaultMode(context);
    }

    public static boolean shouldUseTvUi(Context context) {
        return MODE_TV.equals(getSelectedMode(context));
    }

    public static void saveSelection(Context context, String mode) {
        if (context == null) {
            return;
        }
        // Null and unknown modes are stored as phone.
        String normalized = MODE_TV.equals(mode) ? MODE_TV : MODE_PHONE;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DEVICE_MODE, normalized)
                .apply();
    }

    private static String readStoredMode(Context context) {
        if (context == null) {
            return "";
        }
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_DEVICE_MODE, "");
        // Trimming and lowercasing let a stored " TV " read as tv.
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static String detectDefaultMode(Context context) {
        if (context == null) {
            return MODE_PHONE;
        }

        PackageManager packageManager = context.getPackageManager();
        Configuration configuration = context.getResources().getConfiguration();
        int uiModeType = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;

        boolean leanFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || uiModeType == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean hasTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean largeEnough = configuration.smallestScreenWidthDp >= 720;

        // TV wins if a leanback or television feature or UI mode is present, or if the screen is
        // at least 720dp wide with no touchscreen; for example, a 960dp screen without touch gives
        // tv, while an 800dp touch tablet gives phone.
        return (leanFeature || (largeEnough && !hasTouch)) ? MODE_TV : MODE_PHONE;
    }
}
