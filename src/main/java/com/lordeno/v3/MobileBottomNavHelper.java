/*
 * Styles and wires the phone bottom bar of the calling activity. It returns early when the TV
 * check is true or the layout has no bottomNav view. bind picks dark or light drawables, looks up
 * four tab groups, lets applyState highlight the one matching the Section, then attaches click
 * listeners that go through openSection. Nothing is kept between calls, and the views must already
 * be inflated for the lookups to succeed.
 */
package com.lordeno.v3;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

final class MobileBottomNavHelper {

    /**
     * NONE matches no tab, so all four tabs are drawn inactive.
     */
    enum Section {
        NONE,
        HOME,
        MATCHES,
        FAVORITES,
        SETTINGS
    }

    private MobileBottomNavHelper() {
    }

    static void bind(AppCompatActivity activity, boolean darkMode, Section section) {
        if (TvExperience.shouldUseTvUi(activity)) {
            return;
        }

        View bottomNav = activity.findViewById(R.id.bottomNav);
        if (bottomNav == null) {
            return;
        }

        bottomNav.setBackgroundResource(darkMode ? R.drawable.bg_bottom_nav : R.drawable.bg_bottom_nav_light);

        View homeAction = activity.findViewById(R.id.homeNavAction);
        View matchesAction = activity.findViewById(R.id.matchesNavAction);
        View favoritesAction = activity.findViewById(R.id.favoritesNavAction);
        View settingsAction = activity.findViewById(R.id.settingsNavAction);
        ImageView homeIcon = activity.findViewById(R.id.homeNavIcon);
        ImageView matchesIcon = activity.findViewById(R.id.matchesNavIcon);
        ImageView favoritesIcon = activity.findViewById(R.id.favoritesNavIcon);
        ImageView settingsIcon = activity.findViewById(R.id.settingsNavIcon);
        TextView homeLabel = activity.findViewById(R.id.homeNavLabel);
        TextView matchesLabel = activity.findViewById(R.id.matchesNavLabel);
        TextView favoritesLabel = activity.findViewById(R.id.favoritesNavLabel);
        TextView settingsLabel = activity.findViewById(R.id.settingsNavLabel);

        // At most one flag is true; e.g. MATCHES gives false, true, false, false.
        applyState(activity, darkMode, homeAction, homeIcon, homeLabel, section == Section.HOME);
        applyState(activity, darkMode, matchesAction, matchesIcon, matchesLabel, section == Section.MATCHES);
        applyState(activity, darkMode, favoritesAction, favoritesIcon, favoritesLabel, section == Section.FAVORITES);
        applyState(activity, darkMode, settingsAction, settingsIcon, settingsLabel, section == Section.SETTINGS);

        // Calling bind again replaces these listeners rather than adding more.
        homeAction.setOnClickListener(v -> openSection(activity, MainActivity.class));
        matchesAction.setOnClickListener(v -> openSection(activity, MatchesActivity.class));
        favoritesAction.setOnClickListener(v -> openSection(activity, FavoritesActivity.class));
        settingsAction.setOnClickListener(v -> openSection(activity, SettingsActivity.class));
    }

    /**
     * Active tabs get the primary button background and a white or light primary color; inactive
     * ones get the secondary background and secondary color. The icon tint and the label share
     * that one color.
     */
    private static void applyState(
            AppCompatActivity activity,
            boolean darkMode,
            View action,
            ImageView icon,
            TextView label,
            boolean active
    ) {
        // A tab lacking any of its three views is skipped entirely.
        if (action == null || icon == null || label == null) {
            return;
        }

        action.setBackgroundResource(active
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        int color = active
                ? ContextCompat.getColor(activity, darkMode ? android.R.color.white : R.color.light_text_primary)
                : ContextCompat.getColor(activity, darkMode ? R.color.text_secondary : R.color.light_text_secondary);
        icon.setImageTintList(ColorStateList.valueOf(color));
        label.setTextColor(color);
    }

    private static void openSection(AppCompatActivity activity, Class<?> targetClass) {
        // This is an exact class match, so tapping the current screen's tab does nothing.
        if (activity.getClass() == targetClass) {
            return;
        }

        Intent intent = new Intent(activity, targetClass);
        // Reuses an existing target instance in the back stack and clears the activities above it
        // instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Finishing the caller keeps the previous tab's screen from staying behind the new one.
        activity.finish();
    }
}
