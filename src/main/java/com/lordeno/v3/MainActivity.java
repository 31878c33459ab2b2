/*
 * Runs the phone home screen, or hands off to TvHomeActivity and finishes when shouldUseTvUi says
 * the TV UI applies. onCreate binds every view, primes the chrome into hidden offset positions,
 * applies the stored theme, wires listeners and starts loadHome, which fetches and parses home
 * JSON on a single background thread and posts the outcome back through mainHandler. A successful
 * payload is copied into the spotlight, matches card and the two category lists, then
 * refreshVisibleItems rebuilds the adapter list from the current search text, while homeLoaded
 * keeps that filtering idle until a load succeeds. All motion shares one interpolator, and the
 * theme toggle runs a circular reveal that applies and persists the new mode partway through.
 */
package com.lordeno.v3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the adapter's click listener in setupRecyclerView, so every card tap arrives in
 * onHomeItemClicked.
 */
public class MainActivity extends AppCompatActivity implements HomeAdapter.OnHomeItemClickListener {

    /**
     * Preferences file holding only the dark-mode flag; readStoredDarkMode falls back to true when
     * the key is absent, so a first launch is dark.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";

    private static final String PREF_DARK_MODE = "pref_dark_mode";

    /**
     * Cubic bezier with control points (0.22, 1) and (0.36, 1): the curve reaches full progress
     * early and then eases to rest. Every view animation in this class uses it.
     */
    private static final TimeInterpolator MOTION_INTERPOLATOR =
            new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    /**
     * One worker thread, so loads queue behind each other instead of parsing at the same time;
     * onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Used to post load results and the delayed theme switch onto the main thread, where all view
     * and list changes happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cards shown while the search box is empty; cleared and refilled in place because the
     * reference is final.
     */
    private final List<HomeItem> featuredItems = new ArrayList<>();

    /**
     * Searched when the query is non-empty; only ever mutated on the main thread, inside the
     * runnable posted by loadHome.
     */
    private final List<HomeItem> allCategoryItems = new ArrayList<>();

    private View rootLayout;

    private HomeAdapter homeAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView homeRecyclerView;

    private EditText searchInput;

    private TextView emptyView;

    private TextView headerTitle;

    private View themeToggleButton;

    private View favoriteButton;

    private View searchShell;

    private View bottomNav;

    private View matchesNavAction;

    private View homeNavAction;

    private View favoritesNavAction;

    private View settingsNavAction;

    /**
     * Full-screen layer painted in the target theme's background colour and expanded by the
     * circular reveal in runThemeReveal.
     */
    private View themeRevealOverlay;

    private View loadingOverlay;

    private CircularProgressIndicator loadingIndicator;

    private FrameLayout homeAdBannerContainer;

    private ImageView themeToggleIcon;

    private ImageView favoriteIcon;

    private ImageView searchIcon;

    private ImageView matchesNavIcon;

    private ImageView homeNavIcon;

    private ImageView favoritesNavIcon;

    private ImageView settingsNavIcon;

    private TextView homeNavLabel;

    private TextView matchesNavLabel;

    private TextView favoritesNavLabel;

    private TextView settingsNavLabel;

    /**
     * Null when the response has no spotlight, when its showItem is false, or after a failed load.
     */
    private HomeSpotlight homeSpotlight;

    /**
     * Starts as the default card so the list has it even before the first payload; clearLoadedData
     * resets it to a new default.
     */
    private HomeItem matchesCard = HomeItem.matchesCard();

    /**
     * True only after a successful load. refreshVisibleItems returns early while it is false, so
     * search edits before a load, or after a failure, change nothing.
     */
    private boolean homeLoaded;

    /**
     * Ensures playIntroMotion runs once per activity and blocks chrome collapsing until the intro
     * has started.
     */
    private boolean hasPlayedIntroMotion;

    /**
     * Last collapse state that was animated, so scroll events only trigger the chrome animations
     * when the state actually flips.
     */
    private boolean chromeCollapsed;

    private boolean darkMode = true;

    /**
     * Starts as AppConfig.EMPTY, then is replaced from the store in onCreate and onResume and from
     * each successful payload.
     */
    private AppConfig currentAppConfig = AppConfig.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so the phone layout is never inflated on TV; the return
        // stops the rest of onCreate after finish().
        if (TvExperience.shouldUseTvUi(this)) {
            startActivity(new Intent(this, TvHomeActivity.class));
            finish();
            return;
        }
        darkMode = readStoredDarkMode();
        // Reads the config saved by an earlier load, so ads and the launch notice have values
        // before this session's load finishes.
        currentAppConfig = AppSettingsStore.read(this);

        setContentView(R.layout.activity_main);

        // bindViews must come first because every following step dereferences the view fields, and
        // setupRecyclerView must precede applyTheme, which calls homeAdapter.setThemeMode.
        bindViews();
        setupRecyclerView();
        // Hides the chrome before the first frame; playIntroMotion later animates it in, and it
        // runs on the first load result whether it succeeds or fails.
        primeEntranceState();
        // Not persisted because this value was just read from preferences.
        applyTheme(darkMode, false);
        setupInteractions();
        refreshAdPresentation();
        CastXPushTopics.syncAsync(this);
        NotificationsPermissionHelper.requestIfNeeded(this);
        maybeShowLaunchNotice();

        // The first load shows the full loading overlay; pull-to-refresh and the home button
        // reload without it.
        loadHome(true);
    }

    private void maybeShowLaunchNotice() {
        // Posted on the root view with a 240 ms delay, so it runs after the first layout pass and
        // uses whatever config is current at that moment.
        rootLayout.postDelayed(() -> LaunchNoticeDialogHelper.showIfNeeded(this, currentAppConfig, false), 240);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.rootLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        homeRecyclerView = findViewById(R.id.homeRecyclerView);
        searchInput = findViewById(R.id.searchInput);
        emptyView = findViewById(R.id.emptyView);
        headerTitle = findViewById(R.id.headerTitle);
        themeToggleButton = findViewById(R.id.themeToggleButton);
        favoriteButton = findViewById(R.id.favoriteButton);
        searchShell = findViewById(R.id.searchShell);
        bottomNav = findViewById(R.id.bottomNav);
        matchesNavAction = findViewById(R.id.matchesNavAction);
        homeNavAction = findViewById(R.id.homeNavAction);
        favoritesNavAction = findViewById(R.id.favoritesNavAction);
        settingsNavAction = findViewById(R.id.settingsNavAction);
        themeRevealOverlay = findViewById(R.id.themeRevealOverlay);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        homeAdBannerContainer = findViewById(R.id.homeAdBannerContainer);
        themeToggleIcon = findViewById(R.id.themeToggleIcon);
        favoriteIcon = findViewById(R.id.favoriteIcon);
        searchIcon = findViewById(R.id.searchIcon);
        matchesNavIcon = findViewById(R.id.matchesNavIcon);
        homeNavIcon = findViewById(R.id.homeNavIcon);
        favoritesNavIcon = findViewById(R.id.favoritesNavIcon);
        settingsNavIcon = findViewById(R.id.settingsNavIcon);
        homeNavLabel = findViewById(R.id.homeNavLabel);
        matchesNavLabel = findViewById(R.id.matchesNavLabel);
        favoritesNavLabel = findViewById(R.id.favoritesNavLabel);
        settingsNavLabel = findViewById(R.id.settingsNavLabel);
    }

    /**
     * Item animations are turned off, so submitList changes appear at once and the only motion
     * comes from the whole-list animations below.
     */
    private void setupRecyclerView() {
        homeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        homeAdapter = new HomeAdapter(this);
        homeRecyclerView.setAdapter(homeAdapter);
        homeRecyclerView.setHasFixedSize(true);
        homeRecyclerView.setPreserveFocusAfterLayout(true);
        homeRecyclerView.setItemAnimator(null);
        homeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Deltas under 4 px are ignored so tiny jitters do not restart the drift
                // animation; for example dy = 3 returns here, dy = 6 drifts.
                if (Math.abs(dy) < 4) {
                    return;
                }
                applyScrollDrift(dy);
                // Collapses on any downward scroll, and also on upward scroll while more than 28
                // px from the top; the chrome expands again only when scrolling up within 28 px of
                // the top.
                setChromeCollapsed(dy > 0 || recyclerView.computeVerticalScrollOffset() > 28);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the list stops, the drift offset is animated back to zero.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    settleScrollDrift();
                }
            }
        });
    }

    /**
     * Sets the starting values that playIntroMotion and animateIntoPlace animate from: each chrome
     * view transparent, shifted and slightly shrunk.
     */
    private void primeEntranceState() {
        setIntroState(themeToggleButton, -24f, -18f, 0.90f);
        setIntroState(favoriteButton, 24f, -18f, 0.90f);
        setIntroState(headerTitle, 0f, -16f, 0.92f);
        setIntroState(searchShell, 0f, 20f, 0.985f);
        setIntroState(bottomNav, 0f, 30f, 0.98f);

        // The list stays invisible until animateRecyclerEntrance or resetRecyclerLayer restores
        // its alpha.
        homeRecyclerView.setAlpha(0f);
        homeRecyclerView.setTranslationY(28f);
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(18f);
    }

    private void setIntroState(View view, float translationX, float translationY, float scale) {
        view.setAlpha(0f);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void setupInteractions() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-filters on every edit with no delay; this does nothing until homeLoaded is
                // true.
                refreshVisibleItems();
            }
        });

        // Pull-to-refresh reloads without the full-screen overlay; the layout already shows its
        // own spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> loadHome(false));
        themeToggleButton.setOnClickListener(view -> toggleTheme());

        favoriteButton.setOnClickListener(view -> {
            playTapMotion(view, 1.08f);
            startActivity(new Intent(this, FavoritesActivity.class));
        });

        matchesNavAction.setOnClickListener(view -> {
            playTapMotion(view, 1.05f);
            animateNavIconPulse(matchesNavAction, matchesNavIcon, -8f);
            openMatchesScreen();
        });

        homeNavAction.setOnClickListener(view -> {
            playTapMotion(view, 1.06f);
            animateNavIconPulse(homeNavAction, homeNavIcon, 8f);
            // The home tab does not navigate; it scrolls to the top and reloads.
            triggerQuickRefresh();
        });

        favoritesNavAction.setOnClickListener(view -> {
            playTapMotion(view, 1.05f);
            animateNavIconPulse(favoritesNavAction, favoritesNavIcon, 0f);
            startActivity(new Intent(this, FavoritesActivity.class));
        });

        settingsNavAction.setOnClickListener(view -> {
            playTapMotion(view, 1.05f);
            animateNavIconPulse(settingsNavAction, settingsNavIcon, 0f);
            startActivity(new Intent(this, SettingsActivity.class));
        });

        attachFocusMotion(themeToggleButton, themeToggleButton, themeToggleIcon, 1.08f);
        attachFocusMotion(favoriteButton, favoriteButton, favoriteIcon, 1.08f);
        attachFocusMotion(matchesNavAction, matchesNavAction, matchesNavIcon, 1.05f);
        attachFocusMotion(homeNavAction, homeNavAction, homeNavIcon, 1.06f);
        attachFocusMotion(favoritesNavAction, favoritesNavAction, favoritesNavIcon, 1.05f);
        attachFocusMotion(settingsNavAction, settingsNavAction, settingsNavIcon, 1.05f);
        // Focus is tracked on the text field itself, but the scale and lift are applied to the
        // surrounding shell and the search icon.
        attachFocusMotion(searchInput, searchShell, searchIcon, 1.02f);
    }

    /**
     * Turns the refresh spinner on, then fetches and parses on the worker thread and posts either
     * a payload or an error message back to the main thread. The catch order matters:
     * UnknownHostException and SocketTimeoutException are IOException subtypes and must come
     * before it, and JSONException must come before the catch-all Exception.
     */
    private void loadHome(boolean showLoading) {
        if (showLoading) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        swipeRefreshLayout.setRefreshing(true);

        executorService.execute(() -> {
            // A null payload is what signals failure to the posted runnable.
            HomePayload homePayload = null;
            String errorMessage = null;

            try {
                homePayload = parseHomePayload(fetchJsonFromApi());
            } catch (UnknownHostException ex) {
                errorMessage = getString(R.string.server_unreachable);
            } catch (SocketTimeoutException ex) {
                errorMessage = getString(R.string.server_timeout);
            } catch (JSONException ex) {
                // Carries the server's own message when parseHomePayload rejects a response whose
                // "ok" is false.
                errorMessage = ex.getMessage();
            } catch (IOException ex) {
                errorMessage = getString(R.string.home_connection_error);
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }

            // Copied into effectively final locals so the posted lambda can capture them.
            HomePayload finalHomePayload = homePayload;
            String finalErrorMessage = errorMessage;
            mainHandler.post(() -> {
                swipeRefreshLayout.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);

                if (finalHomePayload != null) {
                    // Set before refreshVisibleItems runs, because that method returns early while
                    // the flag is false.
                    homeLoaded = true;
                    applyPayload(finalHomePayload);
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    } else {
                        playRefreshMotion();
                    }
                    // True requests the list entrance animation and the TV focus request.
                    refreshVisibleItems(true);
                } else {
                    homeLoaded = false;
                    // The intro still plays on failure; otherwise the chrome hidden by
                    // primeEntranceState would stay invisible.
                    if (!hasPlayedIntroMotion) {
                        playIntroMotion();
                        hasPlayedIntroMotion = true;
                    }
                    // A failed refresh also discards any previously loaded cards, leaving only the
                    // error text.
                    clearLoadedData();
                    showErrorState(finalErrorMessage);
                }
            });
        });
    }

    /**
     * Exceptions from SecureApiClient.get propagate to loadHome, which turns them into messages.
     */
    private String fetchJsonFromApi() throws IOException {
        return SecureApiClient.get(this, "home.php");
    }

    private String resolveApiBaseUrl() throws IOException {
        String rawBaseUrl = "https://media-host.example/v3/api/";
        if (rawBaseUrl.isEmpty()
                || rawBaseUrl.contains("your-domain.example")
                || rawBaseUrl.contains("api.example.com")) {
            throw new IOException(getString(R.string.api_not_configured));
        }

        return rawBaseUrl.endsWith("/") ? rawBaseUrl : rawBaseUrl.concat("/");
    }

    /**
     * A missing "ok" counts as true; an explicit false raises a JSONException carrying the server
     * message, or the generic connection text when none is given. The app config is saved here on
     * the worker thread before it reaches the UI, and the matches card is always the default card,
     * never taken from JSON.
     */
    private HomePayload parseHomePayload(String responseBody) throws JSONException {
        JSONObject root = new JSONObject(extractJsonObject(responseBody));
        if (!root.optBoolean("ok", true)) {
            throw new JSONException(root.optString("message", getString(R.string.home_connection_error)));
        }
        AppConfig appConfig = AppConfig.fromJson(root.optJSONObject("app"));
        AppSettingsStore.save(this, appConfig);

        HomeSpotlight parsedSpotlight = parseSpotlight(root.optJSONObject("spotlight"));
        HomeItem parsedMatchesCard = HomeItem.matchesCard();
        List<HomeItem> parsedFeaturedCategories = parseCategoryArray(root.optJSONArray("featuredCategories"));
        List<HomeItem> parsedAllCategories = parseCategoryArray(root.optJSONArray("allCategories"));
        return new HomePayload(appConfig, parsedSpotlight, parsedMatchesCard, parsedFeaturedCategories, parsedAllCategories);
    }

    /**
     * Tolerates stray text around the body: a string already wrapped in braces is returned as is,
     * otherwise the span from the first '{' to the last '}' is taken. For example
     * "notice{\"ok\":true}\n" yields {"ok":true}. A null or blank body, or one with no such brace
     * pair, is rejected.
     */
    private String extractJsonObject(String responseBody) throws JSONException {
        String trimmed = responseBody == null ? "" : responseBody.trim();
        if (trimmed.isEmpty()) {
            throw new JSONException(getString(R.string.invalid_api_response));
        }

        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return trimmed;
        }

        int firstBrace = trimmed.indexOf('{');
        int lastBrace = trimmed.lastIndexOf('}');
        if (firstBrace >= 0 && lastBrace > firstBrace) {
            return trimmed.substring(firstBrace, lastBrace + 1);
        }

        throw new JSONException(getString(R.string.invalid_api_response));
    }

    /**
     * A missing array gives an empty list and non-object entries are skipped. Missing fields
     * default to 0 or "", rawTitle falls back to title, and logo becomes null when the key is
     * absent or JSON null.
     */
    private List<HomeItem> parseCategoryArray(JSONArray array) {
        List<HomeItem> results = new ArrayList<>();
        if (array == null) {
            return results;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }

            results.add(HomeItem.category(
                    item.optInt("id", 0),
                    item.optString("title", ""),
                    item.optString("rawTitle", item.optString("title", "")),
                    item.isNull("logo") ? null : item.optString("logo"),
                    item.optString("itemKey", ""),
                    item.optString("itemUrl", "")));
        }

        return results;
    }

    /**
     * Returns null when the object is missing or showItem is false. The action type defaults to
     * "display"; only "category" and "channel" read actionPayload, and any other type leaves the
     * category fields empty and the channel null.
     */
    private HomeSpotlight parseSpotlight(JSONObject object) {
        if (object == null || !object.optBoolean("showItem", true)) {
            return null;
        }

        JSONObject payload = object.optJSONObject("actionPayload");
        String actionType = object.optString("actionType", "display");
        ChannelItem actionChannel = null;
        String actionCategoryTitle = "";
        String actionCategoryKey = "";

        if ("category".equals(actionType) && payload != null) {
            actionCategoryTitle = payload.optString("title", "");
            actionCategoryKey = payload.optString("itemKey", "");
        } else if ("channel".equals(actionType) && payload != null) {
            // The fallback key is the payload's own itemKey, so a channel without one ends up with
            // "".
            actionChannel = parseChannel(payload, payload.optString("itemKey", ""));
        }

        return new HomeSpotlight(
                object.optString("contentType", "text"),
                object.optString("title", ""),
                object.optString("subtitle", ""),
                object.optString("imageUrl", null),
                actionType,
                object.optString("actionValue", ""),
                object.optString("actionLabel", ""),
                actionCategoryTitle,
                actionCategoryKey,
                actionChannel);
    }

    /**
     * The channel id is read twice: once for the channel and once as the default channelId for
     * each of its servers.
     */
    private ChannelItem parseChannel(JSONObject object, String fallbackItemKey) {
        return new ChannelItem(
                object.optInt("id", 0),
                object.optString("title", ""),
                object.optString("logo", null),
                object.optString("itemKey", fallbackItemKey),
                object.optInt("position", 0),
                object.optBoolean("showItem", true),
                parseServers(object.optJSONArray("servers"), object.optInt("id", 0)));
    }

    /**
     * A missing array gives no servers and non-object entries are skipped. The numbered fallback
     * name uses the 1-based array index, skipped entries included, so a nameless third entry is
     * formatted with 3.
     */
    private List<ChannelServer> parseServers(JSONArray array, int fallbackChannelId) {
        List<ChannelServer> servers = new ArrayList<>();
        if (array == null) {
            return servers;
        }

        for (int index = 0; index < array.length(); index++) {
            JSONObject server = array.optJSONObject(index);
            if (server == null) {
                continue;
            }

            String serverName = server.optString("name", "").trim();
            if (serverName.isEmpty()) {
                serverName = getString(R.string.server_name_fallback, index + 1);
            }

            servers.add(new ChannelServer(
                    server.optInt("channelId", fallbackChannelId),
                    serverName,
                    server.optString("url", ""),
                    server.optString("userAgent", ""),
                    server.optString("Referer", ""),
                    server.optString("otherHeaders", ""),
                    server.optString("headers", ""),
                    server.optString("position", ""),
                    server.optString("scheme", ""),
                    server.optString("license", ""),
                    "true".equalsIgnoreCase(server.optString("isWeb", "false"))));
        }

        return servers;
    }

    /**
     * Swaps in the new config before refreshing ads so the banner and interstitial use it, then
     * replaces both lists in place. The list is not redrawn here; loadHome calls
     * refreshVisibleItems afterwards.
     */
    private void applyPayload(HomePayload payload) {
        currentAppConfig = payload.appConfig == null ? AppConfig.EMPTY : payload.appConfig;
        refreshAdPresentation();
        homeSpotlight = payload.spotlight;
        matchesCard = payload.matchesCard;

        featuredItems.clear();
        featuredItems.addAll(payload.featuredItems);

        allCategoryItems.clear();
        allCategoryItems.addAll(payload.allCategories);
    }

    /**
     * Empties the adapter directly, because refreshVisibleItems would return early once homeLoaded
     * is false.
     */
    private void clearLoadedData() {
        homeSpotlight = null;
        matchesCard = HomeItem.matchesCard();
        featuredItems.clear();
        allCategoryItems.clear();
        homeAdapter.submitList(new ArrayList<>(), false);
    }

    private void refreshVisibleItems() {
        refreshVisibleItems(false);
    }

    /**
     * With an empty query the list is the featured cards with the matches card put first and the
     * spotlight, if any, put in front of it, giving [spotlight, matches, featured…]. A non-empty
     * query searches allCategoryItems, and those two special cards are left out.
     */
    private void refreshVisibleItems(boolean animateEntrance) {
        if (!homeLoaded) {
            return;
        }

        List<HomeItem> filteredItems = new ArrayList<>();
        String query = normalizeQuery(searchInput.getText().toString());
        List<HomeItem> baseItems = query.isEmpty() ? featuredItems : allCategoryItems;

        for (HomeItem item : baseItems) {
            if (query.isEmpty() || item.matchesQuery(query)) {
                filteredItems.add(item);
            }
        }

        if (query.isEmpty()) {
            filteredItems.add(0, matchesCard);
            if (homeSpotlight != null) {
                filteredItems.add(0, HomeItem.spotlight(homeSpotlight));
            }
        }

        if (filteredItems.isEmpty()) {
            // A non-empty query with no hits shows the no_data text.
            emptyView.setText(query.isEmpty() ? R.string.no_main_sections : R.string.no_data);
            emptyView.setVisibility(View.VISIBLE);
            animateEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
            // Returns the empty view to its primed offset so the next animateEmptyState starts
            // from the same place.
            emptyView.setAlpha(0f);
            emptyView.setTranslationY(18f);
        }

        homeAdapter.submitList(filteredItems, animateEntrance);
        // Only a completed load animates the list and requests TV focus; typing in the search box
        // just snaps the list layer to rest.
        if (animateEntrance) {
            animateRecyclerEntrance();
            requestTvFocusIfNeeded();
        } else {
            resetRecyclerLayer();
        }
    }

    /**
     * A null or blank message falls back to the generic connection text.
     */
    private void showErrorState(String errorMessage) {
        emptyView.setText(errorMessage == null || errorMessage.trim().isEmpty()
                ? getString(R.string.home_connection_error)
                : errorMessage);
        emptyView.setVisibility(View.VISIBLE);
        animateEmptyState();
    }

    /**
     * Trims and lower-cases with Locale.ROOT so matching does not depend on the device language; "
     * News " becomes "news".
     */
    private String normalizeQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Routes taps: the spotlight runs its configured action, the matches card opens matches, and
     * any other card opens CategoryActivity with its key and title.
     */
    @Override
    public void onHomeItemClicked(HomeItem item) {
        if (item.isSpotlightCard()) {
            handleSpotlightAction(item.getSpotlight());
            return;
        }

        if (item.isMatchesCard()) {
            openMatchesScreen();
            return;
        }

        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("extra_category_key", item.getItemKey());
        intent.putExtra("extra_category_title", item.getTitle());
        openActivityWithInterstitial(intent);
    }

    /**
     * "display" does nothing and "external" opens the action value as a URL, showing a toast when
     * no app can handle it. "channel" acts only when a parsed channel exists, and unknown types
     * are ignored.
     */
    private void handleSpotlightAction(HomeSpotlight spotlight) {
        if (spotlight == null) {
            return;
        }

        String actionType = spotlight.getActionType();
        if ("display".equals(actionType)) {
            return;
        }

        if ("external".equals(actionType)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(spotlight.getActionValue())));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.home_connection_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if ("category".equals(actionType)) {
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.putExtra("extra_category_key", spotlight.getCategoryKey());
            intent.putExtra("extra_category_title", spotlight.getCategoryTitle());
            openActivityWithInterstitial(intent);
            return;
        }

        if ("channel".equals(actionType) && spotlight.getActionChannel() != null) {
            PlaybackCoordinator.openChannel(this, spotlight.getActionChannel());
            return;
        }

        if ("matches".equals(actionType)) {
            openMatchesScreen();
        }
    }

    private void openMatchesScreen() {
        openActivityWithInterstitial(new Intent(this, MatchesActivity.class));
    }

    /**
     * The activity starts only when showInterstitialIfEligible runs the callback it is given.
     */
    private void openActivityWithInterstitial(Intent intent) {
        CastXAds.showInterstitialIfEligible(this, currentAppConfig, () -> startActivity(intent));
    }

    /**
     * Called on create, after each successful payload and on resume, so the banner and
     * interstitial always follow currentAppConfig.
     */
    private void refreshAdPresentation() {
        CastXAds.refreshBanner(this, homeAdBannerContainer, currentAppConfig);
        CastXAds.primeInterstitial(this, currentAppConfig);
    }

    /**
     * Posted so it runs after the submitted list is laid out. Position 0 is the spotlight when
     * present, otherwise the matches card, so the spotlight surface is tried first, then the card
     * surface.
     */
    private void requestTvFocusIfNeeded() {
        if (!isTvDevice()) {
            return;
        }

        homeRecyclerView.post(() -> {
            View firstChild = homeRecyclerView.getLayoutManager() == null
                    ? null
                    : homeRecyclerView.getLayoutManager().findViewByPosition(0);
            if (firstChild != null) {
                View focusTarget = firstChild.findViewById(R.id.spotlightSurface);
                if (focusTarget == null) {
                    focusTarget = firstChild.findViewById(R.id.cardSurface);
                }
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
            }
        });
    }

    /**
     * True if the device reports the leanback or television feature, or if the current UI mode
     * type is television.
     */
    private boolean isTvDevice() {
        PackageManager packageManager = getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored config because parseHomePayload writes it on every successful load.
        currentAppConfig = AppSettingsStore.read(this);
        CastXPushTopics.syncAsync(this);
        refreshAdPresentation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CastXAds.clearBanner(homeAdBannerContainer);
        // Interrupts a load in progress and rejects any further tasks.
        executorService.shutdownNow();
    }

    /**
     * Starts the chrome staggered over 150 ms, then nudges the nav buttons 20 ms apart from 170
     * ms, each coming in from its own side.
     */
    private void playIntroMotion() {
        animateIntoPlace(themeToggleButton, 0L, 520L);
        animateIntoPlace(favoriteButton, 10L, 520L);
        animateIntoPlace(headerTitle, 0L, 560L);
        animateIntoPlace(searchShell, 50L, 520L);
        animateIntoPlace(bottomNav, 150L, 560L);

        nudgeNavButton(homeNavAction, -18f, 12f, 0.94f, 170L, 420L);
        nudgeNavButton(matchesNavAction, -8f, 12f, 0.94f, 190L, 420L);
        nudgeNavButton(favoritesNavAction, 8f, 12f, 0.94f, 210L, 420L);
        nudgeNavButton(settingsNavAction, 18f, 12f, 0.94f, 230L, 420L);
    }

    /**
     * A smaller variant for later loads: the same views jump to short offsets and settle back,
     * with no fade except on the nav buttons.
     */
    private void playRefreshMotion() {
        nudgeView(themeToggleButton, 0f, -8f, 0.98f, 0L, 280L);
        nudgeView(favoriteButton, 0f, -8f, 0.98f, 0L, 280L);
        nudgeView(searchShell, 0f, 12f, 0.985f, 0L, 320L);
        nudgeView(bottomNav, 0f, 14f, 0.985f, 50L, 340L);
        nudgeNavButton(homeNavAction, -12f, 8f, 0.97f, 60L, 280L);
        nudgeNavButton(matchesNavAction, -4f, 8f, 0.97f, 80L, 280L);
        nudgeNavButton(favoritesNavAction, 4f, 8f, 0.97f, 100L, 280L);
        nudgeNavButton(settingsNavAction, 12f, 8f, 0.97f, 120L, 280L);
    }

    /**
     * Cancels any running animation first so the view reaches full alpha, zero offset and full
     * scale from wherever it currently is.
     */
    private void animateIntoPlace(View view, long startDelay, long duration) {
        view.animate().cancel();
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(startDelay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Jumps to the offset and scale, then animates back to rest; alpha is left untouched.
     */
    private void nudgeView(View view, float translationX, float translationY, float scale, long startDelay, long duration) {
        view.animate().cancel();
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.animate()
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(startDelay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Like nudgeView, but also dips alpha to 0.90; a null view is skipped.
     */
    private void nudgeNavButton(View view, float translationX, float translationY, float scale,
                                long startDelay, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setAlpha(0.90f);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(startDelay)
                .setDuration(duration)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Starts the list from 24 % alpha, 24 px lower and 0.992 scale, then animates it to rest over
     * 440 ms.
     */
    private void animateRecyclerEntrance() {
        homeRecyclerView.animate().cancel();
        homeRecyclerView.setAlpha(0.24f);
        homeRecyclerView.setTranslationY(24f);
        homeRecyclerView.setScaleX(0.992f);
        homeRecyclerView.setScaleY(0.992f);
        homeRecyclerView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(440L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Puts the list layer straight back to rest, cancelling any entrance or drift animation.
     */
    private void resetRecyclerLayer() {
        homeRecyclerView.animate().cancel();
        homeRecyclerView.setAlpha(1f);
        homeRecyclerView.setTranslationY(0f);
        homeRecyclerView.setScaleX(1f);
        homeRecyclerView.setScaleY(1f);
    }

    /**
     * Fades the empty or error text in from 16 px lower over 300 ms.
     */
    private void animateEmptyState() {
        emptyView.animate().cancel();
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(16f);
        emptyView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Mirrors focus into the target's activated state and lifts it with a 12 dp elevation, a 2 px
     * rise and the given scale. On losing focus the target rests at 0.95 alpha rather than 1, and
     * the optional icon grows to 1.1 and tilts 6 degrees while focused.
     */
    private void attachFocusMotion(View view, View motionTarget, ImageView motionIcon, float focusedScale) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            motionTarget.setActivated(hasFocus);
            motionTarget.animate()
                    .scaleX(hasFocus ? focusedScale : 1f)
                    .scaleY(hasFocus ? focusedScale : 1f)
                    .alpha(hasFocus ? 1f : 0.95f)
                    .translationY(hasFocus ? -2f : 0f)
                    .translationZ(hasFocus ? dpToPx(12f) : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 190L : 220L)
                    .setInterpolator(MOTION_INTERPOLATOR)
                    .start();

            if (motionIcon != null) {
                motionIcon.animate()
                        .scaleX(hasFocus ? 1.1f : 1f)
                        .scaleY(hasFocus ? 1.1f : 1f)
                        .rotation(hasFocus ? 6f : 0f)
                        .setDuration(hasFocus ? 190L : 220L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start();
            }
        });
    }

    /**
     * Scales up over 110 ms, then back to 1 over 180 ms; cancelling first makes rapid taps restart
     * from the current scale.
     */
    private void playTapMotion(View view, float targetScale) {
        view.animate().cancel();
        view.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setDuration(110L)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    /**
     * Lifts the nav action 1.5 px and pops its icon to 1.14 with the given rotation, then returns
     * both to rest; a rotation of 0 gives a pure scale pulse.
     */
    private void animateNavIconPulse(View navAction, ImageView icon, float rotationDegrees) {
        if (navAction == null || icon == null) {
            return;
        }

        navAction.animate()
                .translationY(-1.5f)
                .setDuration(110L)
                .withEndAction(() -> navAction.animate()
                        .translationY(0f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();

        icon.animate().cancel();
        icon.animate()
                .scaleX(1.14f)
                .scaleY(1.14f)
                .rotation(rotationDegrees)
                .setDuration(120L)
                .withEndAction(() -> icon.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .rotation(0f)
                        .setDuration(220L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    private void triggerQuickRefresh() {
        // Skips the tap while a load is in progress so the home button cannot queue a second one.
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }
        if (homeRecyclerView.computeVerticalScrollOffset() > 0) {
            homeRecyclerView.smoothScrollToPosition(0);
        }
        swipeRefreshLayout.setRefreshing(true);
        loadHome(false);
    }

    /**
     * Shifts the list opposite to the scroll by 0.22 px per pixel, clamped to ±12. For example dy
     * = 20 gives -4.4, dy = 80 gives -17.6 clamped to -12, and dy = -30 gives 6.6.
     */
    private void applyScrollDrift(int dy) {
        float targetOffset = Math.max(-12f, Math.min(12f, -dy * 0.22f));
        homeRecyclerView.animate()
                .translationY(targetOffset)
                .setDuration(120L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private void settleScrollDrift() {
        homeRecyclerView.animate()
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Runs only when the state changes and after the intro has started, since these animations
     * replace the intro's on the same views. Collapsing raises the top chrome 7–14 px, lowers the
     * bottom nav 12 px and fades or shrinks some views slightly.
     */
    private void setChromeCollapsed(boolean collapsed) {
        if (chromeCollapsed == collapsed || !hasPlayedIntroMotion) {
            return;
        }

        chromeCollapsed = collapsed;
        animateChromeState(themeToggleButton, collapsed ? -7f : 0f, 1f, collapsed ? 0.975f : 1f);
        animateChromeState(searchShell, collapsed ? -14f : 0f, collapsed ? 0.90f : 1f, collapsed ? 0.970f : 1f);
        animateChromeState(headerTitle, collapsed ? -7f : 0f, collapsed ? 0.92f : 1f, collapsed ? 0.985f : 1f);
        animateChromeState(favoriteButton, collapsed ? -7f : 0f, 1f, collapsed ? 0.975f : 1f);
        animateChromeState(bottomNav, collapsed ? 12f : 0f, collapsed ? 0.93f : 1f, collapsed ? 0.985f : 1f);
    }

    /**
     * No cancel is needed: a new animate() call replaces the running animation for the same
     * properties.
     */
    private void animateChromeState(View view, float translationY, float alpha, float scale) {
        view.animate()
                .translationY(translationY)
                .alpha(alpha)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(260L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    /**
     * apply() writes in the background, so the UI is not blocked.
     */
    private void storeDarkMode(boolean isDarkMode) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DARK_MODE, isDarkMode)
                .apply();
    }

    /**
     * The next mode is computed from the current flag, but the flag only changes when applyTheme
     * runs during the reveal. rotationBy is additive, so the icon keeps turning another 180
     * degrees on each tap.
     */
    private void toggleTheme() {
        boolean nextDarkMode = !darkMode;
        playTapMotion(themeToggleButton, 1.08f);
        themeToggleIcon.animate()
                .rotationBy(180f)
                .scaleX(0.75f)
                .scaleY(0.75f)
                .setDuration(160L)
                .withEndAction(() -> themeToggleIcon.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
        runThemeReveal(nextDarkMode);
    }

    /**
     * Paints the overlay in the target background and grows it in a circle from the toggle
     * button's centre. The theme is applied 180 ms after the reveal starts, underneath the
     * overlay, and the overlay then fades out over 180 ms before being hidden with its alpha reset
     * for the next toggle.
     */
    private void runThemeReveal(boolean nextDarkMode) {
        int overlayColor = ContextCompat.getColor(this,
                nextDarkMode ? R.color.screen_background : R.color.light_screen_background);
        themeRevealOverlay.setBackgroundColor(overlayColor);
        themeRevealOverlay.setAlpha(1f);
        themeRevealOverlay.setVisibility(View.VISIBLE);

        int[] rootLocation = new int[2];
        int[] buttonLocation = new int[2];
        rootLayout.getLocationOnScreen(rootLocation);
        themeToggleButton.getLocationOnScreen(buttonLocation);

        // Converts screen positions into coordinates relative to the root layout, then adds half
        // the button's size to reach its centre.
        int centerX = buttonLocation[0] - rootLocation[0] + (themeToggleButton.getWidth() / 2);
        int centerY = buttonLocation[1] - rootLocation[1] + (themeToggleButton.getHeight() / 2);
        // The root's diagonal is large enough to cover every corner from any centre point; a
        // 1080×2400 root gives about 2632 px.
        float finalRadius = (float) Math.hypot(rootLayout.getWidth(), rootLayout.getHeight());

        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                themeRevealOverlay,
                centerX,
                centerY,
                0f,
                finalRadius);
        revealAnimator.setDuration(560L);
        revealAnimator.setInterpolator(MOTION_INTERPOLATOR);
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mainHandler.postDelayed(() -> applyTheme(nextDarkMode, true), 180L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                themeRevealOverlay.animate()
                        .alpha(0f)
                        .setDuration(180L)
                        .withEndAction(() -> {
                            themeRevealOverlay.setVisibility(View.GONE);
                            themeRevealOverlay.setAlpha(1f);
                        })
                        .start();
            }
        });
        revealAnimator.start();
    }

    /**
     * darkMode is set first because resolvePrimaryTextColor, resolveSecondaryTextColor,
     * updateWindowColors and applyMobileNavState all read the field. The mode is saved only when
     * persistMode is true.
     */
    private void applyTheme(boolean isDarkMode, boolean persistMode) {
        darkMode = isDarkMode;
        if (persistMode) {
            storeDarkMode(isDarkMode);
        }

        int primaryTextColor = resolvePrimaryTextColor();
        int secondaryTextColor = resolveSecondaryTextColor();

        rootLayout.setBackgroundResource(isDarkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);
        searchShell.setBackgroundResource(isDarkMode ? R.drawable.bg_search_field : R.drawable.bg_search_field_light);
        favoriteButton.setBackgroundResource(isDarkMode ? R.drawable.bg_favorite_button : R.drawable.bg_favorite_button_light);
        themeToggleButton.setBackgroundResource(isDarkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        bottomNav.setBackgroundResource(isDarkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);

        headerTitle.setTextColor(primaryTextColor);
        headerTitle.setShadowLayer(dpToPx(isDarkMode ? 8f : 10f), 0f, dpToPx(isDarkMode ? 2f : 3f),
                isDarkMode ? 0x55000000 : ContextCompat.getColor(this, R.color.light_header_shadow));
        emptyView.setTextColor(secondaryTextColor);
        searchInput.setTextColor(primaryTextColor);
        searchInput.setHintTextColor(secondaryTextColor);
        favoriteIcon.setImageTintList(ColorStateList.valueOf(primaryTextColor));
        searchIcon.setImageTintList(ColorStateList.valueOf(primaryTextColor));
        themeToggleIcon.setImageTintList(ColorStateList.valueOf(primaryTextColor));
        // Shows the icon and description of the mode a tap switches to: a sun while dark, a moon
        // while light.
        themeToggleIcon.setImageResource(isDarkMode ? R.drawable.ic_theme_sun_24 : R.drawable.ic_theme_moon_24);
        themeToggleButton.setContentDescription(getString(isDarkMode ? R.string.theme_light : R.string.theme_dark));
        loadingOverlay.setBackgroundColor(isDarkMode
                ? 0x8A040510
                : ContextCompat.getColor(this, R.color.light_loading_overlay));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this,
                isDarkMode ? R.color.surface_dark : R.color.light_surface_card));
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, isDarkMode ? R.color.accent_mint : R.color.light_indicator_primary),
                ContextCompat.getColor(this, isDarkMode ? R.color.accent_pink : R.color.light_indicator_secondary));
        if (loadingIndicator != null) {
            loadingIndicator.setIndicatorColor(ContextCompat.getColor(this,
                    isDarkMode ? R.color.text_primary : R.color.light_indicator_primary));
            loadingIndicator.setTrackColor(isDarkMode
                    ? 0x22FFFFFF
                    : ContextCompat.getColor(this, R.color.light_indicator_track));
        }
        updateWindowColors();
        homeAdapter.setThemeMode(isDarkMode);
        // The home entry is always drawn as the selected one, since this screen is home.
        applyMobileNavState(homeNavAction, homeNavIcon, homeNavLabel, true);
        applyMobileNavState(matchesNavAction, matchesNavIcon, matchesNavLabel, false);
        applyMobileNavState(favoritesNavAction, favoritesNavIcon, favoritesNavLabel, false);
        applyMobileNavState(settingsNavAction, settingsNavIcon, settingsNavLabel, false);
    }

    /**
     * Picks the background for the selected or secondary state in the current theme and gives the
     * icon and label the same tint; if any view is null, the method does nothing.
     */
    private void applyMobileNavState(View navAction, ImageView iconView, TextView labelView, boolean isHome) {
        if (navAction == null || iconView == null || labelView == null) {
            return;
        }

        navAction.setBackgroundResource(isHome
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));

        int iconTint = ContextCompat.getColor(this,
                isHome
                        ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                        : (darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        iconView.setImageTintList(ColorStateList.valueOf(iconTint));
        labelView.setTextColor(iconTint);
    }

    /**
     * The status bar is transparent and the navigation bar matches the screen background; the
     * light-appearance flags are set in light mode so the system icons stay readable.
     */
    private void updateWindowColors() {
        int windowColor = ContextCompat.getColor(this,
                darkMode ? R.color.screen_background : R.color.light_screen_background);
        getWindow().setNavigationBarColor(windowColor);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(!darkMode);
            controller.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private int resolvePrimaryTextColor() {
        return ContextCompat.getColor(this,
                darkMode ? R.color.text_primary : R.color.light_text_primary);
    }

    private int resolveSecondaryTextColor() {
        return ContextCompat.getColor(this,
                darkMode ? R.color.text_secondary : R.color.light_text_secondary);
    }

    /**
     * Multiplies by the display density; 12 dp at density 2.75 is 33 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Immutable result built on the worker thread and read on the main thread after posting; a
     * null config is stored as AppConfig.EMPTY.
     */
    private static class HomePayload {
        final AppConfig appConfig;
        final HomeSpotlight spotlight;
        final HomeItem matchesCard;
        final List<HomeItem> featuredItems;
        final List<HomeItem> allCategories;

        HomePayload(AppConfig appConfig, HomeSpotlight spotlight, HomeItem matchesCard, List<HomeItem> featuredItems,
                    List<HomeItem> allCategories) {
            this.appConfig = appConfig == null ? AppConfig.EMPTY : appConfig;
            this.spotlight = spotlight;
            this.matchesCard = matchesCard;
            this.featuredItems = featuredItems;
            this.allCategories = allCategories;
        }
    }
}
