/*
 * Shows a TV settings screen with three tiles (Wi-Fi, appearance, app pages) and a five-item
 * bottom navigation bar, all recoloured by a dark/light flag kept in shared preferences. onCreate
 * reads that flag, binds the views, loads the remote config, paints the theme and wires the click
 * and focus handlers. onResume repeats the config read and the repaint, so values changed while
 * another screen was on top show up on return. The appearance tile flips the flag, saves it and
 * runs a fade that repaints midway. applyTheme maps darkMode and appConfig onto the views, and
 * updateWindowChrome does the same for the system bars.
 */
package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class TvSettingsActivity extends AppCompatActivity {

    /**
     * TvWebViewActivity declares the same preference file and key and reads the flag from them, so
     * renaming either one here splits the saved theme between the two screens.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    /**
     * True means the dark theme; it matches the default that readStoredDarkMode returns when
     * nothing has been saved yet.
     */
    private boolean darkMode = true;

    private View rootLayout;
    private TextView titleView;
    private TextView subtitleView;
    private View wifiTile;
    private View appearanceTile;
    private View pagesTile;
    private ImageView wifiIcon;
    private ImageView appearanceIcon;
    private ImageView pagesIcon;
    private TextView wifiTitle;
    private TextView appearanceTitle;
    private TextView pagesTitle;
    private TextView wifiSubtitle;
    private TextView appearanceSubtitle;
    private TextView pagesSubtitle;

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
     * Starts as AppConfig.EMPTY and is reset to EMPTY whenever the store returns null, so
     * resolvePagesSubtitle can call its getters without a null check on the config itself.
     */
    private AppConfig appConfig = AppConfig.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view is bound, so the first applyTheme call already paints the saved
        // mode.
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_tv_settings);

        // bindViews must run first because applyTheme and setupInteractions dereference every
        // field it fills. refreshRemoteConfig comes before applyTheme because the pages subtitle
        // is chosen from appConfig.
        bindViews();
        refreshRemoteConfig();
        applyTheme();
        setupInteractions();
        updateWindowChrome();
    }

    /**
     * Each lookup assumes activity_tv_settings contains that id; a missing id leaves the field
     * null, and the first setter called on it later throws.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.tvSettingsRootLayout);
        titleView = findViewById(R.id.tvSettingsTitle);
        subtitleView = findViewById(R.id.tvSettingsSubtitle);

        wifiTile = findViewById(R.id.tvSettingsWifiTile);
        appearanceTile = findViewById(R.id.tvSettingsAppearanceTile);
        pagesTile = findViewById(R.id.tvSettingsPagesTile);

        wifiIcon = findViewById(R.id.tvSettingsWifiIcon);
        appearanceIcon = findViewById(R.id.tvSettingsAppearanceIcon);
        pagesIcon = findViewById(R.id.tvSettingsPagesIcon);

        wifiTitle = findViewById(R.id.tvSettingsWifiTitle);
        appearanceTitle = findViewById(R.id.tvSettingsAppearanceTitle);
        pagesTitle = findViewById(R.id.tvSettingsPagesTitle);

        wifiSubtitle = findViewById(R.id.tvSettingsWifiSubtitle);
        appearanceSubtitle = findViewById(R.id.tvSettingsAppearanceSubtitle);
        pagesSubtitle = findViewById(R.id.tvSettingsPagesSubtitle);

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

    private void refreshRemoteConfig() {
        // A null result from the store is replaced with AppConfig.EMPTY, which keeps every later
        // getter call on appConfig valid.
        appConfig = AppSettingsStore.read(this);
        if (appConfig == null) {
            appConfig = AppConfig.EMPTY;
        }
    }

    private void setupInteractions() {
        // Wi-Fi goes through openSystemScreen, so a missing system activity becomes a toast rather
        // than an exception; the pages tile opens TvAppInfoActivity.
        wifiTile.setOnClickListener(view -> openSystemScreen(Settings.ACTION_WIFI_SETTINGS));
        appearanceTile.setOnClickListener(view -> toggleAppearanceMode());
        pagesTile.setOnClickListener(view -> startActivity(new Intent(this, TvAppInfoActivity.class)));

        // CLEAR_TOP together with SINGLE_TOP brings an existing TvHomeActivity in the task to the
        // front and drops the activities above it; finish() then also closes this screen in case
        // Home was not below it.
        navHomeAction.setOnClickListener(view -> {
            Intent intent = new Intent(this, TvHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        navMatchesAction.setOnClickListener(view -> startActivity(new Intent(this, MatchesActivity.class)));
        navChannelsAction.setOnClickListener(view -> startActivity(new Intent(this, TvCategoriesActivity.class)));
        navFavoritesAction.setOnClickListener(view -> startActivity(new Intent(this, FavoritesActivity.class)));
        // Settings is the screen already shown and its handler is empty; the tab still receives
        // the focus animation below.
        navSettingsAction.setOnClickListener(view -> {
        });

        // Every tile and nav button grows by 3% when it gains focus, which is the visible cue for
        // a user moving through the screen with a D-pad.
        attachFocusMotion(wifiTile, 1.03f);
        attachFocusMotion(appearanceTile, 1.03f);
        attachFocusMotion(pagesTile, 1.03f);
        attachFocusMotion(navHomeAction, 1.03f);
        attachFocusMotion(navMatchesAction, 1.03f);
        attachFocusMotion(navChannelsAction, 1.03f);
        attachFocusMotion(navFavoritesAction, 1.03f);
        attachFocusMotion(navSettingsAction, 1.03f);
    }

    private void toggleAppearanceMode() {
        // The flag is flipped in memory and persisted with apply(), which updates the in-memory
        // preferences at once and writes to disk asynchronously, so the repaint does not wait on
        // storage.
        darkMode = !darkMode;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DARK_MODE, darkMode)
                .apply();
        animateThemeTransition();
    }

    private void applyTheme() {
        rootLayout.setBackgroundResource(darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);

        int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryText = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);
        int iconColor = ContextCompat.getColor(this, darkMode ? android.R.color.white : R.color.light_text_primary);

        titleView.setText(R.string.tv_settings_title);
        titleView.setTextColor(primaryText);
        subtitleView.setTextColor(secondaryText);
        subtitleView.setText(R.string.tv_settings_subtitle);
        // Each subtitle is held to a single line ending in an ellipsis, so long text is cut off
        // instead of wrapping.
        wifiSubtitle.setMaxLines(1);
        wifiSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        appearanceSubtitle.setMaxLines(1);
        appearanceSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        pagesSubtitle.setMaxLines(1);
        pagesSubtitle.setEllipsize(TextUtils.TruncateAt.END);

        // The index picks the tile's background from the arrays in tintTile: 0 is blue, 1 is
        // magenta and 2 is featured.
        tintTile(wifiTile, wifiIcon, wifiTitle, wifiSubtitle, 0, primaryText, secondaryText, iconColor);
        tintTile(appearanceTile, appearanceIcon, appearanceTitle, appearanceSubtitle, 1, primaryText, secondaryText, iconColor);
        tintTile(pagesTile, pagesIcon, pagesTitle, pagesSubtitle, 2, primaryText, secondaryText, iconColor);

        wifiTitle.setText(R.string.tv_settings_wifi_title);
        wifiSubtitle.setText(R.string.tv_settings_wifi_subtitle);
        appearanceTitle.setText(R.string.tv_settings_appearance_title);
        // Among the tiles, only the appearance subtitle and icon change content with the mode;
        // they reflect the mode now active, a moon when dark and a sun when light.
        appearanceSubtitle.setText(darkMode
                ? R.string.tv_settings_appearance_subtitle_dark
                : R.string.tv_settings_appearance_subtitle_light);
        pagesTitle.setText(R.string.tv_settings_pages_title);
        pagesSubtitle.setText(resolvePagesSubtitle());

        appearanceIcon.setImageResource(darkMode ? R.drawable.ic_theme_moon_24 : R.drawable.ic_theme_sun_24);

        // Exactly one item, Settings, is passed as selected, which gives it the highlighted button
        // background and the stronger icon colour.
        applyNavState(navHomeAction, navHomeIcon, navHomeLabel, false);
        applyNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
        applyNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, false);
        applyNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, false);
        applyNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, true);
    }

    /**
     * Returns the populated string if at least one of the ten config fields is non-empty. For
     * example, a config with only a Telegram value still counts as populated. Only emptiness is
     * tested, not whether a value is usable.
     */
    private String resolvePagesSubtitle() {
        boolean hasAnyContent = !appConfig.getPrivacy().isEmpty()
                || !appConfig.getTerms().isEmpty()
                || !appConfig.getDmca().isEmpty()
                || !appConfig.getFacebook().isEmpty()
                || !appConfig.getTelegram().isEmpty()
                || !appConfig.getInstagram().isEmpty()
                || !appConfig.getYoutube().isEmpty()
                || !appConfig.getWhatsapp().isEmpty()
                || !appConfig.getTiktok().isEmpty()
                || !appConfig.getNews().isEmpty();
        return getString(hasAnyContent
                ? R.string.tv_settings_pages_subtitle_populated
                : R.string.tv_settings_pages_subtitle_empty);
    }

    /**
     * Valid indices are 0 to 2; any other value would throw ArrayIndexOutOfBoundsException. The
     * three callers pass 0, 1 and 2.
     */
    private void tintTile(View tile,
                          ImageView icon,
                          TextView title,
                          TextView subtitle,
                          int index,
                          int primaryText,
                          int secondaryText,
                          int iconColor) {
        int[] darkBackgrounds = {
                R.drawable.bg_card_surface_blue,
                R.drawable.bg_card_surface_magenta,
                R.drawable.bg_card_surface_featured
        };
        int[] lightBackgrounds = {
                R.drawable.bg_card_surface_blue_light,
                R.drawable.bg_card_surface_magenta_light,
                R.drawable.bg_card_surface_featured_light
        };
        tile.setBackgroundResource(darkMode ? darkBackgrounds[index] : lightBackgrounds[index]);
        icon.setImageTintList(ColorStateList.valueOf(iconColor));
        title.setTextColor(primaryText);
        subtitle.setTextColor(secondaryText);
    }

    private void applyNavState(View view,
                               ImageView icon,
                               TextView label,
                               boolean selected) {
        // The shared bottom-nav container is repainted on every call. The null check lets a layout
        // without tvBottomNav skip this step.
        View navContainer = findViewById(R.id.tvBottomNav);
        if (navContainer != null) {
            navContainer.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);
        }
        view.setBackgroundResource(selected
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        // The icon and the label share one colour. When selected it is white (dark) or light
        // primary text (light); otherwise it is the secondary text colour of the current mode.
        int iconColor = ContextCompat.getColor(this,
                selected
                        ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                        : (darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        icon.setImageTintList(ColorStateList.valueOf(iconColor));
        label.setTextColor(iconColor);
    }

    private void attachFocusMotion(View view, float focusedScale) {
        // Setting this listener replaces any earlier focus listener on the view. Gaining focus
        // scales to focusedScale, lifts the view 2 px and raises it 10 px in Z over 170 ms. Losing
        // focus restores scale 1, offset 0 and Z 0 over 220 ms. Both directions use the same
        // ease-out curve.
        view.setOnFocusChangeListener((focusedView, hasFocus) -> focusedView.animate()
                .scaleX(hasFocus ? focusedScale : 1f)
                .scaleY(hasFocus ? focusedScale : 1f)
                .translationY(hasFocus ? -2f : 0f)
                .translationZ(hasFocus ? 10f : 0f)
                .setDuration(hasFocus ? 170L : 220L)
                .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                .start());
    }

    private void animateThemeTransition() {
        // Cancelling first means a quick second toggle stops the running dim. withEndAction only
        // runs when an animation ends normally, so the cancelled pass never repaints, and the new
        // pass repaints once using the latest darkMode.
        rootLayout.animate().cancel();
        // The root dims to 78% opacity and shrinks to 99.2% over 150 ms. The theme is swapped
        // while the root is dimmed, then it returns to full opacity and scale over 220 ms.
        rootLayout.animate()
                .alpha(0.78f)
                .scaleX(0.992f)
                .scaleY(0.992f)
                .setDuration(150L)
                .withEndAction(() -> {
                    applyTheme();
                    updateWindowChrome();
                    rootLayout.animate()
                            .alpha(1f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(220L)
                            .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                            .start();
                })
                .start();
    }

    private void openSystemScreen(String action) {
        Intent intent = new Intent(action);
        try {
            // startActivity throws ActivityNotFoundException when no installed activity handles
            // the action; in that case a short toast is shown and this screen stays open.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.tv_settings_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateWindowChrome() {
        // Keeps content inside the system bars. With the light theme it asks for light-appearance
        // bars, meaning dark bar icons, so they stay visible on the light background.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(!darkMode);
            controller.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private boolean readStoredDarkMode() {
        // Defaults to true, so a first start with no saved value opens in dark mode.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the config and the saved mode every time the screen comes to the front, so a
        // value changed under the same preference key or in AppSettingsStore while another
        // activity was on top is painted. On the first start this repeats the work onCreate has
        // just done.
        refreshRemoteConfig();
        boolean storedMode = readStoredDarkMode();
        if (storedMode != darkMode) {
            darkMode = storedMode;
        }
        applyTheme();
        updateWindowChrome();
    }
}
