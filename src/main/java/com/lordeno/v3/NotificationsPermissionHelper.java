/*
 * Asks for the notification-posting permission at most once per install, on Android 13 and later.
 * It skips null activities and permissions that are already granted.
 */
package com.lordeno.v3;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class NotificationsPermissionHelper {

    /**
     * Request code that the activity's permission result callback receives.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1407;
    private static final String PREFS_NAME = "castx_notifications";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested";

    private NotificationsPermissionHelper() {
    }

    public static void requestIfNeeded(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Only ask once; later calls respect the user's earlier answer.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_PERMISSION_REQUESTED, false)) {
            return;
        }
        // The flag is saved before the prompt appears, so dismissing it or recreating the activity
        // never triggers a second prompt; clearing app data resets it.
        prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_CODE_POST_NOTIFICATIONS
        );
    }
}
