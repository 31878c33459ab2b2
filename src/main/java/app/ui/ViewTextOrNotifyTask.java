/*
 * Two unrelated tasks share this Runnable. Kind 0 updates a TextView: when selected it shows a
 * fixed prompt in a highlight color, otherwise the given text in white, then fades the view to
 * full opacity. Any other kind configures the notification delegate for a Context. If the binder
 * caller's UID matches the app's own UID, it records proxy_notification_initialized, then sets the
 * Google Play services delegate or clears it if it is currently that package. In every case it
 * completes the ResultSink.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.util.Log;
import android.widget.TextView;

import app.core.NotificationDelegates;
import app.tasks.ResultSink;
import app.util.DimenUtil;

public final class ViewTextOrNotifyTask implements Runnable {
    public final int kind;

    public final boolean selected;

    public final Object target;

    public final Object text;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // When selected is true, text is never read or cast.
                String str = selected ? "اضغط للمشاهدة" : (String) text;
                ((TextView) target).setText(str);
                ((TextView) target).setTextColor(selected ? Color.rgb(255, 224, 113) : Color.WHITE);
                ((TextView) target).animate().alpha(1f).setDuration(140L).start();
                break;
            }
            default: {
                Context context = (Context) target;
                ResultSink result = (ResultSink) text;
                try {
                    // A call from a different UID only logs an error and leaves the preference and
                    // the delegate unchanged.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                    } else {
                        SharedPreferences.Editor edit = DimenUtil.getPreferences(context).edit();
                        edit.putBoolean("proxy_notification_initialized", true);
                        edit.apply();
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        if (selected) {
                            NotificationDelegates.setGmsDelegate(notificationManager);
                        } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                            NotificationDelegates.clearDelegate(notificationManager);
                        }
                    }
                } finally {
                    // The sink is completed with null in finally, so whatever waits on it is
                    // released even if the UID check fails or a call throws.
                    result.complete(null);
                }
                break;
            }
        }
    }

    public ViewTextOrNotifyTask(int kind, Object target, Object text, boolean selected) {
        this.kind = kind;
        this.target = target;
        this.selected = selected;
        this.text = text;
    }
}
