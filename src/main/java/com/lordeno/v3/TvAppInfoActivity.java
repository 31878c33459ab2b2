/*
 * TV screen that shows the remote app configuration: an optional notice card, an optional news
 * card and one focusable card for each non-empty link. A message appears when none of these exist.
 * onCreate binds views, loads the config and fonts, then themes, builds content and wires clicks
 * in that order. onResume repeats config loading, theming and content building, so changes made on
 * other screens show up on return. Link cards open web addresses in TvWebViewActivity, values
 * containing @ in a mail app, and anything else as a toast. The theme comes from the same
 * preference that SettingsActivity writes.
 */
package com.lordeno.v3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class TvAppInfoActivity extends AppCompatActivity {

    /**
     * Extra keys under which openValue passes the card title and address to TvWebViewActivity.
     */
    public static final String EXTRA_PAGE_TITLE = "extra_page_title";
    public static final String EXTRA_PAGE_URL = "extra_page_url";

    /**
     * Same preference file and key that SettingsActivity writes when its theme card is toggled.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    private View rootLayout;
    private View backButton;
    private ImageView backIcon;
    private TextView titleView;
    private TextView subtitleView;
    private View dialogCard;
    private TextView dialogTitleView;
    private TextView dialogMessageView;
    private View newsCard;
    private TextView newsTextView;
    private LinearLayout linksContainer;
    private TextView emptyView;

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

    private boolean darkMode = true;
    /**
     * Starts as AppConfig.EMPTY, and refreshConfig never leaves it null, so buildContent calls its
     * getters without null checks.
     */
    private AppConfig appConfig = AppConfig.EMPTY;
    private Typeface arabicTypeface;
    private Typeface englishTypeface;
    /**
     * Counts the cards added during one buildContent pass, so background colors rotate over
     * visible cards only; it is reset at the start of each pass.
     */
    private int linkPaletteIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_tv_app_info);
        // Fonts are loaded before buildContent because applyTypeface reads them; if a font is
        // null, the view keeps the typeface the layout gave it.
        arabicTypeface = ResourcesCompat.getFont(this, R.font.ar_font3_semibold);
        englishTypeface = ResourcesCompat.getFont(this, R.font.cairo_black);
        // bindViews must run first because every later step dereferences the fields it fills.
        bindViews();
        refreshConfig();
        applyTheme();
        buildContent();
        setupInteractions();
        updateWindowChrome();
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.tvInfoRootLayout);
        backButton = findViewById(R.id.tvInfoBackAction);
        backIcon = findViewById(R.id.tvInfoBackIcon);
        titleView = findViewById(R.id.tvInfoTitle);
        subtitleView = findViewById(R.id.tvInfoSubtitle);
        dialogCard = findViewById(R.id.tvInfoDialogCard);
        dialogTitleView = findViewById(R.id.tvInfoDialogTitle);
        dialogMessageView = findViewById(R.id.tvInfoDialogMessage);
        newsCard = findViewById(R.id.tvInfoNewsCard);
        newsTextView = findViewById(R.id.tvInfoNewsText);
        linksContainer = findViewById(R.id.tvInfoLinksContainer);
        emptyView = findViewById(R.id.tvInfoEmptyView);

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

    /**
     * A null result from the store is replaced by the empty config, which hides the notice, news
     * and link cards.
     */
    private void refreshConfig() {
        appConfig = AppSettingsStore.read(this);
        if (appConfig == null) {
            appConfig = AppConfig.EMPTY;
        }
    }

    private void setupInteractions() {
        backButton.setOnClickListener(v -> finish());

        // CLEAR_TOP removes any activities above an existing TvHomeActivity, and SINGLE_TOP hands
        // the intent to that instance instead of creating a new one; this screen then closes.
        navHomeAction.setOnClickListener(v -> {
            Intent intent = new Intent(this, TvHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        navMatchesAction.setOnClickListener(v -> startActivity(new Intent(this, MatchesActivity.class)));
        navChannelsAction.setOnClickListener(v -> startActivity(new Intent(this, TvCategoriesActivity.class)));
        navFavoritesAction.setOnClickListener(v -> startActivity(new Intent(this, FavoritesActivity.class)));
        // The settings tab is the active one on this screen, so pressing it just closes the screen
        // and returns to whatever started it.
        navSettingsAction.setOnClickListener(v -> finish());

        // The back button gets a slightly larger focus zoom than the nav buttons: 3.5% versus 2%.
        attachFocusMotion(backButton, 1.035f);
        attachFocusMotion(navHomeAction, 1.02f);
        attachFocusMotion(navMatchesAction, 1.02f);
        attachFocusMotion(navChannelsAction, 1.02f);
        attachFocusMotion(navFavoritesAction, 1.02f);
        attachFocusMotion(navSettingsAction, 1.02f);
    }

    /**
     * Styles only views that exist in the layout. Cards built by addLinkCard take their colors
     * when they are created, which is why onResume rebuilds content after theming.
     */
    private void applyTheme() {
        rootLayout.setBackgroundResource(darkMode
                ? R.drawable.bg_home_screen
                : R.drawable.bg_home_screen_light);

        int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        int secondaryText = ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary);

        backButton.setBackgroundResource(darkMode
                ? R.drawable.bg_theme_toggle_button
                : R.drawable.bg_theme_toggle_button_light);
        backIcon.setImageResource(darkMode
                ? R.drawable.ic_back_white
                : R.drawable.ic_back_black);

        titleView.setText(R.string.tv_app_pages_title);
        subtitleView.setText(R.string.tv_app_pages_subtitle);
        titleView.setTextColor(primaryText);
        subtitleView.setTextColor(secondaryText);
        emptyView.setTextColor(secondaryText);

        dialogCard.setBackgroundResource(darkMode
                ? R.drawable.bg_card_surface_magenta
                : R.drawable.bg_card_surface_magenta_light);
        dialogTitleView.setTextColor(primaryText);
        dialogMessageView.setTextColor(secondaryText);

        newsCard.setBackgroundResource(darkMode
                ? R.drawable.bg_card_surface_cyan
                : R.drawable.bg_card_surface_cyan_light);
        newsTextView.setTextColor(primaryText);

        // Settings is the only active tab; the other four use the secondary style.
        applyNavState(navHomeAction, navHomeIcon, navHomeLabel, false);
        applyNavState(navMatchesAction, navMatchesIcon, navMatchesLabel, false);
        applyNavState(navChannelsAction, navChannelsIcon, navChannelsLabel, false);
        applyNavState(navFavoritesAction, navFavoritesIcon, navFavoritesLabel, false);
        applyNavState(navSettingsAction, navSettingsIcon, navSettingsLabel, true);
    }

    private void buildContent() {
        // The notice card appears when either the title or the message is set, and the missing
        // half falls back to a default string. Example: a title with an empty message shows that
        // title above the default notice message.
        boolean hasDialog = !TextUtils.isEmpty(appConfig.getDialogTitle()) || !TextUtils.isEmpty(appConfig.getDialogMessage());
        dialogCard.setVisibility(hasDialog ? View.VISIBLE : View.GONE);
        dialogTitleView.setText(TextUtils.isEmpty(appConfig.getDialogTitle())
                ? getString(R.string.tv_info_default_notice_title)
                : appConfig.getDialogTitle());
        dialogMessageView.setText(TextUtils.isEmpty(appConfig.getDialogMessage())
                ? getString(R.string.tv_info_default_notice_message)
                : appConfig.getDialogMessage());
        // The typeface is chosen from the text actually shown, including the default strings.
        applyTypeface(dialogTitleView, dialogTitleView.getText().toString());
        applyTypeface(dialogMessageView, dialogMessageView.getText().toString());

        boolean hasNews = !TextUtils.isEmpty(appConfig.getNews());
        newsCard.setVisibility(hasNews ? View.VISIBLE : View.GONE);
        newsTextView.setText(appConfig.getNews());
        applyTypeface(newsTextView, appConfig.getNews());

        // Clearing the children and the palette index makes each rebuild start from scratch, so
        // repeated onResume calls never duplicate cards, and colors always start from the first
        // slot.
        linksContainer.removeAllViews();
        linkPaletteIndex = 0;
        // Cards are added in this fixed order; empty values are skipped inside addLinkCard.
        addLinkCard(getString(R.string.page_link_news), appConfig.getNewsUrl());
        addLinkCard(getString(R.string.page_link_privacy), appConfig.getPrivacy());
        addLinkCard(getString(R.string.page_link_terms), appConfig.getTerms());
        addLinkCard(getString(R.string.page_link_dmca), appConfig.getDmca());
        addLinkCard(getString(R.string.page_link_telegram), appConfig.getTelegram());
        addLinkCard(getString(R.string.page_link_facebook), appConfig.getFacebook());
        addLinkCard(getString(R.string.page_link_instagram), appConfig.getInstagram());
        addLinkCard(getString(R.string.page_link_youtube), appConfig.getYoutube());
        addLinkCard(getString(R.string.page_link_whatsapp), appConfig.getWhatsapp());
        addLinkCard(getString(R.string.page_link_tiktok), appConfig.getTiktok());
        addLinkCard(getString(R.string.page_link_email), appConfig.getEmail());

        emptyView.setText(R.string.tv_info_empty);
        // The empty message shows only when the notice, the news and all links are absent.
        boolean hasAnyLink = linksContainer.getChildCount() > 0;
        emptyView.setVisibility(!hasDialog && !hasNews && !hasAnyLink ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one focusable card with the title above the value, which is limited to three lines
     * and ellipsized at the end. Clicking the card hands both strings to openValue.
     */
    private void addLinkCard(String title, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setForeground(ContextCompat.getDrawable(this, R.drawable.fg_focus_card));
        // Post-increment: the first card added uses palette slot 0, the next slot 1, and so on.
        card.setBackgroundResource(resolveLinkBackground(linkPaletteIndex++));
        card.setPadding(dp(18), dp(15), dp(18), dp(15));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(10);
        card.setLayoutParams(cardParams);

        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextAppearance(R.style.TextAppearance_CastX_SectionPrimary);
        titleText.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary));
        applyTypeface(titleText, title);

        TextView valueText = new TextView(this);
        valueText.setText(value);
        valueText.setTextAppearance(R.style.TextAppearance_CastX_SectionSecondary);
        valueText.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        valueText.setMaxLines(3);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(8);
        valueText.setLayoutParams(valueParams);
        applyTypeface(valueText, value);

        card.addView(titleText);
        card.addView(valueText);
        card.setOnClickListener(v -> openValue(title, value));
        attachFocusMotion(card, 1.015f);
        linksContainer.addView(card);
    }

    /**
     * Picks one of four card surfaces for the current theme, wrapping by modulo. Example: the
     * fifth card (index 4) gets slot 4 % 4 = 0, the blue surface again.
     */
    private int resolveLinkBackground(int index) {
        int[] darkBackgrounds = new int[]{
                R.drawable.bg_card_surface_blue,
                R.drawable.bg_card_surface_cyan,
                R.drawable.bg_card_surface_magenta,
                R.drawable.bg_card_surface_featured
        };
        int[] lightBackgrounds = new int[]{
                R.drawable.bg_card_surface_blue_light,
                R.drawable.bg_card_surface_cyan_light,
                R.drawable.bg_card_surface_magenta_light,
                R.drawable.bg_card_surface_featured_light
        };
        return darkMode ? darkBackgrounds[index % darkBackgrounds.length]
                : lightBackgrounds[index % lightBackgrounds.length];
    }

    private void openValue(String title, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            Intent intent = new Intent(this, TvWebViewActivity.class);
            intent.putExtra(EXTRA_PAGE_TITLE, title);
            intent.putExtra(EXTRA_PAGE_URL, value);
            startActivity(intent);
            return;
        }
        if (value.contains("@")) {
            // If no app handles the mailto intent, the address is shown in a toast instead.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, value, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * findViewById returns null when the layout has no bottom nav with this id, and the background
     * step is then skipped. This step runs on each of the five calls with the same result.
     */
    private void applyNavState(View action, ImageView icon, TextView label, boolean active) {
        View bottomNav = findViewById(R.id.tvBottomNav);
        if (bottomNav != null) {
            bottomNav.setBackgroundResource(darkMode
                    ? R.drawable.bg_bottom_nav
                    : R.drawable.bg_bottom_nav_light);
        }
        action.setBackgroundResource(active
                ? (darkMode ? R.drawable.bg_home_nav_button : R.drawable.bg_home_nav_button_light)
                : (darkMode ? R.drawable.bg_secondary_nav_button : R.drawable.bg_secondary_nav_button_light));
        // The active tab is white in dark mode and uses the primary light text color otherwise.
        // Inactive tabs use the theme's secondary text color. The icon and the label get the same
        // color.
        int color = ContextCompat.getColor(this,
                active
                        ? (darkMode ? android.R.color.white : R.color.light_text_primary)
                        : (darkMode ? R.color.text_secondary : R.color.light_text_secondary));
        icon.setImageTintList(ColorStateList.valueOf(color));
        label.setTextColor(color);
    }

    /**
     * Replaces any existing focus listener on the target. On focus the view grows by the given
     * scale, rises 4 pixels and gains 12 pixels of elevation over 170 ms. On focus loss it returns
     * to rest over 220 ms, using the same ease-out curve.
     */
    private void attachFocusMotion(View target, float scale) {
        target.setOnFocusChangeListener((view, hasFocus) -> view.animate()
                .scaleX(hasFocus ? scale : 1f)
                .scaleY(hasFocus ? scale : 1f)
                .translationY(hasFocus ? -4f : 0f)
                .translationZ(hasFocus ? 12f : 0f)
                .setDuration(hasFocus ? 170 : 220)
                .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                .start());
    }

    /**
     * A light bar appearance draws dark icons, so it is used only in light mode.
     */
    private void updateWindowChrome() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(!darkMode);
            insetsController.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    /**
     * Uses the Arabic font by default. The English font is used only when the text has at least
     * one Latin letter and no character in the Arabic block U+0600 to U+06FF. Because '.' does not
     * match line breaks, a value containing a newline fails the Latin test and keeps the Arabic
     * font, as does null.
     */
    private void applyTypeface(TextView view, String value) {
        Typeface typeface = arabicTypeface;
        if (value != null && value.matches(".*[A-Za-z].*") && !value.matches(".*[\\u0600-\\u06FF].*")
                && englishTypeface != null) {
            typeface = englishTypeface;
        }
        if (typeface != null) {
            view.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 1.5, dp(15) is 22.5, which rounds
     * to 23.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A theme that was never stored counts as dark.
     */
    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    /**
     * Also runs right after onCreate, so the first display builds content twice. Later calls pick
     * up config or theme changes made while another screen was on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshConfig();
        boolean storedDarkMode = readStoredDarkMode();
        if (storedDarkMode != darkMode) {
            darkMode = storedDarkMode;
        }
        applyTheme();
        buildContent();
        updateWindowChrome();
    }
}
