/*
 * Robolectric tests of PlayerActivity and its ExoPlayer playback against the stub backend. setUp
 * fetches home.php once, so the player config is in AppSettingsStore before any activity reads it.
 * Each test builds a ChannelItem with a single ChannelServer and launches the activity through
 * createIntent. It then uses playbackSucceeds to wait for either playback or the error text, and
 * inspects the requests the stub recorded to see which headers reached the server. Other tests
 * cover the id= reference form with and without a secure link, and the track selection dialog,
 * including what happens to it after a saved-state restore.
 */
package com.lordeno.v3;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import castxstub.StubBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // The player config (default headers, the override for channel 102, the secure link)
        // comes from home.php, saved as the home screens save it.
        HomeApiUtils.fetchHomeResponse(TestHost.context());
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private static ChannelItem channel(int id, String url, String userAgent, String referer, String otherHeaders,
                                       String headersJson) {
        // Only the id, URL and the three header fields vary between tests; the other strings stay
        // empty and the flag stays false.
        ChannelServer server = new ChannelServer(id, "", url, userAgent, referer, otherHeaders, headersJson, "", "", "", false);
        return new ChannelItem(id, "Channel " + id, null, "sports", 1, true, Collections.singletonList(server));
    }

    private static PlayerActivity play(ChannelItem item) {
        return Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.createIntent(TestHost.context(), item, 0)).setup().get();
    }

    /** Waits until playback is ready or ended, or the error text shows; true for playback. */
    private static boolean playbackSucceeds(PlayerActivity activity) throws InterruptedException {
        StyledPlayerView view = activity.findViewById(R.id.playerView);
        TextView error = activity.findViewById(R.id.playerErrorText);
        // Either outcome ends the wait: the error text becoming visible, or the player reaching
        // READY or ENDED. ENDED counts too, because a short clip can finish before the poll sees
        // READY.
        TestHost.idleUntil(() -> error.getVisibility() == View.VISIBLE || (view.getPlayer() != null
                && (view.getPlayer().getPlaybackState() == Player.STATE_READY
                || view.getPlayer().getPlaybackState() == Player.STATE_ENDED)));
        // Success means the error text stayed hidden, which holds for READY and ENDED alike.
        return error.getVisibility() != View.VISIBLE;
    }

    private StubBackend.Recorded requestTo(String pathPrefix) {
        // Takes the first recorded request whose path starts with the prefix, so a prefix followed
        // by a query (the token URL) still matches. The failure message lists every recorded
        // request to show what was sent instead.
        return backend.requests().stream().filter(r -> r.path.startsWith(pathPrefix)).findFirst()
                .orElseThrow(() -> new AssertionError("No request to " + pathPrefix + ": " + backend.requests()));
    }

    private void assertSentWith(Map<String, String> expected, String pathPrefix) {
        Map<String, String> sent = requestTo(pathPrefix).headers;
        // Recorded header names are looked up lower-cased with Locale.ROOT, and each header name
        // doubles as the assertion message so a mismatch names the header.
        expected.forEach((name, value) -> assertEquals(name, value, sent.get(name.toLowerCase(Locale.ROOT))));
    }

    @Test
    public void streamIsRequestedWithTheServersPlaybackHeadersAndTheChannelOverride() throws Exception {
        // The other-headers field is pipe-separated name=value pairs and the last field is a JSON
        // object, so both formats feed the playback headers.
        ChannelItem item = channel(102, backend.origin() + "/streams/two.wav", "StubServerAgent/2.0",
                backend.origin() + "/ref", "X-A=1|X-B=2", "{\"X-C\":\"3\"}");
        PlayerActivity activity = play(item);
        assertTrue(playbackSucceeds(activity));

        // The expected map comes from the same buildPlaybackHeaders call the app makes with the
        // saved config. The check is therefore that every header in it reached the request, not
        // how the map is composed.
        Map<String, String> expected = item.getServers().get(0).buildPlaybackHeaders(AppSettingsStore.read(activity));
        // The config's default headers and the override for channel 102 are part of it.
        assertEquals("1", expected.get("X-Stub-Default"));
        assertEquals("1", expected.get("X-Override"));
        assertSentWith(expected, "/streams/two.wav");
    }

    @Test
    public void hlsPlaylistAndSegmentCarryThePlaybackHeadersAndAnUnplayableLinkShowsTheErrorText() throws Exception {
        ChannelItem item = channel(101, backend.origin() + "/streams/live.m3u8", "StubServerAgent/2.0",
                backend.origin() + "/ref", "X-A=1", "");
        PlayerActivity activity = play(item);
        // Playback or the error text (Robolectric has no AAC decoder), but no crash.
        playbackSucceeds(activity);
        Map<String, String> expected = item.getServers().get(0).buildPlaybackHeaders(AppSettingsStore.read(activity));
        assertSentWith(expected, "/streams/live.m3u8");
        // The segment request carrying the same headers shows they apply to segment fetches as
        // well as to the playlist.
        assertSentWith(expected, "/streams/live0.ts");

        // Same channel id with the origin's scheme switched to rtsp; this link is expected to end
        // in the error text.
        PlayerActivity rtsp = play(channel(101, backend.origin().replace("http:", "rtsp:") + "/live", "", "", "", ""));
        assertFalse(playbackSucceeds(rtsp));
    }

    @Test
    public void flussonicReferencePlaysFromTheSecureLinkOrShowsThatItIsMissing() throws Exception {
        // The URL field holds an id= reference rather than a URL, and the request asserted next
        // shows the player turned it into a tokenized mpegts path for that id.
        assertTrue(playbackSucceeds(play(channel(202, "id=stubchannel", "", "", "", ""))));
        // The path must be longer than the prefix, which means the token parameter has a value.
        assertTrue(requestTo("/stubchannel/mpegts?token=").path.length() > "/stubchannel/mpegts?token=".length());

        // Saving a config parsed from an empty JSON object replaces the stored one, so the next
        // activity finds no secure link.
        AppSettingsStore.save(TestHost.context(), AppConfig.fromJson(new JSONObject("{}")));
        PlayerActivity withoutLink = play(channel(202, "id=stubchannel", "", "", "", ""));
        assertFalse(playbackSucceeds(withoutLink));
        assertEquals(withoutLink.getString(R.string.player_secure_link_missing),
                ((TextView) withoutLink.findViewById(R.id.playerErrorText)).getText().toString());
    }

    @Test
    public void tracksButtonOpensTheTrackSelectionOnThePlayersTracks() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.createIntent(TestHost.context(), channel(101, backend.origin() + "/streams/one.wav",
                        "", "", "", ""), 0)).setup();
        PlayerActivity activity = controller.get();
        assertTrue(playbackSucceeds(activity));
        // The WAV has no subtitles, so the text renderer gets no section in the dialog.
        DefaultTrackSelector selector = (DefaultTrackSelector) ((ExoPlayer) ((StyledPlayerView)
                activity.findViewById(R.id.playerView)).getPlayer()).getTrackSelector();
        int text = 0;
        // Walks the mapped renderers from index 0 until it finds the one whose type is text.
        while (selector.getCurrentMappedTrackInfo().getRendererType(text) != C.TRACK_TYPE_TEXT) {
            text++;
        }
        // Disabling the text renderer sets up the state the dialog must leave untouched.
        selector.setParameters(selector.buildUponParameters().setRendererDisabled(text, true));
        activity.findViewById(R.id.playerTracksButton).performClick();
        // Runs the pending fragment commit so the dialog can be looked up by tag right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("track_selection");
        assertTrue(dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());

        // A change in the audio section leaves the renderer without a section as it was.
        TrackSelectionView audio = dialog.requireView().findViewById(R.id.track_selection_view);
        audio.getChildAt(2).performClick(); // "default", after the hidden "off" choice and a divider
        // The text renderer is still disabled after the audio change.
        assertTrue(selector.getParameters().getRendererDisabled(text));

        // After the process was killed, the restored dialog has nothing to show and goes away.
        Bundle state = new Bundle();
        // Saving through the controller captures the fragment manager state, including the open
        // dialog.
        controller.saveInstanceState(state);
        // A new activity built from the same intent and that bundle reproduces a restart after the
        // process was killed.
        PlayerActivity restored = Robolectric.buildActivity(PlayerActivity.class, activity.getIntent()).setup(state).get();
        restored.getSupportFragmentManager().executePendingTransactions();
        // Null means the restored dialog removed itself instead of staying open without the
        // player's tracks.
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("track_selection"));
    }
}
