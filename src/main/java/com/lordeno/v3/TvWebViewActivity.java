/*
 * Shows a single web page, given by a URL and a title in the launching intent, inside a themed
 * screen with back and refresh buttons. onCreate checks the URL before binding anything, then
 * themes the views, wires the buttons, configures the WebView and loads the page. A WebViewClient
 * hides the loading overlay once a page finishes, and onDestroy tears the WebView down. The
 * dark/light flag comes from the same preferences that TvSettingsActivity writes and is read only
 * at creation.
 */
package com.lordeno.v3;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class TvWebViewActivity extends AppCompatActivity {

    /**
     * These must match the file and key that TvSettingsActivity writes; otherwise getBoolean finds
     * nothing and this screen falls back to dark mode.
     */
    private static final String PREFS_NAME = "castx_ui_prefs";
    private static final String PREF_DARK_MODE = "pref_dark_mode";

    private boolean darkMode = true;
    private String targetUrl = "";

    private View rootLayout;
    private View backAction;
    private View refreshAction;
    private ImageView backIcon;
    private ImageView refreshIcon;
    private TextView titleView;
    private WebView webView;
    private View loadingOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        darkMode = readStoredDarkMode();
        setContentView(R.layout.activity_tv_web_view);

        // Both extras come from the caller under these literal keys; a missing or empty title
        // falls back to a built-in label below.
        targetUrl = getIntent().getStringExtra("extra_page_url");
        String title = getIntent().getStringExtra("extra_page_title");
        // A null or empty URL shows a toast and finishes before bindViews runs, so webView stays
        // null; onDestroy checks for exactly that case.
        if (TextUtils.isEmpty(targetUrl)) {
            Toast.makeText(this, "لا يوجد رابط صالح لعرضه", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        bindViews();
        titleView.setText(TextUtils.isEmpty(title) ? "صفحة التطبيق" : title);
        applyTheme();
        bindActions();
        // configureWebView must run before loadUrl, so that the first load already has JavaScript
        // enabled and the client that hides the overlay.
        configureWebView();
        updateWindowChrome();
        webView.loadUrl(targetUrl);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.tvWebRootLayout);
        backAction = findViewById(R.id.tvWebBackAction);
        refreshAction = findViewById(R.id.tvWebRefreshAction);
        backIcon = findViewById(R.id.tvWebBackIcon);
        refreshIcon = findViewById(R.id.tvWebRefreshIcon);
        titleView = findViewById(R.id.tvWebTitle);
        webView = findViewById(R.id.tvWebView);
        loadingOverlay = findViewById(R.id.tvWebLoadingOverlay);
    }

    private void bindActions() {
        backAction.setOnClickListener(view -> finish());
        // Reload fetches the current page again in place, and onPageFinished fires again when it
        // completes.
        refreshAction.setOnClickListener(view -> webView.reload());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for pages that need them. The wide viewport
        // together with overview mode scales a page to fit the screen width, and the zoom controls
        // stay off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A transparent WebView lets the themed root background show through pages that set no
        // background of their own.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading overlay as soon as a page has finished loading.
                loadingOverlay.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView itself follow links and redirects, so
                // navigation stays inside this screen instead of leaving for another app.
                return false;
            }
        });
    }

    private void applyTheme() {
        rootLayout.setBackgroundResource(darkMode ? R.drawable.bg_home_screen : R.drawable.bg_home_screen_light);
        int primaryIconColor = ContextCompat.getColor(this, darkMode ? android.R.color.white : R.color.light_text_primary);
        int primaryText = ContextCompat.getColor(this, darkMode ? R.color.text_primary : R.color.light_text_primary);
        backAction.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        refreshAction.setBackgroundResource(darkMode ? R.drawable.bg_theme_toggle_button : R.drawable.bg_theme_toggle_button_light);
        // The back arrow switches between two drawables, while the refresh icon is recoloured with
        // a tint.
        backIcon.setImageResource(darkMode ? R.drawable.ic_back_white : R.drawable.ic_back_black);
        refreshIcon.setImageTintList(ColorStateList.valueOf(primaryIconColor));
        titleView.setTextColor(primaryText);
    }

    private boolean readStoredDarkMode() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREF_DARK_MODE, true);
    }

    private void updateWindowChrome() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(!darkMode);
            controller.setAppearanceLightNavigationBars(!darkMode);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Stops any load in progress and destroys the WebView before super.onDestroy(). The
            // null check covers the early finish in onCreate, where views were never bound.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
