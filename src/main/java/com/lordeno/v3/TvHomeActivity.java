/*
 * Home screen for a TV layout: it fetches a home payload off the main thread, then fills a hero
 * slider, a match preview row and a category preview row, each of which is hidden when it has
 * nothing to show. Fetch results come back to the main thread through one shared Handler, which
 * also drives a 30-second clock tick and a timed auto-advance of the hero slider. Dark or light
 * theming is read from shared preferences in onCreate and checked again in every onResume. onPause
 * stops both timers and onResume restarts them, and onDestroy also shuts down the fetch executor.
 */
package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TvHomeActivity extends AppCompatActivity implements
        TvHeroMatchSliderAdapter.OnHeroMatchClickListener,
        TvHomeMatchPreviewAdapter.OnMatchClickListener,
        TvCategoryAdapter.OnCategoryClickListener {

    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";
    /**
     * Delay between automatic hero slide advances; each scheduleHeroAutoSlide call restarts this
     * full countdown.
     */
    private static final long HERO_SLIDER_INTERVAL_MS = 5200L;
    /**
     * Twelve-hour clock with an AM/PM marker, for example "07:05 PM"; Locale.US keeps the marker
     * text the same on every device language.
     */
    private static final DateTimeFormatter CLOCK_FORMAT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    /**
     * One worker thread, so overlapping refresh requests run one after another in the order they
     * were submitted rather than in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler shared by the clock ticker, the hero auto-slide and the delivery of
     * fetch results, so all of them touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Snaps the hero slider so one slide settles in place; the scroll listener also uses it to
     * find which slide is showing.
     */
    private final PagerSnapHelper heroSnapHelper = new PagerSnapHelper();

    /**
     * Updates the clock text and then reposts itself every 30 seconds; the loop runs until
     * stopClock removes it.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            // Skips only the text update when the view is missing, but still reschedules, so the
            // loop keeps running.
            if (clockTextView != null) {
                clockTextView.setText(LocalDateTime.now().format(CLOCK_FORMAT));
            }
            mainHandler.postDelayed(this, 30000L);
        }
    };

    private final Runnable heroAutoSlideRunnable = new Runnable() {
        @Override
        public void run() {
            // With fewer than two slides the loop ends here without rescheduling; the next
            // scheduleHeroAutoSlide call after a new payload starts it again.
            if (heroMatches.size() < 2 || heroSliderRecyclerView == null) {
                return;
            }
            // The slider does not move while it holds focus, so a viewer browsing with the remote
            // is not pulled to another slide; the timer is still rearmed below. With 5 slides,
            // index 4 advances to (4 + 1) % 5 = 0 and wraps back to the first slide.
            if (!heroSliderRecyclerView.hasFocus()) {
                currentHeroIndex = (currentHeroIndex + 1) % heroMatches.size();
                heroSliderRecyclerView.smoothScrollToPosition(currentHeroIndex);
            }
            scheduleHeroAutoSlide();
        }
    };

    /**
     * Full match list from the latest payload; the hero and preview rows are both taken from the
     * start of it.
     */
    private final List<MatchItem> allMatches = new ArrayList<>();
    /**
     * First five matches at most; its size decides whether auto-slide runs at all.
     */
    private final List<MatchItem> heroMatches = new ArrayList<>();
    /**
     * Featured categories from the payload, or all categories when no featured ones were sent.
     */
    private final List<HomeItem> allCategories = new ArrayList<>();

    private View rootLayout;
    private View searchAction;
    private View favoriteAction;
    private View refreshAction;
    private View settingsAction;
    private View wifiAction;
    private TextView clockTextView;
    private TextView emptyView;
    private View loadingOverlay;

    private View heroSliderSection;
    private RecyclerView heroSliderRecyclerView;
    private View matchesSection;
    private View categoriesSection;
    private View matchesViewAllAction;
    private View categoriesViewAllAction;
    private RecyclerView matchesRecyclerView;
    private RecyclerView categoriesRecyclerView;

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
    private ImageView favoriteIcon;
    private ImageView refreshIcon;
    private ImageView settingsIcon;
    private ImageView wifiIcon;
    private ImageView searchIcon;

    private TvHeroMatchSliderAdapter heroSliderAdapter;
    private TvHomeMatchPreviewAdapter matchesAdapter;
    private TvCategoryAdapter categoriesAdapter;

    /**
     * Replaced by the stored preference in onCreate before any adapter or view is themed.
     */
    private boolean darkMode = true;
    /**
     * Position of the visible hero slide; both auto-advance and manual swipes update it, so
     * auto-advance continues from where the viewer left off.
     */
    private int currentHeroIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setupLists, because each adapter is given the theme mode when it is created.
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_tv_home);

        // Views must be bound first, because every later step dereferences these fields.
        bindViews();
        setupLists();
        applyTheme();
        setupInteractions();
        updateWindowChrome();
        CastXPushTopics.syncAsync(this);
        NotificationsPermissionHelper.requestIfNeeded(this);
        startClock();
        maybeShowLaunchNotice();
        // Only the first load shows the blocking overlay; later refreshes keep the current content
        // on screen.
        loadContent(true);
    }

    private void maybeShowLaunchNotice() {
        // Posted through the root view's queue with a 280 ms delay, so the dialog opens after the
        // activity has started showing rather than during onCreate.
        rootLayout.postDelayed(() -> LaunchNoticeDialogHelper.showIfNeeded(
                this,
                AppSettingsStore.read(this),
                true
        ), 280L);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.tvHomeRootLayout);
        searchAction = findViewById(R.id.tvHomeSearchAction);
        favoriteAction = findViewById(R.id.tvHomeFavoriteAction);
        refreshAction = findViewById(R.id.tvHomeRefreshAction);
        settingsAction = findViewById(R.id.tvHomeSettingsAction);
        wifiAction = findViewById(R.id.tvHomeWifiAction);
        clockTextView = findViewById(R.id.tvHomeClockTextView);
        emptyView = findViewById(R.id.tvHomeEmptyView);
        loadingOverlay = findViewById(R.id.tvHomeLoadingOverlay);

        heroSliderSection = findViewById(R.id.tvHeroSliderSection);
        heroSliderRecyclerView = findViewById(R.id.tvHeroSliderRecyclerView);

        matchesSection = findViewById(R.id.tvMatchesSection);
        categoriesSection = findViewById(R.id.tvCategoriesSection);
        matchesViewAllAction = findViewById(R.id.tvMatchesViewAllAction);
        categoriesViewAllAction = findViewById(R.id.tvCategoriesViewAllAction);
        matchesRecyclerView = findViewById(R.id.tvMatchesRecyclerView);
        categoriesRecyclerView = findViewById(R.id.tvCategoriesRecyclerView);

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
        favoriteIcon = findViewById(R.id.tvHomeFavoriteIcon);
        refreshIcon = findViewById(R.id.tvHomeRefreshIcon);
        settingsIcon = findViewById(R.id.tvHomeSettingsIcon);
        wifiIcon = findViewById(R.id.tvHomeWifiIcon);
        searchIcon = findViewById(R.id.tvHomeSearchIcon);
    }

    private void setupLists() {
        // Horizontal manager with no reversed layout, so position 0 is the leftmost slide.
        LinearLayoutManager heroLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        heroSliderAdapter = new TvHeroMatchSliderAdapter(this);
        heroSliderAdapter.setThemeMode(darkMode);
        heroSliderRecyclerView.setLayoutManager(heroLayoutManager);
        heroSliderRecyclerView.setAdapter(heroSliderAdapter);
        // No item animator, so resubmitting lists on refresh does not play change animations.
        heroSliderRecyclerView.setItemAnimator(null);
        heroSliderRecyclerView.setHasFixedSize(false);
        heroSliderRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Forced left-to-right so slide order and the direction of smooth scrolling do not mirror
        // under right-to-left locales.
        heroSliderRecyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // attachToRecyclerView throws IllegalStateException when a fling listener is already set,
        // so attaching only when none exists avoids that.
        if (heroSliderRecyclerView.getOnFlingListener() == null) {
            heroSnapHelper.attachToRecyclerView(heroSliderRecyclerView);
        }
        heroSliderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a settled scroll is read, so the index tracks the slide the snap helper
                // finally lands on, not the ones passed mid-swipe.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snappedView = heroSnapHelper.findSnapView(recyclerView.getLayoutManager());
                    if (snappedView != null) {
                        int snappedPosition = recyclerView.getLayoutManager().getPosition(snappedView);
                        // getPosition returns RecyclerView.NO_POSITION (-1) for a view without an
                        // adapter position, which would break the modulo step in auto-advance.
                        if (snappedPosition >= 0) {
                            currentHeroIndex = snappedPosition;
                        }
                    }
                    // Restarts the countdown after every settle, so a manual swipe gets a full
                    // interval before the next automatic advance.
                    scheduleHeroAutoSlide();
                }
            }
        });

        matchesAdapter = new TvHomeMatchPreviewAdapter(this);
        matchesAdapter.setThemeMode(darkMode);
        matchesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        matchesRecyclerView.setAdapter(matchesAdapter);
        matchesRecyclerView.setItemAnimator(null);
        matchesRecyclerView.setHasFixedSize(false);

        categoriesAdapter = new TvCategoryAdapter(R.layout.item_tv_category_preview, this);
        categoriesAdapter.setThemeMode(darkMode);
        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoriesRecyclerView.setAdapter(categoriesAdapter);
        categoriesRecyclerView.setItemAnimator(null);
        categoriesRecyclerView.setHasFixedSize(false);
    }

    private void setupInteractions() {
        // Search has no screen of its own here and opens the category browser, as the categories
        // "view all" action does.
        searchAction.setOnClickListener(v -> openChannelsScreen());
        favoriteAction.setOnClickListener(v -> startActivity(new Intent(this, FavoritesActivity.class)));
        refreshAction.setOnClickListener(v -> triggerQuickRefresh());
        settingsAction.setOnClickListener(v -> openSettingsScreen());
        wifiAction.setOnClickListener(v -> openSystemScreen(Settings.ACTION_WIFI_SETTINGS));

        matchesViewAllAction.setOnClickListener(v -> openMatchesScreen());
        categoriesViewAllAction.setOnClickListener(v -> openChannelsScreen());

        // The home tab is this screen, so selecting it reloads the content instead of navigating.
        navHomeAction.setOnClickListener(v -> triggerQuickRefresh());
        navMatchesAction.setOnClickListener(v -> openMatchesScreen());
        navChannelsAction.setOnClickListener(v -> openChannelsScreen());
        navFavoritesAction.setOnClickListener(v -> startActivity(new Intent(this, FavoritesActivity.class)));
        navSettingsAction.setOnClickListener(v -> openSettingsScreen());

        // Each call sets its own scale for the focused state; -1f lifts the view by one pixel when
        // focused.
        attachFocusMotion(searchAction, 1.002f, -1f);
        attachFocusMotion(favoriteAction, 1.012f, -1f);
        attachFocusMotion(refreshAction, 1.012f, -1f);
        attachFocusMotion(settingsAction, 1.012f, -1f);
        attachFocusMotion(wifiAction, 1.012f, -1f);
        attachFocusMotion(matchesViewAllAction, 1.01f, -1f);
        attachFocusMotion(categoriesViewAllAction, 1.01f, -1f);
        attachFocusMotion(navHomeAction, 1.01f, -1f);
        attachFocusMotion(navMatchesAction, 1.01f, -1f);
        attachFocusMotion(navChannelsAction, 1.01f, -1f);
        attachFocusMotion(navFavoritesAction, 1.01f, -1f);
        attachFocusMotion(navSettingsAction, 1.01f, -1f);
    }

    private void loadContent(boolean showLoadingOverlay) {
        if (showLoadingOverlay) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        // The network fetch runs on the worker thread; only the result is handed back to the main
        // thread below.
        executorService.execute(() -> {
            HomeApiUtils.HomeResponse response = null;
            String errorText = null;
            try {
                response = HomeApiUtils.fetchHomeResponse(this);
            } catch (IOException | JSONException e) {
                // Only I/O and JSON failures are caught; their message becomes the error text, and
                // it may be null.
                errorText = e.getMessage();
            }

            // Copies into effectively final locals so the lambda posted below can capture them.
            HomeApiUtils.HomeResponse finalResponse = response;
            String finalErrorText = errorText;
            mainHandler.post(() -> {
                // A result that comes back after the screen was destroyed is dropped, so it
                // cannot restart the slide timer.
                if (isDestroyed()) {
                    return;
                }
                // The overlay is hidden on success and on failure, including after refreshes that
                // never showed it.
                loadingOverlay.setVisibility(View.GONE);
                // A null response means the fetch threw, so the error path runs instead.
                if (finalResponse == null) {
                    showError(finalErrorText);
                } else {
                    applyPayload(finalResponse);
                }
            });
        });
    }

    /**
     * Rebuilds every section from one payload. Hero takes up to 5 matches, the preview row up to 4
     * and categories up to 5, all from the start of their lists. With 3 matches and 8 categories:
     * hero 3, preview 3 (the same matches), categories 5.
     */
    private void applyPayload(HomeApiUtils.HomeResponse response) {
        allMatches.clear();
        allMatches.addAll(response.matches);
        allCategories.clear();
        // Featured categories win; the full category list is used only when the featured list is
        // empty.
        if (!response.featuredCategories.isEmpty()) {
            allCategories.addAll(response.featuredCategories);
        } else {
            allCategories.addAll(response.allCategories);
        }

        heroMatches.clear();
        for (int i = 0; i < allMatches.size() && i < 5; i++) {
            heroMatches.add(allMatches.get(i));
        }
        heroSliderSection.setVisibility(heroMatches.isEmpty() ? View.GONE : View.VISIBLE);
        heroSliderAdapter.submitList(heroMatches, true);
        // Starts auto-advance from the first slide again after a reload, matching the scroll to
        // position 0.
        currentHeroIndex = 0;
        if (!heroMatches.isEmpty()) {
            heroSliderRecyclerView.scrollToPosition(0);
        }

        List<MatchItem> matchPreview = new ArrayList<>();
        for (int i = 0; i < allMatches.size() && i < 4; i++) {
            matchPreview.add(allMatches.get(i));
        }
        matchesSection.setVisibility(matchPreview.isEmpty() ? View.GONE : View.VISIBLE);
        matchesAdapter.submitList(matchPreview, true);

        List<HomeItem> categoryPreview = new ArrayList<>();
        for (int i = 0; i < allCategories.size() && i < 5; i++) {
            categoryPreview.add(allCategories.get(i));
        }
        categoriesSection.setVisibility(categoryPreview.isEmpty() ? View.GONE : View.VISIBLE);
        categoriesAdapter.submitList(categoryPreview, true);

        // The empty view appears only when all three sections are empty; otherwise it is hidden,
        // which also clears an earlier error message from view.
        boolean hasContent = !heroMatches.isEmpty() || !matchPreview.isEmpty() || !categoryPreview.isEmpty();
        emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);

        requestInitialFocus();
        // Rearms the slide timer for the new hero list; with one slide or none, only the old
        // callback is removed.
        scheduleHeroAutoSlide();
    }

    private void requestInitialFocus() {
        // Posted so the RecyclerViews have laid out their new children first. Focus goes to the
        // first hero slide surface, then the first match, then the first category, and finally the
        // search action.
        heroSliderRecyclerView.post(() -> {
            if (!heroMatches.isEmpty()) {
                View firstHeroChild = heroSliderRecyclerView.getLayoutManager() == null
                        ? null
                        : heroSliderRecyclerView.getLayoutManager().findViewByPosition(0);
                if (firstHeroChild != null) {
                    View heroSurface = firstHeroChild.findViewById(R.id.tvHeroSlideSurface);
                    if (heroSurface != null) {
                        heroSurface.requestFocus();
                        return;
                    }
                }
            }

            // getChildAt(0) is the first attached child, which is the leftmost item after a fresh
            // submit.
            if (matchesRecyclerView.getChildCount() > 0) {
                matchesRecyclerView.getChildAt(0).requestFocus();
                return;
            }
            if (categoriesRecyclerView.getChildCount() > 0) {
                categoriesRecyclerView.getChildAt(0).requestFocus();
                return;
            }
            searchAction.requestFocus();
        });
    }

    /**
     * Hides all three sections, shows the message (or a default text when the message is null or
     * blank) and stops auto-advance; the adapters keep their earlier lists.
     */
    private void showError(String message) {
        heroSliderSection.setVisibility(View.GONE);
        matchesSection.setVisibility(View.GONE);
        categoriesSection.setVisibility(View.GONE);
        // A message of only spaces counts as blank, so " " shows the default connection error
        // text.
        emptyView.setText(message == null || message.trim().isEmpty()
                ? getString(R.string.home_connection_error)
                : message);
        emptyView.setVisibility(View.VISIBLE);
        stopHeroAutoSlide();
    }

    /**
     * Runs once in onCreate and again from onResume only when the stored mode differs from the
     * current one.
     */
    private void applyTheme() {
        rootLayout.setBackgroundResource(darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);

        searchAction.setBackgroundResource(darkMode ? R.drawable.bg_search_field : R.drawable.bg_search_field_light);
        favoriteAction.setBackgroundResource(darkMode ? R.drawable.bg_favorite_button : R.drawable.bg_favorite_button_light);
        refreshAction.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        settingsAction.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        wifiAction.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);

        int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryText = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);
        // Same colors as primaryText; kept separate for the icon tints.
        int strongIcon = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);

        emptyView.setTextColor(secondaryText);
        clockTextView.setTextColor(primaryText);
        favoriteIcon.setImageTintList(ColorStateList.valueOf(strongIcon));
        refreshIcon.setImageTintList(ColorStateList.valueOf(strongIcon));
        settingsIcon.setImageTintList(ColorStateList.valueOf(strongIcon));
        wifiIcon.setImageTintList(ColorStateList.valueOf(strongIcon));
        searchIcon.setImageTintList(ColorStateList.valueOf(secondaryText));

        updateBottomNavStyles();
        heroSliderAdapter.setThemeMode(darkMode);
        matchesAdapter.setThemeMode(darkMode);
        categoriesAdapter.setThemeMode(darkMode);
    }

    private void updateBottomNavStyles() {
        View bottomNav = findViewById(R.id.tvBottomNav);
        if (bottomNav != null) {
            // Null-checked because the bottom bar is looked up here rather than bound in
            // bindViews.
            bottomNav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
        }

        // Home is always the selected tab, because this activity is the home screen.
        applyNavState(navHomeAction, navHomeIcon, navHomeLabel, true);
        applyNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
        applyNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, false);
        applyNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, false);
        applyNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, false);
    }

    private void applyNavState(@NonNull View action,
                               @NonNull ImageView icon,
                               @NonNull TextView label,
                               boolean selected) {
        // Selected and unselected tabs each have a dark and a light background, giving four
        // combinations.
        action.setBackgroundResource(selected
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        // Selected tabs in dark mode are tinted plain white; every other case uses the theme's
        // text colors.
        int tint = ContextCompat.getColor(this, selected
                ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                : (darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        icon.setImageTintList(ColorStateList.valueOf(tint));
        label.setTextColor(tint);
    }

    private void updateWindowChrome() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (controller != null) {
            // Light bar appearance switches the system bar icons to dark, so they stay readable on
            // the light theme.
            controller.setAppearanceLightStatusBars(!darkMode);
            controller.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private boolean readStoredDarkMode() {
        // Defaults to dark mode when no preference has been stored yet.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    private void startClock() {
        // Removing first keeps a single tick loop, since onCreate and the onResume that follows it
        // both call this.
        mainHandler.removeCallbacks(clockTicker);
        // Runs one tick at once, so the clock is filled in before the first 30-second wait.
        clockTicker.run();
    }

    private void stopClock() {
        mainHandler.removeCallbacks(clockTicker);
    }

    private void scheduleHeroAutoSlide() {
        // Removing any pending callback first ensures at most one auto-advance is queued at a
        // time.
        stopHeroAutoSlide();
        // A single slide has nothing to advance to, so no timer is set.
        if (heroMatches.size() > 1) {
            mainHandler.postDelayed(heroAutoSlideRunnable, HERO_SLIDER_INTERVAL_MS);
        }
    }

    private void stopHeroAutoSlide() {
        mainHandler.removeCallbacks(heroAutoSlideRunnable);
    }

    private void triggerQuickRefresh() {
        loadContent(false);
    }

    private void openMatchesScreen() {
        startActivity(new Intent(this, MatchesActivity.class));
    }

    private void openChannelsScreen() {
        startActivity(new Intent(this, TvCategoriesActivity.class));
    }

    private void openSettingsScreen() {
        startActivity(new Intent(this, TvSettingsActivity.class));
    }

    private void openCategory(String categoryKey, String categoryTitle) {
        Intent intent = new Intent(this, CategoryActivity.class);
        // The category key and title travel as string extras under these two keys.
        intent.putExtra("extra_category_key", categoryKey);
        intent.putExtra("extra_category_title", categoryTitle);
        startActivity(intent);
    }

    /**
     * Tries the requested settings screen, then the general settings screen, and shows a short
     * toast if neither can be opened.
     */
    private void openSystemScreen(@NonNull String action) {
        Intent intent = new Intent(action);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to the general settings screen when the specific one is missing
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException fallbackError) {
                // Uses the connection-error string as the toast text when no settings screen could
                // be opened.
                Toast.makeText(this, getString(R.string.home_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void attachFocusMotion(@NonNull View target, float focusedScale, float focusedTranslationY) {
        // Replaces any focus listener already set on the view. Gaining focus scales it up and
        // raises it over 160 ms; losing focus returns it to normal over 220 ms, with the same
        // easing curve both ways.
        target.setOnFocusChangeListener((v, hasFocus) -> target.animate()
                .scaleX(hasFocus ? focusedScale : 1f)
                .scaleY(hasFocus ? focusedScale : 1f)
                .translationY(hasFocus ? focusedTranslationY : 0f)
                .translationZ(hasFocus ? 10f : 0f)
                .setDuration(hasFocus ? 160L : 220L)
                .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                .start());
    }

    @Override
    public void onHeroMatchClicked(MatchItem item) {
        // Hero slides and preview cards open a match the same way.
        onMatchClicked(item);
    }

    @Override
    public void onMatchClicked(MatchItem item) {
        if (item == null) {
            return;
        }
        // Matches without a playback channel show a toast instead of starting playback.
        if (!item.hasPlaybackChannel()) {
            Toast.makeText(this, R.string.match_no_playback_channel, Toast.LENGTH_SHORT).show();
            return;
        }
        PlaybackCoordinator.openChannel(this, item.toPlaybackChannel());
    }

    @Override
    public void onCategoryClicked(HomeItem item) {
        // A null category is ignored rather than opening an empty category screen.
        if (item == null) {
            return;
        }
        openCategory(item.getItemKey(), item.getTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Topics are synced again on each resume, not only at creation.
        CastXPushTopics.syncAsync(this);
        // Picks up a theme change made on another screen, for example settings, and restyles only
        // when the value actually changed.
        boolean storedDarkMode = readStoredDarkMode();
        if (storedDarkMode != darkMode) {
            darkMode = storedDarkMode;
            applyTheme();
            updateWindowChrome();
        }
        // Restarts both timers that onPause stopped; when there are fewer than two slides,
        // auto-advance stays off.
        startClock();
        scheduleHeroAutoSlide();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopClock();
        // Stops both loops so nothing ticks or scrolls while the screen is not in the foreground.
        stopHeroAutoSlide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopClock();
        stopHeroAutoSlide();
        // shutdownNow interrupts a fetch that is still running; a result it still posts is dropped
        // by the isDestroyed check in loadContent.
        executorService.shutdownNow();
    }
}
