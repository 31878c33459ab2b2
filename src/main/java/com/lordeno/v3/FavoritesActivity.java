/*
 * Shows the user's saved favorite channels as a single-column list that filters live as the search
 * box changes, themed light or dark and linked to the app's other screens through a bottom
 * navigation bar. onCreate binds views, builds the list, puts the header controls in a hidden
 * start pose, themes and wires them, then calls loadFavorites. loadFavorites posts a reload of
 * allFavoriteChannels from FavoritesStore and hands the result to refreshVisibleChannels, which
 * filters it into the adapter. The first finished load plays the intro motion that brings hidden
 * controls to rest, and later loads play a short nudge; hasPlayedIntroMotion decides which.
 * onResume re-reads the stored theme and config and reloads, so changes made on other screens
 * appear on return.
 */
package com.lordeno.v3;

import android.animation.TimeInterpolator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoritesActivity extends AppCompatActivity implements ChannelAdapter.OnChannelClickListener {

    /**
     * Preference file and key read by readStoredDarkMode; a missing key counts as dark mode.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";
    /**
     * One easing curve for every animation here: a cubic Bézier through control points (0.22, 1)
     * and (0.36, 1), which moves fast at first and settles slowly.
     */
    private static final TimeInterpolator MOTION_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private View rootLayout;
    private View backButton;
    private View refreshButton;
    private View searchShell;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView channelRecyclerView;
    private TextView headerTitle;
    private EditText searchInput;
    private TextView emptyView;
    private CircularProgressIndicator loadingIndicator;
    private View loadingOverlay;
    private FrameLayout adBannerContainer;
    private ImageView backIcon;
    private ImageView refreshIcon;
    private ImageView searchIcon;
    /**
     * The TV navigation bar and its action, icon and label views may be missing from the layout,
     * so every use of them below is null-checked.
     */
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

    private ChannelAdapter channelAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Full, unfiltered result of the last load; the adapter only ever gets filtered copies, so
     * clearing the search restores everything without a reload.
     */
    private final List<ChannelItem> allFavoriteChannels = new ArrayList<>();

    private boolean darkMode;
    /**
     * Stays false until a load finishes, so the entrance animation plays once per activity
     * instance.
     */
    private boolean hasPlayedIntroMotion;
    /**
     * Replaced in onCreate and again on every onResume, and passed to the ad banner each time.
     */
    private AppConfig currentAppConfig = AppConfig.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view exists so that applyTheme below starts from the stored choice.
        darkMode = readStoredDarkMode();
        hasPlayedIntroMotion = false;
        currentAppConfig = AppSettingsStore.read(this);
        // The layout and its view IDs belong to the category screen; the title is overwritten at
        // the end of onCreate.
        setContentView(R.layout.activity_category);

        bindViews();
        setupRecyclerView();
        // Must follow bindViews; it makes the header controls transparent and offset so that the
        // intro motion in the first load can bring them in.
        primeEntranceState();
        // Needs setupRecyclerView to have run first, because applyTheme passes the theme to
        // channelAdapter.
        applyTheme(darkMode);
        setupInteractions();
        refreshAdPresentation();
        headerTitle.setText(R.string.favorites_screen_title);
        // true shows the loading overlay and delays the reload by 120 ms.
        loadFavorites(true);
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
        // A span count of 1 makes the grid behave as a plain vertical list.
        gridLayoutManager = new GridLayoutManager(this, 1);
        channelAdapter = new ChannelAdapter(this);
        channelAdapter.setDisplayMode("list");
        channelRecyclerView.setLayoutManager(gridLayoutManager);
        channelRecyclerView.setAdapter(channelAdapter);
        // No item animator, so resubmitted lists swap in without per-item effects; all motion
        // comes from this activity's own view animations.
        channelRecyclerView.setItemAnimator(null);
        channelRecyclerView.setHasFixedSize(false);
        // Keeps D-pad focus on the same item when the list is laid out again after a reload or a
        // search.
        channelRecyclerView.setPreserveFocusAfterLayout(true);
    }

    private void primeEntranceState() {
        // Example: the back button starts 24 px left of and 16 px above its rest spot at 92% size,
        // fully transparent; animateIntoPlace later returns it to offset 0 and scale 1.
        setIntroState(backButton, -24f, -16f, 0.92f);
        setIntroState(refreshButton, 24f, -16f, 0.92f);
        setIntroState(headerTitle, 0f, -18f, 0.94f);
        setIntroState(searchShell, 0f, 16f, 0.985f);

        // The list and empty text are not brought back by playIntroMotion; animateRecyclerEntrance
        // and animateEmptyState fade them in instead.
        channelRecyclerView.setAlpha(0f);
        channelRecyclerView.setTranslationY(26f);
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(18f);
    }

    /**
     * Sets alpha 0 and the given offset and uniform scale, the pose that animateIntoPlace later
     * animates away from.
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
            // finish runs right after the tap animation starts, so the activity closes without
            // waiting for it.
            finish();
        });
        refreshButton.setOnClickListener(view -> {
            playTapMotion(view, 1.06f);
            // false skips the overlay and the 120 ms delay, leaving only the swipe spinner as
            // feedback.
            loadFavorites(false);
        });
        swipeRefreshLayout.setOnRefreshListener(() -> loadFavorites(false));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit refilters the in-memory list without animation; nothing is reread from
                // storage.
                refreshVisibleChannels(false);
            }
        });

        attachFocusMotion(backButton, backButton, backIcon, 1.08f);
        attachFocusMotion(refreshButton, refreshButton, refreshIcon, 1.08f);
        // Focus lands on the text field, but the whole search shell is scaled, with the search
        // icon scaled inside it.
        attachFocusMotion(searchInput, searchShell, searchIcon, 1.02f);
        if (navHomeAction != null) {
            navHomeAction.setOnClickListener(view -> {
                Intent intent = new Intent(this, TvHomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a home activity already in the task and removes
                // the activities above it, and finish also removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        }
        if (navMatchesAction != null) {
            navMatchesAction.setOnClickListener(view ->
                    startActivity(new Intent(this, MatchesActivity.class)));
        }
        if (navChannelsAction != null) {
            navChannelsAction.setOnClickListener(view ->
                    startActivity(new Intent(this, TvCategoriesActivity.class)));
        }
        if (navFavoritesAction != null) {
            // The listener does nothing, but it keeps the button clickable so a press on it leaves
            // this screen as it is.
            navFavoritesAction.setOnClickListener(view -> {
                // Already on favorites.
            });
        }
        if (navSettingsAction != null) {
            navSettingsAction.setOnClickListener(view ->
                    startActivity(new Intent(this, TvSettingsActivity.class)));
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
     * Reloads favorites and redraws the list; showLoadingOverlay decides whether the overlay
     * appears and whether the reload waits 120 ms.
     */
    private void loadFavorites(boolean showLoadingOverlay) {
        if (showLoadingOverlay) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        // The swipe spinner is turned on in both modes and turned off inside the posted task.
        swipeRefreshLayout.setRefreshing(true);

        // Posted through the list view so the reload runs on the main thread; with 0 ms it still
        // waits for the next pass of the message loop, and with 120 ms the overlay gets a chance
        // to draw first.
        channelRecyclerView.postDelayed(() -> {
            // Cleared before adding so a reload replaces the list rather than appending duplicates
            // to it.
            allFavoriteChannels.clear();
            allFavoriteChannels.addAll(FavoritesStore.read(this));

            swipeRefreshLayout.setRefreshing(false);
            loadingOverlay.setVisibility(View.GONE);
            // true makes refreshVisibleChannels fade the list in and, on TV, move focus to the
            // first card.
            refreshVisibleChannels(true);

            if (!hasPlayedIntroMotion) {
                playIntroMotion();
                hasPlayedIntroMotion = true;
            } else {
                playRefreshMotion();
            }
        }, showLoadingOverlay ? 120L : 0L);
    }

    /**
     * Filters allFavoriteChannels by the normalized search text into a new list, shows an empty
     * message when nothing matches, and submits the list to the adapter.
     */
    private void refreshVisibleChannels(boolean animate) {
        List<ChannelItem> visibleChannels = new ArrayList<>();
        // Example: "  News HD " becomes "news hd", so matching ignores case and surrounding
        // spaces.
        String query = normalizeQuery(searchInput.getText().toString());

        for (ChannelItem channel : allFavoriteChannels) {
            if (channel.matchesQuery(query)) {
                visibleChannels.add(channel);
            }
        }

        if (visibleChannels.isEmpty()) {
            // An empty query picks the no-favorites message and any other query the no-match
            // message.
            emptyView.setText(query.isEmpty() ? R.string.no_favorites : R.string.no_channels_found);
            emptyView.setVisibility(View.VISIBLE);
            // Runs on every refilter that yields nothing, so each such keystroke replays the fade.
            animateEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
            // Puts the empty text back in its hidden pose so the next empty result fades in from
            // the start.
            emptyView.setAlpha(0f);
            emptyView.setTranslationY(18f);
        }

        // The list is submitted before the entrance animation starts, so the new items are what
        // fades in.
        channelAdapter.submitList(visibleChannels, animate);
        if (animate) {
            animateRecyclerEntrance();
            requestTvFocusIfNeeded();
        } else {
            // A non-animated refresh drops any hardware layer left from an entrance animation.
            resetRecyclerLayer();
        }
    }

    private String normalizeQuery(String rawQuery) {
        // Trims and lowercases with Locale.ROOT so that the device language does not change the
        // result; null becomes "".
        return rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void onChannelClicked(ChannelItem item) {
        PlaybackCoordinator.openChannel(this, item);
    }

    @Override
    public boolean onChannelLongPressed(ChannelItem item) {
        // toggle returns true when the channel is saved afterwards, which chooses the toast text;
        // on this screen a long press normally removes a favorite.
        boolean saved = FavoritesStore.toggle(this, item);
        Toast.makeText(this, saved ? R.string.favorite_added : R.string.favorite_removed, Toast.LENGTH_SHORT).show();
        // Reloads from storage so a removed channel leaves the list at once.
        loadFavorites(false);
        return true;
    }

    private void refreshAdPresentation() {
        CastXAds.refreshBanner(this, adBannerContainer, currentAppConfig);
    }

    /**
     * On TV devices only, gives focus to the first card after a list update so the D-pad has a
     * starting point.
     */
    private void requestTvFocusIfNeeded() {
        if (!isTvDevice()) {
            return;
        }
        // Posted so it runs after the layout pass for the newly submitted list.
        channelRecyclerView.post(() -> {
            // findViewByPosition returns null when item 0 is not attached, as with an empty list,
            // and then no focus request is made.
            View firstItem = channelRecyclerView.getLayoutManager() == null
                    ? null
                    : channelRecyclerView.getLayoutManager().findViewByPosition(0);
            if (firstItem != null) {
                // Focuses the card surface inside the item rather than the item's root view.
                View focusTarget = firstItem.findViewById(R.id.channelCardSurface);
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
            }
        });
    }

    private boolean isTvDevice() {
        PackageManager packageManager = getPackageManager();
        // Counts as TV if any one holds: the leanback feature, the television feature, or a
        // configuration UI mode of type television.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean storedDarkMode = readStoredDarkMode();
        // Re-themes only when the stored setting differs from the current one, for example after
        // it was changed in settings.
        if (storedDarkMode != darkMode) {
            applyTheme(storedDarkMode);
        }
        currentAppConfig = AppSettingsStore.read(this);
        refreshAdPresentation();
        // onCreate's load is also pending on first launch; this one has no delay, so it usually
        // finishes first and plays the intro, and the other then plays the refresh nudge.
        loadFavorites(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the ad banner's container when the activity goes away.
        CastXAds.clearBanner(adBannerContainer);
    }

    private void playIntroMotion() {
        // Staggered start delays, for example the refresh button 18 ms after the back button and
        // the bottom bar 120 ms after, make the controls settle one after another.
        animateIntoPlace(backButton, 0L, 480L);
        animateIntoPlace(refreshButton, 18L, 480L);
        animateIntoPlace(headerTitle, 0L, 520L);
        animateIntoPlace(searchShell, 64L, 500L);
        if (tvBottomNav != null) {
            animateIntoPlace(tvBottomNav, 120L, 520L);
        }
    }

    private void playRefreshMotion() {
        // Each control dips a few pixels and shrinks slightly, then springs back, to signal that
        // the list was reloaded.
        nudgeView(backButton, 0f, -6f, 0.98f, 0L, 260L);
        nudgeView(refreshButton, 0f, -6f, 0.98f, 0L, 260L);
        nudgeView(searchShell, 0f, 10f, 0.985f, 0L, 300L);
        if (tvBottomNav != null) {
            nudgeView(tvBottomNav, 0f, 10f, 0.99f, 40L, 300L);
        }
    }

    private void animateIntoPlace(View view, long startDelay, long durationMs) {
        // Cancelling first leaves each property where it stopped, and the new animation carries on
        // from there to the rest pose.
        view.animate().cancel();
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(startDelay)
                .setDuration(durationMs)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Two phases: about 42% of durationMs out to the given pose at 82% alpha, then 58% back to
     * rest. Example: 260 ms gives 109 ms out and 150 ms back, after the cast truncates.
     */
    private void nudgeView(View view, float translationX, float translationY, float scale, long startDelay, long durationMs) {
        view.animate().cancel();
        view.animate()
                .alpha(0.82f)
                .translationX(translationX)
                .translationY(translationY)
                .scaleX(scale)
                .scaleY(scale)
                .setStartDelay(startDelay)
                .setDuration((long) (durationMs * 0.42f))
                .setInterpolator(MOTION_INTERPOLATOR)
                .withEndAction(() -> view.animate()
                        .alpha(1f)
                        .translationX(0f)
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration((long) (durationMs * 0.58f))
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    private void animateRecyclerEntrance() {
        channelRecyclerView.animate().cancel();
        // A hardware layer lets the alpha and position animation reuse a cached image of the list;
        // the end action removes it.
        channelRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // On the first load the list animates up from alpha 0 and a 26 px offset; on later loads
        // it is already at rest, so the animation changes nothing visible.
        channelRecyclerView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(420L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .withEndAction(this::resetRecyclerLayer)
                .start();
    }

    private void resetRecyclerLayer() {
        channelRecyclerView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void animateEmptyState() {
        emptyView.animate().cancel();
        // Resets to the start pose on each call so the fade always runs from transparent.
        emptyView.setAlpha(0f);
        emptyView.setTranslationY(16f);
        emptyView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(320L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .start();
    }

    /**
     * Grows the view to the given scale in 110 ms, then shrinks it back to 1 in 170 ms.
     */
    private void playTapMotion(View view, float scale) {
        view.animate().cancel();
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(110L)
                .setInterpolator(MOTION_INTERPOLATOR)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(170L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start())
                .start();
    }

    /**
     * focusView gets the focus listener, and motionView is the one that grows, rises 4 px and
     * gains 18 px of elevation. Setting the listener replaces any earlier focus listener on
     * focusView.
     */
    private void attachFocusMotion(View focusView, View motionView, ImageView iconView, float focusScale) {
        focusView.setOnFocusChangeListener((view, hasFocus) -> {
            motionView.animate()
                    .scaleX(hasFocus ? focusScale : 1f)
                    .scaleY(hasFocus ? focusScale : 1f)
                    .translationY(hasFocus ? -4f : 0f)
                    .translationZ(hasFocus ? 18f : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 180L : 220L)
                    .setInterpolator(MOTION_INTERPOLATOR)
                    .start();
            // The icon gets a fixed 1.08 scale whatever focusScale is.
            if (iconView != null) {
                iconView.animate()
                        .scaleX(hasFocus ? 1.08f : 1f)
                        .scaleY(hasFocus ? 1.08f : 1f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(MOTION_INTERPOLATOR)
                        .start();
            }
        });
    }

    private void applyTheme(boolean useDarkMode) {
        // The field is set first because applyTvNavState reads darkMode instead of taking it as a
        // parameter.
        darkMode = useDarkMode;
        rootLayout.setBackgroundResource(darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);
        backButton.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        refreshButton.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        searchShell.setBackgroundResource(darkMode ? R.drawable.bg_search_field : R.drawable.bg_search_field_light);
        searchInput.setHintTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        searchInput.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary));
        // The indicator is null-checked and recoloured only when it exists.
        if (loadingIndicator != null) {
            int indicatorColor = ContextCompat.getColor(this, darkMode ? android.R.color.white : R.color.light_text_primary);
            int trackColor = ContextCompat.getColor(this, darkMode ? R.color.glass_soft : R.color.light_indicator_track);
            loadingIndicator.setIndicatorColor(indicatorColor);
            loadingIndicator.setTrackColor(trackColor);
        }

        int titleColor = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryTextColor = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);
        int iconColor = ContextCompat.getColor(this, darkMode ? android.R.color.white : R.color.light_text_primary);

        headerTitle.setTextColor(titleColor);
        emptyView.setTextColor(secondaryTextColor);

        // The back icon swaps drawables, while the refresh and search icons are tinted.
        backIcon.setImageResource(darkMode ? R.drawable.ic_back_white : R.drawable.ic_back_black);
        refreshIcon.setImageTintList(ColorStateList.valueOf(iconColor));
        searchIcon.setImageTintList(ColorStateList.valueOf(secondaryTextColor));
        if (tvBottomNav != null) {
            tvBottomNav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
            applyTvNavState(navHomeAction, navHomeIcon, navHomeLabel, false);
            applyTvNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
            applyTvNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, false);
            // Only the favorites entry is drawn as the active one.
            applyTvNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, true);
            applyTvNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, false);
        }

        channelAdapter.setThemeMode(darkMode);
        // Binds the mobile bottom navigation with the current theme and the favorites section.
        MobileBottomNavHelper.bind(this, darkMode, MobileBottomNavHelper.Section.FAVORITES);
        updateWindowChrome();
    }

    private void applyTvNavState(View action, ImageView icon, TextView label, boolean active) {
        // Does nothing unless the action, icon and label all exist.
        if (action == null || icon == null || label == null) {
            return;
        }
        // Chooses one of four backgrounds from the active flag and the theme.
        action.setBackgroundResource(active
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        int tint = ContextCompat.getColor(this, active
                ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                : (darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        icon.setImageTintList(ColorStateList.valueOf(tint));
        label.setTextColor(tint);
    }

    private void updateWindowChrome() {
        // Content is laid out inside the system bars rather than edge to edge.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            // Light bar styling, which draws dark icons, is used only in light mode so the status
            // and navigation icons stay readable.
            insetsController.setAppearanceLightStatusBars(!darkMode);
            insetsController.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }
}
