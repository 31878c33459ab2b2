/*
 * Shows a grid of categories on a TV-style screen, with a bottom navigation bar whose Channels
 * entry is drawn as the current one. On creation it reads a stored dark-mode flag, binds views,
 * builds a grid sized to the screen width and colours everything for that mode. It then loads the
 * categories on a single background thread and hands the result back to the UI thread, which
 * either fills the adapter or shows an empty message. The dark-mode flag drives the theme, the
 * adapter and the system-bar styling, and onResume re-reads it so a change stored elsewhere is
 * applied on return. Clicking a card opens a category screen with that item's key and title.
 */
package com.lordeno.v3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TvCategoriesActivity extends AppCompatActivity implements TvCategoryAdapter.OnCategoryClickListener {

    /**
     * Preference file and key that hold the dark-mode flag; a missing key counts as dark mode
     * because readStoredDarkMode defaults to true.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    /**
     * A single worker thread, so category loads run one at a time off the UI thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The current theme, read from preferences before any view is styled and compared against the
     * stored value in onResume.
     */
    private boolean darkMode = true;

    private View rootLayout;
    private TextView titleView;
    private TextView subtitleView;
    private TextView emptyView;
    private View loadingOverlay;
    private RecyclerView recyclerView;
    private TvCategoryAdapter adapter;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setupRecyclerView and applyTheme, because both read darkMode.
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_tv_categories);
        bindViews();
        // The adapter is created here, before applyTheme, because applyTheme calls
        // adapter.setThemeMode and would hit a null adapter if the two calls were swapped.
        setupRecyclerView();
        applyTheme();
        setupInteractions();
        updateWindowChrome();
        loadCategories();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.tvCategoriesRootLayout);
        titleView = findViewById(R.id.tvCategoriesTitle);
        subtitleView = findViewById(R.id.tvCategoriesSubtitle);
        emptyView = findViewById(R.id.tvCategoriesEmptyView);
        loadingOverlay = findViewById(R.id.tvCategoriesLoadingOverlay);
        recyclerView = findViewById(R.id.tvCategoriesRecyclerView);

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
        adapter = new TvCategoryAdapter(R.layout.item_tv_category_grid, this);
        adapter.setThemeMode(darkMode);
        // The column count comes from the current screen width in dp.
        recyclerView.setLayoutManager(new GridLayoutManager(this, resolveSpanCount()));
        recyclerView.setAdapter(adapter);
        // The adapter runs its own entrance animation inside bind, so no item animator is set.
        recyclerView.setItemAnimator(null);
    }

    /**
     * Picks 5 columns at 1300dp and wider, 4 from 960dp, and 3 otherwise; for example, a
     * 1280dp-wide screen gets 4 columns and a 720dp one gets 3.
     */
    private int resolveSpanCount() {
        int widthDp = getResources().getConfiguration().screenWidthDp;
        if (widthDp >= 1300) return 5;
        if (widthDp >= 960) return 4;
        return 3;
    }

    private void setupInteractions() {
        navHomeAction.setOnClickListener(v -> {
            Intent intent = new Intent(this, TvHomeActivity.class);
            // These flags reuse a home screen already in the back stack, clearing anything above
            // it instead of stacking a new one, and finish() then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        navMatchesAction.setOnClickListener(v -> startActivity(new Intent(this, MatchesActivity.class)));
        // This screen is the Channels entry (applyTheme marks it active), so clicking it does
        // nothing.
        navChannelsAction.setOnClickListener(v -> { });
        navFavoritesAction.setOnClickListener(v -> startActivity(new Intent(this, FavoritesActivity.class)));
        navSettingsAction.setOnClickListener(v -> startActivity(new Intent(this, TvSettingsActivity.class)));

        // Each navigation action grows by 2% and lifts while it holds D-pad focus.
        attachFocusMotion(navHomeAction, 1.02f);
        attachFocusMotion(navMatchesAction, 1.02f);
        attachFocusMotion(navChannelsAction, 1.02f);
        attachFocusMotion(navFavoritesAction, 1.02f);
        attachFocusMotion(navSettingsAction, 1.02f);
    }

    /**
     * Shows the loading overlay, fetches on the worker thread, then switches to the UI thread for
     * every view change.
     */
    private void loadCategories() {
        loadingOverlay.setVisibility(View.VISIBLE);

        executorService.execute(() -> {
            List<HomeItem> fetchedCategories = new ArrayList<>();
            String errorMessage = null;
            try {
                // Only IOException and JSONException are caught here; the message of either one
                // becomes the empty-state text.
                fetchedCategories.addAll(HomeApiUtils.fetchHomeResponse(this).allCategories);
            } catch (IOException | JSONException e) {
                errorMessage = e.getMessage();
            }

            String finalErrorMessage = errorMessage;
            runOnUiThread(() -> {
                loadingOverlay.setVisibility(View.GONE);
                // An empty list covers both a failed fetch and a successful one with no
                // categories; a non-blank error message is shown, otherwise the generic
                // no-sections string.
                if (fetchedCategories.isEmpty()) {
                    // Passing false resets the adapter's animation token, so nothing animates.
                    adapter.submitList(new ArrayList<>(), false);
                    emptyView.setText(finalErrorMessage == null || finalErrorMessage.trim().isEmpty()
                            ? getString(R.string.no_main_sections)
                            : finalErrorMessage);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                // Passing true stamps a fresh animation token, so the cards play their staggered
                // entrance.
                adapter.submitList(fetchedCategories, true);
                emptyView.setVisibility(View.GONE);
                // This is posted so it runs after the grid has laid out its new children, which
                // may not exist yet at this point; focusing the first card gives the D-pad a
                // starting point.
                recyclerView.post(() -> {
                    if (recyclerView.getChildCount() > 0) {
                        recyclerView.getChildAt(0).requestFocus();
                    }
                });
            });
        });
    }

    /**
     * Reapplies every theme-dependent colour and background, so it can run again, as onResume does
     * when the stored flag changes.
     */
    private void applyTheme() {
        rootLayout.setBackgroundResource(darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);

        int titleColor = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int bodyColor = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);

        titleView.setTextColor(titleColor);
        subtitleView.setTextColor(bodyColor);
        emptyView.setTextColor(bodyColor);

        applyNavState(navHomeAction, navHomeIcon, navHomeLabel, false);
        applyNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
        // Only the Channels entry is drawn as active.
        applyNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, true);
        applyNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, false);
        applyNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, false);

        // Passes the mode to the adapter, which rebinds every card.
        adapter.setThemeMode(darkMode);
    }

    private void applyNavState(View action, ImageView icon, TextView label, boolean active) {
        // The bottom-bar background is set on each of the five calls per applyTheme, and each call
        // gives the same result.
        View nav = findViewById(R.id.tvBottomNav);
        if (nav != null) {
            nav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
        }
        action.setBackgroundResource(active
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));

        // The active entry uses white in dark mode, and inactive entries use the secondary text
        // colour; the icon tint and the label share one colour.
        int activeColor = darkMode ? android.R.color.white : R.color.light_text_primary;
        int inactiveColor = darkMode ? R.color.text_secondary : R.color.light_text_secondary;
        int color = ContextCompat.getColor(this, active ? activeColor : inactiveColor);
        icon.setImageTintList(ColorStateList.valueOf(color));
        label.setTextColor(color);
    }

    private void updateWindowChrome() {
        // Content is laid out inside the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) return;
        // A light bar appearance gives dark icons, so it is turned on only in light mode.
        controller.setAppearanceLightStatusBars(!darkMode);
        controller.setAppearanceLightNavigationBars(!darkMode);
    }

    private boolean readStoredDarkMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to true, so dark mode applies until a false value is stored.
        return prefs.getBoolean(PREF_DARK_MODE, true);
    }

    private void attachFocusMotion(View view, float focusedScale) {
        // On focus gain the view scales to focusedScale, lifts 3px and raises 14px in elevation
        // over 170ms; on focus loss it returns to rest over 220ms.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? focusedScale : 1f)
                    .scaleY(hasFocus ? focusedScale : 1f)
                    .translationY(hasFocus ? -3f : 0f)
                    .translationZ(hasFocus ? 14f : 0f)
                    .setDuration(hasFocus ? 170L : 220L)
                    .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                    .start();
        });
    }

    @Override
    public void onCategoryClicked(HomeItem item) {
        Intent intent = new Intent(this, CategoryActivity.class);
        // The category screen receives the item's key and title under these extra names.
        intent.putExtra("extra_category_key", item.getItemKey());
        intent.putExtra("extra_category_title", item.getTitle());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a theme change stored while this screen was not in the foreground; the views
        // are restyled only when the value differs.
        boolean storedDarkMode = readStoredDarkMode();
        if (storedDarkMode != darkMode) {
            darkMode = storedDarkMode;
            applyTheme();
            updateWindowChrome();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a category load still running on the worker thread.
        executorService.shutdownNow();
    }
}
