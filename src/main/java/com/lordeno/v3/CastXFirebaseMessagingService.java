/*
 * Turns incoming Firebase messages into high-priority notifications on one channel and re-syncs
 * topic subscriptions when the token changes. Title, text and link are read first from the data
 * payload, then from the notification payload, with fallback keys. Tapping the notification opens
 * the link with a view intent or, without a link, starts LaunchActivity. On Android 13 and later
 * nothing is posted unless the notification permission is granted.
 */
package com.lordeno.v3;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CastXFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "castx_general_alerts";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A new token gets the topic subscriptions sent again.
        CastXPushTopics.syncAsync(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        ensureNotificationChannel();

        String title = resolveValue(remoteMessage, "title", "");
        // Lookup order for the text: data "message", notification body, data "body", notification
        // body again, then empty; the link comes from data "action_url" or "url" only, since the
        // notification payload is read only for title and body keys.
        String message = resolveValue(remoteMessage, "message", resolveValue(remoteMessage, "body", ""));
        String actionUrl = resolveValue(remoteMessage, "action_url", resolveValue(remoteMessage, "url", ""));
        // Nothing is posted when both the title and the message resolve to empty; a message
        // without a title is titled with the app name.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }

        PendingIntent contentIntent = buildContentIntent(actionUrl);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications_none_24)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(this, R.color.accent_pink));

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // The notification is built before this check, and a missing permission drops it silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // An id taken from the current time keeps each message as its own notification instead of
        // replacing the previous one.
        NotificationManagerCompat.from(this).notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Without a link the intent targets LaunchActivity; FLAG_ACTIVITY_NEW_TASK is required because
     * the activity is started from outside an activity.
     */
    private PendingIntent buildContentIntent(String actionUrl) {
        Intent intent;
        if (!TextUtils.isEmpty(actionUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
        } else {
            intent = new Intent(this, LaunchActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code uses the low 28 bits of the time, so each notification gets its own
        // PendingIntent rather than updating the previous one under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(
                this,
                (int) (System.currentTimeMillis() & 0x0FFFFFFFL),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private String resolveValue(@Nullable RemoteMessage remoteMessage,
                                @NonNull String key,
                                @Nullable String fallback) {
        if (remoteMessage == null) {
            // A null message yields the fallback, or empty when the fallback is null.
            return fallback == null ? "" : fallback;
        }
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            String value = data.get(key);
            if (!TextUtils.isEmpty(value)) {
                // A value made only of spaces is non-empty, so it returns "" after trimming rather
                // than falling back.
                return value.trim();
            }
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            if ("title".equals(key) && !TextUtils.isEmpty(notification.getTitle())) {
                return notification.getTitle().trim();
            }
            if (("message".equals(key) || "body".equals(key)) && !TextUtils.isEmpty(notification.getBody())) {
                return notification.getBody().trim();
            }
        }

        return fallback == null ? "" : fallback;
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only if it is missing.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "CastX Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("General CastX updates and alerts");
        manager.createNotificationChannel(channel);
    }
}
