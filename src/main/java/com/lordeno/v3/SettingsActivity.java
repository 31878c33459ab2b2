/*
 * Settings screen that links to the system Wi‑Fi settings and to an app pages screen, and on the
 * TV UI lets the user switch between dark and light themes. The dark-mode flag is read from shared
 * preferences when the screen is created. The theme card flips it and writes it back. applyTheme
 * then pushes it into every view, the bottom navigation and the system bar icons.
 * TvAppInfoActivity reads the same preference key, so a choice made here also reaches that screen.
 */
package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference file and key shared with TvAppInfoActivity; both screens must use the same values
     * to agree on the theme.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    private ImageView themeIcon;
    private TextView themeSubtitle;
    private boolean darkMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before applyTheme runs at the end of onCreate; a value that was never stored means
        // dark mode.
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_settings);

        themeIcon = findViewById(R.id.settingsThemeIcon);
        themeSubtitle = findViewById(R.id.settingsThemeSubtitle);

        // Outside the TV UI the theme card is hidden, so the toggle can only be reached on TV,
        // although applyTheme still tints its texts.
        if (!DeviceModeStore.shouldUseTvUi(this)) {
            findViewById(R.id.settingsThemeCard).setVisibility(View.GONE);
        }

        findViewById(R.id.settingsBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.settingsWifiCard).setOnClickListener(v -> openSystemScreen(Settings.ACTION_WIFI_SETTINGS));
        findViewById(R.id.settingsThemeCard).setOnClickListener(v -> toggleTheme());
        findViewById(R.id.settingsPagesCard).setOnClickListener(v -> startActivity(new Intent(this, AppPagesActivity.class)));

        applyTheme();
    }

    /**
     * Flips the flag and stores it with apply, an asynchronous write, then restyles the current
     * views at once instead of recreating the activity.
     */
    private void toggleTheme() {
        darkMode = !darkMode;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DARK_MODE, darkMode)
                .apply();
        applyTheme();
    }

    /**
     * Derives every color and drawable from darkMode alone, so it can run again after each toggle.
     * Dark selects the dark background and the moon icon; light selects the light drawables and
     * the sun icon.
     */
    private void applyTheme() {
        findViewById(R.id.settingsRootLayout).setBackgroundResource(
                darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);

        int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryText = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);

        ((TextView) findViewById(R.id.settingsTitle)).setTextColor(primaryText);
        ((TextView) findViewById(R.id.settingsSubtitle)).setTextColor(secondaryText);

        themeIcon.setImageResource(darkMode ? R.drawable.ic_theme_moon_24 : R.drawable.ic_theme_sun_24);
        themeIcon.setImageTintList(ColorStateList.valueOf(primaryText));
        themeSubtitle.setText(darkMode ? R.string.settings_theme_subtitle_dark : R.string.settings_theme_subtitle_light);
        themeSubtitle.setTextColor(secondaryText);

        tintCardText(R.id.settingsWifiTitle, R.id.settingsWifiSubtitle, primaryText, secondaryText);
        tintCardText(R.id.settingsThemeTitle, R.id.settingsThemeSubtitle, primaryText, secondaryText);
        tintCardText(R.id.settingsPagesTitle, R.id.settingsPagesSubtitle, primaryText, secondaryText);

        MobileBottomNavHelper.bind(this, darkMode, MobileBottomNavHelper.Section.SETTINGS);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            // A light bar appearance draws dark icons, so it is switched on only in light mode.
            insetsController.setAppearanceLightStatusBars(!darkMode);
            insetsController.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    private void tintCardText(int titleId, int subtitleId, int titleColor, int subtitleColor) {
        ((TextView) findViewById(titleId)).setTextColor(titleColor);
        ((TextView) findViewById(subtitleId)).setTextColor(subtitleColor);
    }

    /**
     * Fires an implicit intent for a system settings action. If no activity handles it, the
     * ActivityNotFoundException is caught and a short toast is shown instead.
     */
    private void openSystemScreen(String action) {
        Intent intent = new Intent(action);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.settings_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }
}
