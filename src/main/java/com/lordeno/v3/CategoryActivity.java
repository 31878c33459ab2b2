/*
 * Shows the channels of one category chosen by the launching Intent. onCreate checks the category
 * key, binds and themes the views, then calls loadCategory, which fetches and parses JSON on a
 * single background thread and posts a CategoryPayload or an error message back to the main
 * thread. A successful payload replaces allChannels, which refreshVisibleChannels filters by the
 * search text and submits to ChannelAdapter; a failure clears the list and shows the message in
 * emptyView. Shared ViewPropertyAnimator helpers stage the entrance, refresh, focus and tap
 * motion, and applyTheme recolors every view from the stored dark-mode preference, again in
 * onResume when it has changed.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own adapter's listener: a tap hands the channel to PlaybackCoordinator, and a long
 * press toggles it in FavoritesStore.
 */
public class CategoryActivity extends AppCompatActivity implements ChannelAdapter.OnChannelClickListener {
    /**
     * The key extra is required: onCreate finishes the activity when it is null or blank. A null
     * title extra is shown as an empty header.
     */
    public static final String EXTRA_CATEGORY_KEY = "extra_category_key";
    public static final String EXTRA_CATEGORY_TITLE = "extra_category_title";

    /**
     * Preference file and key read by readStoredDarkMode; when the key was never stored, dark mode
     * is assumed.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";
    /**
     * Cubic Bezier easing shared by every animation in this activity, with control points (0.22,
     * 1) and (0.36, 1).
     */
    private static final TimeInterpolator MOTION_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    /**
     * With one worker thread, loads run one at a time in submission order, so overlapping
     * refreshes queue instead of racing; onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Load results are posted through this handler because views may only be touched on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Unfiltered channels from the last successful load. It is changed only on the main thread,
     * inside applyPayload and clearPayload, and refreshVisibleChannels derives the shown subset
     * from it.
     */
    private final List<ChannelItem> allChannels = new ArrayList<>();

    private View rootLayout;
    private View searchShell;
    private View backButton;
    private RecyclerView channelRecyclerView;
    private TextView headerTitle;
    private EditText searchInput;
    private TextView emptyView;
    private View loadingOverlay;
    private FrameLayout adBannerContainer;
    private ImageView backIcon;
    private ImageView refreshIcon;
    private ImageView searchIcon;
    private View refreshButton;
    private CircularProgressIndicator loadingIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ChannelAdapter channelAdapter;
    private GridLayoutManager gridLayoutManager;
    private View tvBottomNav;
    private View navHomeAction;
    private View navMatchesAction;
    private View navChannelsAction;
    private View navFavoritesAction;
    private View navSettingsAction;
    private ImageView navHomeIcon;
    private ImageView navMatchesIcon;
    private ImageView navChannelsIcon;
    private ImageView navFavoritesIcon;
    private ImageView navSettingsIcon;
    private TextView navHomeLabel;
    private TextView navMatchesLabel;
    private TextView navChannelsLabel;
    private TextView navFavoritesLabel;
    private TextView navSettingsLabel;

    /**
     * channelDisplayMode holds only "grid" or "list" once applyChannelDisplayMode has normalized
     * it. hasPlayedIntroMotion makes the intro run once, after the first load result.
     * currentAppConfig is read again on every resume.
     */
    private String categoryKey = "";
    private String categoryTitle = "";
    private String channelDisplayMode = "list";
    private boolean darkMode = true;
    private boolean hasPlayedIntroMotion;
    private AppConfig currentAppConfig = AppConfig.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and config are read before the layout is inflated, so the first applyTheme and ad
        // refresh already use them.
        super.onCreate(savedInstanceState);
        darkMode = readStoredDarkMode();
        currentAppConfig = AppSettingsStore.read(this);
        setContentView(R.layout.activity_category);

        Intent intent = getIntent();
        categoryKey = intent.getStringExtra(EXTRA_CATEGORY_KEY);
        categoryTitle = intent.getStringExtra(EXTRA_CATEGORY_TITLE);
        // Returns before bindViews, so on this path none of the view fields are assigned and no
        // load starts.
        if (categoryKey == null || categoryKey.trim().isEmpty()) {
            Toast.makeText(this, R.string.category_missing_key, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Order matters: setupRecyclerView creates channelAdapter, which applyTheme needs.
        // primeEntranceState hides the header controls before the first frame so playIntroMotion
        // has offsets to animate from.
        bindViews();
        setupRecyclerView();
        primeEntranceState();
        applyTheme(darkMode);
        setupInteractions();
        refreshAdPresentation();
        headerTitle.setText(categoryTitle == null ? "" : categoryTitle);
        // Only this first load shows the full-screen overlay; later reloads show only the swipe
        // spinner.
        loadCategory(true);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.categoryRootLayout);
        backButton = findViewById(R.id.categoryBackButton);
        refreshButton = findViewById(R.id.categoryRefreshButton);
        searchShell = findViewById(R.id.categorySearchShell);
        swipeRefreshLayout = findViewById(R.id.categorySwipeRefreshLayout);
        channelRecyclerView = findViewById(R.id.categoryRecyclerView);
        headerTitle = findViewById(R.id.categoryHeaderTitle);
        searchInput = findViewById(R.id.categorySearchInput);
        emptyView = findViewById(R.id.categoryEmptyView);
        loadingIndicator = findViewById(R.id.categoryLoadingIndicator);
        loadingOverlay = findViewById(R.id.categoryLoadingOverlay);
        adBannerContainer = findViewById(R.id.categoryAdBannerContainer);
        backIcon = findViewById(R.id.categoryBackIcon);
        refreshIcon = findViewById(R.id.categoryRefreshIcon);
        searchIcon = findViewById(R.id.categorySearchIcon);
        tvBottomNav = findViewById(R.id.tvBottomNav);
        navHomeAction = findViewById(R.id.tvNavHomeAction);
        navMatchesAction = findViewById(R.id.tvNavMatchesAction);
        navChannelsAction = findViewById(R.id.tvNavChannelsAction);
        navFavoritesAction = findViewById(R.id.tvNavFavoritesAction);
        navSettingsAction = findViewById(R.id.tvNavSettingsAction);
        navHomeIcon = findViewById(R.id.tvNavHomeIcon);
        navMatchesIcon = findViewById(R.id.tvNavMatchesIcon);
        navChannelsIcon = findViewById(R.id.tvNavChannelsIcon);
        navFavoritesIcon = findViewById(R.id.tvNavFavoritesIcon);
        navSettingsIcon = findViewById(R.id.tvNavSettingsIcon);
        navHomeLabel = findViewById(R.id.tvNavHomeLabel);
        navMatchesLabel = findViewById(R.id.tvNavMatchesLabel);
        navChannelsLabel = findViewById(R.id.tvNavChannelsLabel);
        navFavoritesLabel = findViewById(R.id.tvNavFavoritesLabel);
        navSettingsLabel = findViewById(R.id.tvNavSettingsLabel);
    }

    private void setupRecyclerView() {
        // Starts with one span, which is list mode. applyChannelDisplayMode changes the span count
        // once a payload names the view mode.
        gridLayoutManager = new GridLayoutManager(this, 1);
        channelAdapter = new ChannelAdapter(this);
        channelAdapter.setDisplayMode(channelDisplayMode);
        channelRecyclerView.setLayoutManager(gridLayoutManager);
        channelRecyclerView.setAdapter(channelAdapter);
        // With no item animator, submitList updates change without per-item animations; the
        // whole-list motion comes from animateRecyclerEntrance instead.
        channelRecyclerView.setItemAnimator(null);
        channelRecyclerView.setHasFixedSize(false);
        // Keeps the focused item focused across relayouts, which D-pad navigation relies on when
        // the list is refiltered.
        channelRecyclerView.setPreserveFocusAfterLayout(true);
        applyChannelDisplayMode(channelDisplayMode);
    }

    /**
     * Picks grid columns from the current width in dp. On TV: 1200 and up gives 6, 900 to 1199
     * gives 5, anything narrower gives 4. Elsewhere: 900 and up gives 5, 700 to 899 gives 4, 360
     * to 699 gives 3, and below 360 gives 2. For example, a 411 dp phone gets 3 and a 960 dp TV
     * gets 5.
     */
    private int resolveGridSpanCount() {
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        if (isTvDevice()) {
            if (screenWidthDp >= 1200) {
                return 6;
            }
            if (screenWidthDp >= 900) {
                return 5;
            }
            return 4;
        }
        if (screenWidthDp >= 900) {
            return 5;
        }
        if (screenWidthDp >= 700) {
            return 4;
        }
        if (screenWidthDp >= 360) {
            return 3;
        }
        return 2;
    }

    /**
     * Any value other than exactly "grid", including null or "Grid", becomes "list". The span
     * count is recomputed on each call, so every payload reapplies it for the current screen
     * width.
     */
    private void applyChannelDisplayMode(String displayMode) {
        channelDisplayMode = "grid".equals(displayMode)
                ? "grid"
                : "list";
        if (channelAdapter != null) {
            channelAdapter.setDisplayMode(channelDisplayMode);
        }
        if (gridLayoutManager != null) {
            gridLayoutManager.setSpanCount("grid".equals(channelDisplayMode)
                    ? resolveGridSpanCount()
                    : 1);
        }
    }

    /**
     * Header controls get small offsets and scales that playIntroMotion animates back to identity.
     * The list and empty view start fully transparent until animateRecyclerEntrance or
     * animateEmptyState brings them in.
     */
    private void primeEntranceState() {
        setIntroState(backButton, -24f, -16f, 0.92f);
        setIntroState(refreshButton, 24f, -16f, 0.92f);
        setIntroState(headerTitle, 0f, -18f, 0.94f);
        setIntroState(searchShell, 0f, 16f, 0.985f);
        channelRecyclerView.setAlpha(0f);
        channelRecyclerView.setTranslationY(26f);
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(18f);
    }

    /**
     * Offsets are raw pixel values, not dp, and the scale is applied evenly on both axes.
     */
    private void setIntroState(View target, float translationX, float translationY, float scale) {
        target.setAlpha(0f);
        target.setTranslationX(translationX);
        target.setTranslationY(translationY);
        target.setScaleX(scale);
        target.setScaleY(scale);
    }

    private void setupInteractions() {
        // The tap animation starts but does not delay finishing the activity.
        backButton.setOnClickListener(view -> {
            playTapMotion(view, 1.06f);
            finish();
        });
        refreshButton.setOnClickListener(view -> {
            playTapMotion(view, 1.06f);
            triggerQuickRefresh();
        });
        // A swipe reload keeps the list visible and shows only the swipe layout's own spinner,
        // with no overlay.
        swipeRefreshLayout.setOnRefreshListener(() -> loadCategory(false));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters allChannels at once without list animation, so typing never
                // replays the entrance motion.
                refreshVisibleChannels(false);
            }
        });

        attachFocusMotion(backButton, backButton, backIcon, 1.08f);
        attachFocusMotion(refreshButton, refreshButton, refreshIcon, 1.08f);
        attachFocusMotion(searchInput, searchShell, searchIcon, 1.02f);
        // The bottom navigation views exist only in some layouts, so each is null-checked. Home
        // reuses an existing TvHomeActivity in the task through CLEAR_TOP and SINGLE_TOP and
        // closes this screen; the other entries open on top of it.
        if (navHomeAction != null) {
            navHomeAction.setOnClickListener(view -> {
                Intent intent = new Intent(this, TvHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        }
        if (navMatchesAction != null) {
            navMatchesAction.setOnClickListener(view -> startActivity(new Intent(this, MatchesActivity.class)));
        }
        if (navChannelsAction != null) {
            navChannelsAction.setOnClickListener(view -> {
                // already on channels
            });
        }
        if (navFavoritesAction != null) {
            navFavoritesAction.setOnClickListener(view -> startActivity(new Intent(this, FavoritesActivity.class)));
        }
        if (navSettingsAction != null) {
            navSettingsAction.setOnClickListener(view -> startActivity(new Intent(this, TvSettingsActivity.class)));
        }
        if (navHomeAction != null) {
            attachFocusMotion(navHomeAction, navHomeAction, navHomeIcon, 1.03f);
        }
        if (navMatchesAction != null) {
            attachFocusMotion(navMatchesAction, navMatchesAction, navMatchesIcon, 1.03f);
        }
        if (navChannelsAction != null) {
            attachFocusMotion(navChannelsAction, navChannelsAction, navChannelsIcon, 1.03f);
        }
        if (navFavoritesAction != null) {
            attachFocusMotion(navFavoritesAction, navFavoritesAction, navFavoritesIcon, 1.03f);
        }
        if (navSettingsAction != null) {
            attachFocusMotion(navSettingsAction, navSettingsAction, navSettingsIcon, 1.03f);
        }
    }

    /**
     * The overlay is optional, but the swipe spinner is always set here and is cleared only when
     * the posted result runs. Fetching and parsing happen on the executor thread.
     */
    private void loadCategory(boolean showOverlay) {
        if (showOverlay) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        swipeRefreshLayout.setRefreshing(true);

        executorService.execute(() -> {
            CategoryPayload payload = null;
            String errorMessage = null;
            // Exceptions map to messages. UnknownHostException and SocketTimeoutException are
            // IOException subclasses, so they must be caught before IOException to get their own
            // strings. A JSONException carries its own text, including a server message raised by
            // parseCategoryPayload. Any other exception passes its message, which may be null;
            // showErrorState then falls back to the generic text.
            try {
                payload = parseCategoryPayload(fetchCategoryJson());
            } catch (UnknownHostException e) {
                errorMessage = getString(R.string.server_unreachable);
            } catch (SocketTimeoutException e) {
                errorMessage = getString(R.string.server_timeout);
            } catch (JSONException e) {
                errorMessage = e.getMessage();
            } catch (IOException e) {
                errorMessage = getString(R.string.category_load_failed);
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }

            // Effectively final copies are needed so the posted lambda can capture them.
            CategoryPayload finalPayload = payload;
            String finalErrorMessage = errorMessage;
            mainHandler.post(() -> {
                // The spinner and overlay are cleared for both success and failure.
                swipeRefreshLayout.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);
                if (finalPayload != null) {
                    applyPayload(finalPayload);
                    // The first result, whether success or failure, plays the full intro once;
                    // later successes only nudge the controls.
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    } else {
                        playRefreshMotion();
                    }
                    refreshVisibleChannels(true);
                } else {
                    // Clearing first stops channels from an earlier success from staying visible
                    // under the error message.
                    clearPayload();
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    }
                    showErrorState(finalErrorMessage);
                }
            });
        });
    }

    /**
     * Runs on the executor thread and sends the category key as the only query parameter.
     */
    private String fetchCategoryJson() throws IOException {
        Map<String, String> params = Collections.singletonMap("itemKey", categoryKey);
        return SecureApiClient.get(this, "category.php", params);
    }

    private String resolveApiBaseUrl() throws IOException {
        String baseUrl = "https://streams-backend.example/v3/api/";
        if (baseUrl.isEmpty()
                || baseUrl.contains("your-domain.example")
                || baseUrl.contains("api.example.com")) {
            throw new IOException(getString(R.string.api_not_configured));
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return baseUrl;
    }

    /**
     * An absent "ok" counts as success. An explicit false throws a JSONException holding the
     * server's "message", or the generic failure text, and loadCategory shows it.
     */
    private CategoryPayload parseCategoryPayload(String response) throws JSONException {
        JSONObject root = new JSONObject(extractJsonObject(response));
        if (!root.optBoolean("ok", true)) {
            throw new JSONException(root.optString("message", getString(R.string.category_load_failed)));
        }

        JSONObject categoryObject = root.optJSONObject("category");
        // When the response has no category object or no title, the title from the Intent (or
        // empty) is kept.
        String parsedCategoryTitle = categoryObject == null
                ? (categoryTitle == null ? "" : categoryTitle)
                : categoryObject.optString("title", categoryTitle == null ? "" : categoryTitle);
        JSONArray channelsArray = root.optJSONArray("channels");
        List<ChannelItem> channels = new ArrayList<>();
        if (channelsArray != null) {
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelObject = channelsArray.optJSONObject(i);
                if (channelObject == null) {
                    continue;
                }
                // Entries with showItem false are dropped; a missing flag counts as shown, so
                // every stored item has showItem true.
                boolean showItem = channelObject.optBoolean("showItem", true);
                if (!showItem) {
                    continue;
                }
                // Missing id and position become 0, a missing logo stays null, and a missing
                // itemKey falls back to this category's key.
                channels.add(new ChannelItem(
                        channelObject.optInt("id"),
                        channelObject.optString("title"),
                        channelObject.optString("logo", null),
                        channelObject.optString("itemKey", categoryKey),
                        channelObject.optInt("position"),
                        showItem,
                        parseServers(channelObject.optJSONArray("servers"), channelObject.optInt("id"))
                ));
            }
        }

        // Any mode string is accepted here; applyChannelDisplayMode later turns anything other
        // than "grid" into "list".
        String parsedChannelViewMode = categoryObject == null
                ? "list"
                : categoryObject.optString("channelViewMode", "list");
        return new CategoryPayload(parsedCategoryTitle, parsedChannelViewMode, channels);
    }

    /**
     * Returns an empty list when the channel has no servers array, and skips entries that are not
     * objects. A blank name is replaced by a numbered fallback using the 1-based array index, so
     * an unnamed third entry gets 3. Skipped entries still count toward that index.
     */
    private List<ChannelServer> parseServers(JSONArray serversArray, int fallbackChannelId) {
        List<ChannelServer> servers = new ArrayList<>();
        if (serversArray == null) {
            return servers;
        }
        for (int i = 0; i < serversArray.length(); i++) {
            JSONObject serverObject = serversArray.optJSONObject(i);
            if (serverObject == null) {
                continue;
            }
            String serverName = serverObject.optString("name", "").trim();
            if (serverName.isEmpty()) {
                serverName = getString(R.string.server_name_fallback, i + 1);
            }
            servers.add(new ChannelServer(
                    serverObject.optInt("channelId", fallbackChannelId),
                    serverName,
                    serverObject.optString("url", ""),
                    serverObject.optString("userAgent", ""),
                    serverObject.optString("Referer", ""),
                    serverObject.optString("otherHeaders", ""),
                    serverObject.optString("headers", ""),
                    serverObject.optString("position", ""),
                    serverObject.optString("scheme", ""),
                    serverObject.optString("license", ""),
                    "true".equalsIgnoreCase(serverObject.optString("isWeb", "false"))
            ));
        }
        return servers;
    }

    /**
     * Tolerates text around the JSON. Null or blank input throws. Input already wrapped in braces
     * is returned as is. Otherwise the span from the first '{' to the last '}' is cut out, so a
     * response like: notice {"ok":true} end gives {"ok":true}. A missing brace, or a last '}'
     * before the first '{', throws.
     */
    private String extractJsonObject(String rawResponse) throws JSONException {
        String trimmed = rawResponse == null ? "" : rawResponse.trim();
        if (trimmed.isEmpty()) {
            throw new JSONException(getString(R.string.invalid_api_response));
        }
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return trimmed;
        }

        int firstBrace = trimmed.indexOf('{');
        int lastBrace = trimmed.lastIndexOf('}');
        if (firstBrace < 0 || lastBrace <= firstBrace) {
            throw new JSONException(getString(R.string.invalid_api_response));
        }
        return trimmed.substring(firstBrace, lastBrace + 1);
    }

    /**
     * Replaces the title, view mode and channel list but does not update the adapter; callers must
     * run refreshVisibleChannels next.
     */
    private void applyPayload(CategoryPayload payload) {
        categoryTitle = payload.categoryTitle;
        applyChannelDisplayMode(payload.channelViewMode);
        headerTitle.setText(categoryTitle);
        allChannels.clear();
        allChannels.addAll(payload.channels);
    }

    /**
     * Submits a new empty list without animation so the adapter drops the old rows.
     */
    private void clearPayload() {
        allChannels.clear();
        channelAdapter.submitList(new ArrayList<>(), false);
    }

    /**
     * Filtering goes through ChannelItem.matchesQuery with the normalized query. An empty result
     * shows "no channels" when the query is blank and "not found" when it is not.
     */
    private void refreshVisibleChannels(boolean animateList) {
        List<ChannelItem> filtered = new ArrayList<>();
        String query = normalizeQuery(searchInput.getText().toString());
        for (ChannelItem item : allChannels) {
            if (item.matchesQuery(query)) {
                filtered.add(item);
            }
        }

        if (filtered.isEmpty()) {
            emptyView.setText(query.isEmpty() ? R.string.no_channels : R.string.no_channels_found);
            emptyView.setVisibility(View.VISIBLE);
            animateEmptyState();
        } else {
            // Putting the empty view back in its hidden, offset state lets the next
            // animateEmptyState start from the same place.
            emptyView.setVisibility(View.GONE);
            emptyView.setAlpha(0f);
            emptyView.setTranslationY(18f);
        }

        channelAdapter.submitList(filtered, animateList);
        // Only loads animate and move TV focus; search edits snap the list to identity instead, so
        // an entrance animation cut short by typing cannot leave it half faded.
        if (animateList) {
            animateRecyclerEntrance();
            requestTvFocusIfNeeded();
        } else {
            resetRecyclerLayer();
        }
    }

    /**
     * A null or blank message falls back to the generic load-failed text.
     */
    private void showErrorState(String message) {
        emptyView.setText(message == null || message.trim().isEmpty()
                ? getString(R.string.category_load_failed)
                : message);
        emptyView.setVisibility(View.VISIBLE);
        animateEmptyState();
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device language, so case folding gives the
     * same result on every device.
     */
    private String normalizeQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void onChannelClicked(ChannelItem item) {
        PlaybackCoordinator.openChannel(this, item);
    }

    @Override
    public boolean onChannelLongPressed(ChannelItem item) {
        // The toggle result picks the toast: true shows "added", false shows "removed". The method
        // always returns true, marking the long press as handled.
        boolean saved = FavoritesStore.toggle(this, item);
        Toast.makeText(this, saved ? R.string.favorite_added : R.string.favorite_removed, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void refreshAdPresentation() {
        // Runs on create and on every resume with the latest config.
        CastXAds.refreshBanner(this, adBannerContainer, currentAppConfig);
    }

    /**
     * TV only. Posting waits until the list has laid out the new rows. findViewByPosition(0) is
     * null when the list is empty or the first row is not laid out, and then focus stays where it
     * is.
     */
    private void requestTvFocusIfNeeded() {
        if (!isTvDevice()) {
            return;
        }
        channelRecyclerView.post(() -> {
            View firstItem = channelRecyclerView.getLayoutManager() == null
                    ? null
                    : channelRecyclerView.getLayoutManager().findViewByPosition(0);
            if (firstItem != null) {
                View surface = firstItem.findViewById(R.id.channelCardSurface);
                if (surface != null) {
                    surface.requestFocus();
                }
            }
        });
    }

    /**
     * Any one of the leanback feature, the television feature or a television UI mode marks the
     * device as a TV.
     */
    private boolean isTvDevice() {
        PackageManager packageManager = getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is read again so a change saved while this screen was paused takes effect
        // on return; the theme is reapplied only when the value differs.
        boolean updatedDarkMode = readStoredDarkMode();
        if (updatedDarkMode != darkMode) {
            applyTheme(updatedDarkMode);
        }
        currentAppConfig = AppSettingsStore.read(this);
        refreshAdPresentation();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running load and drops queued ones.
        super.onDestroy();
        CastXAds.clearBanner(adBannerContainer);
        executorService.shutdownNow();
    }

    /**
     * Delays stagger the entrance: back at 0 ms, refresh at 18 ms, title at 0 ms, search at 64 ms
     * and bottom nav at 120 ms. The list has its own entrance in animateRecyclerEntrance.
     */
    private void playIntroMotion() {
        animateIntoPlace(backButton, 0L, 480L);
        animateIntoPlace(refreshButton, 18L, 480L);
        animateIntoPlace(headerTitle, 0L, 520L);
        animateIntoPlace(searchShell, 64L, 500L);
        if (tvBottomNav != null) {
            animateIntoPlace(tvBottomNav, 120L, 520L);
        }
    }

    /**
     * Each control jumps to a small offset and eases back; alpha is left alone because the
     * controls are already visible.
     */
    private void playRefreshMotion() {
        nudgeView(backButton, 0f, -6f, 0.98f, 0L, 260L);
        nudgeView(refreshButton, 0f, -6f, 0.98f, 0L, 260L);
        nudgeView(searchShell, 0f, 10f, 0.985f, 0L, 300L);
        if (tvBottomNav != null) {
            nudgeView(tvBottomNav, 0f, 10f, 0.99f, 40L, 300L);
        }
    }

    /**
     * Cancelling first stops a running animation, such as a focus zoom, from still driving
     * properties toward old targets. Every property ends at identity.
     */
    private void animateIntoPlace(View target, long delayMillis, long durationMillis) {
        target.animate().cancel();
        target.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delayMillis)
                .setDuration(durationMillis)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Start values are set instantly before the animation, so the view always moves from the same
     * offset, however far a previous animation got.
     */
    private void nudgeView(View target,
                           float startTranslationX,
                           float startTranslationY,
                           float startScale,
                           long delayMillis,
                           long durationMillis) {
        target.animate().cancel();
        target.setTranslationX(startTranslationX);
        target.setTranslationY(startTranslationY);
        target.setScaleX(startScale);
        target.setScaleY(startScale);
        target.animate()
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delayMillis)
                .setDuration(durationMillis)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Starts from 16% opacity, 26 px lower and 99.2% scale, then eases to identity over 420 ms
     * with no delay.
     */
    private void animateRecyclerEntrance() {
        channelRecyclerView.animate().cancel();
        channelRecyclerView.setAlpha(0.16f);
        channelRecyclerView.setTranslationY(26f);
        channelRecyclerView.setScaleX(0.992f);
        channelRecyclerView.setScaleY(0.992f);
        channelRecyclerView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(420L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Snaps the list to identity with no animation.
     */
    private void resetRecyclerLayer() {
        channelRecyclerView.animate().cancel();
        channelRecyclerView.setAlpha(1f);
        channelRecyclerView.setTranslationY(0f);
        channelRecyclerView.setScaleX(1f);
        channelRecyclerView.setScaleY(1f);
    }

    /**
     * Fades in and rises 16 px over 260 ms, each time starting from hidden.
     */
    private void animateEmptyState() {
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

    /**
     * The view that takes focus and the view that scales may differ: the search input takes focus
     * while its shell scales. On focus the target scales by zoomScale, rises 2 px and lifts by 12
     * dp of translationZ, converted to pixels. The icon grows 8% and tilts 6 degrees. Gaining
     * focus takes 180 ms and losing it 220 ms. The start delay is reset to zero because a
     * ViewPropertyAnimator keeps the delay set by earlier intro or nudge animations.
     */
    private void attachFocusMotion(View focusView, View scaleTarget, ImageView iconView, float zoomScale) {
        focusView.setOnFocusChangeListener((v, hasFocus) -> {
            scaleTarget.animate()
                    .scaleX(hasFocus ? zoomScale : 1f)
                    .scaleY(hasFocus ? zoomScale : 1f)
                    .translationY(hasFocus ? -2f : 0f)
                    .translationZ(hasFocus ? dpToPx(12f) : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 180L : 220L)
                    .setInterpolator(MOTION_INTERPOLATOR)
                    .start();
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

    /**
     * Grows to pressedScale over 110 ms, then the end action eases back to 1 over 180 ms.
     */
    private void playTapMotion(View target, float pressedScale) {
        target.animate().cancel();
        target.animate()
                .scaleX(pressedScale)
                .scaleY(pressedScale)
                .setDuration(110L)
                .withEndAction(() -> target.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    /**
     * Ignored while a load is already showing the spinner, so repeated taps do not queue duplicate
     * fetches. A list scrolled down is first scrolled back to the top.
     */
    private void triggerQuickRefresh() {
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }
        if (channelRecyclerView.computeVerticalScrollOffset() > 0) {
            channelRecyclerView.smoothScrollToPosition(0);
        }
        swipeRefreshLayout.setRefreshing(true);
        loadCategory(false);
    }

    /**
     * Defaults to dark mode when nothing is stored.
     */
    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    /**
     * The field is updated first because applyTvNavigationState and updateWindowColors read
     * darkMode, not the parameter. This needs channelAdapter, so it can only run after
     * setupRecyclerView.
     */
    private void applyTheme(boolean useDarkMode) {
        darkMode = useDarkMode;
        int primaryTextColor = ContextCompat.getColor(this,
                useDarkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryTextColor = ContextCompat.getColor(this,
                useDarkMode ? R.color.text_secondary : R.color.light_text_secondary);

        rootLayout.setBackgroundResource(useDarkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);
        searchShell.setBackgroundResource(useDarkMode ? R.drawable.bg_search_field : R.drawable.bg_search_field_light);
        backButton.setBackgroundResource(useDarkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        refreshButton.setBackgroundResource(useDarkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        backIcon.setImageResource(useDarkMode ? R.drawable.ic_back_white : R.drawable.ic_back_black);
        refreshIcon.setImageTintList(ColorStateList.valueOf(primaryTextColor));
        searchIcon.setImageTintList(ColorStateList.valueOf(primaryTextColor));
        headerTitle.setTextColor(primaryTextColor);
        searchInput.setTextColor(primaryTextColor);
        searchInput.setHintTextColor(secondaryTextColor);
        emptyView.setTextColor(secondaryTextColor);
        loadingOverlay.setBackgroundColor(useDarkMode
                ? Color.parseColor("#8A040510") : ContextCompat.getColor(this, R.color.light_loading_overlay));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this, useDarkMode ? R.color.surface_dark : R.color.light_surface_card));
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, useDarkMode ? R.color.accent_mint : R.color.light_indicator_primary),
                ContextCompat.getColor(this, useDarkMode ? R.color.accent_pink : R.color.light_indicator_secondary)
        );
        loadingIndicator.setIndicatorColor(ContextCompat.getColor(this,
                useDarkMode ? R.color.text_primary : R.color.light_indicator_primary));
        loadingIndicator.setTrackColor(useDarkMode
                ? Color.parseColor("#22FFFFFF") : ContextCompat.getColor(this, R.color.light_indicator_track));
        channelAdapter.setThemeMode(useDarkMode);
        MobileBottomNavHelper.bind(this, useDarkMode, MobileBottomNavHelper.Section.NONE);
        applyTvNavigationState();
        updateWindowColors();
    }

    /**
     * Skipped when the layout has no bottom nav. The channels entry is drawn as selected and the
     * others as secondary.
     */
    private void applyTvNavigationState() {
        if (tvBottomNav == null) {
            return;
        }
        tvBottomNav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
        applyTvNavState(navHomeAction, navHomeIcon, navHomeLabel, false);
        applyTvNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
        applyTvNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, true);
        applyTvNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, false);
        applyTvNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, false);
    }

    /**
     * Leaves the entry unchanged if any of its three views is missing. The selected state uses the
     * primary button background and a strong tint; the others use the secondary background and the
     * secondary text color.
     */
    private void applyTvNavState(View container, ImageView iconView, TextView labelView, boolean selected) {
        if (container == null || iconView == null || labelView == null) {
            return;
        }
        container.setBackgroundResource(selected
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        int tint = ContextCompat.getColor(
                this,
                selected
                        ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                        : (darkMode ? R.color.text_secondary : R.color.light_text_secondary)
        );
        iconView.setImageTintList(ColorStateList.valueOf(tint));
        labelView.setTextColor(tint);
    }

    /**
     * The status bar is transparent and the navigation bar takes the screen background color. In
     * light mode both bars switch to dark icons so they stay readable.
     */
    private void updateWindowColors() {
        int navigationColor = ContextCompat.getColor(this,
                darkMode ? R.color.screen_background : R.color.light_screen_background);
        getWindow().setNavigationBarColor(navigationColor);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(!darkMode);
            insetsController.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    /**
     * Multiplies by the display density; for example, 12 dp at density 2.75 gives 33 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Immutable result built on the executor thread and handed to the main thread through
     * mainHandler. Its title and mode already have their fallbacks applied, and its list holds
     * only items whose showItem flag was not false.
     */
    private static class CategoryPayload {
        final String categoryTitle;
        final String channelViewMode;
        final List<ChannelItem> channels;

        CategoryPayload(String categoryTitle, String channelViewMode, List<ChannelItem> channels) {
            this.categoryTitle = categoryTitle;
            this.channelViewMode = channelViewMode;
            this.channels = channels;
        }
    }
}
