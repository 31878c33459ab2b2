/*
 * Runs full-screen playback of one stream with a Media3 player and lets the user move between
 * channels, servers and media tracks with a D-pad or by touch. onCreate reads the intent extras
 * into the channel and server lists, finds the views, and binds their click, key, focus and touch
 * handlers. onStart builds the player through startPlayback, and onStop tears it down through
 * releasePlayer, so every return to the foreground gets a fresh player. The panelShowing and
 * dialogShowing flags are shared by the selection panel, the track dialog, the key and touch
 * dispatchers and the auto-hide scheduling. Delayed UI work is posted on mainHandler. Server
 * resolution, logo downloads and the sendHeartbeat task run one at a time on a single-thread
 * executor.
 */
package com.lordeno.v300;

import B.M_2;
import B.e0_2;
import B.m0_2;
import B.n_2;
import B.q_2;
import B.r_2;
import B.s0_2;
import B.x0_2;

import app.task.ActionRunnable;

import C.g_2;

import E1.v0_2;

import app.ui.PlayerActionRunnable;
import app.ui.PlayerClickListener;
import app.ui.PlayerDialogClickListener;
import app.ui.PlayerKeyListener;
import app.ui.PlayerSelectRunnable;
import app.ui.TrackSelectClickListener;
import app.ui.TrackApplyClickListener;
import app.ui.ChannelSelectTask;
import app.ui.FocusTextColorListener;
import app.ui.PlayerEventListener;
import app.ui.TrackListBuilder;
import app.ui.ChannelInfo;
import app.ui.ActionItem;
import app.ui.ServerInfo;
import app.ui.TrackOption;
import app.ui.ActivityFocusListener;
import ui.FocusHighlightCompat;
import app.ui.BackgroundTask;
import app.ui.ActivityTouchListener;
import app.ui.TrackOptionComparator;
import app.ui.FocusAnimationListener;
import app.ui.DismissHandler;

import P.i0_2;

import app.notify.OverlayManager;

import S.j_2;
import S.k_2;
import S.p_2;

import X.t_2;

import a2.d_2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import anim.EndActionRunnable;
import clearkey.KeyPair;
import control.ControllerVisibilityHandler;
import media.MediaSources;
import app.security.SecurityGuard;
import util.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import drm.DrmUtil;

import u.C_2;
import u.S_2;
import u.Y_2;
import u.Z_2;
import u.a0;
import u.f_2;
import u.s_2;
import u.u_2;
import u.v_2;
import u.w_2;
import u.x_2;
import u.z_2;

import w.c_2;

import x.A_2;
import x.B_2;
import x.e_2;

public class PlayerActivity extends Activity {
    public static final int DEFAULT_STATE;
    /**
     * Used both as the PlayerView controller timeout and as the delay for hideControlsTask, so the
     * two hide paths stay in step.
     */
    private static final int AUTO_HIDE_DELAY_MS = 4000;
    /**
     * Delay before panelHideTask runs after the last key or touch seen while the selection panel
     * is open.
     */
    private static final int OVERLAY_AUTO_HIDE_DELAY_MS = 5000;

    // Track-type values used for the channel and server lists.
    public static final int LIST_CHANNELS = -101;
    /**
     * Both values are negative, so they can never equal the non-negative track-type numbers such
     * as 2 and 3 that buildTrackItems also receives.
     */
    public static final int LIST_SERVERS = -102;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Every delayed UI task in this class is posted here, and onDestroy clears them all at once
     * with removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleHideControls and removed again whenever the panel or the track dialog
     * opens, so it never fires while either is showing.
     */
    public final PlayerActionRunnable hideControlsTask = new PlayerActionRunnable(this, 11);
    /**
     * Posted only by scheduleOverlayHide and cancelled by hidePanel and showTrackDialog.
     */
    public final PlayerActionRunnable panelHideTask = new PlayerActionRunnable(this, 12);
    /**
     * With a single thread, tasks run one at a time in the order they are submitted. After
     * shutdownNow in onDestroy, a further execute call is rejected by the executor.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null whenever no playback is set up. startPlayback returns early while it is set, and
     * releasePlayer clears it last.
     */
    public M_2 player;
    public PlayerView playerView;

    /**
     * Read with retryCount by sendHeartbeat, which does nothing while this is blank. releasePlayer
     * resets both values.
     */
    public String pendingUrl = "";
    /**
     * While true, resolveServer ignores every further request, so only one resolution is ever in
     * flight.
     */
    public boolean resolvingServer;
    /**
     * When true, onUserLeaveHint skips exitPip and the player is kept.
     */
    public boolean finishing;
    /**
     * Passed to the player when startPlayback builds it. releasePlayer stores player.D() here
     * before releasing, so the next start picks up that value.
     */
    public boolean playWhenReady = true;
    /**
     * Set on an ACTION_DOWN outside the known controls and consumed on the matching ACTION_UP,
     * which then toggles the controls.
     */
    public boolean tapPending;
    /**
     * Snapshot of controlsVisible taken at ACTION_DOWN, so the toggle on ACTION_UP is decided from
     * the state the user saw when the finger went down.
     */
    public boolean wasControlsVisible;
    /**
     * Set to true by showControls and to false by hideControlsNow.
     */
    public boolean controlsVisible = true;
    /**
     * sendHeartbeat returns at once when this is zero or less.
     */
    public int maxRetry = 20;
    public int retryCount;

    /**
     * Never sent to the player directly. applyVolume raises it to at least 0.02 unless muted is
     * set.
     */
    public float volume = 1.0f;
    public boolean muted;

    /**
     * Replaced in readIntentExtras by the trimmed "title" extra, and kept when that extra is
     * blank.
     */
    public String defaultTitle = "Cast X Plus";
    /**
     * Shown as the title whenever it is non-blank. It comes from the "subtitle" extra, a chosen
     * channel's name, or a chosen server's name.
     */
    public String subtitleText = "";

    public View infoPanel;
    public TextView titleView;
    public TextView subtitleView;
    public View menuPanel;
    public View hintView;
    public TextView statusView;
    public TextView bufferView;
    public TextView errorView;
    public TextView toastView;
    public FrameLayout selectionOverlay;
    public TextView panelTitle;
    public LinearLayout optionList;
    public TextView closeButton;
    /**
     * True while the selection panel or the track dialog is up. It stops controller auto-hide and
     * changes how keys and touches are routed.
     */
    public boolean panelShowing;
    public Dialog trackDialog;
    /**
     * Set only by showTrackDialog. While it is true, Back dismisses the dialog and neither timer
     * is scheduled.
     */
    public boolean dialogShowing;

    public View muteButton;
    public View channelsButton;
    public View serversButton;
    public View tracksButton;
    public View webCasterButton;
    public View castButton;
    public View resizeButton;
    public View pipButton;
    public ImageView muteIcon;
    public ImageView resizeIcon;

    /**
     * Servers offered in the server list. applyChannel replaces the contents with the chosen
     * channel's servers.
     */
    public final ArrayList<ServerInfo> servers = new ArrayList<>();
    /**
     * Filled only from the "channels_json" extra in readIntentExtras.
     */
    public final ArrayList<ChannelInfo> channels = new ArrayList<>();

    /**
     * Left non-null by readIntentExtras, which builds a server from the plain stream extras when
     * no listed id matches.
     */
    public ServerInfo currentServer;
    public ChannelInfo currentChannel;

    public p_2 trackSelector;

    /**
     * Removed in releasePlayer, so a pending run never outlives the player it was posted for.
     */
    public final ActionRunnable releaseTask = new ActionRunnable(7, this);

    /**
     * Cleared by selectServer, switchServer and releasePlayer.
     */
    public boolean serverSwitching;
    public int attemptCount;

    /**
     * One-shot flag: the next showToast call clears it and shows nothing.
     */
    public boolean suppressToast;
    /**
     * Result of buildDataSource for the server now playing. switchServer refuses to run while it
     * is null.
     */
    public d_2 source;

    public final void updateMuteIcon() {
        if (muteIcon == null) {
            return;
        }

        // The icon and description follow muted; the tint turns red while the mute button or its
        // icon holds focus.
        muteIcon.setImageResource(muted ? 2131099853 : 2131099852);
        // && binds tighter than ||, so focus on the icon alone turns the tint red even when
        // muteButton is null.
        boolean selected = muteButton != null && muteButton.hasFocus() || muteIcon.hasFocus();
        muteIcon.setColorFilter(selected ? Color.rgb(255, 72, 86) : Color.WHITE);
        muteIcon.setContentDescription(getString(muted ? 2131624034 : 2131624029));
    }

    public final void applyVolume() {
        M_2 player = this.player;
        if (player != null) {
            // Unmuted playback never goes below 0.02. For example, volume 0 with muted false gives
            // 0.02, and muted true gives 0 whatever the volume.
            float effectiveVolume = muted ? 0 : Math.max(0.02f, volume);
            player.c0();
            // The value is passed through x.F_2.i with bounds 0 and 1, so a volume of 1.5 goes no
            // higher than the top bound.
            float clamped = x.F_2.i(effectiveVolume, 0.0f, 1.0f);
            // Only a changed volume is sent to the playback thread and the listeners.
            if (player.c0 != clamped) {
                player.c0 = clamped;
                player.l.o.a(32, clamped).b();
                B.w_2 volumeEvent = new B.w_2(clamped);
                player.m.e(22, volumeEvent);
            }
        }
        // Runs even without a player, so the icon follows muted while nothing is playing.
        updateMuteIcon();
    }

    public final void showToast(String message) {
        // The suppressed message is dropped, not queued.
        if (suppressToast) {
            suppressToast = false;
            return;
        }

        if (toastView == null) {
            // Without the in-layout toast view, the message is handed to UiUtils instead.
            UiUtils.runOnMainThread(this, message);
            return;
        }

        // Cancelling the earlier hide first gives a second toast its full 2300 ms instead of
        // vanishing with the first one.
        mainHandler.removeCallbacks(toastHideTask);
        toastView.setText(message);
        toastView.setVisibility(View.VISIBLE);
        toastView.setAlpha(0);
        toastView.animate().cancel();
        toastView.animate().alpha(1).setDuration(150).start();
        mainHandler.postDelayed(toastHideTask, 2300);
    }

    /**
     * Instance field initializers run during construction, so this is set before any method can
     * call showToast, even though it is declared after it.
     */
    public final PlayerActionRunnable toastHideTask = new PlayerActionRunnable(this, 13);

    public final void applyFonts(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The existing style is kept, and only the bold bit chooses between the two font
            // resources.
            int style = textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle();
            boolean bold = (style & Typeface.BOLD) == Typeface.BOLD;
            textView.setTypeface(UiUtils.loadFont(this, bold ? 2131165184 : 2131165185, bold), style);
        }

        // Recurses through every descendant. onCreate calls this on the decor view, so every
        // TextView in the layout gets the fonts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFonts(group.getChildAt(i));
            }
        }
    }

    public static void disableFocusHighlight(View view) {
        // The helper is only called on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FocusHighlightCompat.disableFocusHighlight(view);
        }
    }

    /**
     * Views that are not ImageViews are left untouched.
     */
    public static void resetTint(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(Color.WHITE);
            view.setAlpha(1.0f);
        }
    }

    /**
     * Recursive: selection and activation are set on every descendant, and each ImageView among
     * them turns red at full alpha when selected, or white at 0.96 alpha when not.
     */
    public static void applySelectedState(View view, boolean selected) {
        if (view == null) {
            return;
        }
        view.setSelected(selected);
        view.setActivated(selected);
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(selected ? Color.rgb(255, 72, 86) : Color.WHITE);
            view.setAlpha(selected ? 1.0f : 0.96f);
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            applySelectedState(group.getChildAt(i), selected);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.hideSystemBars(this);
        setContentView(2131361792);

        // The extras are read before any view work, so currentServer and the titles are ready for
        // updateTitle at the end of onCreate.
        readIntentExtras();

        playerView = findViewById(2131230877);
        infoPanel = findViewById(2131230859);
        titleView = findViewById(2131230857);
        subtitleView = findViewById(2131230858);
        menuPanel = findViewById(2131230854);
        hintView = findViewById(2131230853);
        statusView = findViewById(2131230856);
        bufferView = findViewById(2131230855);
        errorView = findViewById(2131230852);
        toastView = findViewById(2131230860);

        // The menu panel starts hidden, transparent and unfocusable, so D-pad focus cannot land on
        // it.
        if (menuPanel != null) {
            menuPanel.setClickable(false);
            menuPanel.setFocusable(false);
            menuPanel.setVisibility(View.GONE);
            menuPanel.setAlpha(0);
        }

        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        muteButton = findViewById(2131230869);
        channelsButton = findViewById(2131230863);
        serversButton = findViewById(2131230874);
        tracksButton = findViewById(2131230875);
        webCasterButton = findViewById(2131230878);
        castButton = findViewById(2131230865);
        resizeButton = findViewById(2131230867);
        pipButton = findViewById(2131230871);
        muteIcon = findViewById(2131230870);
        resizeIcon = findViewById(2131230868);

        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (bufferView != null) {
            bufferView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        // Runs after the mute button and icon are found, because both are read for the tint.
        updateMuteIcon();
        applyFonts(getWindow().getDecorView());

        // The controller is not hidden on touch because dispatchTouchEvent does its own tap
        // toggling. Its timeout matches the activity's own hide timer.
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerShowTimeoutMs(AUTO_HIDE_DELAY_MS);
        playerView.setControllerAnimationEnabled(false);
        playerView.setShowBuffering(0);
        playerView.setResizeMode(0);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setControllerVisibilityListener(new ControllerVisibilityHandler(this));

        View backButton = findViewById(2131230720);
        View rewindButton = findViewById(2131230873);
        View playButton = findViewById(2131230804);
        View pauseButton = findViewById(2131230803);
        View forwardButton = findViewById(2131230866);

        // The back button and errorView are bound to the same action code, 20.
        bindClickWithFocus(backButton, new PlayerActionRunnable(this, 20));
        bindClickWithFocus(castButton, new PlayerActionRunnable(this, 3));
        bindClickWithFocus(webCasterButton, new PlayerActionRunnable(this, 4));
        bindClickWithFocus(muteButton, new PlayerActionRunnable(this, 5));
        bindClickWithFocus(tracksButton, new PlayerActionRunnable(this, 6));
        bindClickWithFocus(channelsButton, new PlayerActionRunnable(this, 7));
        bindClickWithFocus(serversButton, new PlayerActionRunnable(this, 8));
        bindClickWithFocus(resizeButton, new PlayerActionRunnable(this, 9));
        bindClickWithFocus(pipButton, new PlayerActionRunnable(this, 10));
        bindClickWithFocus(errorView, new PlayerActionRunnable(this, 20));

        bindTransportButton(rewindButton, new PlayerActionRunnable(this, 21));
        bindTransportButton(playButton, new PlayerActionRunnable(this, 0));
        bindTransportButton(pauseButton, new PlayerActionRunnable(this, 1));
        bindTransportButton(forwardButton, new PlayerActionRunnable(this, 2));

        if (errorView != null) {
            // setOnClickListener replaces the click listener set by bindClickWithFocus above. The
            // key and focus listeners from that call stay.
            errorView.setOnClickListener(new PlayerClickListener(this, 0));
        }

        // Runs after every button has been found, because the links use their ids.
        linkFocusChain();
        updateTitle();
        // The info panel starts hidden and is hidden again by every showControls.
        hideInfoPanel();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Does nothing if a player already exists.
        startPlayback();
    }

    @Override
    public final void onResume() {
        super.onResume();
        UiUtils.hideSystemBars(this);
        OverlayManager.attach(this);
    }

    @Override
    public final void onPause() {
        // The overlay is detached before super.onPause, in the reverse order of onResume.
        OverlayManager.detach(this);
        super.onPause();
    }

    @Override
    public final void onStop() {
        // The player is released on every stop and rebuilt in onStart. playWhenReady carries the
        // play state across.
        releasePlayer();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // exitPip also calls releasePlayer, which returns early if onStop has already released the
        // player.
        exitPip();
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the running task and drops queued ones, such as pending logo
        // downloads.
        executor.shutdownNow();

        if (trackDialog != null) {
            trackDialog.dismiss();
            trackDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, or readIntentExtras would parse the old extras.
        setIntent(intent);
        readIntentExtras();
        updateTitle();
        // Releasing makes player null, which lets startPlayback build a fresh player for the new
        // source.
        releasePlayer();
        startPlayback();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            UiUtils.hideSystemBars(this);
        }
    }

    public final void startPlayback() {
        // Guards against building a second player while one exists.
        if (player != null) {
            return;
        }

        // A server with a positive id and no URL is resolved first. Runnable 14 runs afterwards
        // and playback is not started here.
        if (currentServer != null && isUnresolvedServer(currentServer)) {
            resolveServer(currentServer, new PlayerActionRunnable(this, 14));
            return;
        }

        String url = currentServer == null
                ? getIntent().getStringExtra("stream_url")
                : currentServer.streamUrl;

        // A blank URL shows a message and closes the activity.
        if (url == null || url.trim().isEmpty()) {
            UiUtils.runOnMainThread(this, "\u0631\u0627\u0628\u0637 \u0627\u0644\u0628\u062b \u063a\u064a\u0631 \u0645\u062a\u0648\u0641\u0631");
            finish();
            return;
        }

        // Clears any status, buffer or error view left from earlier playback.
        hideOverlays();

        source = buildDataSource(currentServer);

        trackSelector = new p_2(this);
        k_2 selectionParams = trackSelector.k();
        j_2 paramsBuilder = new j_2(selectionParams);
        // The two flags are set on a builder copied from the selector's current parameters, so the
        // other parameters are kept.
        paramsBuilder.C = true;
        paramsBuilder.x = true;
        trackSelector.q(new k_2(paramsBuilder));

        r_2 builder = new r_2(this);
        // Each assignment is preceded by K1.b_2.x(!builder.y), and y is set only after the last
        // one, so new settings must go before that line.
        K1.b_2.x(!builder.y);
        builder.e = new n_2(0, trackSelector);
        K1.b_2.x(!builder.y);
        builder.n = 10000L;
        K1.b_2.x(!builder.y);
        builder.o = 10000L;
        K1.b_2.x(!builder.y);
        builder.y = true;

        player = new M_2(builder);
        // The listener is attached before the view gets the player and before the source is set.
        player.m.a(new PlayerEventListener(0, this));

        playerView.setPlayer(player);

        // Scheme and license come from the same place as the URL: the current server, or the
        // intent when there is no server.
        String drmScheme = currentServer == null ? getIntent().getStringExtra("drm_scheme") : currentServer.drmScheme;
        String drmLicenseUrl = currentServer == null ? getIntent().getStringExtra("drm_license_url") : currentServer.drmLicenseUrl;

        // The trimmed URL is used both for the media item and as the separate URL argument.
        player.R(MediaSources.create(
                this,
                source,
                buildMediaItem(url.trim(), drmScheme, drmLicenseUrl),
                url.trim(),
                drmLicenseUrl
        ));
        player.T(playWhenReady);
        player.k(5, 0L);
        // Pushes the current volume and mute state into the new player.
        applyVolume();
        player.N();
        showControls();
        updateTransportButtons();
        // Runnable 15 is posted to the view's queue, so it runs after the calls above have
        // returned.
        playerView.post(new PlayerActionRunnable(this, 15));
    }

    public static z_2 buildMediaItem(
            String url,
            String drmScheme,
            String drmLicenseUrl
    ) {
        t_2 clippingBuilder = new t_2();
        u.t_2 drmBuilder = new u.t_2();
        List streamKeys = Collections.emptyList();
        v0_2 subtitleConfigurations = v0_2.l;
        F.t_2 liveBuilder = new F.t_2();
        x_2 requestMetadata = x_2.a;
        Uri uri = Uri.parse(url);
        String licenseUrl = "";

        // Without a scheme, a license value that holds key pairs means ClearKey.
        String scheme = drmScheme == null ? "" : drmScheme.trim();
        if (scheme.isEmpty()) {
            KeyPair[] keys = DrmUtil.parseKeyPairs(drmLicenseUrl);
            scheme = (keys.length == 0 ? null : keys[0]) != null ? "clearkey" : "";
        }
        String normalized = scheme.trim();
        if (normalized.isEmpty()) {
            KeyPair[] keys = DrmUtil.parseKeyPairs(drmLicenseUrl);
            normalized = (keys.length == 0 ? null : keys[0]) != null ? "clearkey" : "";
        }
        // Matching ignores case and spaces: " WV " becomes "wv" and selects the first UUID. A
        // value such as "fairplay" matches nothing, so uuid stays null.
        normalized = normalized.toLowerCase(Locale.US).trim();

        UUID uuid;
        if ("widevine".equals(normalized) || "wv".equals(normalized)) {
            uuid = f_2.d;
        }
        else if ("playready".equals(normalized) || "pr".equals(normalized)) {
            uuid = f_2.e;
        }
        else if ("clearkey".equals(normalized) || "clear_key".equals(normalized) || "ck".equals(normalized)) {
            uuid = f_2.c;
        }
        else {
            uuid = null;
        }

        if (drmLicenseUrl != null) {
            licenseUrl = drmLicenseUrl.trim();
        }

        u_2 drmConfiguration;
        // DRM is configured only when the scheme is known and the license value is non-blank. A
        // scheme without a license plays with no DRM config.
        if (uuid != null && !licenseUrl.isEmpty()) {
            // ClearKey keys given inline are passed as a data URI holding the JSON license.
            if (f_2.c.equals(uuid) && !DrmUtil.isUrl(licenseUrl)) {
                String json = DrmUtil.buildClearKeyJson(licenseUrl);
                if (!json.isEmpty()) {
                    licenseUrl = "data:application/json;base64," + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                }
            }
            u.t_2 configBuilder = new u.t_2();
            configBuilder.a = uuid;
            configBuilder.b = Uri.parse(licenseUrl);
            configBuilder.d = true;
            configBuilder.f = true;
            drmConfiguration = new u_2(configBuilder);
        }
        else {
            drmConfiguration = null;
        }

        if (drmConfiguration != null) {
            drmBuilder = drmConfiguration.a();
        }
        // Holds for both paths: the default builder has neither field set, and the built one has
        // field a set as the scheme UUID.
        K1.b_2.x(drmBuilder.b == null || drmBuilder.a != null);
        w_2 localConfiguration = uri != null
                ? new w_2(uri, null, drmBuilder.a != null ? new u_2(drmBuilder) : null, streamKeys, subtitleConfigurations, -9223372036854775807L)
                : null;
        // The media id is empty, and the clipping, live and metadata parts all use default
        // builders.
        return new z_2("", new s_2(clippingBuilder), localConfiguration, new v_2(liveBuilder), C_2.B_3, requestMetadata);
    }

    public static void addIfVisible(ArrayList<View> views, View view) {
        // Hidden or GONE buttons are left out, so the focus chain skips them.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            views.add(view);
        }
    }

    public static void setFocusLinks(View view, View upView, View downView) {
        // A missing neighbour links the view to itself, so focus stays put in that direction
        // instead of searching.
        view.setNextFocusUpId(upView == null ? view.getId() : upView.getId());
        view.setNextFocusDownId(downView == null ? view.getId() : downView.getId());
    }

    public final void linkFocusChain() {
        View backButton = findViewById(2131230720);
        View rewindButton = findViewById(2131230873);
        View playButton = findVisibleControl();
        View forwardButton = findViewById(2131230866);
        // The back button's down link goes to the cast button, or to the resize button when cast
        // is missing.
        View bottomRowTarget = castButton == null ? resizeButton : castButton;

        if (backButton != null && bottomRowTarget != null) {
            backButton.setNextFocusDownId(bottomRowTarget.getId());
            // The back button links to itself on three sides, so only Down leaves it.
            backButton.setNextFocusUpId(backButton.getId());
            backButton.setNextFocusLeftId(backButton.getId());
            backButton.setNextFocusRightId(backButton.getId());
        }

        if (rewindButton != null) {
            rewindButton.setNextFocusRightId(playButton == null ? rewindButton.getId() : playButton.getId());
            rewindButton.setNextFocusLeftId(rewindButton.getId());
            setFocusLinks(rewindButton, backButton, bottomRowTarget);
        }

        if (playButton != null) {
            playButton.setNextFocusLeftId(rewindButton == null ? playButton.getId() : rewindButton.getId());
            playButton.setNextFocusRightId(forwardButton == null ? playButton.getId() : forwardButton.getId());
            setFocusLinks(playButton, backButton, bottomRowTarget);
        }

        if (forwardButton != null) {
            forwardButton.setNextFocusLeftId(playButton == null ? forwardButton.getId() : playButton.getId());
            forwardButton.setNextFocusRightId(forwardButton.getId());
            setFocusLinks(forwardButton, backButton, bottomRowTarget);
        }

        // Only visible buttons are chained, in this fixed order. For visible cast, mute and pip:
        // cast's left is itself and its right is mute, mute sits between them, and pip's right is
        // itself.
        ArrayList<View> bottomRow = new ArrayList<>();
        addIfVisible(bottomRow, castButton);
        addIfVisible(bottomRow, webCasterButton);
        addIfVisible(bottomRow, muteButton);
        addIfVisible(bottomRow, tracksButton);
        addIfVisible(bottomRow, channelsButton);
        addIfVisible(bottomRow, serversButton);
        addIfVisible(bottomRow, resizeButton);
        addIfVisible(bottomRow, pipButton);

        for (int i = 0; i < bottomRow.size(); i++) {
            View button = bottomRow.get(i);
            View left = i == 0 ? button : bottomRow.get(i - 1);
            View right = i == bottomRow.size() - 1 ? button : bottomRow.get(i + 1);
            button.setNextFocusLeftId(left.getId());
            button.setNextFocusRightId(right.getId());
            // Up from any bottom button goes to whichever of play or pause findVisibleControl
            // returns, and Down stays in place.
            button.setNextFocusUpId(playButton == null ? button.getId() : playButton.getId());
            button.setNextFocusDownId(button.getId());
        }
    }

    public final void updateTransportButtons() {
        View playButton = findViewById(2131230804);
        View pauseButton = findViewById(2131230803);
        if (playButton == null || pauseButton == null) {
            return;
        }

        // Pause is shown only when player.D() is true and E() is neither 4 nor 1. For example, E()
        // equal to 4 shows Play even while D() is true.
        boolean playing = player != null
                && player.D()
                && player.E() != 4
                && player.E() != 1;

        resetTint(playButton);
        resetTint(pauseButton);
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        // Re-linked because swapping play and pause changes which one findVisibleControl returns.
        linkFocusChain();
    }

    public final void togglePlayback(boolean pause) {
        if (player == null) {
            return;
        }

        if (pause) {
            player.T(false);
            player.T(false);
        }
        else {
            // When E() returns 1, N() is called before T(true), the same call startPlayback makes
            // after setting the source.
            if (player.E() == 1) {
                player.N();
            }

            player.T(true);
            player.T(true);
        }

        updateTransportButtons();
    }

    public final void releasePlayer() {
        // These resets happen even when no player exists, so a later sendHeartbeat sees no URL.
        mainHandler.removeCallbacks(releaseTask);
        pendingUrl = "";
        retryCount = 0;

        M_2 player = this.player;
        if (player == null) {
            return;
        }

        player.x();
        // Read before the view is detached and the player released, so the next startPlayback
        // reuses this value.
        playWhenReady = player.D();
        playerView.setPlayer(null);

        StringBuilder releaseMessage = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
                .append(" [AndroidXMedia3/1.10.0] [").append(x.F_2.a).append("] [");
        HashSet registered = u.A_2.a;
        String registeredModules;
        synchronized (u.A_2.class) {
            registeredModules = u.A_2.b;
        }
        x.a_2.l("ExoPlayerImpl", releaseMessage.append(registeredModules).append("]").toString());
        player.c0();
        player.x_3.e();
        player.y.c(false);
        player.z.c(false);

        H0.h_2 deviceIdHolder = player.D;
        // Only on API 34 and above, and only while the context held by the weak reference is still
        // alive.
        if (deviceIdHolder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Context context = (Context) ((WeakReference) deviceIdHolder.i).get();
            if (context != null) {
                context.unregisterDeviceIdChangeListener((B.K_2) deviceIdHolder.j);
            }
        }

        x.x_2 receiverHolder = player.C_3;
        receiverHolder.f.a.removeCallbacksAndMessages(null);
        PlayerEventListener receiver = receiverHolder.b;
        // The receiver stored on player.C_3 is removed from it with O.
        receiverHolder.a.O(receiver);

        // The playback thread is asked to release and waited on for a bounded time.
        B.V_2 internalPlayer = player.l;
        boolean releasedCleanly;
        if (!internalPlayer.Q && internalPlayer.q.getThread().isAlive()) {
            internalPlayer.Q = true;
            e_2 releaseCondition = new e_2(internalPlayer.w);
            internalPlayer.o.a(7, releaseCondition).b();
            // c waits on the condition for at most the time held in internalPlayer.B_3, and
            // returns whether the release finished in that time.
            releasedCleanly = releaseCondition.c(internalPlayer.B_3);
        }
        else {
            releasedCleanly = true;
        }
        if (!releasedCleanly) {
            // A timed-out release still goes on with the local cleanup below. Only event 10 is
            // sent to the listeners first.
            player.m.e(10, new q_2(1));
        }
        player.m.d();
        player.j.a.removeCallbacksAndMessages(null);

        T.d_2 bandwidthMeter = player.t;
        g_2 analyticsCollector = player.r;
        CopyOnWriteArrayList meterListeners = (CopyOnWriteArrayList) ((T.g_2) bandwidthMeter).c.h;
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop does
        // not throw. Only entries owned by this player's collector are flagged and removed.
        for (T.c_2 meterListener : (CopyOnWriteArrayList<T.c_2>) meterListeners) {
            if (meterListener.b == analyticsCollector) {
                meterListener.c = true;
                meterListeners.remove(meterListener);
            }
        }

        s0_2 playbackInfo = player.o0;
        // When flag p is set, a copy from a() replaces the info before the two derivations below.
        if (playbackInfo.p) {
            player.o0 = playbackInfo.a();
        }
        s0_2 idleInfo = M_2.J(player.o0, 1);
        player.o0 = idleInfo;
        s0_2 resetInfo = idleInfo.c(idleInfo.b);
        player.o0 = resetInfo;
        resetInfo.q = resetInfo.s;
        player.o0.r = 0L;

        g_2 collector = player.r;
        B_2 collectorHandler = collector.h;
        collectorHandler.c(new B.A_2(2, collector));
        player.P();

        // The surface is released and cleared so it is not reused by the next player.
        Surface surface = player.U;
        if (surface != null) {
            surface.release();
            player.U = null;
        }
        player.e0 = c_2.c;
        player.i0 = true;

        // player is cleared last, so every earlier step can still reach the player. Afterwards
        // startPlayback will build a new one.
        this.player = null;
        trackSelector = null;
        serverSwitching = false;
    }

    public final void applyChannel(ChannelInfo channel) {
        ArrayList<ServerInfo> channelServers = channel.servers;
        // A channel with no servers leaves the current channel, server and list unchanged and only
        // closes the panel.
        if (channelServers.isEmpty()) {
            showToast("لا توجد سيرفرات لهذه القناة");
            hidePanel(false);
            return;
        }

        currentChannel = channel;
        subtitleText = channel.name;
        // The list is replaced in place, so any holder of the servers reference sees the new
        // contents.
        servers.clear();
        servers.addAll(channelServers);
        selectServer(channelServers.get(0));
    }

    public final void selectServer(ServerInfo server) {
        currentServer = server;
        // The server name becomes the title only while no channel is chosen, so a channel's name
        // stays on screen across its servers.
        if (currentChannel == null) {
            subtitleText = server.name;
        }

        updateTitle();
        hidePanel(false);

        // Without a player, the choice is only recorded, and the next startPlayback plays
        // currentServer.
        if (player == null) {
            return;
        }

        serverSwitching = false;
        attemptCount = 0;
        hideOverlays();

        // Resolution runs first, and PlayerSelectRunnable variant 2 continues after it.
        if (isUnresolvedServer(server)) {
            resolveServer(server, new PlayerSelectRunnable(this, server, 2));
            return;
        }

        source = buildDataSource(server);

        player.R(MediaSources.create(
                this,
                source,
                buildMediaItem(server.streamUrl, server.drmScheme, server.drmLicenseUrl),
                server.streamUrl,
                server.drmLicenseUrl
        ));
        player.T(true);
        player.k(5, 0L);
        player.N();
    }

    /**
     * Unlike selectServer, this does not change currentServer or the title. It swaps the source on
     * the running player.
     */
    public final void switchServer(ServerInfo server) {
        if (this.player == null || source == null || server == null) {
            return;
        }

        if (isUnresolvedServer(server)) {
            resolveServer(server, new PlayerSelectRunnable(this, server, 6));
            return;
        }

        serverSwitching = false;
        source = buildDataSource(server);

        M_2 player = this.player;
        player.c0();
        // X(null) is called and e0 is set to a value built from an empty list before the playlist
        // is touched.
        player.X(null);
        Object emptyCues = c_2.b;
        v0_2 emptyList = v0_2.l;
        long lastPosition = player.o0.s;
        player.e0 = new c_2(emptyList);

        // Clears the current playlist before the new source is set.
        M_2 playlistPlayer = this.player;
        playlistPlayer.c0();
        ArrayList holders = playlistPlayer.p;
        int size = holders.size();
        // removeCount equals the full playlist size, so every holder is removed.
        int removeCount = Math.min(Integer.MAX_VALUE, size);
        if (size > 0 && removeCount != 0) {
            s0_2 oldInfo = playlistPlayer.o0;
            int currentIndex = playlistPlayer.B(oldInfo);
            long currentPosition = playlistPlayer.s(oldInfo);
            playlistPlayer.I++;
            // Removing from the highest index down keeps the lower indices valid while the list
            // shrinks.
            for (int index = removeCount - 1; index >= 0; index--) {
                holders.remove(index);
            }

            i0_2 shuffleOrder = playlistPlayer.P_3;
            int[] shuffled = shuffleOrder.b;
            int[] remaining = new int[shuffled.length - removeCount];
            int removed = 0;
            // Entries in [0, removeCount) are dropped and later ones move down by removeCount. For
            // example, [2, 0, 3, 1] with removeCount 2 becomes [0, 1].
            for (int index = 0; index < shuffled.length; index++) {
                int value = shuffled[index];
                if (value >= 0 && value < removeCount) {
                    removed++;
                }
                else {
                    int target = index - removed;
                    if (value >= 0) {
                        value -= removeCount;
                    }
                    remaining[target] = value;
                }
            }
            // The new Random is seeded from the old one, so the sequence continues from it
            // deterministically.
            long seed = shuffleOrder.a.nextLong();
            playlistPlayer.P_3 = new i0_2(remaining, new Random(seed));

            x0_2 newTimeline = new x0_2(playlistPlayer.p, playlistPlayer.P_3);
            u.T_2 oldTimeline = oldInfo.a;
            Pair pair;
            // When both timelines have content, the old period's uid is looked up in the new one.
            // If it is gone, the resolved window, or none (-1), is used.
            if (!oldTimeline.p() && !newTimeline.p()) {
                long positionUs = x.F_2.S(currentPosition);
                pair = oldTimeline.i((S_2) playlistPlayer.a, playlistPlayer.o, currentIndex, positionUs);
                Object periodUid = pair.first;
                if (newTimeline.b(periodUid) == -1) {
                    int newIndex = B.V_2.T((S_2) playlistPlayer.a, playlistPlayer.o, playlistPlayer.G, playlistPlayer.H, periodUid, oldTimeline, newTimeline);
                    if (newIndex != -1) {
                        S_2 windowInfo = (S_2) playlistPlayer.a;
                        newTimeline.m(newIndex, windowInfo, 0L);
                        pair = playlistPlayer.L(newTimeline, newIndex, x.F_2.h0(windowInfo.l));
                    }
                    else {
                        pair = playlistPlayer.L(newTimeline, -1, -9223372036854775807L);
                    }
                }
            }
            else {
                // A timeline that becomes empty gets index -1 and the unset time. Otherwise the
                // current index and position are kept.
                boolean becameEmpty = !oldTimeline.p() && newTimeline.p();
                pair = playlistPlayer.L(newTimeline, becameEmpty ? -1 : currentIndex, becameEmpty ? -9223372036854775807L : currentPosition);
            }

            s0_2 newInfo = playlistPlayer.K(oldInfo, newTimeline, pair);
            int state = newInfo.e;
            // If playback was active on a removed item that cannot be matched in the new timeline,
            // the new info is moved to state 4.
            if (state != 1 && state != 4 && currentIndex >= 0 && currentIndex < removeCount) {
                Object oldUid = oldInfo.b.a;
                if (B.V_2.T((S_2) playlistPlayer.a, playlistPlayer.o, playlistPlayer.G, playlistPlayer.H, oldUid, oldTimeline, newTimeline) == -1) {
                    newInfo = M_2.J(newInfo, 4);
                }
            }

            i0_2 newShuffle = playlistPlayer.P_3;
            B_2 internalHandler = playlistPlayer.l.o;
            A_2 message = B_2.b();
            // The playback thread gets the removed range (0, removeCount) and the new shuffle
            // order in message 20.
            message.a = internalHandler.a.obtainMessage(20, 0, removeCount, newShuffle);
            message.b();
            playlistPlayer.a0(newInfo, 0, !newInfo.b.a.equals(playlistPlayer.o0.b.a), 4, playlistPlayer.y(newInfo), -1, false);
        }

        // Once the old items are cleared, the new source is set and started as in selectServer.
        this.player.R(MediaSources.create(
                this,
                source,
                buildMediaItem(server.streamUrl, server.drmScheme, server.drmLicenseUrl),
                server.streamUrl,
                server.drmLicenseUrl
        ));
        this.player.T(true);
        this.player.k(5, 0L);
        this.player.N();
    }

    public final void resolveServer(ServerInfo server, Runnable onResolved) {
        // A null server, or a resolution already in flight, is ignored and onResolved is not run.
        if (server == null || resolvingServer) {
            return;
        }

        resolvingServer = true;
        hideOverlays();
        // onResolved goes to the e0_2 task, which runs on the single executor thread.
        executor.execute(new e0_2(this, server, onResolved, 11));
    }

    public final void sendHeartbeat() {
        if (maxRetry <= 0) {
            return;
        }

        String url = pendingUrl;
        int remaining = retryCount;
        // The token and fingerprint are read on the calling thread before the blank-URL check.
        // Only the task itself runs on the executor.
        String token = SecurityGuard.readSecureValue(this, "activation_token");
        String fingerprint = SecurityGuard.deviceFingerprint(this);

        // Nothing is sent when no URL is pending or retryCount is zero or below.
        if (url == null || url.trim().isEmpty() || remaining <= 0) {
            return;
        }

        m0_2 heartbeatTask = new m0_2(this, token, fingerprint, url, remaining, 1);

        executor.execute(heartbeatTask);
    }

    public final void bindFocusTouch(View view) {
        if (view == null) {
            return;
        }

        // Touch does not move focus, so tapping a control does not leave a focus highlight behind.
        view.setFocusableInTouchMode(false);
        view.setOnTouchListener(new ActivityTouchListener(this, 1));
    }

    public final void bindClickWithFocus(View view, Runnable action) {
        if (view == null) {
            return;
        }

        // Focus links are built from getId, so a view without an id gets a generated one.
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }

        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        disableFocusHighlight(view);
        // The same action serves both the click listener and the key listener.
        view.setOnClickListener(new PlayerDialogClickListener(this, action, 0));
        view.setOnKeyListener(new PlayerKeyListener(this, action));
        bindFocusTouch(view);
        disableFocusHighlight(view);
        view.setOnFocusChangeListener(new ActivityFocusListener(this, 1));
    }

    public final void bindTransportButton(View view, Runnable action) {
        if (view == null) {
            return;
        }

        // No id is generated here. The transport buttons rely on their layout ids for the focus
        // links.
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        disableFocusHighlight(view);
        resetTint(view);
        view.setOnClickListener(new PlayerDialogClickListener(this, action, 1));
        // This key listener is built without the action, unlike the one in bindClickWithFocus.
        view.setOnKeyListener(new PlayerKeyListener(this));
        bindFocusTouch(view);
        disableFocusHighlight(view);
        view.setOnFocusChangeListener(new ActivityFocusListener(this, 1));
    }

    public final void hideOverlays() {
        // Without the menu panel, nothing is hidden, including the status, buffer and error views.
        if (menuPanel == null) {
            return;
        }

        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (bufferView != null) {
            bufferView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        menuPanel.animate().cancel();
        menuPanel.setClickable(false);
        menuPanel.setFocusable(false);
        menuPanel.setAlpha(0);
        menuPanel.setVisibility(View.GONE);
        // Unlike closeMenuPanel, this brings the controls back and leaves focus alone.
        showControls();
    }

    public final void closeMenuPanel() {
        if (menuPanel == null) {
            return;
        }

        menuPanel.animate().cancel();
        menuPanel.setClickable(false);
        menuPanel.setFocusable(false);
        menuPanel.setAlpha(0);
        menuPanel.setVisibility(View.GONE);
        hideInfoPanel();
        // The controls fade on the normal timer, and focus is moved to a visible control.
        scheduleHideControls();
        restoreFocus();
    }

    public final void hideInfoPanel() {
        if (infoPanel == null) {
            return;
        }

        infoPanel.animate().cancel();
        infoPanel.setAlpha(0);
        infoPanel.setVisibility(View.GONE);
    }

    public final void scheduleHideControls() {
        // A pending hide is always cancelled. A new one is posted only when neither the panel nor
        // the dialog is open.
        mainHandler.removeCallbacks(hideControlsTask);
        if (panelShowing || dialogShowing) {
            return;
        }

        if (playerView != null) {
            playerView.setControllerShowTimeoutMs(AUTO_HIDE_DELAY_MS);
        }
        mainHandler.postDelayed(hideControlsTask, AUTO_HIDE_DELAY_MS);
    }

    public final void scheduleOverlayHide() {
        mainHandler.removeCallbacks(panelHideTask);
        // Nothing is posted while the dialog is open, even though showTrackDialog also sets
        // panelShowing.
        if (!panelShowing || dialogShowing) {
            return;
        }
        mainHandler.postDelayed(panelHideTask, OVERLAY_AUTO_HIDE_DELAY_MS);
    }

    public final void hideControlsNow() {
        // Controls cannot be hidden while the panel or dialog is up.
        if (playerView == null || panelShowing || dialogShowing) {
            return;
        }

        H0.s_2 controller = playerView.l_2;
        if (controller != null) {
            controller.g();
        }
        controlsVisible = false;
        hideInfoPanel();
    }

    public static boolean isTouchInside(View view, MotionEvent event) {
        // A view faded to alpha 0.05 or below counts as not there. For example, the overlay at
        // alpha 0 during its entry animation lets the tap through.
        if (view == null || !view.isShown() || view.getAlpha() <= 0.05f) {
            return false;
        }

        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // The raw event coordinates are compared with the view's global visible rectangle.
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public final void showControls() {
        if (playerView == null) {
            return;
        }

        // A timeout of 0 while the panel or dialog is up keeps the controller from timing out on
        // its own.
        playerView.setControllerShowTimeoutMs(panelShowing || dialogShowing ? 0 : AUTO_HIDE_DELAY_MS);
        playerView.i(playerView.h());
        controlsVisible = true;
        hideInfoPanel();
        // Hands the timing to the activity's hide timer, which does nothing while a panel is open.
        scheduleHideControls();
    }

    public final View findVisibleControl() {
        View pauseButton = findViewById(2131230803);
        // Pause wins when both are visible. If neither is visible, play is returned, or pause when
        // play does not exist.
        if (pauseButton != null && pauseButton.getVisibility() == View.VISIBLE) {
            return pauseButton;
        }

        View playButton = findViewById(2131230804);
        if (playButton != null && playButton.getVisibility() == View.VISIBLE) {
            return playButton;
        }

        return playButton != null ? playButton : pauseButton;
    }

    public final void restoreFocus() {
        View currentFocus = getCurrentFocus();
        // Focus is kept if it is on a shown view other than the PlayerView itself.
        if (currentFocus != null && currentFocus.isShown() && currentFocus != playerView) {
            return;
        }

        if (castButton != null && castButton.isShown()) {
            castButton.requestFocus();
            return;
        }

        View fallback = findVisibleControl();
        if (fallback != null) {
            fallback.requestFocus();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Back with the dialog up is consumed and only dismisses the dialog, so it never reaches
        // the panel or the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN && dialogShowing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (trackDialog != null) {
                trackDialog.dismiss();
            }
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && panelShowing) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hidePanel(false);
                return true;
            }

            // Any other key pressed while the panel is up keeps the controls visible and restarts
            // the panel's timer. The key still goes on to normal dispatch.
            showControls();
            scheduleOverlayHide();
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && playerView != null) {
            int keyCode = event.getKeyCode();
            // Direction and select keys reveal the controls. Runnable 19 is posted so that it runs
            // after this key event is dispatched.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || isSelectKey(keyCode)) {
                showControls();
                playerView.post(new PlayerActionRunnable(this, 19));
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public static boolean isSelectKey(int keyCode) {
        // Centre, both Enter keys and Space all count as select.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // With a panel or dialog open, touches are never consumed here. Only the panel's timers
        // are refreshed, and not while the dialog is up.
        if (dialogShowing || panelShowing) {

            if (panelShowing && !dialogShowing) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    showControls();
                    scheduleOverlayHide();
                }
            }

            return super.dispatchTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A down on the back button, the two other listed views, the selection overlay or the
            // error view counts as a control touch and is dispatched normally.
            boolean fromUi =
                    isTouchInside(findViewById(2131230720), event)
                            || isTouchInside(findViewById(2131230769), event)
                            || isTouchInside(findViewById(2131230767), event)
                            || isTouchInside(selectionOverlay, event)
                            || isTouchInside(errorView, event);

            tapPending = !fromUi;
            wasControlsVisible = controlsVisible;

            if (fromUi) {
                showControls();
                return super.dispatchTouchEvent(event);
            }

            // Any other down is consumed, so views under it do not see it, and it becomes a
            // pending tap.
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // A tap outside the controls toggles their visibility.
            if (tapPending) {
                tapPending = false;

                // Decided from the state at ACTION_DOWN: controls visible then are hidden now, and
                // hidden ones are shown.
                if (wasControlsVisible) {
                    hideControlsNow();
                }
                else {
                    showControls();
                }

                return true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops the pending tap, so no toggle happens.
            tapPending = false;
        }

        return super.dispatchTouchEvent(event);
    }

    public final void showSelectionPanel(String title, ArrayList<ActionItem> items) {
        // The overlay and its card are built once and reused. Later calls only replace the title
        // and rows.
        if (selectionOverlay == null) {
            selectionOverlay = new FrameLayout(this);
            selectionOverlay.setVisibility(View.GONE);
            selectionOverlay.setClickable(true);
            selectionOverlay.setFocusable(false);
            selectionOverlay.setBackgroundColor(Color.argb(62, 0, 0, 0));

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(UiUtils.dpToPx(this, 12), UiUtils.dpToPx(this, 14), UiUtils.dpToPx(this, 12), UiUtils.dpToPx(this, 14));

            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {
                            Color.argb(240, 5, 8, 18),
                            Color.argb(232, 21, 13, 34),
                            Color.argb(228, 8, 39, 64)
                    }
            );
            drawable.setCornerRadius(UiUtils.dpToPx(this, 18));
            drawable.setStroke(UiUtils.dpToPx(this, 1), Color.argb(190, 126, 210, 255));
            card.setBackground(drawable);
            card.setClipToOutline(true);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);

            panelTitle = new TextView(this);
            panelTitle.setTextColor(Color.WHITE);
            panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            panelTitle.setTypeface(UiUtils.loadFont(this, 2131165184, true), Typeface.BOLD);
            panelTitle.setGravity(Gravity.CENTER);
            panelTitle.setIncludeFontPadding(false);
            header.addView(panelTitle, new LinearLayout.LayoutParams(0, UiUtils.dpToPx(this, 34), 1));

            TextView closeButton = new TextView(this);
            closeButton.setText("\u00d7");
            closeButton.setTextColor(Color.WHITE);
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            closeButton.setTypeface(Typeface.DEFAULT_BOLD);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setIncludeFontPadding(false);
            closeButton.setFocusable(true);
            closeButton.setClickable(true);
            closeButton.setId(View.generateViewId());

            StateListDrawable closeBackground = new StateListDrawable();
            closeBackground.addState(
                    new int[] { android.R.attr.state_focused },
                    UiUtils.createCardDrawable(
                            Color.argb(44, 255, 211, 54),
                            UiUtils.dpToPx(this, 3),
                            Color.rgb(255, 211, 54),
                            1
                    )
            );
            closeBackground.addState(
                    new int[] { android.R.attr.state_pressed },
                    UiUtils.createCardDrawable(
                            Color.argb(60, 255, 211, 54),
                            UiUtils.dpToPx(this, 3),
                            Color.rgb(255, 211, 54),
                            1
                    )
            );
            closeBackground.addState(
                    new int[] {},
                    UiUtils.createCardDrawable(
                            Color.TRANSPARENT,
                            UiUtils.dpToPx(this, 3),
                            Color.TRANSPARENT,
                            0
                    )
            );
            closeButton.setBackground(closeBackground);
            disableFocusHighlight(closeButton);
            closeButton.setOnClickListener(new PlayerClickListener(this, 1));
            closeButton.setOnFocusChangeListener(new FocusTextColorListener(closeButton, 4));
            bindFocusTouch(closeButton);

            this.closeButton = closeButton;
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(this, 36), UiUtils.dpToPx(this, 34));
            closeParams.leftMargin = UiUtils.dpToPx(this, 6);
            header.addView(closeButton, closeParams);

            card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(this, 34)));

            ScrollView scrollView = new ScrollView(this);
            scrollView.setClipToPadding(false);
            scrollView.setPadding(0, UiUtils.dpToPx(this, 2), 0, UiUtils.dpToPx(this, 8));
            optionList = new LinearLayout(this);
            optionList.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(optionList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            scrollParams.topMargin = UiUtils.dpToPx(this, 6);
            card.addView(scrollView, scrollParams);

            // Width is the smaller of 314 dp and the screen width less 94 dp. For example, at
            // density 2 on a 1920 px screen, 628 px is smaller than 1732 px.
            int panelWidth = Math.min(UiUtils.dpToPx(this, 314), getResources().getDisplayMetrics().widthPixels - UiUtils.dpToPx(this, 94));
            int panelHeight = UiUtils.dpToPx(this, 326);
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardParams.rightMargin = UiUtils.dpToPx(this, 28);
            selectionOverlay.addView(card, cardParams);

            FrameLayout root = findViewById(android.R.id.content);
            root.addView(selectionOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        panelShowing = true;
        // While the panel is open, the controller hide timer is stopped.
        mainHandler.removeCallbacks(hideControlsTask);
        panelTitle.setText(title);
        optionList.removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setId(View.generateViewId());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setPadding(UiUtils.dpToPx(this, 10), 0, UiUtils.dpToPx(this, 12), 0);
            row.setFocusable(true);
            row.setFocusableInTouchMode(false);
            row.setClickable(true);

            StateListDrawable background = new StateListDrawable();
            background.addState(
                    new int[] { android.R.attr.state_selected },
                    UiUtils.createCardDrawable(
                            Color.argb(54, 126, 210, 255),
                            UiUtils.dpToPx(this, 12),
                            Color.argb(230, 126, 210, 255),
                            2
                    )
            );
            background.addState(
                    new int[] { android.R.attr.state_activated },
                    UiUtils.createCardDrawable(
                            Color.argb(52, 255, 255, 255),
                            UiUtils.dpToPx(this, 12),
                            Color.argb(126, 126, 210, 255),
                            1
                    )
            );
            background.addState(
                    new int[] {},
                    UiUtils.createCardDrawable(
                            Color.argb(34, 255, 255, 255),
                            UiUtils.dpToPx(this, 12),
                            Color.argb(58, 255, 255, 255),
                            1
                    )
            );
            row.setBackground(background);
            // Activated marks the entry that is current, and selected styling comes from focus
            // handling.
            row.setActivated(item.active);
            row.setOnClickListener(new H0.f_2(8, item));
            row.setOnFocusChangeListener(new FocusAnimationListener(1));
            bindFocusTouch(row);

            String logoUrl = item.logoUrl;
            boolean hasLogo = logoUrl != null && !logoUrl.trim().isEmpty();
            if (hasLogo) {
                ImageView logoView = new ImageView(this);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoView.setBackground(UiUtils.createCardDrawable(
                        Color.argb(36, 255, 255, 255),
                        UiUtils.dpToPx(this, 8),
                        Color.argb(72, 255, 255, 255),
                        1
                ));
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(this, 34), UiUtils.dpToPx(this, 34));
                logoParams.rightMargin = UiUtils.dpToPx(this, 10);
                row.addView(logoView, logoParams);
                // Placeholder until the cached or downloaded logo is set.
                logoView.setImageResource(2131099649);

                if (logoUrl != null && !logoUrl.trim().isEmpty()) {
                    String finalUrl = logoUrl.trim();
                    // The tag holds the trimmed URL the row was built for.
                    logoView.setTag(finalUrl);

                    // Logos are cached as files in the app cache directory, which is created on
                    // first use.
                    File directory = new File(getCacheDir(), "channel-logos");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // Logos are cached under the SHA-256 of their URL.
                    String name;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] hash = digest.digest(finalUrl.getBytes("UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        for (byte value : hash) {
                            // Each hash byte becomes two hex digits, so the 32-byte SHA-256 result
                            // gives a 64-character file name.
                            builder.append(String.format(Locale.US, "%02x", value));
                        }
                        name = builder.toString();
                    }
                    catch (Exception ignored) {
                        // Used only if hashing fails. Math.abs of Integer.MIN_VALUE stays
                        // negative, so that name can start with a minus sign.
                        name = String.valueOf(Math.abs(finalUrl.hashCode()));
                    }

                    File file = new File(directory, name + ".png");
                    Bitmap bitmap;
                    // An empty or undecodable cache file counts as a miss, and the logo is
                    // downloaded again on the executor.
                    if (file.exists() && file.length() > 0
                            && (bitmap = BitmapFactory.decodeFile(file.getAbsolutePath())) != null) {
                        logoView.setImageBitmap(bitmap);
                    }
                    else {
                        BackgroundTask downloadTask = new BackgroundTask(this, finalUrl, file, logoView, 4);

                        executor.execute(downloadTask);
                    }
                }
            }

            TextView textView = new TextView(this);
            textView.setText(item.title);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTypeface(UiUtils.loadFont(this, 2131165184, true), Typeface.BOLD);
            // Text is centred when there is no logo, and starts at the edge when a logo sits
            // beside it.
            textView.setGravity(hasLogo ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            textView.setTextAlignment(hasLogo ? View.TEXT_ALIGNMENT_TEXT_START : View.TEXT_ALIGNMENT_CENTER);
            textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            textView.setIncludeFontPadding(false);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // The text colour listener runs beside the focus animation set above, not instead of it.
            View.OnFocusChangeListener focusAnimation = row.getOnFocusChangeListener();
            View.OnFocusChangeListener textColor = new FocusTextColorListener(textView, 3);
            row.setOnFocusChangeListener((view, hasFocus) -> {
                focusAnimation.onFocusChange(view, hasFocus);
                textColor.onFocusChange(view, hasFocus);
            });

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(this, 48));
            rowParams.bottomMargin = UiUtils.dpToPx(this, 7);
            row.setLayoutParams(rowParams);
            optionList.addView(row);

            // Only the first row gets the B.A_2 runnable, posted 80 ms later.
            if (i == 0) {
                row.postDelayed(new B.A_2(14, row), 80);
            }
        }

        if (optionList != null) {
            int closeId = closeButton == null ? View.NO_ID : closeButton.getId();
            // An empty list makes the close button its own Down target.
            int firstRowId = optionList.getChildCount() == 0 ? closeId : optionList.getChildAt(0).getId();
            if (closeButton != null) {
                closeButton.setNextFocusUpId(closeButton.getId());
                closeButton.setNextFocusRightId(closeButton.getId());
                closeButton.setNextFocusLeftId(closeButton.getId());
                closeButton.setNextFocusDownId(firstRowId == View.NO_ID ? closeButton.getId() : firstRowId);
            }

            for (int i = 0; i < optionList.getChildCount(); i++) {
                View child = optionList.getChildAt(i);
                int upId = i == 0 ? closeId : optionList.getChildAt(i - 1).getId();
                // Up and Down wrap through the close button. With rows A, B and C, close goes down
                // to A, A goes up to close, and C goes down to close.
                int downId = i == optionList.getChildCount() - 1 ? (closeId == View.NO_ID ? child.getId() : closeId) : optionList.getChildAt(i + 1).getId();
                child.setNextFocusUpId(upId == View.NO_ID ? child.getId() : upId);
                child.setNextFocusDownId(downId == View.NO_ID ? child.getId() : downId);
                child.setNextFocusLeftId(child.getId());
                child.setNextFocusRightId(child.getId());
            }
        }

        selectionOverlay.setVisibility(View.VISIBLE);
        selectionOverlay.setAlpha(0);
        // The panel starts 32 dp to the right and transparent, then slides in over 180 ms.
        selectionOverlay.setTranslationX(UiUtils.dpToPx(this, 32));
        selectionOverlay.animate().alpha(1).translationX(0).setDuration(180).start();
        showControls();
        scheduleOverlayHide();
    }

    public final void hidePanel(boolean resumeAfterSelection) {
        mainHandler.removeCallbacks(panelHideTask);
        // The flag is cleared at once, before the exit animation ends, so key and touch handling
        // return to normal right away.
        panelShowing = false;

        // When the overlay was never shown, the controls are handled here directly. Otherwise the
        // end action of the animation receives the flag.
        if (selectionOverlay == null || selectionOverlay.getVisibility() != View.VISIBLE) {
            if (resumeAfterSelection) {
                hideControlsNow();
            }
            else {
                scheduleHideControls();
            }
            return;
        }

        selectionOverlay.animate().alpha(0).translationX(UiUtils.dpToPx(this, 24)).setDuration(140).withEndAction(
                new EndActionRunnable(this, resumeAfterSelection, 1)
        ).start();
    }

    public static TrackOption findSelectedItem(ArrayList<TrackOption> options) {
        for (TrackOption option : options) {
            if (option.selected) {
                return option;
            }
        }
        // Falls back to the first option, or null for an empty list.
        return options.isEmpty() ? null : options.get(0);
    }

    public final ArrayList<TrackOption> buildTrackItems(int trackType) {
        ArrayList<TrackOption> options = new ArrayList<>();

        if (trackType == LIST_CHANNELS) {
            for (ChannelInfo channel : channels) {
                // Channels and servers are matched by id, not by reference, so an equal id from a
                // fresh parse still counts as selected.
                boolean selected = currentChannel != null && currentChannel.id == channel.id;
                options.add(new TrackOption(
                        trackType,
                        2,
                        channel.name,
                        channel.servers.size() + " سيرفر",
                        selected,
                        null,
                        -1,
                        "channel-" + channel.id,
                        new ChannelSelectTask(this, channel, 1)
                ));
            }

            // An empty list gets one entry of kind 0 with a null action.
            if (options.isEmpty()) {
                options.add(new TrackOption(
                        trackType,
                        0,
                        "لا توجد قنوات",
                        "",
                        false,
                        null,
                        -1,
                        "empty-channels",
                        null
                ));
            }

            // The channel and server lists are returned here, so they never get None or Auto
            // entries.
            return options;
        }

        if (trackType == LIST_SERVERS) {
            for (ServerInfo server : servers) {
                boolean selected = currentServer != null && currentServer.id == server.id;
                options.add(new TrackOption(
                        trackType,
                        2,
                        server.name,
                        "",
                        selected,
                        null,
                        -1,
                        "server-" + server.id,
                        new PlayerSelectRunnable(this, server, 1)
                ));
            }

            if (options.isEmpty()) {
                options.add(new TrackOption(
                        trackType,
                        0,
                        "لا توجد سيرفرات",
                        "",
                        false,
                        null,
                        -1,
                        "empty-servers",
                        null
                ));
            }

            return options;
        }

        // disabled is true when the player's parameters list this track type in field w.
        boolean disabled = player != null && player.H().w.contains(trackType);

        // An override on any group of this type means "Auto" is not active.
        boolean hasOverride = false;
        if (player != null && trackType != LIST_CHANNELS && trackType != LIST_SERVERS) {
            a0 tracks = player.A();
            Y_2 parameters = player.H();
            E1.a_2 groupIterator = tracks.a.listIterator(0);
            while (groupIterator.hasNext()) {
                u.U_2 trackGroup = ((Z_2) groupIterator.next()).b;
                if (trackGroup.c == trackType && parameters.v.get(trackGroup) != null) {
                    hasOverride = true;
                    break;
                }
            }
        }

        if (player != null) {
            E1.a_2 groupIterator = player.A().a.listIterator(0);
            while (groupIterator.hasNext()) {
                Z_2 group = (Z_2) groupIterator.next();
                if (group.b.c != trackType) {
                    continue;
                }

                for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                    // Unsupported tracks are skipped except for video. A check that throws counts
                    // as supported.
                    if (trackType != 2) {
                        boolean supported = true;
                        try {
                            supported = group.c(trackIndex);
                        }
                        catch (Exception ignored) {
                        }
                        if (!supported) {
                            continue;
                        }
                    }

                    u.p_2 format = group.a(trackIndex);
                    boolean selected = false;
                    if (!disabled && player != null) {
                        u.V_2 override = (u.V_2) player.H().v.get(group.b);
                        // A track is selected only when an override on its group lists its index
                        // and the type is not disabled.
                        selected = override != null && override.b.contains(trackIndex);
                    }
                    String title;
                    String subtitle;

                    if (trackType == 2) {
                        if (format.v > 0 && format.w > 0) {
                            // For example, v 1920 and w 1080 give "1920 × 1080". A bitrate j of
                            // 2,500,000 gives "2.50 Mbps".
                            title = format.v + " \u00d7 " + format.w;
                        }
                        else if (format.w > 0) {
                            title = format.w + "p";
                        }
                        else {
                            title = "Video";
                        }

                        subtitle = format.j > 0
                                ? String.format(Locale.US, "%.2f Mbps", format.j / 1000000f)
                                : "0.00 Mbps";
                    }
                    else if (trackType == 3) {
                        // The label comes first, then the language's display name, then "Subtitle
                        // n" with a 1-based n.
                        title = format.b != null && !format.b.trim().isEmpty()
                                ? format.b.trim()
                                : (format.d != null && !format.d.trim().isEmpty()
                                ? new Locale(format.d).getDisplayName()
                                : "Subtitle " + (trackIndex + 1));
                        subtitle = format.d != null && !format.d.trim().isEmpty()
                                ? format.d.toUpperCase(Locale.US)
                                : "";
                    }
                    else {
                        title = format.b != null && !format.b.trim().isEmpty()
                                ? format.b.trim()
                                : (format.G == 1 ? "Mono" : format.G == 2 ? "Stereo" : format.G > 2 ? format.G + " channels" : "Audio " + (trackIndex + 1));
                        StringBuilder subtitleBuilder = new StringBuilder();
                        if (format.d != null && !format.d.trim().isEmpty()) {
                            subtitleBuilder.append(format.d.toUpperCase(Locale.US)).append(" \u00b7 ");
                        }
                        subtitleBuilder.append(format.j > 0
                                ? String.format(Locale.US, "%.2f Mbps", format.j / 1000000f)
                                : "0.00 Mbps");
                        subtitle = subtitleBuilder.toString();
                    }

                    options.add(new TrackOption(trackType, 2, title, subtitle, selected, group, trackIndex));
                }
            }
        }

        if (trackType == 2) {
            // Only video rows are sorted. Other types keep the player's group order.
            Collections.sort(options, new TrackOptionComparator(this));
        }

        ArrayList<TrackOption> orderedOptions = new ArrayList<>();
        // None is selected when the type is disabled. Auto is selected when the type is enabled
        // and no override exists, so at most one of them is selected.
        orderedOptions.add(new TrackOption(trackType, 0, "None", "", disabled, null, -1));
        orderedOptions.add(new TrackOption(trackType, 1, "Auto", "", !disabled && !hasOverride, null, -1));
        orderedOptions.addAll(options);
        return orderedOptions;
    }

    public static int getPixelCount(PlayerActivity activity, u.p_2 format) {
        if (format == null || format.v <= 0 || format.w <= 0) {
            return 0;
        }
        // Multiplying as long avoids int overflow. For example, 100,000 × 100,000 = 10^10, which
        // is capped at Integer.MAX_VALUE.
        long pixels = ((long) format.v) * format.w;
        return pixels > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) pixels;
    }

    public final void showTrackDialog() {
        if (player == null) {
            showToast("No tracks available");
            return;
        }

        mainHandler.removeCallbacks(panelHideTask);
        // The panel is closed first. Then both flags are set true, so neither auto-hide timer runs
        // while the dialog is up.
        hidePanel(false);
        panelShowing = true;
        dialogShowing = true;
        mainHandler.removeCallbacks(hideControlsTask);
        showControls();

        Dialog dialog = new Dialog(this);
        trackDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, UiUtils.dpToPx(this, 14), 0, UiUtils.dpToPx(this, 8));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(197, 187, 185));
        background.setCornerRadius(UiUtils.dpToPx(this, 26));
        root.setBackground(background);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setGravity(Gravity.CENTER);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);

        TextView videoTab = createTabView("VIDEO");
        TextView audioTab = createTabView("AUDIO");
        tabBar.addView(videoTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tabBar.addView(audioTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(this, 42)));

        FrameLayout marker = new FrameLayout(this);
        View markerLine = new View(this);
        markerLine.setBackgroundColor(Color.WHITE);
        marker.addView(markerLine, new FrameLayout.LayoutParams(UiUtils.dpToPx(this, 78), UiUtils.dpToPx(this, 2)));
        root.addView(marker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(this, 8)));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.leftMargin = UiUtils.dpToPx(this, 48);
        scrollParams.rightMargin = UiUtils.dpToPx(this, 48);
        root.addView(scrollView, scrollParams);

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        buttonBar.setPadding(0, UiUtils.dpToPx(this, 2), UiUtils.dpToPx(this, 50), 0);

        TextView cancelButton = createDialogButton("CANCEL");
        TextView okButton = createDialogButton("OK");

        buttonBar.addView(cancelButton, new LinearLayout.LayoutParams(UiUtils.dpToPx(this, 84), UiUtils.dpToPx(this, 36)));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(this, 60), UiUtils.dpToPx(this, 36));
        okParams.leftMargin = UiUtils.dpToPx(this, 10);
        buttonBar.addView(okButton, okParams);
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(this, 52)));

        // Single-element arrays give the tab, list and OK listeners shared, mutable state. The
        // dialog opens on track type 2.
        final int[] activeTrackType = {2};
        final TrackOption[] selectedOption = {findSelectedItem(buildTrackItems(activeTrackType[0]))};
        final ArrayList<TrackOption> currentItems = new ArrayList<>();
        final TrackListBuilder trackListBuilder = new TrackListBuilder(
                this,
                activeTrackType,
                videoTab,
                audioTab,
                markerLine,
                listLayout,
                currentItems,
                selectedOption,
                cancelButton,
                okButton
        );

        videoTab.setOnClickListener(new TrackSelectClickListener(this, activeTrackType, selectedOption, trackListBuilder, 0));
        audioTab.setOnClickListener(new TrackSelectClickListener(this, activeTrackType, selectedOption, trackListBuilder, 1));
        cancelButton.setOnClickListener(new H0.f_2(6, dialog));
        okButton.setOnClickListener(new TrackApplyClickListener(this, selectedOption, dialog));

        bindFocusTouch(videoTab);
        bindFocusTouch(audioTab);
        bindFocusTouch(cancelButton);
        bindFocusTouch(okButton);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DismissHandler(this, 0));
        // The list is filled before show, so the dialog appears already populated.
        trackListBuilder.run();
        dialog.show();

        Window window = dialog.getWindow();
        // Window settings are applied after show. Width is the smaller of 560 dp and 38% of the
        // screen width, and height is 92% of the screen height.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.48f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // For example, at density 2 on a 1920 × 1080 px screen the width is min(1120, 729) =
            // 729 px and the height is 993 px.
            window.setLayout(Math.min(UiUtils.dpToPx(this, 560), (int) (metrics.widthPixels * 0.38f)), (int) (metrics.heightPixels * 0.92f));
            window.setGravity(Gravity.CENTER);
        }
    }

    public final TextView createTabView(String title) {
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setId(View.generateViewId());
        textView.setFocusable(true);
        textView.setClickable(true);
        textView.setBackgroundColor(Color.TRANSPARENT);
        disableFocusHighlight(textView);
        // Tabs and dialog buttons differ only in text size and the FocusTextColorListener variant,
        // 0 here and 1 there.
        textView.setOnFocusChangeListener(new FocusTextColorListener(textView, 0));
        return textView;
    }

    public final TextView createDialogButton(String title) {
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setId(View.generateViewId());
        textView.setFocusable(true);
        textView.setClickable(true);
        textView.setBackgroundColor(Color.TRANSPARENT);
        disableFocusHighlight(textView);
        textView.setOnFocusChangeListener(new FocusTextColorListener(textView, 1));
        return textView;
    }

    public final d_2 buildDataSource(ServerInfo server) {
        // Headers come from the server when one is given, or otherwise from the intent extras.
        if (server != null) {
            return K1.b_2.H(this, server.userAgent, server.referer, server.requestHeaders);
        }
        return K1.b_2.H(this, getIntent().getStringExtra("user_agent"), getIntent().getStringExtra("referer"), getIntent().getStringExtra("request_headers"));
    }

    public static void parseServers(String json, ArrayList<ServerInfo> output) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }

        try {
            // A malformed array adds nothing, because the JSONArray constructor throws before the
            // loop. Results are appended, never cleared.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Missing fields take positional defaults. For example, a third entry without id
                // or name becomes id 3, "Server 3". Skipped non-object entries still use up a
                // position.
                output.add(new ServerInfo(
                        item.optInt("id", i + 1),
                        item.optString("name", "Server " + (i + 1)),
                        item.optString("stream_url", ""),
                        item.optString("drm_scheme", ""),
                        item.optString("drm_license_url", ""),
                        item.optString("user_agent", ""),
                        item.optString("referer", ""),
                        item.optString("request_headers", "")
                ));
            }
        }
        catch (Exception ignored) {
        }
    }

    public static String firstNonBlank(String first, String fallback) {
        if (first != null && !first.trim().isEmpty()) {
            // Only the first value is trimmed. The fallback is returned unchanged.
            return first.trim();
        }
        return fallback;
    }

    public static boolean isUnresolvedServer(ServerInfo server)
    {
        // Id 0 never counts, so a fallback server built from the intent with no id is played from
        // its URL, or rejected when that URL is blank.
        return server != null
                && server.id > 0
                && (server.streamUrl == null || server.streamUrl.trim().isEmpty());
    }

    public final void updateTitle() {
        // A non-blank subtitleText wins over defaultTitle.
        String title = subtitleText == null || subtitleText.trim().isEmpty() ? defaultTitle : subtitleText;
        if (title == null || title.trim().isEmpty()) {
            if (currentServer == null) {
                String streamUrl = getIntent().getStringExtra("stream_url");
                try {
                    // The host of the stream URL is the next choice when there is no server. A
                    // null host or a parse failure gives an empty string.
                    title = Uri.parse(streamUrl).getHost();
                    if (title == null) {
                        title = "";
                    }
                }
                catch (Exception ignored) {
                    title = "";
                }
            }
            else {
                title = currentServer.name;
            }
        }
        if (title == null || title.trim().isEmpty()) {
            title = "Cast X Plus";
        }
        if (titleView != null) {
            titleView.setText(title.trim());
        }
        // The subtitle line is always cleared and hidden, because any subtitle text has already
        // been used as the title.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }
    }

    public final void readIntentExtras() {
        defaultTitle = firstNonBlank(getIntent().getStringExtra("title"), "Cast X Plus");
        subtitleText = firstNonBlank(getIntent().getStringExtra("subtitle"), "");

        // Lists and the current picks are rebuilt on every call, including from onNewIntent.
        servers.clear();
        channels.clear();
        currentServer = null;
        currentChannel = null;
        parseServers(getIntent().getStringExtra("servers_json"), servers);

        String channelsJson = getIntent().getStringExtra("channels_json");
        if (channelsJson != null && !channelsJson.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(channelsJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }

                    ArrayList<ServerInfo> channelServers = new ArrayList<>();
                    // A channel without a "servers" array parses an empty string and gets an empty
                    // server list.
                    parseServers(item.optJSONArray("servers") == null ? "" : item.optJSONArray("servers").toString(), channelServers);
                    channels.add(new ChannelInfo(
                            item.optInt("id", i + 1),
                            item.optString("name", "Channel " + (i + 1)),
                            item.optString("image_url", ""),
                            channelServers
                    ));
                }
            }
            catch (Exception ignored) {
            }
        }

        // Both ids default to 0 when their extra is absent.
        int currentServerId = getIntent().getIntExtra("current_server_id", 0);
        int currentChannelId = getIntent().getIntExtra("current_channel_id", 0);
        for (ServerInfo server : servers) {
            if (server.id == currentServerId) {
                currentServer = server;
                break;
            }
        }

        for (ChannelInfo channel : channels) {
            if (channel.id == currentChannelId) {
                currentChannel = channel;
                break;
            }
        }

        // For example, current_server_id 5 with no listed match creates server 5 from the plain
        // extras. If its stream URL is blank, startPlayback resolves it before playing.
        if (currentServer == null) {
            currentServer = new ServerInfo(
                    currentServerId,
                    firstNonBlank(getIntent().getStringExtra("subtitle"), "Server 01"),
                    firstNonBlank(getIntent().getStringExtra("stream_url"), ""),
                    firstNonBlank(getIntent().getStringExtra("drm_scheme"), ""),
                    firstNonBlank(getIntent().getStringExtra("drm_license_url"), ""),
                    firstNonBlank(getIntent().getStringExtra("user_agent"), ""),
                    firstNonBlank(getIntent().getStringExtra("referer"), ""),
                    firstNonBlank(getIntent().getStringExtra("request_headers"), "")
            );
            servers.add(currentServer);
        }

        // A fallback channel is built only for a positive id. It takes the subtitle text as its
        // name and the servers list itself as its servers.
        if (currentChannel == null && currentChannelId > 0) {
            currentChannel = new ChannelInfo(currentChannelId, subtitleText, "", servers);
        }
    }

    public final void exitPip() {
        // Below API 26, this returns without releasing the player.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (isInPictureInPictureMode()) {
            try {
                // Exceptions from the reflective call are ignored, and the player is released
                // anyway.
                Activity.class.getMethod("exitPictureInPictureMode").invoke(this);
            }
            catch (Exception ignored) {
            }
        }
        // Runs whenever the version check passes, whether or not the activity was in
        // picture-in-picture.
        releasePlayer();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden on API 26 and above, playback is torn down through exitPip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && level == TRIM_MEMORY_UI_HIDDEN) {
            exitPip();
        }
    }

    @Override
    public final void onUserLeaveHint() {
        // Leaving the activity releases the player unless finishing is already set.
        if (!finishing) {
            exitPip();
        }
        super.onUserLeaveHint();
    }

}
