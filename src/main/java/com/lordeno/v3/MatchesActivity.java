/*
 * Shows a grid of matches loaded from a remote JSON endpoint, with pull-to-refresh, a stored
 * dark/light theme, an ad banner and separate phone and TV navigation bars. onCreate reads the
 * theme and saved app config, binds views, puts the header and list in a hidden intro pose, and
 * starts the first load. loadMatches fetches and parses on a single background thread, then posts
 * to the main thread, which replaces allMatches, passes a copy to the adapter and plays either the
 * one-time intro animation or a lighter refresh nudge. Parsing also replaces and saves the app
 * config that the banner reads, and onResume rereads both config and theme. Tapping a match opens
 * playback only when the item reports a playback channel.
 */
package com.lordeno.v3;

import android.animation.TimeInterpolator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click callback, so taps on a match card arrive in onMatchClicked.
 */
public class MatchesActivity extends AppCompatActivity implements MatchesAdapter.OnMatchClickListener {

    private static final String PREFS_NAME = "castx_ui_prefs";
    /**
     * Read by readStoredDarkMode from private shared preferences; a missing key counts as dark
     * mode.
     */
    private static final String PREF_DARK_MODE = "pref_dark_mode";
    /**
     * Cubic Bezier with control points (0.22, 1) and (0.36, 1): motion covers most of its distance
     * early and then eases slowly into place; every animation in this class that sets an
     * interpolator uses this one.
     */
    private static final TimeInterpolator MOTION_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private View rootLayout;
    private View backButton;
    private View favoriteButton;
    private View bottomNav;
    private View matchesNavAction;
    private View homeNavAction;
    private View favoritesNavAction;
    private View settingsNavAction;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView matchesRecyclerView;
    private TextView headerTitle;
    private TextView emptyView;
    private CircularProgressIndicator loadingIndicator;
    private View loadingOverlay;
    private FrameLayout adBannerContainer;
    private ImageView backIcon;
    private ImageView favoriteIcon;
    private ImageView matchesNavIcon;
    private ImageView homeNavIcon;
    private ImageView favoritesNavIcon;
    private ImageView settingsNavIcon;
    private TextView homeNavLabel;
    private TextView matchesNavLabel;
    private TextView favoritesNavLabel;
    private TextView settingsNavLabel;
    /**
     * TV navigation views are looked up like the rest but may be absent from the layout, so every
     * use of them is null-checked.
     */
    private View tvNavHomeAction;
    private View tvNavMatchesAction;
    private View tvNavChannelsAction;
    private View tvNavFavoritesAction;
    private View tvNavSettingsAction;
    private ImageView tvNavHomeIcon;
    private ImageView tvNavMatchesIcon;
    private ImageView tvNavChannelsIcon;
    private ImageView tvNavFavoritesIcon;
    private ImageView tvNavSettingsIcon;
    private TextView tvNavHomeLabel;
    private TextView tvNavMatchesLabel;
    private TextView tvNavChannelsLabel;
    private TextView tvNavFavoritesLabel;
    private TextView tvNavSettingsLabel;

    /**
     * One worker thread, so loads run one at a time; a refresh requested during a load queues
     * behind it. Shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Carries results from the worker thread back to the UI thread, where all view and allMatches
     * changes happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the matches from the last successful load; cleared when a load fails so stale cards
     * are never shown next to an error.
     */
    private final List<MatchItem> allMatches = new ArrayList<>();

    private MatchesAdapter matchesAdapter;
    private boolean darkMode = true;
    /**
     * Makes the header intro animation run once, after the first load finishes, whether it
     * succeeded or failed.
     */
    private boolean hasPlayedIntroMotion = false;
    private GridLayoutManager gridLayoutManager;
    /**
     * Starts as EMPTY, then is replaced from storage in onCreate and onResume and from the payload
     * on each successful parse.
     */
    private AppConfig currentAppConfig = AppConfig.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: darkMode must be read before applyTheme; views must be bound before any
        // setup touches them; the adapter must exist before applyTheme calls setThemeMode on it;
        // and the intro pose must be set before the first load so the animation starts from
        // hidden.
        super.onCreate(savedInstanceState);
        darkMode = readStoredDarkMode();
        currentAppConfig = AppSettingsStore.read(this);
        setContentView(R.layout.activity_matches);
        bindViews();
        setupRecyclerView();
        primeEntranceState();
        applyTheme(darkMode);
        setupInteractions();
        refreshAdPresentation();
        loadMatches(true);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.matchesRootLayout);
        backButton = findViewById(R.id.matchesBackButton);
        favoriteButton = findViewById(R.id.matchesFavoriteButton);
        bottomNav = findViewById(R.id.bottomNav);
        matchesNavAction = findViewById(R.id.matchesNavAction);
        homeNavAction = findViewById(R.id.homeNavAction);
        favoritesNavAction = findViewById(R.id.favoritesNavAction);
        settingsNavAction = findViewById(R.id.settingsNavAction);
        swipeRefreshLayout = findViewById(R.id.matchesSwipeRefreshLayout);
        matchesRecyclerView = findViewById(R.id.matchesRecyclerView);
        headerTitle = findViewById(R.id.matchesHeaderTitle);
        emptyView = findViewById(R.id.matchesEmptyView);
        loadingIndicator = findViewById(R.id.matchesLoadingIndicator);
        loadingOverlay = findViewById(R.id.matchesLoadingOverlay);
        adBannerContainer = findViewById(R.id.matchesAdBannerContainer);
        backIcon = findViewById(R.id.matchesBackIcon);
        favoriteIcon = findViewById(R.id.matchesFavoriteIcon);
        matchesNavIcon = findViewById(R.id.matchesNavIcon);
        homeNavIcon = findViewById(R.id.homeNavIcon);
        favoritesNavIcon = findViewById(R.id.favoritesNavIcon);
        settingsNavIcon = findViewById(R.id.settingsNavIcon);
        homeNavLabel = findViewById(R.id.homeNavLabel);
        matchesNavLabel = findViewById(R.id.matchesNavLabel);
        favoritesNavLabel = findViewById(R.id.favoritesNavLabel);
        settingsNavLabel = findViewById(R.id.settingsNavLabel);
        tvNavHomeAction = findViewById(R.id.tvNavHomeAction);
        tvNavMatchesAction = findViewById(R.id.tvNavMatchesAction);
        tvNavChannelsAction = findViewById(R.id.tvNavChannelsAction);
        tvNavFavoritesAction = findViewById(R.id.tvNavFavoritesAction);
        tvNavSettingsAction = findViewById(R.id.tvNavSettingsAction);
        tvNavHomeIcon = findViewById(R.id.tvNavHomeIcon);
        tvNavMatchesIcon = findViewById(R.id.tvNavMatchesIcon);
        tvNavChannelsIcon = findViewById(R.id.tvNavChannelsIcon);
        tvNavFavoritesIcon = findViewById(R.id.tvNavFavoritesIcon);
        tvNavSettingsIcon = findViewById(R.id.tvNavSettingsIcon);
        tvNavHomeLabel = findViewById(R.id.tvNavHomeLabel);
        tvNavMatchesLabel = findViewById(R.id.tvNavMatchesLabel);
        tvNavChannelsLabel = findViewById(R.id.tvNavChannelsLabel);
        tvNavFavoritesLabel = findViewById(R.id.tvNavFavoritesLabel);
        tvNavSettingsLabel = findViewById(R.id.tvNavSettingsLabel);
    }

    private void setupRecyclerView() {
        // The span count is computed once here; nothing shown recomputes it on a configuration
        // change.
        gridLayoutManager = new GridLayoutManager(this, resolveSpanCount());
        matchesAdapter = new MatchesAdapter(this);
        matchesRecyclerView.setLayoutManager(gridLayoutManager);
        matchesRecyclerView.setAdapter(matchesAdapter);
        // Removing the item animator turns off RecyclerView's default change animations, so list
        // motion comes from animateRecyclerEntrance.
        matchesRecyclerView.setItemAnimator(null);
        matchesRecyclerView.setHasFixedSize(false);
        // Keeps the focused card focused across relayouts, which D-pad navigation on TV depends
        // on.
        matchesRecyclerView.setPreserveFocusAfterLayout(true);
    }

    /**
     * TV switches to two columns at a lower width than phones: a 960dp TV gives 2, a 700dp TV
     * gives 1, and an 800dp phone gives 1 because its threshold is 900dp.
     */
    private int resolveSpanCount() {
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        if (isTvDevice()) {
            return screenWidthDp >= 720 ? 2 : 1;
        }
        return screenWidthDp >= 900 ? 2 : 1;
    }

    private void primeEntranceState() {
        // Translations are in pixels: the back button starts 24px left and 16px up at 92% scale,
        // the favorite button mirrors it to the right.
        setIntroState(backButton, -24f, -16f, 0.92f);
        setIntroState(favoriteButton, 24f, -16f, 0.92f);
        setIntroState(headerTitle, 0f, -18f, 0.94f);
        // Only the bottom nav is null-checked here; the other views must exist in the layout.
        if (bottomNav != null) {
            setIntroState(bottomNav, 0f, 24f, 0.985f);
        }

        // The list and empty view are not restored by playIntroMotion; they are revealed later by
        // animateRecyclerEntrance or animateEmptyState.
        matchesRecyclerView.setAlpha(0f);
        matchesRecyclerView.setTranslationY(26f);
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(18f);
    }

    /**
     * Sets an absolute start pose; animateIntoPlace later animates every one of these properties
     * back to neutral.
     */
    private void setIntroState(View view, float translationX, float translationY, float scale) {
        view.setAlpha(0f);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void setupInteractions() {
        backButton.setOnClickListener(view -> {
            playTapMotion(view, 1.06f);
            // finish runs right after the tap animation starts, so the animation may not finish on
            // screen.
            finish();
        });
        favoriteButton.setOnClickListener(view -> {
            playTapMotion(view, 1.08f);
            startActivity(new Intent(this, FavoritesActivity.class));
        });
        // A swipe refresh skips the full-screen overlay because the swipe spinner already shows
        // progress.
        swipeRefreshLayout.setOnRefreshListener(() -> loadMatches(false));
        attachFocusMotion(backButton, backButton, backIcon, 1.08f);
        attachFocusMotion(favoriteButton, favoriteButton, favoriteIcon, 1.08f);
        if (tvNavHomeAction != null) {
            tvNavHomeAction.setOnClickListener(view -> {
                Intent intent = new Intent(this, TvHomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing TV home instance on the back stack
                // instead of stacking a new one; this screen then closes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        }
        if (tvNavMatchesAction != null) {
            // The Matches tab is the current screen, so selecting it reloads instead of
            // navigating.
            tvNavMatchesAction.setOnClickListener(view -> triggerQuickRefresh());
        }
        if (tvNavChannelsAction != null) {
            tvNavChannelsAction.setOnClickListener(view -> startActivity(new Intent(this, TvCategoriesActivity.class)));
        }
        if (tvNavFavoritesAction != null) {
            tvNavFavoritesAction.setOnClickListener(view -> startActivity(new Intent(this, FavoritesActivity.class)));
        }
        if (tvNavSettingsAction != null) {
            tvNavSettingsAction.setOnClickListener(view -> startActivity(new Intent(this, TvSettingsActivity.class)));
        }
        if (tvNavHomeAction != null) {
            // TV nav buttons grow to 1.03 on focus, smaller than the 1.08 used for the header
            // buttons.
            attachFocusMotion(tvNavHomeAction, tvNavHomeAction, tvNavHomeIcon, 1.03f);
        }
        if (tvNavMatchesAction != null) {
            attachFocusMotion(tvNavMatchesAction, tvNavMatchesAction, tvNavMatchesIcon, 1.03f);
        }
        if (tvNavChannelsAction != null) {
            attachFocusMotion(tvNavChannelsAction, tvNavChannelsAction, tvNavChannelsIcon, 1.03f);
        }
        if (tvNavFavoritesAction != null) {
            attachFocusMotion(tvNavFavoritesAction, tvNavFavoritesAction, tvNavFavoritesIcon, 1.03f);
        }
        if (tvNavSettingsAction != null) {
            attachFocusMotion(tvNavSettingsAction, tvNavSettingsAction, tvNavSettingsIcon, 1.03f);
        }
    }

    /**
     * showOverlay is true only for the first load from onCreate; every path sets the swipe spinner
     * to refreshing.
     */
    private void loadMatches(boolean showOverlay) {
        if (showOverlay) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        swipeRefreshLayout.setRefreshing(true);

        // Network and parsing run off the main thread; exactly one of loadedMatches and
        // failureMessage ends up non-null, and the posted block branches on that.
        executorService.execute(() -> {
            List<MatchItem> loadedMatches = null;
            String failureMessage = null;

            try {
                loadedMatches = parseMatchesPayload(fetchJsonFromApi());
            } catch (UnknownHostException unknownHostException) {
                failureMessage = getString(R.string.server_unreachable);
            } catch (SocketTimeoutException socketTimeoutException) {
                failureMessage = getString(R.string.server_timeout);
            } catch (IOException | JSONException exception) {
                // getMessage can be null; showErrorState then substitutes the generic load-failed
                // text.
                failureMessage = exception.getMessage();
            }

            // Lambdas can only capture effectively final locals, hence these copies.
            List<MatchItem> finalLoadedMatches = loadedMatches;
            String finalFailureMessage = failureMessage;
            mainHandler.post(() -> {
                swipeRefreshLayout.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);

                // A successful load that returns zero matches still takes this branch and shows
                // the no-matches message from refreshVisibleMatches.
                if (finalLoadedMatches != null) {
                    allMatches.clear();
                    allMatches.addAll(finalLoadedMatches);
                    refreshVisibleMatches(true);
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    } else {
                        playRefreshMotion();
                    }
                } else {
                    // On failure the adapter gets an empty list, so old cards disappear and only
                    // the error text is shown; no refresh motion is played.
                    allMatches.clear();
                    matchesAdapter.submitList(new ArrayList<>(), false);
                    showErrorState(finalFailureMessage);
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    }
                }
            });
        });
    }

    private String fetchJsonFromApi() throws IOException {
        // Passes this context and the relative path "home.php" to SecureApiClient; any IOException
        // it throws reaches the catch blocks in loadMatches.
        return SecureApiClient.get(this, "home.php");
    }

    private String resolveApiBaseUrl() throws IOException {
        String baseUrl = "https://media-host.example/v3/api/";
        // Reject an empty or still-placeholder endpoint
        if (baseUrl.isEmpty() || baseUrl.contains("your-domain.example") || baseUrl.contains("api.example.com")) {
            throw new IOException(getString(R.string.api_not_configured));
        }

        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return baseUrl;
    }

    /**
     * Runs on the worker thread. A missing "ok" field counts as success; "ok": false becomes a
     * JSONException carrying the server's message, which loadMatches shows.
     */
    private List<MatchItem> parseMatchesPayload(String rawBody) throws JSONException {
        JSONObject root = new JSONObject(extractJsonObject(rawBody));
        if (!root.optBoolean("ok", true)) {
            throw new JSONException(root.optString("message", getString(R.string.matches_load_failed)));
        }
        // The app config is replaced and saved before matches are parsed, so it is updated even
        // when the payload holds no matches.
        currentAppConfig = AppConfig.fromJson(root.optJSONObject("app"));
        AppSettingsStore.save(this, currentAppConfig);

        // A missing or non-array "matches" field yields an empty list rather than an error.
        JSONArray rawMatches = root.optJSONArray("matches");
        List<MatchItem> parsed = new ArrayList<>();
        if (rawMatches != null) {
            for (int index = 0; index < rawMatches.length(); index++) {
                JSONObject item = rawMatches.optJSONObject(index);
                // Entries that are not JSON objects are skipped without affecting the others.
                if (item == null) {
                    continue;
                }
                JSONObject firstTeam = item.optJSONObject("firstTeam");
                JSONObject secondTeam = item.optJSONObject("secondTeam");
                // Missing team objects give empty names and logos; duration defaults to "110";
                // channel and mic default to the localized unknown value. The "ids" text is stored
                // as is and also parsed into the fallback channel id handed to parseServers.
                MatchItem match = new MatchItem(
                        item.optInt("id", 0),
                        firstTeam == null ? "" : firstTeam.optString("name", ""),
                        secondTeam == null ? "" : secondTeam.optString("name", ""),
                        firstTeam == null ? "" : firstTeam.optString("logo", ""),
                        secondTeam == null ? "" : secondTeam.optString("logo", ""),
                        item.optString("champion", ""),
                        item.optString("startTime", ""),
                        item.optString("duration", "110"),
                        item.optString("matchTime", ""),
                        item.optString("matchDate", ""),
                        item.optString("channel", getString(R.string.match_unknown_value)),
                        item.optString("mic", getString(R.string.match_unknown_value)),
                        item.optString("ids", ""),
                        parseServers(item.optJSONArray("servers"), parseLinkedChannelId(item.optString("ids", "")))
                );
                parsed.add(match);
            }
        }

        // Earliest start first; matches without a start time go last
        parsed.sort(Comparator.comparing(
                MatchItem::getStartDateTime,
                Comparator.nullsLast(Comparator.naturalOrder())
        ));
        // List.sort is stable, so matches sharing a start time, and all matches without one, keep
        // their payload order.
        return parsed;
    }

    // Accepts a bare JSON object or cuts the outermost {...} out of a wrapped response
    private String extractJsonObject(String rawBody) throws JSONException {
        // Null and whitespace-only bodies both fail with the invalid-response message.
        String trimmed = rawBody == null ? "" : rawBody.trim();
        if (trimmed.isEmpty()) {
            throw new JSONException(getString(R.string.invalid_api_response));
        }
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return trimmed;
        }

        // Example: for cb({"a":1}); the first brace is at index 3 and the last at 9, so
        // substring(3, 10) returns {"a":1}.
        int firstBrace = trimmed.indexOf('{');
        int lastBrace = trimmed.lastIndexOf('}');
        // Also rejects bodies where the only closing brace comes before the first opening brace.
        if (firstBrace < 0 || lastBrace <= firstBrace) {
            throw new JSONException(getString(R.string.invalid_api_response));
        }
        return trimmed.substring(firstBrace, lastBrace + 1);
    }

    /**
     * Returns an empty list for a null array; the list returned is a new ArrayList each call.
     */
    private List<ChannelServer> parseServers(JSONArray rawServers, int fallbackChannelId) {
        List<ChannelServer> servers = new ArrayList<>();
        if (rawServers == null) {
            return servers;
        }

        for (int index = 0; index < rawServers.length(); index++) {
            JSONObject rawServer = rawServers.optJSONObject(index);
            if (rawServer == null) {
                continue;
            }
            String safeName = rawServer.optString("name", "").trim();
            if (safeName.isEmpty()) {
                // Unnamed servers get a numbered fallback name from their 1-based position in the
                // array, counting skipped entries: the entry at index 2 gets 3.
                safeName = getString(R.string.server_name_fallback, index + 1);
            }
            // A server without channelId inherits the match's linked id. isWeb is true only for
            // the text "true" in any case; optString also turns a JSON boolean true into "true".
            servers.add(new ChannelServer(
                    rawServer.optInt("channelId", fallbackChannelId),
                    safeName,
                    rawServer.optString("url", ""),
                    rawServer.optString("userAgent", ""),
                    rawServer.optString("Referer", ""),
                    rawServer.optString("otherHeaders", ""),
                    rawServer.optString("headers", ""),
                    rawServer.optString("position", ""),
                    rawServer.optString("scheme", ""),
                    rawServer.optString("license", ""),
                    "true".equalsIgnoreCase(rawServer.optString("isWeb", "false"))
            ));
        }
        return servers;
    }

    /**
     * Only an all-digit string after trimming becomes an id: " 42 " gives 42, while "42,43", "abc"
     * and "" give 0.
     */
    private int parseLinkedChannelId(String rawIds) {
        String safeIds = rawIds == null ? "" : rawIds.trim();
        if (!safeIds.matches("^\\d+$")) {
            return 0;
        }
        return Integer.parseInt(safeIds);
    }

    private void refreshVisibleMatches(boolean animateChanges) {
        // An empty list shows the no-matches text; otherwise the empty view is hidden and reset to
        // its start pose so its next appearance animates from the beginning.
        if (allMatches.isEmpty()) {
            emptyView.setText(R.string.no_matches);
            emptyView.setVisibility(View.VISIBLE);
            animateEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
            emptyView.setAlpha(0f);
            emptyView.setTranslationY(18f);
        }

        // The adapter gets a copy, so later clear or addAll calls on allMatches do not change the
        // list it holds.
        matchesAdapter.submitList(new ArrayList<>(allMatches), animateChanges);
        if (animateChanges) {
            animateRecyclerEntrance();
            // Focus is requested after submitting so that the first card can take D-pad focus on
            // TV.
            requestTvFocusIfNeeded();
        } else {
            // Without animation the list is forced fully visible, which also clears any primed
            // intro pose.
            resetRecyclerLayer();
        }
    }

    private void showErrorState(String message) {
        // Null or blank messages fall back to the generic load-failed text.
        emptyView.setText(message == null || message.trim().isEmpty()
                ? getString(R.string.matches_load_failed)
                : message);
        emptyView.setVisibility(View.VISIBLE);
        animateEmptyState();
    }

    @Override
    public void onMatchClicked(MatchItem matchItem) {
        // Null items and items without a playback channel only show a short toast.
        if (matchItem == null || !matchItem.hasPlaybackChannel()) {
            Toast.makeText(this, R.string.match_no_playback_channel, Toast.LENGTH_SHORT).show();
            return;
        }
        PlaybackCoordinator.openChannel(this, matchItem.toPlaybackChannel());
    }

    private void refreshAdPresentation() {
        // The banner is driven by currentAppConfig, so it reflects whatever config was read or
        // parsed most recently.
        CastXAds.refreshBanner(this, adBannerContainer, currentAppConfig);
    }

    private void requestTvFocusIfNeeded() {
        if (!isTvDevice()) {
            return;
        }
        // Posting defers the lookup until after the next layout pass; if position 0 still has no
        // view, focus is left alone.
        matchesRecyclerView.post(() -> {
            View firstView = matchesRecyclerView.getLayoutManager() == null
                    ? null
                    : matchesRecyclerView.getLayoutManager().findViewByPosition(0);
            if (firstView != null) {
                firstView.requestFocus();
            }
        });
    }

    private boolean isTvDevice() {
        PackageManager packageManager = getPackageManager();
        // Any one of the leanback feature, the television feature or a television UI mode marks
        // the device as a TV.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied only when the stored preference differs, for example after it was
        // changed on another screen.
        boolean storedDarkMode = readStoredDarkMode();
        if (storedDarkMode != darkMode) {
            applyTheme(storedDarkMode);
        }
        currentAppConfig = AppSettingsStore.read(this);
        refreshAdPresentation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CastXAds.clearBanner(adBannerContainer);
        // shutdownNow interrupts a running load and drops any queued one.
        executorService.shutdownNow();
    }

    private void playIntroMotion() {
        // The favorite button starts 14ms after the back button, and the bottom nav 140ms after
        // the header, giving a staggered entrance.
        animateIntoPlace(backButton, 0L, 500L);
        animateIntoPlace(favoriteButton, 14L, 500L);
        animateIntoPlace(headerTitle, 0L, 540L);
        if (bottomNav != null) {
            animateIntoPlace(bottomNav, 140L, 540L);
        }
    }

    /**
     * Views are already visible after the intro, so this only jumps them slightly out of place and
     * eases them back, leaving alpha untouched.
     */
    private void playRefreshMotion() {
        nudgeView(backButton, 0f, -6f, 0.98f, 0L, 260L);
        nudgeView(favoriteButton, 0f, -6f, 0.98f, 0L, 260L);
        if (bottomNav != null) {
            nudgeView(bottomNav, 0f, 12f, 0.985f, 40L, 320L);
        }
    }

    private void animateIntoPlace(View view, long delay, long duration) {
        // Cancelling first stops an earlier animation on the view from fighting this one over the
        // same properties.
        view.animate().cancel();
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void nudgeView(View view, float startTranslationX, float startTranslationY, float startScale, long delay, long duration) {
        view.animate().cancel();
        // The view jumps to the offset pose immediately and then animates back; example: the
        // bottom nav drops 12px, shrinks to 98.5% and returns over 320ms after a 40ms delay.
        view.setTranslationX(startTranslationX);
        view.setTranslationY(startTranslationY);
        view.setScaleX(startScale);
        view.setScaleY(startScale);
        view.animate()
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void animateRecyclerEntrance() {
        matchesRecyclerView.animate().cancel();
        // Starts at 22% opacity rather than 0, replacing the primed pose on the first load and
        // keeping later refreshes from flashing an empty area.
        matchesRecyclerView.setAlpha(0.22f);
        matchesRecyclerView.setTranslationY(24f);
        matchesRecyclerView.setScaleX(0.992f);
        matchesRecyclerView.setScaleY(0.992f);
        matchesRecyclerView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(420L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void resetRecyclerLayer() {
        // Cancelling before the reset keeps a running entrance animation from overwriting these
        // values.
        matchesRecyclerView.animate().cancel();
        matchesRecyclerView.setAlpha(1f);
        matchesRecyclerView.setTranslationY(0f);
        matchesRecyclerView.setScaleX(1f);
        matchesRecyclerView.setScaleY(1f);
    }

    private void animateEmptyState() {
        // Restarts the fade each call, so repeated errors replay the entrance from 16px below.
        emptyView.animate().cancel();
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(16f);
        emptyView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void attachFocusMotion(View focusView, View scaleTarget, ImageView iconView, float focusedScale) {
        // focusView receives focus events while scaleTarget is what animates; every call shown
        // passes the same view for both.
        focusView.setOnFocusChangeListener((view, hasFocus) -> {
            scaleTarget.animate()
                    .scaleX(hasFocus ? focusedScale : 1f)
                    .scaleY(hasFocus ? focusedScale : 1f)
                    .translationY(hasFocus ? -2f : 0f)
                    .translationZ(hasFocus ? dpToPx(12f) : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 180L : 220L)
                    .setInterpolator(MOTION_INTERPOLATOR)
                    .start();

            // The icon gets its own scale and 6-degree tilt on top of the button's scale.
            if (iconView != null) {
                iconView.animate()
                        .scaleX(hasFocus ? 1.08f : 1f)
                        .scaleY(hasFocus ? 1.08f : 1f)
                        .rotation(hasFocus ? 6f : 0f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start();
            }
        });
    }

    private void playTapMotion(View view, float pressedScale) {
        view.animate().cancel();
        // The first phase has no interpolator set, so it uses the view animator's default; the end
        // action then eases the scale back to 1.
        view.animate()
                .scaleX(pressedScale)
                .scaleY(pressedScale)
                .setDuration(110L)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    private void animateNavIconPulse(View navView, ImageView iconView, float wiggleRotation) {
        navView.animate()
                .translationY(-1.5f)
                .setDuration(110L)
                .withEndAction(() -> navView.animate()
                        .translationY(0f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();

        iconView.animate().cancel();
        iconView.animate()
                .scaleX(1.14f)
                .scaleY(1.14f)
                .rotation(wiggleRotation)
                .setDuration(120L)
                .withEndAction(() -> iconView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .rotation(0f)
                        .setDuration(220L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    private void nudgeNavButton(View view, float startTranslationX, float startTranslationY, float startScale, long delay, long duration) {
        view.animate().cancel();
        view.setAlpha(0.92f);
        view.setTranslationX(startTranslationX);
        view.setTranslationY(startTranslationY);
        view.setScaleX(startScale);
        view.setScaleY(startScale);
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void triggerQuickRefresh() {
        // Ignores requests while a load is already showing the spinner, so repeated presses do not
        // queue extra loads.
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }
        // Scrolls to the top only when the list is scrolled, so new results are seen from the
        // first card.
        if (matchesRecyclerView.computeVerticalScrollOffset() > 0) {
            matchesRecyclerView.smoothScrollToPosition(0);
        }
        swipeRefreshLayout.setRefreshing(true);
        loadMatches(false);
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    /**
     * darkMode is set first because applyTvNavigationState and updateWindowColors read the field
     * rather than the parameter.
     */
    private void applyTheme(boolean useDarkMode) {
        darkMode = useDarkMode;
        int primaryText = ContextCompat.getColor(this, useDarkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryText = ContextCompat.getColor(this, useDarkMode ? R.color.text_secondary : R.color.light_text_secondary);

        rootLayout.setBackgroundResource(useDarkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);
        backButton.setBackgroundResource(useDarkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        favoriteButton.setBackgroundResource(useDarkMode ? R.drawable.bg_favorite_button : R.drawable.bg_favorite_button_light);
        backIcon.setImageResource(useDarkMode ? R.drawable.ic_back_white : R.drawable.ic_back_black);
        favoriteIcon.setImageTintList(ColorStateList.valueOf(primaryText));
        headerTitle.setTextColor(primaryText);
        emptyView.setTextColor(secondaryText);
        loadingOverlay.setBackgroundColor(useDarkMode
                ? Color.parseColor("#8A040510")
                : ContextCompat.getColor(this, R.color.light_loading_overlay));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(
                this,
                useDarkMode ? R.color.surface_dark : R.color.light_surface_card
        ));
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, useDarkMode ? R.color.accent_mint : R.color.light_indicator_primary),
                ContextCompat.getColor(this, useDarkMode ? R.color.accent_pink : R.color.light_indicator_secondary)
        );
        loadingIndicator.setIndicatorColor(ContextCompat.getColor(
                this,
                useDarkMode ? R.color.text_primary : R.color.light_indicator_primary
        ));
        loadingIndicator.setTrackColor(useDarkMode
                ? Color.parseColor("#22FFFFFF")
                : ContextCompat.getColor(this, R.color.light_indicator_track));
        matchesAdapter.setThemeMode(useDarkMode);
        // Binds the phone bottom navigation with the Matches section marked as current, in the
        // matching theme.
        MobileBottomNavHelper.bind(this, useDarkMode, MobileBottomNavHelper.Section.MATCHES);
        applyTvNavigationState();
        updateWindowColors();
    }

    private void applyTvNavigationState() {
        // Looked up on every call; when the layout has no TV bar, nothing is styled.
        View tvBottomNav = findViewById(R.id.tvBottomNav);
        if (tvBottomNav == null) {
            return;
        }
        tvBottomNav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
        applyTvNavState(tvNavHomeAction, tvNavHomeIcon, tvNavHomeLabel, false);
        // Only the Matches entry is drawn as selected.
        applyTvNavState(tvNavMatchesAction, tvNavMatchesIcon, tvNavMatchesLabel, true);
        applyTvNavState(tvNavChannelsAction, tvNavChannelsIcon, tvNavChannelsLabel, false);
        applyTvNavState(tvNavFavoritesAction, tvNavFavoritesIcon, tvNavFavoritesLabel, false);
        applyTvNavState(tvNavSettingsAction, tvNavSettingsIcon, tvNavSettingsLabel, false);
    }

    private void applyTvNavState(View root, ImageView icon, TextView label, boolean selected) {
        // Skips an entry unless its button, icon and label are all present.
        if (root == null || icon == null || label == null) {
            return;
        }
        root.setBackgroundResource(selected
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        // Icon and label share one tint, so selected and unselected entries differ in both at
        // once.
        int tint = ContextCompat.getColor(
                this,
                selected
                        ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                        : (darkMode ? R.color.text_secondary : R.color.light_text_secondary)
        );
        icon.setImageTintList(ColorStateList.valueOf(tint));
        label.setTextColor(tint);
    }

    private void updateWindowColors() {
        int systemBarColor = ContextCompat.getColor(
                this,
                darkMode ? R.color.screen_background : R.color.light_screen_background
        );
        getWindow().setNavigationBarColor(systemBarColor);
        // The status bar is transparent so the screen background shows through; the navigation bar
        // takes the screen background color.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (controller != null) {
            // Light bar appearance is the inverse of dark mode, giving dark system icons on the
            // light theme and light icons on the dark theme.
            controller.setAppearanceLightStatusBars(!darkMode);
            controller.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private float dpToPx(float value) {
        // Multiplies by the display density: 12dp at density 2.625 gives 31.5px.
        return value * getResources().getDisplayMetrics().density;
    }
}
