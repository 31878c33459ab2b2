/*
 * Static wrappers that each make one platform or java.time call: building a notification channel,
 * setting a window's display-cutout layout mode, and comparing two date-times.
 */
package com.lordeno.v3;

import android.app.NotificationChannel;
import android.view.WindowManager;

import java.time.LocalDateTime;
import java.time.chrono.ChronoLocalDateTime;

public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }

    /**
     * Returns a negative, zero or positive value as the first date-time is earlier than, equal to
     * or later than the second.
     */
    public static int compareDateTimes(LocalDateTime firstDateTime, ChronoLocalDateTime<?> secondDateTime) {
        return firstDateTime.compareTo(secondDateTime);
    }
}
