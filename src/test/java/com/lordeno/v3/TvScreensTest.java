/*
 * Exercises the TV categories grid, the TV settings screen, the app-info screen and its web view
 * in TV mode with touch mode off, against the StubBackend that TestHost starts before each test
 * and closes after. Data reaches the screens two ways: the categories grid loads it from the
 * backend itself, while the app-info screen reads only the config that
 * HomeApiUtils.fetchHomeResponse stores. Started screens are read from the Robolectric activity
 * queue and, for the web view, built again from the captured intent.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import castxstub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvScreensTest {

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

    /**
     * Reads a TextView's text by id; any other view type fails with a ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesGridListsAllAndOpensTheTappedOne() throws Exception {
        TvCategoriesActivity screen = Robolectric.buildActivity(TvCategoriesActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.tvCategoriesRecyclerView);
        // Three categories come from the backend, and the first must hold the D-pad focus before
        // anything is tapped.
        TestHost.idleUntil(() -> grid.getChildCount() == 3 && grid.getChildAt(0).isFocused());
        // With only three items every one is attached, so child index 2 is the third category,
        // "kids".
        grid.getChildAt(2).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("kids", open.getStringExtra("extra_category_key"));

        // The property stays changed only for this test, since TestHost.start sets it again before
        // the next one.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.origin() + "/missing/");
        TvCategoriesActivity failed = Robolectric.buildActivity(TvCategoriesActivity.class).setup().get();
        TextView empty = failed.findViewById(R.id.tvCategoriesEmptyView);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().length() > 0);
    }

    @Test
    public void settingsTogglesAppearanceAndOpensWifiAndPages() {
        // With nothing stored the screen starts in dark mode.
        TvSettingsActivity settings = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.tv_settings_appearance_subtitle_dark),
                text(settings, R.id.tvSettingsAppearanceSubtitle));
        settings.findViewById(R.id.tvSettingsAppearanceTile).performClick();
        // One second of looper time runs whatever the tap posted before the stored value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default true means a missing key fails too, so only a stored false passes; likewise
        // the default false below passes only on a stored true.
        assertFalse(settings.getSharedPreferences("castx_ui_prefs", 0).getBoolean("pref_dark_mode", true));
        assertEquals(settings.getString(R.string.tv_settings_appearance_subtitle_light),
                text(settings, R.id.tvSettingsAppearanceSubtitle));
        // The other TV screens take the stored mode when they start.
        TvCategoriesActivity channels = Robolectric.buildActivity(TvCategoriesActivity.class).setup().get();
        // Light mode gives the title the light primary text color.
        assertEquals(channels.getColor(R.color.light_text_primary), ((TextView) channels.findViewById(R.id.tvCategoriesTitle)).getCurrentTextColor());
        settings.findViewById(R.id.tvSettingsAppearanceTile).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(settings.getSharedPreferences("castx_ui_prefs", 0).getBoolean("pref_dark_mode", false));

        settings.findViewById(R.id.tvSettingsWifiTile).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // Unlike the phone settings, the TV pages tile opens TvAppInfoActivity.
        settings.findViewById(R.id.tvSettingsPagesTile).performClick();
        assertEquals(TvAppInfoActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appInfoShowsTheConfigAndOpensLinksInTheWebView() throws Exception {
        // Before any config is stored the screen shows its empty view and no links.
        TvAppInfoActivity empty = Robolectric.buildActivity(TvAppInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvInfoEmptyView).getVisibility());
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.tvInfoLinksContainer)).getChildCount());

        HomeApiUtils.fetchHomeResponse(TestHost.context()); // as TV home does: stores the config
        TvAppInfoActivity info = Robolectric.buildActivity(TvAppInfoActivity.class).setup().get();
        // The title, message and news text appear exactly as the backend served them.
        assertEquals("مرحبا", text(info, R.id.tvInfoDialogTitle));
        assertEquals("رسالة تجريبية من الخادم", text(info, R.id.tvInfoDialogMessage));
        assertEquals("هذا خادم تجريبي محلي", text(info, R.id.tvInfoNewsText));
        assertEquals(View.GONE, info.findViewById(R.id.tvInfoEmptyView).getVisibility());
        ViewGroup links = info.findViewById(R.id.tvInfoLinksContainer);
        assertEquals(11, links.getChildCount()); // news page, 3 policies, 6 socials, e-mail

        // Child 1 is the privacy policy link, which opens in TvWebViewActivity with the link's
        // title as "extra_page_title".
        links.getChildAt(1).performClick();
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(TvWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(info.getString(R.string.page_link_privacy), page.getStringExtra("extra_page_title"));
        // Built from the captured intent, so the web screen gets exactly what the info screen
        // sent.
        TvWebViewActivity web = Robolectric.buildActivity(TvWebViewActivity.class, page).setup().get();
        assertEquals("https://example.com/privacy",
                shadowOf((WebView) web.findViewById(R.id.tvWebView)).getLastLoadedUrl());
        assertEquals(info.getString(R.string.page_link_privacy), text(web, R.id.tvWebTitle));

        // Child 10, the last of the eleven, is the e-mail link, which leaves the app with a SENDTO
        // intent.
        links.getChildAt(10).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.com"), mail.getData());

        // Without a URL the web screen closes at once.
        assertTrue(Robolectric.buildActivity(TvWebViewActivity.class).setup().get().isFinishing());
    }
}
