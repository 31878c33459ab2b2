/*
 * Exercises the phone home screen at a fixed 360 by 640 dp xhdpi size with native graphics, so
 * views have real sizes, draw into bitmaps and take touch events at given coordinates. Some tests
 * point the app at a second stub backend that serves a temporary copy of the stub data. That lets
 * them rewrite home.json between loads and change what the home shows, while the first backend
 * from TestHost keeps running; both are closed after each test. Besides pull-to-refresh, the tests
 * cover the theme toggle carried across screens, spotlight actions by actionType, and the launch
 * notice read from stored config.
 */
package com.lordeno.v3;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import castxstub.StubBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneBrowsingTest {

    /**
     * The path is relative, so the tests must run from the folder that holds stubs. Every edit
     * starts from this untouched file.
     */
    private static final String STUB_HOME = "stubs/data/home.json";

    private StubBackend backend;
    private StubBackend copyBackend;
    private Path dataDir;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // Granted before any activity is built, so the screens start with the permission already
        // held.
        shadowOf((Application) TestHost.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    @After
    public void tearDown() {
        backend.close();
        if (copyBackend != null) {
            copyBackend.close();
        }
    }

    /** Points the app at a second stub serving a copy of stubs/data, whose home.json the test rewrites. */
    private void serveCopy() throws Exception {
        // Only home.json and categories.json are copied into the temporary folder. The copy is
        // started with the same client id and secret the app uses, and the tests that call this
        // rely on later loads reaching it through the base URL property set below.
        dataDir = Files.createTempDirectory("castx-data");
        Files.copy(Paths.get(STUB_HOME), dataDir.resolve("home.json"));
        Files.copy(Paths.get("stubs/data/categories.json"), dataDir.resolve("categories.json"));
        copyBackend = StubBackend.start(0, ApiSecurityConfig.clientId(), ApiSecurityConfig.sharedSecretBytes(), dataDir);
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, copyBackend.apiBaseUrl());
    }

    /**
     * Rewrites the copy from the original each time, so an edit replaces every occurrence of from
     * in the original and earlier edits never pile up.
     */
    private void editHome(String from, String to) throws Exception {
        Files.write(dataDir.resolve("home.json"), new String(Files.readAllBytes(Paths.get(STUB_HOME)), "UTF-8")
                .replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Builds a fresh MainActivity each time and waits until the home list has items and at least
     * one laid-out row.
     */
    private static MainActivity loadedHome() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return home;
    }

    /**
     * Works only for a position whose holder is already bound, so callers read rows near the top.
     */
    private static View itemView(MainActivity home, int position, int id) {
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Sends a down at y 20, moves to 400 and 900 and an up at 900, 100 ms apart at the horizontal
     * middle: a drag long enough to start the refresh.
     */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {20, 400, 900, 900};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, actions[i], view.getWidth() / 2f, ys[i], 0));
        }
    }

    @Test
    public void pullToRefreshReloadsTheHome() throws Exception {
        serveCopy();
        MainActivity home = loadedHome();
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        // The copied home gives four items. The screenshot waits for the nav and list to reach
        // full alpha, so it shows the final look rather than a fade.
        assertEquals(4, list.getAdapter().getItemCount());
        View nav = home.findViewById(R.id.bottomNav);
        TestHost.idleUntil(() -> nav.getAlpha() == 1f && list.getAlpha() == 1f);
        saveScreenshot(home, "phone_home.png");

        // Adds a new first entry to featuredCategories, which should make five items with the new
        // card at position 2.
        editHome("\"featuredCategories\": [", "\"featuredCategories\": [\n"
                + "{\"id\": 3, \"title\": \"أطفال\", \"logo\": \"{{base}}/logos/kids.png\", \"itemKey\": \"kids\"},");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The spinner's release animation, which then calls the listener, is a view animation that
        // runs only on frames drawn by a display; the test delivers its end here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waiting for more than two children makes sure position 2 is bound before itemView reads
        // it.
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 2);
        assertEquals("أطفال", ((TextView) itemView(home, 2, R.id.cardTitle)).getText().toString());
    }

    @Test
    public void themeToggleSwitchesAndIsRememberedAcrossScreens() throws Exception {
        MainActivity home = loadedHome();
        TextView header = home.findViewById(R.id.headerTitle);
        // The first screen starts with dark-theme text. One toggle turns the header light and sets
        // the button description to offer the dark theme.
        int darkText = ContextCompat.getColor(home, R.color.text_primary);
        int lightText = ContextCompat.getColor(home, R.color.light_text_primary);
        assertEquals(darkText, header.getCurrentTextColor());

        home.findViewById(R.id.themeToggleButton).performClick();
        TestHost.idleUntil(() -> header.getCurrentTextColor() == lightText);
        assertEquals(home.getString(R.string.theme_dark), home.findViewById(R.id.themeToggleButton).getContentDescription());

        // A fresh home and the settings screen both start light, so the choice is stored rather
        // than held by the first activity. Toggling back to dark also carries to a later home.
        MainActivity again = loadedHome();
        assertEquals(lightText, ((TextView) again.findViewById(R.id.headerTitle)).getCurrentTextColor());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(lightText, ((TextView) settings.findViewById(R.id.settingsTitle)).getCurrentTextColor());

        again.findViewById(R.id.themeToggleButton).performClick();
        TestHost.idleUntil(() -> ((TextView) again.findViewById(R.id.headerTitle)).getCurrentTextColor() == darkText);
        assertEquals(darkText, ((TextView) loadedHome().findViewById(R.id.headerTitle)).getCurrentTextColor());
    }

    @Test
    public void spotlightActionsOpenChannelLinkCategoryAndMatches() throws Exception {
        serveCopy();
        MainActivity home = loadedHome();
        // The stub's first spotlight has actionType channel and plays channel 101. Each edit below
        // swaps only that value and loads a new home from the rewritten copy.
        itemView(home, 0, R.id.spotlightSurface).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, ((ChannelItem) play.getSerializableExtra("extra_channel")).getId());

        // With external, the spotlight opens its actionValue as a link.
        editHome("\"actionType\": \"channel\"", "\"actionType\": \"external\", \"actionValue\": \"https://example.com/promo\"");
        home = loadedHome();
        itemView(home, 0, R.id.spotlightSurface).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/promo", link.getDataString());

        // With category, the spotlight opens CategoryActivity with key sports and its title passed
        // on.
        editHome("\"actionType\": \"channel\"", "\"actionType\": \"category\"");
        home = loadedHome();
        itemView(home, 0, R.id.spotlightSurface).performClick();
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("sports", category.getStringExtra(CategoryActivity.EXTRA_CATEGORY_KEY));
        assertEquals("رياضة 1", category.getStringExtra(CategoryActivity.EXTRA_CATEGORY_TITLE));

        editHome("\"actionType\": \"channel\"", "\"actionType\": \"matches\"");
        home = loadedHome();
        itemView(home, 0, R.id.spotlightSurface).performClick();
        assertEquals(MatchesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A display-only spotlight shows no action pill and opens nothing.
        editHome("\"actionType\": \"channel\"", "\"actionType\": \"display\"");
        home = loadedHome();
        assertEquals(View.GONE, itemView(home, 0, R.id.spotlightActionPill).getVisibility());
        itemView(home, 0, R.id.spotlightSurface).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void launchNoticeShowsFromTheStoredConfigAndOpensItsLink() throws Exception {
        // The notice comes from the config stored by an earlier start.
        String stub = new String(Files.readAllBytes(Paths.get(STUB_HOME)), "UTF-8");
        // Only the app object of home.json is stored as config, so the notice shown comes from
        // stored config and not from the home load.
        AppSettingsStore.save(TestHost.context(), AppConfig.fromJson(new JSONObject(stub).getJSONObject("app")));
        MainActivity home = loadedHome();
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title and message match the stored notice. The neutral button opens its link, and
        // the looper is idled so the click runs before the intent is read.
        assertEquals("تنبيه", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("هذا تنبيه البدء التجريبي", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/notice", open.getDataString());
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB bitmap and writes it as a PNG under
     * target/screenshots, creating the folder if needed. It must run after layout, since a zero
     * width or height makes createBitmap throw.
     */
    private static void saveScreenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
