/*
 * Drives the category and favourites screens in Robolectric against a stub backend that is started
 * before each test and closed after it, with the phone mode saved in DeviceModeStore first. Each
 * test opens a screen through an intent or through stored favourites. It then waits on the list
 * until both its adapter count and its laid-out child count reach the expected number, and acts
 * through clicks, long presses and search text. The stub's request log, filtered by path prefix,
 * shows when a refresh or a logo fetch has reached the backend. Outcomes are read from toasts, the
 * empty view, started intents and FavoritesStore.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import castxstub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryAndFavoritesTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // The mode is saved before any activity is built, so every screen these tests open starts
        // with the phone selection already stored.
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static CategoryActivity openCategory(String key) {
        // The title extra differs from the header text the first test expects, so that assertion
        // shows the header does not simply echo this extra.
        Intent intent = new Intent(TestHost.context(), CategoryActivity.class)
                .putExtra(CategoryActivity.EXTRA_CATEGORY_KEY, key)
                .putExtra(CategoryActivity.EXTRA_CATEGORY_TITLE, "title from home");
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /**
     * Both counts are awaited because the adapter can hold its items before any rows are laid out,
     * and callers use getChildAt right after this returns.
     */
    private static RecyclerView shownList(android.app.Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.categoryRecyclerView);
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    /**
     * Counts logged requests whose path starts with the prefix. For example, 2 on the category
     * endpoint means the first load plus one refresh.
     */
    private long requests(String prefix) {
        return backend.requests().stream().filter(r -> r.path.startsWith(prefix)).count();
    }

    /**
     * Passes the id as the channel id, again as the fifth argument and as the server id. The one
     * server has a local stream URL and false as its last flag, the same flag the other tests set
     * for web servers.
     */
    private static ChannelItem channel(int id, String title) {
        return new ChannelItem(id, title, null, "saved", id, true, Collections.singletonList(
                new ChannelServer(id, "s", "http://127.0.0.1/streams/" + id + ".wav", "", "", "", "", "", "", "", false)));
    }

    @Test
    public void categoryLoadsInGridSearchesRefreshesAndLongPressTogglesAFavourite() throws Exception {
        CategoryActivity screen = openCategory("sports");
        // The stub's sports category has three channels. A span count above one and rows without
        // the glow shell show it is drawn as a grid.
        RecyclerView list = shownList(screen, 3);
        assertEquals("رياضة", ((TextView) screen.findViewById(R.id.categoryHeaderTitle)).getText().toString());
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
        assertNull(list.getChildAt(0).findViewById(R.id.channelRowGlowShell));

        EditText search = screen.findViewById(R.id.categorySearchInput);
        // This text narrows the three rows to one. Text that matches nothing empties the list and
        // shows the no-channels message, and clearing the text restores all three before the
        // refresh.
        search.setText("ويب");
        shownList(screen, 1);
        search.setText("zzz");
        TextView empty = screen.findViewById(R.id.categoryEmptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.no_channels_found), empty.getText().toString());
        search.setText("");

        screen.findViewById(R.id.categoryRefreshButton).performClick();
        // The refresh must produce a second category request. After that the list is awaited
        // again, because the adapter is refilled and earlier row views may be replaced.
        TestHost.idleUntil(() -> requests("/v3/api/category.php") == 2);
        list = shownList(screen, 3);

        View first = list.getChildAt(0).findViewById(R.id.channelCardSurface);
        // The same gesture toggles: the first long press stores channel 101 and the second removes
        // it.
        first.performLongClick();
        assertEquals(screen.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        assertEquals(101, FavoritesStore.read(screen).get(0).getId());
        first.performLongClick();
        assertEquals(screen.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(FavoritesStore.read(screen).isEmpty());
    }

    @Test
    public void categoryListModeRefusedKeyAndFailedLoad() throws Exception {
        // News is drawn with a single span and rows that carry the glow shell, unlike the sports
        // grid.
        CategoryActivity news = openCategory("news");
        RecyclerView list = shownList(news, 2);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertNotNull(list.getChildAt(0).findViewById(R.id.channelRowGlowShell));

        // A key the backend rejects shows the load-failed text once the request returns. A key of
        // only spaces finishes the activity during setup with a toast, so no wait is needed.
        CategoryActivity unknown = openCategory("nope");
        TextView empty = unknown.findViewById(R.id.categoryEmptyView);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(unknown.getString(R.string.category_load_failed), empty.getText().toString());

        CategoryActivity blank = openCategory("  ");
        assertTrue(blank.isFinishing());
        assertEquals(blank.getString(R.string.category_missing_key), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesShowSavedChannelsPlayOneAndLongPressRemoves() throws Exception {
        // Toggling each channel once stores both before the screen opens, and the first one
        // toggled is the first row shown.
        for (ChannelItem item : Arrays.asList(channel(7, "قناة 7"), channel(8, "قناة 8"))) {
            FavoritesStore.toggle(TestHost.context(), item);
        }
        FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView list = shownList(screen, 2);
        assertEquals("قناة 7", ((TextView) list.getChildAt(0).findViewById(R.id.channelTitle)).getText().toString());

        // A tap on the second row starts PlayerActivity with channel 8 in extra_channel.
        list.getChildAt(1).findViewById(R.id.channelCardSurface).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(8, ((ChannelItem) play.getSerializableExtra("extra_channel")).getId());

        // Removing the first row leaves one, and removing that shows the no-favorites text in the
        // same empty view id the category screen uses.
        list.getChildAt(0).findViewById(R.id.channelCardSurface).performLongClick();
        assertEquals(screen.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        list = shownList(screen, 1);
        list.getChildAt(0).findViewById(R.id.channelCardSurface).performLongClick();
        TextView empty = screen.findViewById(R.id.categoryEmptyView);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.no_favorites), empty.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logosLoadFromTheBackendAndAMissingOneKeepsTheFallback() throws Exception {
        // Native graphics mode is what lets the logo from the stub decode into a BitmapDrawable.
        ImageView logo = shownList(openCategory("sports"), 3).getChildAt(0).findViewById(R.id.channelLogo);
        TestHost.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable);

        ImageView missing = shownList(openCategory("kids"), 1).getChildAt(0).findViewById(R.id.channelLogo);
        // A target built on the view returns the Glide request already attached to it. Once the
        // stub has logged one request for the missing logo and that request has stopped without
        // completing, the view must still hold the loading fallback drawable.
        Request request = new DrawableImageViewTarget(missing).getRequest();
        TestHost.idleUntil(() -> requests("/logos/kids-missing.png") == 1 && !request.isRunning());
        assertFalse(request.isComplete());
        assertEquals(R.drawable.ic_logo_fallback_loading, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }
}
