/*
 * Receives push messages and new registration tokens. A new token is handed to FcmTokenRegistry.
 * For each incoming message, c builds a filtered string map from the payload once, then reads
 * title, body, target, id and duration from it. The target value chooses the output. "internal"
 * shows an overlay in the live activity, "external" posts a system notification that reopens
 * SplashActivity, and "both" does each.
 */
package com.lordeno.v300.notifications;

import app.notify.OverlayManager;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;

import b.b_2;
import b.j_2;

import com.lordeno.v300.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import e.e_2;
import e.g_2;
import e.q_2;
import e.t_2;
import e.u_2;

import f.d_2;

import f2.s_2;

import channel.ChannelSetup;

import app.notify.FcmTokenRegistry;

public final class CastXFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onNewToken(String token) {
        // Each refreshed token is passed on so the registry holds the current one.
        FcmTokenRegistry.registerToken(this, token);
    }

    @Override
    public final void c(s_2 remoteMessage) {
        // تكوين خريطة البيانات من الحزمة مرة واحدة مع تجاهل المفاتيح المحجوزة
        if (remoteMessage.i == null) {
            // The map is built only when none is cached, and then stored back on the message for
            // reuse. It keeps String values only and skips keys with the "google." or "gcm."
            // prefix, plus "from", "message_type" and "collapse_key".
            b_2 map = new b_2();
            BaseBundle bundle = remoteMessage.h;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String text = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        map.put(key, text);
                    }
                }
            }
            remoteMessage.i = map;
        }
        j_2 data = remoteMessage.i;

        String title = nonBlankOr((String) data.getOrDefault("title", null), "");

        String body = nonBlankOr((String) data.getOrDefault("body", null), "");

        // الهدف من الرسالة: internal / external / both
        // internal: عرض داخل التطبيق (لا يُظهر شريط الإشعارات)
        // external: إظهار إشعار نظامي في شريط الإشعارات
        // both: الخيارين
        String target = nonBlankOr((String) data.getOrDefault("target", null), "external");

        // معرف الإشعار
        String idRaw = (String) data.getOrDefault("notification_id", null);
        long notificationId = System.currentTimeMillis();
        try {
            // A missing or non-numeric id keeps the current time in milliseconds as the id.
            notificationId = Long.parseLong(idRaw == null ? "" : idRaw.trim());
        } catch (Exception ignored) {}

        String raw = (String) data.getOrDefault("duration_seconds", null);
        int durationSeconds = 5;
        try {
            // Clamped to 1 to 60 seconds. For example, "120" gives 60, "0" gives 1, and "abc" or a
            // missing value keeps 5.
            durationSeconds = Math.max(1, Math.min(60, Integer.parseInt(raw == null ? "" : raw.trim())));
        } catch (Exception ignored) {}

        // لو لا يوجد من يضع العنوان/النص
        if ((title.isEmpty() || body.isEmpty()) && remoteMessage.a() != null) {
            // A missing data title falls back to the a field of a(), then to a fixed app label. A
            // missing body falls back to the b field, then to empty.
            if (title.isEmpty()) title = nonBlankOr((String) remoteMessage.a().a, "Cast X Plus");
            if (body.isEmpty()) body = nonBlankOr((String) remoteMessage.a().b, "");
        }

        if ("internal".equals(target) || "both".equals(target)) {
            Activity activity = (Activity) OverlayManager.activityRef.get();
            // The overlay needs a live activity; with none, or one that is finishing or destroyed,
            // the internal display is skipped.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                final String finalTitle = title;
                final String finalBody = body;
                final long finalNotificationId = notificationId;
                final int finalDuration = durationSeconds;

                // The overlay touches views, so it is shown on the activity's UI thread.
                activity.runOnUiThread(() ->
                        OverlayManager.show(activity, finalTitle, finalBody, finalNotificationId, finalDuration));
            }
        }

        if ("external".equals(target) || "both".equals(target)) {
            // عرض إشعار نظامي في شريط الإشعارات
            Context context = getApplicationContext();

            // إنشاء القناة
            ChannelSetup.createChannel(context);

            // Android 13+ يتطلب POST_NOTIFICATIONS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Without the permission the method returns quietly. Any internal overlay was
                // already shown above.
                if (d_2.a(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // لا صلاحية الآن: لا نكسر الفلو
                    return;
                }
            }

            // نفتح SplashActivity عندما يفتح المستخدم الإشعار
            Intent openIntent = new Intent(context, SplashActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    (int) Math.max(1L, notificationId),
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            g_2 builder = new g_2(context, "lordeno_alerts");
            builder.s.icon = 2131099774;

            String safeTitle = title.trim();
            if (safeTitle.isEmpty()) safeTitle = "Cast X Plus";
            builder.e_3 = g_2.b(safeTitle);

            String safeBigBody = body.trim();
            if (safeBigBody.isEmpty()) safeBigBody = "";
            builder.f = g_2.b(safeBigBody);

            e_2 big = new e_2();
            String safeBig = body.trim();
            if (safeBig.isEmpty()) safeBig = "";
            big.b = g_2.b(safeBig);
            builder.e(big);

            builder.j = 1;
            builder.c(true);
            builder.g = contentIntent;

            // عرض الإشعار
            u_2 manager = new u_2(context);
            // The same clamped id is used as the request code above and as the notification id
            // here, so a repeated id replaces the earlier notification.
            int id = (int) Math.max(1L, notificationId);
            Notification notification = builder.a();
            BaseBundle extras = notification.extras;
            // When the built notification's extras carry "android.support.useSideChannel", it is
            // queued to the lazily created shared u_2.f object under the u_2.e lock. Any direct
            // notification with that id is then cancelled. Otherwise it is posted directly.
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                q_2 notifyTask = new q_2(context.getPackageName(), id, notification);
                synchronized (u_2.e) {
                    if (u_2.f == null) {
                        u_2.f = new t_2(context.getApplicationContext());
                    }
                    u_2.f.i.obtainMessage(0, notifyTask).sendToTarget();
                }
                manager.a.cancel(null, id);
            } else {
                manager.a.notify(null, id, notification);
            }
        }
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace; " hi "
     * becomes "hi".
     */
    public static String nonBlankOr(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }
}
