/*
 * Checks how match and channel taps turn into playback. MatchesActivity lists the stub's matches
 * with status badges, CategoryActivity taps go through server selection, and
 * PlaybackCoordinator.openChannel is called directly for channels whose servers need a picker or
 * cannot be used. Each path ends in one of four outcomes: a PlayerActivity intent carrying the
 * channel and server index, an ACTION_VIEW intent for a link, a picker dialog, or a toast. A stub
 * backend runs around each test with phone mode saved.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import castxstub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatchesAndPlaybackTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * A RecyclerView binds holders only near the visible area, so it scrolls first and then waits
     * for the holder; otherwise rows further down would come back null.
     */
    private static View shownItem(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The -1 default makes a missing server index fail the check. The channel extra is returned so
     * callers can check which channel was sent.
     */
    private static ChannelItem playedChannel(Intent intent, int serverIndex) {
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(serverIndex, intent.getIntExtra("extra_server_index", -1));
        return (ChannelItem) intent.getSerializableExtra("extra_channel");
    }

    /**
     * Fills every other server field with an empty string, so only the name, the URL and the web
     * flag vary.
     */
    private static ChannelServer server(String name, String url, boolean web) {
        return new ChannelServer(name, url, "", "", "", "", "", "", "", web);
    }

    @Test
    public void matchesShowTheirStatusAndATapPlaysTheLinkedChannel() throws Exception {
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.matchesRecyclerView);
        // The stub returns four matches, ordered so that each position has one status.
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        // Earliest start first: finished, live, starting soon, upcoming.
        int[] badges = {R.string.match_status_finished, R.string.match_status_live,
                R.string.match_status_starting_soon, R.string.match_status_upcoming};
        for (int i = 0; i < badges.length; i++) {
            TextView badge = shownItem(list, i).findViewById(R.id.matchStatusTextView);
            assertEquals(screen.getString(badges[i]), badge.getText().toString());
        }

        // The live match links a channel with item key 101 and plays its server 0. The
        // starting-soon match has no playable channel, so its tap only toasts and starts nothing.
        shownItem(list, 1).performClick();
        ChannelItem live = playedChannel(shadowOf(screen).getNextStartedActivity(), 0);
        assertEquals("رياضة 1", live.getTitle());
        assertEquals("101", live.getItemKey());

        shownItem(list, 2).performClick();
        assertEquals(screen.getString(R.string.match_no_playback_channel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tappingAChannelPlaysItsInAppServerOrHandsAWebOneOn() throws Exception {
        Intent intent = new Intent(TestHost.context(), CategoryActivity.class)
                .putExtra(CategoryActivity.EXTRA_CATEGORY_KEY, "sports");
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.categoryRecyclerView);
        TestHost.idleUntil(() -> list.getChildCount() == 3);

        // The first channel plays server 0, and the second plays its first, in-app server directly
        // with no dialog. The third hands its web URL to an ACTION_VIEW intent.
        list.getChildAt(0).findViewById(R.id.channelCardSurface).performClick();
        assertEquals(101, playedChannel(shadowOf(screen).getNextStartedActivity(), 0).getId());
        // Two servers, the first playable in the app: it plays at once, without a choice.
        list.getChildAt(1).findViewById(R.id.channelCardSurface).performClick();
        assertEquals(102, playedChannel(shadowOf(screen).getNextStartedActivity(), 0).getId());
        assertNull(ShadowDialog.getLatestDialog());

        list.getChildAt(2).findViewById(R.id.channelCardSurface).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/watch/103", web.getDataString());
    }

    @Test
    public void serverPickerWhenNoneIsPlayableInTheAppAndNoServersToast() throws Exception {
        FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Neither server is playable in the app, so openChannel shows a picker instead of playing.
        // A blank name is replaced by the fallback text with its one-based position, here 2.
        // Idling the main looper lets the queued click run before the started intent is read.
        List<ChannelServer> webOnly = Arrays.asList(server("ويب", "https://example.com/a", true),
                server(" ", "https://youtu.be/abc", false));
        PlaybackCoordinator.openChannel(screen, new ChannelItem(9, "قناة", null, "k", 1, true, webOnly));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = picker.getListView();
        assertEquals("ويب", items.getAdapter().getItem(0).toString());
        assertEquals(screen.getString(R.string.server_name_fallback, 2), items.getAdapter().getItem(1).toString());
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chosen = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chosen.getAction());
        assertEquals("https://youtu.be/abc", chosen.getDataString());

        // A null server list and a single server with an empty URL both give the no-servers toast.
        // The reset between them makes the second assertion depend on the second call alone, and
        // neither call starts an activity.
        PlaybackCoordinator.openChannel(screen, new ChannelItem(10, "فارغة", null, "k", 1, true, null));
        assertEquals(screen.getString(R.string.channel_no_servers), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        PlaybackCoordinator.openChannel(screen, new ChannelItem(11, "بلا رابط", null, "k", 1, true,
                Collections.singletonList(server("s", "", false))));
        assertEquals(screen.getString(R.string.channel_no_servers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
