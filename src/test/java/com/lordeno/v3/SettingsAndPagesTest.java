/*
 * Checks with Robolectric that the phone settings screen starts the Wi-Fi settings and the
 * app-pages screen, and that the app-pages screen builds its cards from the stored app config. The
 * second test saves the "app" object of stubs/data/home.json through AppSettingsStore and then
 * builds a fresh screen to read it, while tapCard finds a card by title and returns the intent its
 * tap started.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsAndPagesTest {

    @Before
    public void setUp() {
        // Every test runs in phone mode, stored before any screen is built.
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    /** The card whose title is the given string, and what a tap on it starts. */
    private static Intent tapCard(AppPagesActivity screen, int titleRes) {
        // Each child is taken as a LinearLayout whose first child is the title TextView; any other
        // layout fails with a ClassCastException instead of being skipped.
        LinearLayout cards = screen.findViewById(R.id.appPagesContainer);
        for (int i = 0; i < cards.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) cards.getChildAt(i);
            if (((TextView) card.getChildAt(0)).getText().toString().equals(screen.getString(titleRes))) {
                card.performClick();
                // getNextStartedActivity also removes the intent from the queue, so each tap's
                // intent is returned once.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("No card " + screen.getString(titleRes));
    }

    @Test
    public void settingsOpenWifiSettingsAndTheAppPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsWifiCard).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // The Wi-Fi intent was already taken off the queue above, so this read sees the pages
        // intent; the two checks must stay in this order.
        settings.findViewById(R.id.settingsPagesCard).performClick();
        assertEquals(AppPagesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appPagesOpenEachConfiguredLinkOrShowTheEmptyView() throws Exception {
        // Nothing has been saved in this test yet, so this screen has no links to show.
        AppPagesActivity none = Robolectric.buildActivity(AppPagesActivity.class).setup().get();
        assertEquals(0, ((LinearLayout) none.findViewById(R.id.appPagesContainer)).getChildCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.appPagesEmptyView).getVisibility());

        // The path is relative to the working directory, so the test must run from the folder that
        // holds stubs.
        String stub = new String(Files.readAllBytes(Paths.get("stubs/data/home.json")), "UTF-8");
        AppSettingsStore.save(TestHost.context(), AppConfig.fromJson(new JSONObject(stub).getJSONObject("app")));
        AppPagesActivity screen = Robolectric.buildActivity(AppPagesActivity.class).setup().get();
        assertEquals(11, ((LinearLayout) screen.findViewById(R.id.appPagesContainer)).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.appPagesEmptyView).getVisibility());

        Intent news = tapCard(screen, R.string.page_link_news);
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        assertEquals("https://example.com/news", news.getDataString());
        // A link with "@" in it is still a link; only a bare address is an e-mail.
        assertEquals("https://youtube.com/@example", tapCard(screen, R.string.page_link_youtube).getDataString());
        Intent mail = tapCard(screen, R.string.page_link_email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }
}
