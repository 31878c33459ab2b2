/*
 * Exercises the TV home screen in TV mode with touch mode off, on a 960 by 540 dp landscape
 * screen, against the StubBackend that TestHost starts and points
 * HomeApiUtils.API_BASE_URL_PROPERTY at before each test. Tests steer the screen's loads by
 * changing that property: to a "/missing/" path for a failed load, back to the backend to reload,
 * or to a local forwarder that holds the answer back. Because loads end off the test's timeline,
 * tests wait with TestHost.idleUntil, which steps the main looper until a condition holds or 15
 * seconds pass, and read started screens from the Robolectric activity queue.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import castxstub.StubBackend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHomeTest {

    /**
     * Started fresh for each test and closed after it, so no test sees another's server.
     */
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_TV);
        // A TV is driven by the D-pad, so it is not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static RecyclerView list(TvHomeActivity home, int id) {
        return home.findViewById(id);
    }

    /**
     * Null until the screen has given focus to some view.
     */
    private static View focused(TvHomeActivity home) {
        return home.getWindow().getDecorView().findFocus();
    }

    /**
     * Empties the started-activity queue so the next read sees only what starts after this point.
     */
    private static void drainStarted(TvHomeActivity home) {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // skip
        }
    }

    /**
     * Pops the next started intent; when nothing started it throws a NullPointerException, which
     * fails the test there.
     */
    private static String nextStarted(TvHomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeShowsRowsAndRoutesTapsAndNav() throws Exception {
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().get();
        RecyclerView hero = list(home, R.id.tvHeroSliderRecyclerView);
        RecyclerView matches = list(home, R.id.tvMatchesRecyclerView);
        RecyclerView categories = list(home, R.id.tvCategoriesRecyclerView);
        // Both the hero data and the first focus arrive after setup(), so counts are read only
        // once both are there.
        TestHost.idleUntil(() -> hero.getAdapter().getItemCount() > 0 && focused(home) != null);
        assertEquals(4, hero.getAdapter().getItemCount());
        assertEquals(4, matches.getAdapter().getItemCount());
        assertEquals(2, categories.getAdapter().getItemCount()); // the featured ones
        // A 12-hour clock such as "07:45 PM"; a 24-hour "19:45" would not match.
        assertTrue(((TextView) home.findViewById(R.id.tvHomeClockTextView)).getText().toString()
                .matches("\\d\\d:\\d\\d [AP]M"));
        saveScreenshot(home, categories);

        drainStarted(home); // the notification permission request
        // D-pad focus starts on the first hero slide: the finished match 4, which has no link.
        assertEquals(R.id.tvHeroSlideSurface, focused(home).getId());
        // A View performs its click on the key-up of DPAD_CENTER, so both events are sent to make
        // one press.
        focused(home).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        focused(home).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The slide without a link shows a toast instead of starting the player, so the queue
        // stays empty.
        assertEquals(home.getString(R.string.match_no_playback_channel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Sorted by start time, the second card is the live match linked to channel 101.
        matches.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The player gets the channel itself as the serializable extra "extra_channel".
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("101", ((ChannelItem) play.getSerializableExtra("extra_channel")).getItemKey());

        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("news", category.getStringExtra("extra_category_key"));

        // Each nav action starts one screen and nextStarted pops its intent, so every check sees
        // only its own tap.
        home.findViewById(R.id.tvNavMatchesAction).performClick();
        assertEquals(MatchesActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.tvNavChannelsAction).performClick();
        assertEquals(TvCategoriesActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.tvNavFavoritesAction).performClick();
        assertEquals(FavoritesActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.tvNavSettingsAction).performClick();
        assertEquals(TvSettingsActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void refusedLoadShowsTheErrorAndRefreshReloads() throws Exception {
        // Under this base URL the load fails, so the empty view shows the error text instead of
        // rows.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.origin() + "/missing/");
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().get();
        TextView empty = home.findViewById(R.id.tvHomeEmptyView);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().length() > 0);
        assertEquals(View.GONE, home.findViewById(R.id.tvHeroSliderSection).getVisibility());

        // The property is read again on refresh, so restoring it lets the same screen load the
        // full data.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.apiBaseUrl());
        home.findViewById(R.id.tvHomeRefreshAction).performClick();
        TestHost.idleUntil(() -> empty.getVisibility() == View.GONE);
        assertEquals(4, list(home, R.id.tvMatchesRecyclerView).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvCategoriesSection).getVisibility());
    }

    @Test
    public void aLoadThatEndsAfterTheScreenIsDestroyedIsDropped() throws Exception {
        // A forwarder in front of the stub holds the answer back until the screen is gone.
        CountDownLatch screenGone = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, read back below; a backlog of 0 takes
        // the system default.
        HttpServer forwarder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request waits for the latch, then is replayed against the backend with the same
        // path and query and the first value of each header, and the backend's status and body are
        // passed back.
        forwarder.createContext("/", exchange -> {
            try {
                screenGone.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HttpURLConnection stub = (HttpURLConnection) new URL(backend.origin() + exchange.getRequestURI()).openConnection();
            exchange.getRequestHeaders().forEach((name, values) -> stub.setRequestProperty(name, values.get(0)));
            byte[] body = stub.getInputStream().readAllBytes();
            // In this API a length of 0 would mean a chunked reply of any length; a non-empty body
            // is sent with its exact length.
            exchange.sendResponseHeaders(stub.getResponseCode(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forwarder.start();
        // The path after the port passes through the forwarder unchanged, so the backend sees the
        // usual API paths.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY,
                "http://127.0.0.1:" + forwarder.getAddress().getPort() + "/v3/api/");
        // setup() starts the load, whose request now hangs in the forwarder.
        ActivityController<TvHomeActivity> controller = Robolectric.buildActivity(TvHomeActivity.class).setup();
        // Taken while the screen exists, so its item count can still be checked after the screen
        // is gone.
        RecyclerView hero = list(controller.get(), R.id.tvHeroSliderRecyclerView);
        // Destroyed before the forwarder answers, so the answer arrives at a dead screen.
        controller.pause().stop().destroy();
        screenGone.countDown();
        // home.php saves its config before the answer is posted to the main thread.
        TestHost.idleUntil(() -> !AppSettingsStore.read(TestHost.context()).getNews().isEmpty());
        // Leaves time for the background thread to post its result to the main looper.
        Thread.sleep(300);
        // Eleven seconds of looper time run that result and any callback it schedules within that
        // span, such as a slider timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        forwarder.stop(0);
        // The late answer neither fills the slider nor starts its timer on the destroyed screen.
        assertEquals(0, hero.getAdapter().getItemCount());
    }

    @Test
    public void launchNoticeShowsFromTheStoredConfig() throws Exception {
        AppSettingsStore.save(TestHost.context(), AppConfig.fromJson(new JSONObject(
                "{\"launchNotice\":{\"enabled\":true,\"title\":\"T\",\"message\":\"M\",\"url\":\"https://example.com/n\"}}")));
        // The load fails, so the notice can only come from the config a previous run stored.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.origin() + "/missing/");
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().get();
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("M", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // The title view's id is looked up in the app package at run time, since this dialog comes
        // from AppCompat rather than the platform.
        assertEquals("T", ((TextView) notice.findViewById(
                home.getResources().getIdentifier("alertTitle", "id", home.getPackageName()))).getText().toString());
        // Drops earlier queued intents so the next read is the one the neutral button starts.
        drainStarted(home);
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the click posted to the main thread before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/n", open.getDataString());

        // Disabled, or with neither title nor message: no notice.
        ShadowDialog.reset();
        LaunchNoticeDialogHelper.showIfNeeded(home, AppConfig.fromJson(new JSONObject(
                "{\"launchNotice\":{\"enabled\":false,\"title\":\"T\",\"message\":\"M\"}}")), true);
        LaunchNoticeDialogHelper.showIfNeeded(home, AppConfig.fromJson(new JSONObject(
                "{\"launchNotice\":{\"enabled\":true,\"url\":\"https://example.com/n\"}}")), true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Draws the whole window, about 1920 by 1080 pixels at 960 by 540 dp and xhdpi, to
     * target/screenshots/tv_home.png.
     */
    private static void saveScreenshot(TvHomeActivity home, RecyclerView lastRow) throws Exception {
        // Waits for the entrance animations and the logos (Glide) of the last row.
        TestHost.idleUntil(() -> lastRow.getChildCount() > 0 && lastRow.getChildAt(0).getAlpha() == 1f
                && ((ImageView) lastRow.getChildAt(0).findViewById(R.id.tvCategoryLogo)).getDrawable() instanceof BitmapDrawable);
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/tv_home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
