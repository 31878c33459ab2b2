/*
 * Static helpers that each forward to a single platform call: notification channel lookup and
 * creation under fixed ids, the picture-in-picture params builder and entry, StrictMode
 * unbuffered-IO detection, and disabling the default focus highlight. The notification channel,
 * picture-in-picture params, detectUnbufferedIo and setDefaultFocusHighlightEnabled APIs they wrap
 * need Android 8.0 (API 26), so callers must check the SDK level first.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.os.StrictMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lordeno.v300.PlayerActivity;

public abstract class UiUtils {
    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        // getNotificationChannel returns null when no channel with this id has been created.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        // Only builds the object. The channel exists only once it is passed to
        // NotificationManager.createNotificationChannel, and after that its importance can no
        // longer be changed by the app.
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static NotificationChannel createAlertsChannel() {
        return new NotificationChannel("lordeno_alerts", "Cast X Plus", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getFallbackChannel(NotificationManager nm) {
        return nm.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFallbackChannel(String name) {
        // Uses default importance, unlike the high-importance channels above. The name argument
        // becomes the label users see in settings.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void doNothing() {
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Cast X Plus notifications");
    }

    public static void applyUnbufferedIoPolicy(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static void disableFocusHighlight(View view) {
        // The three overloads do the same thing. With the highlight off, focus shows only through
        // the app's own drawables or state handling.
        view.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableFocusHighlight(FrameLayout layout) {
        layout.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableFocusHighlight(TextView text) {
        text.setDefaultFocusHighlightEnabled(false);
    }

    public static void enterPipMode(PlayerActivity activity, PictureInPictureParams params) {
        // The boolean result of enterPictureInPictureMode is discarded. The call throws
        // IllegalStateException if the activity does not support picture-in-picture.
        activity.enterPictureInPictureMode(params);
    }
}
