/*
 * Subscribes the device to Firebase push topics: always "all", and, once a device mode has been
 * chosen, either "tv" or "mobile" while leaving the other, so the device is on one form-factor
 * topic. Without a saved mode, neither form-factor topic is changed. The subscribe calls return
 * tasks whose results are not checked.
 */
package com.lordeno.v3;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

public final class CastXPushTopics {

    public static final String TOPIC_ALL = "all";
    public static final String TOPIC_MOBILE = "mobile";
    public static final String TOPIC_TV = "tv";

    private CastXPushTopics() {
    }

    public static void syncAsync(@Nullable Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.subscribeToTopic(TOPIC_ALL);
        if (!DeviceModeStore.hasSelection(appContext)) {
            return;
        }
        if (DeviceModeStore.shouldUseTvUi(appContext)) {
            messaging.subscribeToTopic(TOPIC_TV);
            messaging.unsubscribeFromTopic(TOPIC_MOBILE);
        } else {
            messaging.subscribeToTopic(TOPIC_MOBILE);
            messaging.unsubscribeFromTopic(TOPIC_TV);
        }
    }
}
