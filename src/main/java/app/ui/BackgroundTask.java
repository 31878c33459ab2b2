/*
 * Runnable meant for a worker thread that does one blocking job, chosen by type, and hands the
 * result back to the UI thread. The four untyped fields are read differently for each type. Types
 * 0 and 4 download and cache an image, types 1 and 2 fetch a content section for a ContentActivity
 * or a HomeActivity, type 3 applies resolved stream details to a PlayerActivity, and type 5 runs a
 * validation. Any other type passes an event to a scheduler. Network work stays on the calling
 * thread, and views are touched only through runOnUiThread or posted callbacks.
 */
package app.ui;

import app.action.DeferredUiAction;
import app.action.DelayedAction;
import app.api.ActivationResult;
import app.api.ApiClient;
import app.api.ContentSection;
import app.api.StreamDetails;
import app.clockwidget.UiUtils;
import app.security.SessionCallback;
import app.task.ActionRunnable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.lordeno.v300.ContentActivity;
import com.lordeno.v300.HomeActivity;
import com.lordeno.v300.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

public final class BackgroundTask implements Runnable {
    /**
     * target is the host object, and data, extra and view carry arguments for each type. For type
     * 0 they are the URL string, the cache File and the ImageView. If the argument types do not
     * match the type code, run throws ClassCastException.
     */
    public final Object target;
    public final Object data;
    public final Object extra;
    public final Object view;
    public final int type;

    public BackgroundTask(Object target, Object data, Object extra, Object view, int type) {
        this.type = type;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.view = view;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        Object target = this.target;
        Object view = this.view;
        Object extra = this.extra;
        Object data = this.data;
        switch (type) {
            case 0: {
                String url = (String) data;
                File file = (File) extra;
                ImageView imageView = (ImageView) view;
                ContentActivity activity = (ContentActivity) target;
                activity.getClass();
                try {
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // The connect limit is 6 s and the read limit is 9 s between reads. A
                        // timeout throws into the outer catch, so the image is simply left unset.
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(9000);
                        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        // decodeStream returns null for data it cannot decode, and then nothing is
                        // cached or shown.
                        if (bitmap == null) {
                            return;
                        }
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            // The file is written before the bitmap is posted to the view. PNG is
                            // lossless, so the encoder ignores the 92 quality value.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 92, stream);
                        } catch (Exception e) {
                            // caching is best effort; the bitmap is shown either way
                        }
                        // The posted runnable compares the view's tag with this URL, so an
                        // ImageView that has since been given another URL keeps its newer image.
                        activity.runOnUiThread(new ImageBitmapRunnable(url, imageView, bitmap, 0));
                        return;
                    } finally {
                        // The finally block disconnects on every path, including the early return
                        // for a null bitmap.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (Exception e2) {
                    return;
                }
            }
            case 1: {
                ContentActivity activity2 = (ContentActivity) target;
                activity2.getClass();
                ApiClient apiClient = new ApiClient(activity2, 1);
                // Blocks on fetchContent with three strings taken from data, extra and view.
                // Whatever it returns is passed to the UI thread in a DelayedAction with code 23.
                ContentSection section = apiClient.fetchContent((String) data, (String) extra, (String) view);
                activity2.runOnUiThread(new DelayedAction(activity2, section, 23));
                return;
            }
            case 2: {
                HomeActivity activity3 = (HomeActivity) target;
                activity3.getClass();
                ApiClient apiClient2 = new ApiClient(activity3, 1);
                String str = (String) data;
                ContentSection section2 = apiClient2.fetchContent(str, (String) extra, (String) view);
                // Same flow as type 1 for the home screen, except that the first string is also
                // passed on with the result, in a DeferredUiAction with code 8.
                activity3.runOnUiThread(new DeferredUiAction(activity3, section2, str, 8));
                return;
            }
            case 3: {
                PlayerActivity activity4 = (PlayerActivity) target;
                // The switching flag is cleared first, so it drops on both the success path and
                // the error path.
                activity4.serverSwitching = false;
                StreamDetails details = (StreamDetails) data;
                // Details are applied only when ok is set and the link is not blank; anything else
                // goes to the error path below.
                if (details.ok && details.link != null && !details.link.trim().isEmpty()) {
                    String link = details.link.trim();
                    // The StreamItem passed in extra is updated in place, so every holder of that
                    // same item sees the new link and metadata.
                    StreamItem v2 = (StreamItem) extra;
                    v2.link = link;
                    v2.title = details.title;
                    v2.subtitle = details.subtitle;
                    v2.logo = details.logo;
                    v2.category = details.category;
                    v2.quality = details.quality;
                    activity4.pendingUrl = details.url;
                    activity4.retryCount = v2.retries;
                    activity4.maxRetries = details.maxRetries;
                    Handler handler = activity4.mainHandler;
                    ActionRunnable releaseTask = activity4.releaseTask;
                    // Any pending releaseTask is removed before it may be posted again, so this
                    // path leaves at most one pending.
                    handler.removeCallbacks(releaseTask);
                    if (activity4.maxRetries > 0) {
                        activity4.sendHeartbeat();
                        // The delay is in seconds with a floor of 10. For example, maxRetries 3
                        // gives 10000 ms and 30 gives 30000 ms. When maxRetries is 0 or below,
                        // nothing is posted.
                        handler.postDelayed(releaseTask, Math.max(10, activity4.maxRetries) * 1000L);
                    }
                    ((Runnable) view).run();
                    return;
                }
                activity4.hideOverlayAndFocus();
                activity4.showControls();
                String error = details.error;
                // Passes the server's error text, or a fixed fallback message when that text is
                // blank, to runOnMainThread. error must not be null, or trim throws.
                UiUtils.runOnMainThread(activity4, !error.trim().isEmpty() ? error : "تعذر تجهيز رابط البث");
                return;
            }
            case 4: {
                String url2 = (String) data;
                File file2 = (File) extra;
                ImageView imageView2 = (ImageView) view;
                PlayerActivity activity5 = (PlayerActivity) target;
                activity5.getClass();
                try {
                    try {
                        connection = (HttpURLConnection) new URL(url2).openConnection();
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(9000);
                        Bitmap bitmap2 = BitmapFactory.decodeStream(connection.getInputStream());
                        if (bitmap2 == null) {
                            return;
                        }
                        try (FileOutputStream stream2 = new FileOutputStream(file2)) {
                            bitmap2.compress(Bitmap.CompressFormat.PNG, 92, stream2);
                        } catch (Exception e3) {
                            // caching is best effort; the bitmap is shown either way
                        }
                        activity5.runOnUiThread(new ImageBitmapRunnable(url2, imageView2, bitmap2, 1));
                        return;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (Exception e4) {
                    return;
                }
            }
            case 5: {
                ApiClient apiClient3 = new ApiClient((Activity) target, 0);
                // validate blocks on two strings. Its result and the SessionCallback taken from
                // view go to the UI thread in a DeferredUiAction with code 13.
                ActivationResult result = apiClient3.validate((String) data, (String) extra);
                ((Activity) target).runOnUiThread(new DeferredUiAction((Activity) target, result, (SessionCallback) view, 13));
                return;
            }
            default: {
                X0.i_2 eventPayload = (X0.i_2) data;
                D.F_2 completer = (D.F_2) extra;
                X0.h_2 eventContext = (X0.h_2) view;
                c1.a_2 eventDispatcher = (c1.a_2) target;
                Logger logger = c1.a_2.f;
                try {
                    // Looks up eventDispatcher.c with the payload's a field. A null result skips
                    // scheduling and is logged as a warning.
                    Y0.g_2 transportBackend = eventDispatcher.c.a(eventPayload.a);
                    if (transportBackend != null) {
                        X0.h_2 preparedContext = ((V0.c_2) transportBackend).a(eventContext);
                        f1.c_2 scheduler = eventDispatcher.e;
                        // The task captures the dispatcher, the payload and the context returned
                        // by the lookup result, and is handed to the scheduler's f.
                        P.H_2 scheduleTask = new P.H_2(eventDispatcher, eventPayload, preparedContext, 2);
                        ((e1.h_2) scheduler).f(scheduleTask);
                        completer.getClass();
                        return;
                    }
                    String warning = "Transport backend '" + eventPayload.a + "' is not registered";
                    logger.warning(warning);
                    new IllegalArgumentException(warning);
                    completer.getClass();
                    return;
                } catch (Exception e5) {
                    String message = e5.getMessage();
                    logger.warning("Error scheduling event " + message);
                    completer.getClass();
                    return;
                }
            }
        }
    }
}
