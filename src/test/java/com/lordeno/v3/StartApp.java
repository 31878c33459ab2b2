/*
 * Launches the app as the Javadoc below describes and reports what the last screen shows. The
 * backend URL goes into a system property, the hand-built CastXApplication starts, and each
 * activity is then built from the intent the one before it started. Once the looper has run,
 * visible texts are printed and the window is drawn to target/screenshots/start.png.
 */
package com.lordeno.v3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import castxstub.StubAndroidKeyStore;
import castxstub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device does, with Robolectric as the host: the stub backend, the
 * keystore stand-in, the app as the manifest declares it (CastXApplication first), then
 * LaunchActivity and the screen it routes to. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubAndroidKeyStore.install();
        try (StubBackend backend = StubBackend.start(0, ApiSecurityConfig.clientId(),
                ApiSecurityConfig.sharedSecretBytes(), Paths.get("stubs", "data"))) {
            // Set before the application or any screen exists, so the first requests already go to
            // this backend.
            System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.apiBaseUrl());
            System.out.println("Stub backend: " + backend.apiBaseUrl());
            // Robolectric runs the plain Application from @Config; its base context is what the
            // hand-made CastXApplication is attached to.
            Context host = RuntimeEnvironment.getApplication().getBaseContext();
            CastXApplication app = new CastXApplication();
            // Application.attach is hidden, so reflection is needed; without it the new
            // application has no base context when onCreate runs.
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, host);
            try {
                // Calling onCreate here rather than letting Robolectric create the app lets a
                // SecurityException be caught; the run then ends quietly and the test passes.
                app.onCreate();
            } catch (SecurityException refused) {
                System.out.println("CastXApplication refused to start: " + refused.getMessage()
                        + (refused.getCause() == null ? "" : " (" + refused.getCause().getMessage() + ")"));
                return;
            }
            Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only the first started intent of each screen is followed; the loop ends at the first
            // screen that starts nothing.
            while (next != null) {
                System.out.println("Routed to " + next.getComponent().getShortClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(target, next).setup().get();
                next = shadowOf(screen).getNextStartedActivity();
            }
            // Thirty rounds give three seconds of main-looper time and about 1.5 seconds of real
            // time, so background loads can finish and post their results.
            for (int i = 0; i < 30; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
            printTexts(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // At w360dp-h640dp and xhdpi (2 pixels per dp) the bitmap is about 720 by 1280 pixels;
            // native graphics mode makes the drawn pixels real.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped with all its children, and
     * any TextView, buttons included, prints its text when not empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
