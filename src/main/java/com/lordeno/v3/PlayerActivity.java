package com.lordeno.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.lordeno.v3.dialog.TrackSelectionDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Plays one server of a channel with ExoPlayer. Every request carries the server's playback
 * headers, DRM servers get a ClearKey, Widevine or PlayReady session, and a Flussonic stream
 * reference ("id=NAME") plays from the config's secure link with a fresh token. The player lives
 * from onStart to onStop.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String EXTRA_CHANNEL = "extra_channel";
    private static final String EXTRA_SERVER_INDEX = "extra_server_index";
    /** A secure link token stays valid for three hours from the moment it is made. */
    private static final long SECURE_LINK_LIFETIME_SECONDS = 3 * 60 * 60;

    private StyledPlayerView playerView;
    private TextView errorText;

    private AppConfig appConfig = AppConfig.EMPTY;
    private ChannelServer server;
    private String streamUrl;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    public static Intent createIntent(Context context, ChannelItem item, int serverIndex) {
        return new Intent(context, PlayerActivity.class)
                .putExtra(EXTRA_CHANNEL, item)
                .putExtra(EXTRA_SERVER_INDEX, serverIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.playerView);
        errorText = findViewById(R.id.playerErrorText);
        View topBar = findViewById(R.id.playerTopBar);
        TextView titleText = findViewById(R.id.playerTitle);
        findViewById(R.id.playerBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.playerTracksButton).setOnClickListener(v -> openTrackSelection());
        // The title bar comes and goes with the player controls.
        playerView.setControllerVisibilityListener(
                (StyledPlayerView.ControllerVisibilityListener) topBar::setVisibility);
        playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_WHEN_PLAYING);

        ChannelItem item = (ChannelItem) getIntent().getSerializableExtra(EXTRA_CHANNEL);
        int index = getIntent().getIntExtra(EXTRA_SERVER_INDEX, 0);
        if (item == null || index < 0 || index >= item.getServerCount()) {
            finish();
            return;
        }
        server = item.getServers().get(index);
        // Blank server names get the same numbered label as in the server picker.
        String serverName = server.getName().isEmpty()
                ? getString(R.string.server_name_fallback, index + 1)
                : server.getName();
        titleText.setText(getString(R.string.player_title_format, item.getTitle(), serverName));

        appConfig = AppSettingsStore.read(this);
        if (!server.isFlussonicStreamReference()) {
            streamUrl = server.getUrl();
        } else if (appConfig.hasSecureLink()) {
            streamUrl = buildSecureLinkUrl(appConfig, server.getFlussonicStreamId());
        } else {
            showError(getString(R.string.player_secure_link_missing));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (streamUrl != null && player == null) {
            initializePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void initializePlayer() {
        Map<String, String> headers = server.buildPlaybackHeaders(appConfig);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(headers.get("User-Agent"))
                .setDefaultRequestProperties(headers);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        if (server.hasDrm()) {
            DefaultDrmSessionManager drmSessionManager = buildDrmSessionManager(dataSourceFactory);
            if (drmSessionManager != null) {
                mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            }
        }

        trackSelector = new DefaultTrackSelector(this);
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                showError(getString(R.string.player_error, error.getErrorCodeName()));
            }
        });
        playerView.setPlayer(player);
        try {
            player.setMediaItem(MediaItem.fromUri(streamUrl));
        } catch (IllegalStateException unsupported) {
            // No media source module here plays this kind of link (RTSP, for one).
            showError(getString(R.string.player_error,
                    PlaybackException.getErrorCodeName(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)));
            return;
        }
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private void releasePlayer() {
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * An inline license is always ClearKey and is answered locally; any other license is a URL
     * that gets the key request with the same headers as the stream. Returns null for a scheme
     * that is none of the three.
     */
    private DefaultDrmSessionManager buildDrmSessionManager(DefaultHttpDataSource.Factory dataSourceFactory) {
        UUID scheme = server.isClearKey() ? C.CLEARKEY_UUID
                : server.isWidevine() ? C.WIDEVINE_UUID
                : server.isPlayReady() ? C.PLAYREADY_UUID
                : null;
        if (scheme == null) {
            return null;
        }
        MediaDrmCallback callback = server.hasInlineClearKeyLicense()
                ? new LocalMediaDrmCallback(buildClearKeyResponse(server.getLicense()).getBytes(StandardCharsets.UTF_8))
                : new HttpMediaDrmCallback(server.getLicense(), dataSourceFactory);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback);
    }

    private void openTrackSelection() {
        if (trackSelector == null || !TrackSelectionDialog.willHaveContent(trackSelector)) {
            Toast.makeText(this, R.string.track_selection_subtitle_default, Toast.LENGTH_SHORT).show();
            return;
        }
        TrackSelectionDialog.createForTrackSelector(trackSelector, null)
                .show(getSupportFragmentManager(), "track_selection");
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Flussonic secure link: host/NAME/mpegts?token=sha1hex(NAME + ip + start + end + key +
     * salt)-salt-end-start, with the ip left empty and times in seconds.
     */
    static String buildSecureLinkUrl(AppConfig config, String streamName) {
        String host = config.getSecureHost();
        if (!host.contains("://")) {
            host = "http://" + host;
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        long start = System.currentTimeMillis() / 1000L;
        long end = start + SECURE_LINK_LIFETIME_SECONDS;
        byte[] saltBytes = new byte[8];
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        String hash;
        try {
            hash = toHex(MessageDigest.getInstance("SHA-1").digest(
                    (streamName + start + end + config.getSecureKey() + salt).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        return host + "/" + streamName + "/mpegts?token=" + hash + "-" + salt + "-" + end + "-" + start;
    }

    /**
     * Builds the ClearKey JSON response from an inline license: a JSON object that already has
     * "keys" is used as it is, any other JSON object maps kid to key, and the plain form is
     * "kid:key" pairs separated by commas.
     */
    static String buildClearKeyResponse(String license) {
        try {
            JSONArray keys = new JSONArray();
            if (license.startsWith("{")) {
                JSONObject object = new JSONObject(license);
                if (object.has("keys")) {
                    return license;
                }
                Iterator<String> kids = object.keys();
                while (kids.hasNext()) {
                    String kid = kids.next();
                    keys.put(clearKey(kid, object.optString(kid)));
                }
            } else {
                for (String pair : license.split(",")) {
                    int separator = pair.indexOf(':');
                    if (separator > 0) {
                        keys.put(clearKey(pair.substring(0, separator), pair.substring(separator + 1)));
                    }
                }
            }
            return new JSONObject().put("keys", keys).put("type", "temporary").toString();
        } catch (JSONException exception) {
            return license;
        }
    }

    private static JSONObject clearKey(String kid, String key) throws JSONException {
        return new JSONObject().put("kty", "oct").put("kid", toBase64Url(kid)).put("k", toBase64Url(key));
    }

    /** Hex (dashes allowed, as in a UUID) becomes base64url; anything else is taken as base64url. */
    private static String toBase64Url(String value) {
        String hex = value.trim().replace("-", "");
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
            return value.trim();
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return builder.toString();
    }
}
