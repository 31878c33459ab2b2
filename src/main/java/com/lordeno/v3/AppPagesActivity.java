/*
 * Shows a settings screen that lists the stored link and contact values as tappable cards.
 * onCreate reads the dark-mode preference before it inflates the layout, themes the screen and
 * builds the cards, because both applyTheme and addCard choose drawables and colours from
 * darkMode. A card is created only for a non-empty value. Tapping a card opens an email composer
 * or a view intent, and an empty-state view appears when no card was added.
 */
package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class AppPagesActivity extends AppCompatActivity {

    /**
     * The dark-mode preference is only read here. When it has never been stored, the screen
     * defaults to dark.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    private boolean darkMode = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_app_pages);

        findViewById(R.id.appPagesBackButton).setOnClickListener(view -> finish());
        applyTheme();
        buildCards();
    }

    private void applyTheme() {
        findViewById(R.id.appPagesRootLayout).setBackgroundResource(
                darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light
        );

        final int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        final int secondaryText = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);

        ((TextView) findViewById(R.id.appPagesTitle)).setTextColor(primaryText);
        ((TextView) findViewById(R.id.appPagesSubtitle)).setTextColor(secondaryText);
        MobileBottomNavHelper.bind(this, darkMode, MobileBottomNavHelper.Section.SETTINGS);

        // With decorFitsSystemWindows set to true, the content stays clear of the system bar
        // areas. Light bar icons are requested only in light mode, so the icons contrast with the
        // background. The null check covers the case where no insets controller is returned.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(!darkMode);
            insetsController.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    /**
     * Reads the stored config on every call. removeAllViews comes first so that a rebuild does not
     * duplicate cards. The card order is fixed by the calls below. With AppConfig.EMPTY, every
     * value is "", no card is added, and the empty view is shown.
     */
    private void buildCards() {
        final AppConfig appConfig = AppSettingsStore.read(this);
        final LinearLayout container = findViewById(R.id.appPagesContainer);
        container.removeAllViews();

        addCard(container, getString(R.string.page_link_news), appConfig.getNewsUrl());
        addCard(container, getString(R.string.page_link_privacy), appConfig.getPrivacy());
        addCard(container, getString(R.string.page_link_terms), appConfig.getTerms());
        addCard(container, getString(R.string.page_link_dmca), appConfig.getDmca());
        addCard(container, getString(R.string.page_link_telegram), appConfig.getTelegram());
        addCard(container, getString(R.string.page_link_facebook), appConfig.getFacebook());
        addCard(container, getString(R.string.page_link_instagram), appConfig.getInstagram());
        addCard(container, getString(R.string.page_link_youtube), appConfig.getYoutube());
        addCard(container, getString(R.string.page_link_whatsapp), appConfig.getWhatsapp());
        addCard(container, getString(R.string.page_link_tiktok), appConfig.getTiktok());
        addCard(container, getString(R.string.page_link_email), appConfig.getEmail());

        findViewById(R.id.appPagesEmptyView).setVisibility(container.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Skips empty values. AppConfig has already trimmed them, so a value that was only whitespace
     * is also skipped. Each card is made clickable and focusable, with a focus foreground
     * drawable, so it can be reached and activated without touch.
     */
    private void addCard(final LinearLayout container, final String title, final String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(darkMode ? R.drawable.bg_card_surface_blue : R.drawable.bg_card_surface_blue_light);
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = dp(12);
        card.setLayoutParams(layoutParams);
        card.setClickable(true);
        card.setFocusable(true);
        card.setForeground(ContextCompat.getDrawable(this, R.drawable.fg_focus_card));

        final TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextAppearance(R.style.TextAppearance_CastX_SectionPrimary);
        titleView.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary));
        final TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextAppearance(R.style.TextAppearance_CastX_SectionSecondary);
        valueView.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        valueView.setPadding(0, dp(8), 0, 0);
        card.addView(titleView);
        card.addView(valueView);
        card.setOnClickListener(view -> openValue(value));
        container.addView(card);
    }

    private void openValue(final String value) {
        try {
            if (value.contains("@") && !value.startsWith("http")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            }
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding. For example, 18 dp
     * at density 2.75 is 49.5, which rounds to 50 pixels.
     */
    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }
}
