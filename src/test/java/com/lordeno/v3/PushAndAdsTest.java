/*
 * Robolectric tests of the push message service, the Firebase topic sync on device choice, the
 * one-time notification permission request, and the ad banner and interstitial behaviour. setUp
 * starts the default stub backend in phone mode. Tests that need ads call useAdsBackend, which
 * starts a second stub from copies of the data files with ads switched on and points the API base
 * URL at it; tearDown closes that stub only if it was started. Posted notifications are read
 * through the shadow NotificationManager, and the Firebase topic queue is read straight from the
 * SDK's preferences file on disk.
 */
package com.lordeno.v3;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import castxstub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushAndAdsTest {

    private StubBackend backend;
    /**
     * Stays null unless a test calls useAdsBackend.
     */
    private StubBackend adsBackend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    @After
    public void tearDown() {
        backend.close();
        if (adsBackend != null) {
            adsBackend.close();
        }
    }

    /** Points the app at a backend serving the stub data with ads enabled. */
    private void useAdsBackend() throws Exception {
        // A fresh temporary directory on each call, so the files under stubs/data are never
        // modified.
        Path data = Files.createTempDirectory("castx-ads");
        for (String name : new String[]{"home.json", "categories.json"}) {
            String text = Files.readString(Paths.get("stubs/data", name), StandardCharsets.UTF_8);
            // Plain text replacement that only changes the exact form "adsEnabled": false with one
            // space; any other spelling is copied unchanged and ads stay off.
            Files.writeString(data.resolve(name), text.replace("\"adsEnabled\": false", "\"adsEnabled\": true"));
        }
        // Port 0 lets the system pick a free port, and the client id and shared secret match the
        // app's, so its signed requests are accepted.
        adsBackend = StubBackend.start(0, ApiSecurityConfig.clientId(), ApiSecurityConfig.sharedSecretBytes(), data);
        // Every activity built after this call in the same test loads from the ads backend.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, adsBackend.apiBaseUrl());
    }

    private static MainActivity loadedHome() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        // Returns only once the home list has rows, that is, after the home data and its config
        // have loaded.
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return home;
    }

    private static boolean showsAd(FrameLayout slot) {
        // An ad counts as shown only when the slot is visible and holds exactly one child, which
        // is an AdView.
        return slot.getVisibility() == View.VISIBLE && slot.getChildCount() == 1 && slot.getChildAt(0) instanceof AdView;
    }

    private static List<Notification> notifications() {
        return shadowOf(TestHost.context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Delivers a data message and returns the notification titled as it is. */
    private static Notification post(CastXFirebaseMessagingService service, String title, String message, String url) {
        // The service is driven only through the data map; title, message and action_url are the
        // keys it reads.
        service.onMessageReceived(new RemoteMessage.Builder("x")
                .addData("title", title).addData("message", message).addData("action_url", url).build());
        // Matches by title among all posted notifications, so earlier ones from the same test do
        // not interfere, as long as titles within a test differ.
        return notifications().stream().filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElseThrow(() -> new AssertionError("No notification titled " + title));
    }

    @Test
    public void pushedMessageBecomesANotificationThatOpensItsUrlOrTheApp() throws Exception {
        Application application = (Application) TestHost.context();
        // The permission is granted before the service is created, so it may post notifications.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CastXFirebaseMessagingService service = Robolectric.buildService(CastXFirebaseMessagingService.class).create().get();

        Notification withUrl = post(service, "Goal", "Team A scores", "https://example.com/match/1");
        assertEquals("castx_general_alerts", withUrl.getChannelId());
        assertEquals("Team A scores", withUrl.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one wrapped in the content PendingIntent; with a URL it is a
        // VIEW intent on that URL.
        Intent open = shadowOf(withUrl.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/match/1", open.getDataString());

        Notification withoutUrl = post(service, "News", "A new channel", "");
        assertEquals("A new channel", withoutUrl.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An empty action_url falls back to opening LaunchActivity.
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(withoutUrl.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without a title the app name stands in; with neither title nor text nothing is posted.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "Only text").build());
        assertTrue(notifications().stream().anyMatch(n -> "Only text".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                && service.getString(R.string.app_name).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        // The copy is taken before the empty message, so equal lists afterwards show that nothing
        // was posted or removed.
        List<Notification> before = new ArrayList<>(notifications());
        service.onMessageReceived(new RemoteMessage.Builder("x").build());
        assertEquals(before, notifications());
    }

    @Test
    public void topicSyncFollowsTheChosenDeviceMode() throws Exception {
        // The SDK queues each subscribe (S!) and unsubscribe (U!) in a preferences file until a
        // push server confirms it (none here). Firebase keeps the context of the first test that
        // started it, and a new preferences object would not see the SDK's later writes, so the
        // file is read from disk.
        File file = FirebaseApp.getInstance().getApplicationContext().getSharedPreferencesPath("com.google.android.gms.appid");
        // Reads the queue from the XML file on each call; a missing file or any read error yields
        // an empty string, so the wait below just keeps polling.
        Supplier<String> queue = () -> {
            try {
                Matcher m = Pattern.compile("name=\"topic_operation_queue\">([^<]*)<").matcher(
                        file.exists() ? Files.readString(file.toPath()) : "");
                return m.find() ? m.group(1) : "";
            } catch (Exception e) {
                return "";
            }
        };
        // The queue may already hold entries from earlier tests, so each expected value is built
        // on top of this starting content.
        String start = queue.get();

        DeviceChoiceActivity choice = Robolectric.buildActivity(DeviceChoiceActivity.class).setup().get();
        choice.findViewById(R.id.deviceChoicePhoneCard).performClick();
        // Choosing phone queues subscribe to all and mobile and unsubscribe from tv, in that
        // order.
        String phone = start + "S!all,S!mobile,U!tv,";
        // The wait compares only lengths and the assertion then compares the full string, so a
        // different order or different topics still fail.
        TestHost.idleUntil(() -> queue.get().length() >= phone.length());
        assertEquals(phone, queue.get());

        choice.findViewById(R.id.deviceChoiceTvCard).performClick();
        // The TV choice appends to the phone operations, because nothing confirms or clears the
        // queue.
        String tv = phone + "S!all,S!tv,U!mobile,";
        TestHost.idleUntil(() -> queue.get().length() >= tv.length());
        assertEquals(tv, queue.get());
    }

    @Test
    public void homeAsksForTheNotificationPermissionOnce() {
        ShadowActivity first = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The first home launch requests POST_NOTIFICATIONS and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, first.getLastRequestedPermission().requestedPermissions);
        // A second MainActivity requests nothing, so the first request was remembered.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    @Test
    public void bannerShowsOnlyOnThePhoneWhenTheConfigEnablesAds() throws Exception {
        FrameLayout withoutAds = loadedHome().findViewById(R.id.homeAdBannerContainer);
        // The default stub data has ads off, so the slot is GONE and empty.
        assertEquals(View.GONE, withoutAds.getVisibility());
        assertEquals(0, withoutAds.getChildCount());

        useAdsBackend();
        MainActivity home = loadedHome();
        FrameLayout homeSlot = home.findViewById(R.id.homeAdBannerContainer);
        // The banner is attached asynchronously once the ads-enabled config has loaded.
        TestHost.idleUntil(() -> showsAd(homeSlot));

        // In TV mode no banner shows, though the stored config enables ads.
        DeviceModeStore.saveSelection(home, DeviceModeStore.MODE_TV);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, new Intent(home, CategoryActivity.class)
                .putExtra(CategoryActivity.EXTRA_CATEGORY_KEY, "sports")).setup().get();
        // Waits for the category list so the check runs after the screen has loaded its data.
        TestHost.idleUntil(() -> ((RecyclerView) category.findViewById(R.id.categoryRecyclerView)).getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, category.findViewById(R.id.categoryAdBannerContainer).getVisibility());
    }

    @Test
    public void secondInterstitialWithinTheCooldownIsNotShown() throws Exception {
        shadowOf((Application) TestHost.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        useAdsBackend();
        MainActivity home = loadedHome();
        // The banner and the interstitial are loaded in the same pass.
        TestHost.idleUntil(() -> showsAd(home.findViewById(R.id.homeAdBannerContainer)));
        ShadowActivity shadow = shadowOf(home);
        View matches = home.findViewById(R.id.matchesNavAction);

        // The first click, with the interstitial loaded, shows the ad instead of opening the
        // screen at once.
        matches.performClick();
        // The ad is on screen: the matches screen opens only once it is dismissed.
        assertNull(shadow.getNextStartedActivity());
        // peek waits without consuming the started intent, so the assertion below can take it.
        TestHost.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MatchesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // A second click within the cooldown opens the matches screen directly, with no ad in
        // between.
        matches.performClick();
        assertEquals(MatchesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
