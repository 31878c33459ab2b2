/*
 * Builds a full-screen, remote-driven browser with three columns (categories, then channels or a
 * match schedule, then servers) and a summary panel, and starts PlayerActivity for the chosen
 * server. onCreate derives a scale from a 1280x720 reference, lays out the panels, then calls
 * loadSection, which clears the columns and hands the section, the stored activation token and the
 * device fingerprint to a BackgroundTask on a two-thread executor. The choice lives in
 * categoryIndex, channelIndex and serverIndex: the getSelected methods read these against catalog,
 * refreshChannels and refreshServers rebuild rows from them, and updateFocusLinks wires D-pad
 * neighbours across the row lists. The focus highlight is drawn through the selected state and is
 * gated by focusVisible, which scheduleAutoHide sets on each D-pad key before restarting a
 * five-second hideFocusTask. startPlayback packs the server fields and JSON copies of the server
 * and channel lists into the launch intent.
 */
package com.lordeno.v300;

import common.DelayedAction;
import common.StringUtil;

import app.ui.FocusRunnable;
import app.ui.ItemFocusListener;
import app.ui.ButtonClickListener;
import app.ui.SelectClickListener;
import app.ui.ActivityFocusListener;
import app.ui.ViewTextOrNotifyTask;
import app.ui.ContentFocusListener;
import app.ui.BackgroundTask;
import app.ui.ActivityTouchListener;
import app.ui.FocusListener;
import app.ui.ClickListener;
import app.ui.ItemClickListener;
import ui.FocusCompat;

import app.api.ContentSection;
import app.api.ChannelCategory;
import app.api.Channel;
import app.api.Match;
import api.StreamServer;

import app.notify.OverlayManager;

import app.security.SecurityGuard;

import app.clockwidget.ClockView;
import clockwidget.UiUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one screen's views, the loaded catalog and the three selection indices. Helper objects
 * such as FocusRunnable, BackgroundTask and the click, focus and touch listeners get this instance
 * in their constructors.
 */
public class ContentActivity extends Activity {
    private static final int PAGE_BACKGROUND = Color.BLACK;
    /**
     * Stroke colour of the selected state in both createItemLayout and createFocusDrawable, so
     * rows and the two top buttons share one highlight colour.
     */
    public static final int ACCENT_COLOR = Color.rgb(218, 143, 255);
    private static final int VIOLET_COLOR = Color.rgb(184, 94, 255);
    private static final int TEXT_COLOR = Color.WHITE;

    /**
     * Catalog loading in loadSection and logo downloads in loadLogo share these two threads, so at
     * most two of those tasks run at once and the rest queue. onDestroy calls shutdownNow, after
     * which execute would reject new tasks.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Runs hideFocusTask. onDestroy removes every callback and message posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<FrameLayout> sectionItems = new ArrayList<>();
    /**
     * Row views kept in display order. In categoryItems and channelViews, row i belongs to
     * selection index i, which lets updateFocusLinks and setActivatedIndex find the chosen row by
     * index. In match mode serverViews is numbered across all channels of the match.
     */
    public final ArrayList<FrameLayout> categoryItems = new ArrayList<>();
    public final ArrayList<FrameLayout> channelViews = new ArrayList<>();
    public final ArrayList<FrameLayout> serverViews = new ArrayList<>();
    /**
     * Posted 5000 ms after the latest D-pad key by scheduleAutoHide, and removed in onPause.
     */
    public final FocusRunnable hideFocusTask = new FocusRunnable(this, 4);
    public ImageView logo;
    public ClockView clockView;
    public FrameLayout backButton;
    public FrameLayout refreshButton;
    public LinearLayout categoryList;
    public LinearLayout channelList;
    public LinearLayout serverList;
    public TextView categoryHeader;
    public TextView channelHeader;
    public TextView serverHeader;
    public TextView channelTitle;
    public TextView serverHint;
    public ImageView channelLogo;
    public FrameLayout selectedPanel;
    /**
     * Ratio to a 1280x720 reference, set in onCreate. For example, 1920x1080 gives min(1.5, 1.5) =
     * 1.5, and a 2560x1080 ultrawide gives min(2.0, 1.5) = 1.5, so the layout fits the tighter
     * axis. dp multiplies by this value and not by the screen density.
     */
    public float scale = 1f;
    /**
     * True when the short side, measured in density-independent units, is under 700. For example,
     * 1920x1080 at density 2 gives 540, which is compact, and at density 1 gives 1080, which is
     * not. Math.max treats densities below 1 as 1.
     */
    public boolean compactScreen;
    /**
     * Always "live", "movies" or "series", because every assignment passes through
     * normalizeSection.
     */
    public String section = "live";
    /**
     * Starts as the demo catalog from the constructor. The getSelected methods and both refresh
     * methods read it.
     */
    public ContentSection catalog;
    /**
     * -1 means nothing is chosen. For a normal category channelIndex indexes category.channels,
     * but for the header (schedule) category the same value indexes catalog.matches.
     */
    public int categoryIndex = -1;
    public int channelIndex = -1;
    public int serverIndex = -1;
    /**
     * refreshFocusState shows the selected look only while this is true. scheduleAutoHide sets it
     * back to true on each D-pad key.
     */
    public boolean focusVisible = true;
    /**
     * The row that most recently held focus, remembered so updateFocusedItem can drop its
     * highlight once focus moves elsewhere.
     */
    public FrameLayout focusedItem;
    /**
     * Set when a launch starts, so repeated clicks during the press animation do nothing. onResume
     * clears it when the screen comes back.
     */
    public boolean launching;

    /**
     * When these are non-null, startPlayback uses them instead of the index-derived channel and
     * server. refreshServers shows pendingServer in the summary.
     */
    public Channel pendingChannel;
    public StreamServer pendingServer;

    /**
     * Seeds catalog with a built-in demo before any network load, so the columns have content to
     * show. The seeding runs only when the new section's category list is empty.
     */
    public ContentActivity() {
        // Built-in demo entries
        ContentSection demo = new ContentSection("live");
        ArrayList<ChannelCategory> categories = demo.categories;
        if (categories.isEmpty()) {
            ChannelCategory news = new ChannelCategory("أخبار", false);
            // The demo servers carry empty URLs but positive ids. startPlayback accepts such
            // servers because its check rejects a blank URL only when the id is also 0 or below.
            Channel demoChannel = new Channel(1, "Cast X Plus Demo", "");
            demoChannel.servers.add(new StreamServer(1, "Server 01", "", "", "", "", "", ""));
            demoChannel.servers.add(new StreamServer(2, "Server 02", "", "", "", "", "", ""));
            news.channels.add(demoChannel);
            ChannelCategory featured = new ChannelCategory("مميزة", false);
            Channel backupChannel = new Channel(2, "Demo Backup", "");
            backupChannel.servers.add(new StreamServer(3, "Server 01", "", "", "", "", "", ""));
            featured.channels.add(backupChannel);
            categories.add(news);
            categories.add(featured);
            // Inserted at position 0 after the other two are added, giving the order schedule,
            // first category, second category. This is the only demo category built with true, and
            // refreshChannels and getSelectedMatch treat a category whose header flag is set as
            // the match schedule.
            categories.add(0, new ChannelCategory("جدول المباريات", true));
            demo.matches.add(new Match("الفريق الأول", "الفريق الثاني", "", ""));
        }
        catalog = demo;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.hideSystemBars(this);
        // scale and compactScreen must be set before the first dp or scaleDp call below, because
        // both read them. Computed any later, every size would use scale 1.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scale = Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 720f);
        compactScreen = Math.min(metrics.widthPixels, metrics.heightPixels) / Math.max(1f, metrics.density) < 700f;
        section = normalizeSection(getIntent().getStringExtra("section"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PAGE_BACKGROUND);
        // Forces left-to-right layout, so the LEFT and RIGHT gravities and margins below put the
        // category column on the left even when the locale is right-to-left for the Arabic labels.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setTextDirection(View.TEXT_DIRECTION_LTR);

        // Views are stacked in addView order: background image, then a black veil at alpha 176,
        // then a horizontal gradient that is darker at the edges. Everything added later draws
        // above them.
        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View darkOverlay = new View(this);
        darkOverlay.setBackgroundColor(Color.argb(176, 0, 0, 0));
        root.addView(darkOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View flowOverlay = new View(this);
        flowOverlay.setBackground(UiUtils.createGradient(GradientDrawable.Orientation.LEFT_RIGHT, Color.argb(214, 0, 0, 0), Color.argb(54, 0, 0, 0), Color.argb(196, 0, 0, 0), 0f));
        root.addView(flowOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        logo = new ImageView(this);
        logo.setImageResource(2131099650);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(250), dp(82), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        logoParams.topMargin = dp(14);
        root.addView(logo, logoParams);
        // Entry delays are staggered: logo 120 ms, back and refresh 180, clock 260, columns from
        // 320 upward, summary 420, each sliding for 620 ms.
        slideIn(logo, 120, dp(18));
        // Runs 900 ms after posting. The logo's slide starts at 120 ms and lasts 620 ms, ending at
        // 740 ms, so this runs after the slide has settled.
        logo.postDelayed(new FocusRunnable(this, 5), 900);

        clockView = new ClockView(this);
        clockView.setClockTextSize(dp(18));
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(dp(410), dp(36), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        clockParams.topMargin = dp(78);
        root.addView(clockView, clockParams);
        slideIn(clockView, 260, dp(8));

        // Back
        backButton = new FrameLayout(this);
        backButton.setId(View.generateViewId());
        backButton.setFocusable(true);
        backButton.setFocusableInTouchMode(true);
        backButton.setClickable(true);
        // The default focus highlight exists only from API 26, so the call is limited to those
        // versions. The selected-state drawable draws the highlight instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) FocusCompat.disableFocusHighlight(backButton);
        backButton.setContentDescription("رجوع");
        // The drawable reacts to the selected state, not the focused state. refreshFocusState sets
        // selected only when the button has focus and focusVisible is true.
        backButton.setBackground(createFocusDrawable(dp(17)));
        backButton.setOnClickListener(new ButtonClickListener(this, 0));
        attachTouch(backButton);
        backButton.setOnFocusChangeListener(new ContentFocusListener(this, 0));
        ImageView backIcon = new ImageView(this);
        backIcon.setImageResource(R.drawable.back_icon);
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setTag(backIcon);
        backButton.addView(backIcon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.LEFT | Gravity.TOP);
        backParams.leftMargin = dp(28);
        backParams.topMargin = dp(24);
        root.addView(backButton, backParams);
        backButton.setAlpha(0f);
        slideIn(backButton, 180, dp(10));

        // Refresh
        refreshButton = new FrameLayout(this);
        refreshButton.setId(View.generateViewId());
        refreshButton.setFocusable(true);
        refreshButton.setFocusableInTouchMode(true);
        refreshButton.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) FocusCompat.disableFocusHighlight(refreshButton);
        refreshButton.setContentDescription("تحديث");
        refreshButton.setBackground(createFocusDrawable(dp(17)));
        refreshButton.setOnClickListener(new ButtonClickListener(this, 1));
        attachTouch(refreshButton);
        refreshButton.setOnFocusChangeListener(new ContentFocusListener(this, 1));
        ImageView refreshIcon = new ImageView(this);
        refreshIcon.setImageResource(R.drawable.refresh_icon);
        refreshIcon.setColorFilter(Color.WHITE);
        refreshIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        refreshButton.addView(refreshIcon, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.RIGHT | Gravity.TOP);
        refreshParams.rightMargin = dp(28);
        refreshParams.topMargin = dp(24);
        root.addView(refreshButton, refreshParams);
        refreshButton.setAlpha(0f);
        slideIn(refreshButton, 180, dp(10));

        // Worked example at 1280x720, density 1, scale 1, not compact: backZone 58, refreshZone
        // 44, routeGap 24, panelHeight max(430, 720-142-54) = 524, startX 58, endX 1236,
        // availableWidth max(1040, 1236-58-48) = 1130.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int backZone = dp(compactScreen ? 42 : 58);
        int refreshZone = dp(compactScreen ? 34 : 44);
        int routeGap = dp(compactScreen ? 18 : 24);
        int top = dp(142);
        int bottom = dp(compactScreen ? 44 : 54);
        int panelHeight = Math.max(dp(430), dm.heightPixels - top - bottom);
        int startX = backZone;
        int endX = dm.widthPixels - refreshZone;
        // availableWidth never drops below dp(1040), so on narrow screens the three columns keep
        // their minimum sizes instead of shrinking to fit.
        int availableWidth = Math.max(dp(1040), endX - startX - routeGap * 2);
        int minCategoryWidth = dp(compactScreen ? 320 : 310);
        // In the example: categoryWidth = max(310, round(1130*0.26) = 294) = 310, and channelWidth
        // = max(410, round(1130*0.35) = 396) = 410. That leaves remainingWidth 1130-310-410 = 410,
        // below the server minimum of 416.
        int categoryWidth = Math.max(minCategoryWidth, Math.round(availableWidth * (compactScreen ? 0.29f : 0.26f)));
        int channelWidth = Math.max(dp(compactScreen ? 405 : 410), Math.round(availableWidth * (compactScreen ? 0.36f : 0.35f)));
        int remainingWidth = availableWidth - categoryWidth - channelWidth;
        int serverMinWidth = dp(compactScreen ? 390 : 416);

        // Shrink the category and channel columns so the server column keeps its minimum width
        if (remainingWidth < serverMinWidth) {
            // Half the shortfall comes off the category column, which stops at dp(280), and the
            // rest comes off the channel column, which stops at dp(350). In the example needed =
            // 6: category loses min(3, 30) = 3 and becomes 307, channel loses min(3, 60) = 3 and
            // becomes 407, and remainingWidth becomes 416.
            int needed = serverMinWidth - remainingWidth;
            int shrinkCategory = Math.min(needed / 2, Math.max(0, categoryWidth - dp(280)));
            categoryWidth -= shrinkCategory;
            needed -= shrinkCategory;
            int minChannel = dp(350);
            int shrinkChannel = Math.min(needed, Math.max(0, channelWidth - minChannel));
            channelWidth -= shrinkChannel;
            remainingWidth = availableWidth - categoryWidth - channelWidth;
        }

        // In the example channelX = 58+307+24 = 389 and serverX = 389+407+24 = 820.
        int channelX = startX + categoryWidth + routeGap;
        int serverX = channelX + channelWidth + routeGap;
        // Limited to the space left before the refresh zone, but never below dp(350). In the
        // example min(416, 1280-44-820 = 416) = 416, so the server column ends exactly at endX
        // 1236.
        int serverWidth = Math.max(dp(350), Math.min(remainingWidth, dm.widthPixels - refreshZone - serverX));

        FrameLayout categoryCard = createPanel(root, startX, top, categoryWidth, panelHeight, "التصنيفات");
        // createPanel stores its header TextView in the panel's tag. This cast depends on that,
        // and the header is kept so its text can change per category or channel.
        categoryHeader = (TextView) categoryCard.getTag();
        categoryList = addScrollColumn(categoryCard);

        FrameLayout channelCard = createPanel(root, channelX, top, channelWidth, panelHeight, "القنوات");
        channelHeader = (TextView) channelCard.getTag();
        channelList = addScrollColumn(channelCard);

        // The summary panel takes the top of the server column and the server list sits below it
        // after a 14 gap. In the example the server card is max(300, 524-132-14) = 378 tall.
        int summaryHeight = dp(compactScreen ? 118 : 132);
        int gap = dp(14);
        selectedPanel = new FrameLayout(this);
        selectedPanel.setBackground(createPanelBackground(dp(22), Color.argb(178, 8, 11, 21), Color.argb(114, 218, 143, 255)));
        selectedPanel.setClipChildren(true);
        selectedPanel.setClipToPadding(true);
        selectedPanel.setFocusable(false);
        selectedPanel.setClickable(false);
        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(serverWidth, summaryHeight, Gravity.LEFT | Gravity.TOP);
        selectedParams.leftMargin = serverX;
        selectedParams.topMargin = top;
        root.addView(selectedPanel, selectedParams);
        slideIn(selectedPanel, 420, dp(14));

        View selectedGlow = new View(this);
        selectedGlow.setBackground(UiUtils.createGradient(GradientDrawable.Orientation.LEFT_RIGHT, Color.argb(96, 91, 35, 151), Color.argb(42, 22, 216, 255), Color.argb(0, 0, 0, 0), 0f));
        selectedPanel.addView(selectedGlow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        channelLogo = new ImageView(this);
        channelLogo.setImageResource(R.drawable.logo);
        // scaleDp adds a 4 percent boost, or 12 percent on compact screens, on top of scale, so
        // inner content grows slightly more than the panel frames sized with dp.
        styleLogo(channelLogo, scaleDp(14), scaleDp(9));
        FrameLayout.LayoutParams logoBadgeParams = new FrameLayout.LayoutParams(scaleDp(112), scaleDp(74), Gravity.CENTER_VERTICAL | Gravity.LEFT);
        logoBadgeParams.leftMargin = scaleDp(18);
        selectedPanel.addView(channelLogo, logoBadgeParams);

        LinearLayout selectedTextLayout = new LinearLayout(this);
        selectedTextLayout.setOrientation(LinearLayout.VERTICAL);
        selectedTextLayout.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams selectedTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The text block starts at 146, past the logo badge that spans 18 to 130, leaving a 16
        // gap.
        selectedTextParams.leftMargin = scaleDp(146);
        selectedTextParams.rightMargin = scaleDp(18);
        selectedPanel.addView(selectedTextLayout, selectedTextParams);

        channelTitle = createTextView(scaleFont(18), "اختر قناة", true);
        channelTitle.setGravity(Gravity.CENTER);
        channelTitle.setSingleLine(true);
        selectedTextLayout.addView(channelTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(34)));
        serverHint = createTextView(scaleFont(12), "ستظهر السيرفرات هنا", false);
        serverHint.setTextColor(Color.argb(210, 232, 236, 246));
        serverHint.setGravity(Gravity.CENTER);
        serverHint.setSingleLine(true);
        selectedTextLayout.addView(serverHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(26)));

        // The height floor of dp(300) keeps the server list usable even when panelHeight leaves
        // less room.
        FrameLayout serverCard = createPanel(root, serverX, top + summaryHeight + gap, serverWidth, Math.max(dp(300), panelHeight - summaryHeight - gap), "السيرفرات");
        serverHeader = (TextView) serverCard.getTag();
        serverList = addScrollColumn(serverCard);

        // loadSection runs after the whole tree is built, because it writes to categoryList, the
        // headers and the summary views created above.
        setContentView(root);
        loadSection(section);
    }

    /**
     * Clearing launching here lets playback start again after returning from the player.
     * attachActivity is paired with detachActivity in onPause.
     */
    @Override public final void onResume() {
        super.onResume();
        UiUtils.hideSystemBars(this);
        OverlayManager.attachActivity(this);
        launching = false;
    }
    /**
     * Removing hideFocusTask stops it from firing while the screen is paused. The next D-pad key
     * posts it again through scheduleAutoHide.
     */
    @Override public final void onPause() { OverlayManager.detachActivity(this); mainHandler.removeCallbacks(hideFocusTask); super.onPause(); }
    @Override public final void onStop() { super.onStop(); }
    @Override public final void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) UiUtils.hideSystemBars(this); }
    /**
     * Clears every pending post on mainHandler and stops the logo animation before its end action
     * can run. shutdownNow interrupts running background tasks and drops queued ones.
     */
    @Override public final void onDestroy() { mainHandler.removeCallbacksAndMessages(null); if (logo != null) logo.animate().cancel(); executor.shutdownNow(); super.onDestroy(); }
    /**
     * setIntent makes later getIntent calls see the new extras. The columns reload only when the
     * normalized section actually changes, so repeating the current section keeps the existing
     * lists and selection.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String nextSection = normalizeSection(intent.getStringExtra("section"));
        if (!nextSection.equals(section)) {
            section = nextSection;
            for (int i = 0; i < sectionItems.size(); i++) {
                FrameLayout row = sectionItems.get(i);
                // A section row is marked active when its content description equals the title of
                // the new section.
                row.setActivated(sectionTitle(section).contentEquals(row.getContentDescription()));
                refreshFocusState(row);
            }
            loadSection(section);
        }
    }

    /**
     * Handles only key-down events. Back finishes the screen and is consumed without reaching
     * super. D-pad and Enter keys restart the highlight timer and still pass to super, so focus
     * moves as usual. Other keys leave the timer alone.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { finish(); return true; }
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                scheduleAutoHide();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Any value other than "movies" or "series", including null, gets the live title. The same
     * text is the player's title extra and the value matched against section rows' content
     * descriptions.
     */
    public static String sectionTitle(String section) {
        if ("movies".equals(section)) return "الأفلام";
        if ("series".equals(section)) return "المسلسلات";
        return "البث المباشر";
    }

    /**
     * equals is case-sensitive, so "Movies", null or any unknown value becomes "live". For example
     * "series" stays "series" and "Series" becomes "live".
     */
    public static String normalizeSection(String section) {
        return !"movies".equals(section) && !"series".equals(section) ? "live" : section;
    }

    /**
     * Builds one object per server with snake_case keys, which startPlayback sends as
     * servers_json. On Android's JSONObject, putting a null value removes the key, so null fields
     * are left out rather than written as null. A server whose put throws is skipped and the rest
     * are still added.
     */
    public static JSONArray serversToJson(Channel channel) {
        JSONArray array = new JSONArray();
        for (StreamServer server : channel.servers) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", server.id);
                object.put("name", server.name);
                object.put("stream_url", server.streamUrl);
                object.put("drm_scheme", server.drmScheme);
                object.put("drm_license_url", server.drmLicenseUrl);
                object.put("user_agent", server.userAgent);
                object.put("referer", server.referer);
                object.put("request_headers", server.requestHeaders);
                array.put(object);
            } catch (Exception ignored) {}
        }
        return array;
    }

    /**
     * A null list gives an empty array. Each channel nests its own servers array built by
     * serversToJson, and a channel whose put throws is left out.
     */
    public static JSONArray channelsToJson(ArrayList<Channel> channels) {
        JSONArray array = new JSONArray();
        if (channels == null) return array;
        for (Channel channel : channels) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", channel.id);
                object.put("name", channel.name);
                object.put("image_url", channel.imageUrl);
                object.put("servers", serversToJson(channel));
                array.put(object);
            } catch (Exception ignored) {}
        }
        return array;
    }

    /**
     * Removing before posting keeps one pending hide at most. For example, keys pressed every two
     * seconds keep pushing the hide back, so it runs only five seconds after the last key.
     */
    public final void scheduleAutoHide() {
        focusVisible = true;
        updateFocusedItem();
        mainHandler.removeCallbacks(hideFocusTask);
        mainHandler.postDelayed(hideFocusTask, 5000L);
    }

    /**
     * Climbs from the focused view through its parents to the first FrameLayout, counting the
     * focused view itself. Refreshing the previous item after focus has left it turns its selected
     * look off, because hasFocus is now false.
     */
    public final void updateFocusedItem() {
        FrameLayout activeItem = null;
        View focus = getCurrentFocus();
        while (focus != null) {
            if (focus instanceof FrameLayout) { activeItem = (FrameLayout) focus; break; }
            focus = focus.getParent() instanceof View ? (View) focus.getParent() : null;
        }
        if (focusedItem != null && focusedItem != activeItem) refreshFocusState(focusedItem);
        if (activeItem != null) refreshFocusState(activeItem);
        focusedItem = activeItem;
    }

    /**
     * Items are selected only while they hold focus and focusVisible is true. It also cancels any
     * running animation and resets scale, translation and alpha to their rest values, so a
     * half-finished effect is dropped rather than frozen.
     */
    public final void refreshFocusState(FrameLayout item) {
        if (item == null) return;
        item.setSelected(item.hasFocus() && focusVisible);
        item.animate().cancel(); item.setScaleX(1f); item.setScaleY(1f); item.setTranslationY(0f); item.setAlpha(1f);
    }

    /**
     * Returns NO_ID for an empty list. linkFocus and updateFocusLinks read NO_ID as having no
     * target in that direction.
     */
    public static int firstViewId(ArrayList<FrameLayout> items) { return items.isEmpty() ? View.NO_ID : items.get(0).getId(); }
    /**
     * Chains the list vertically and points sideways at the given ids. A NO_ID left or right, the
     * top item with a NO_ID fallback, and the bottom item's down all point back at the item
     * itself, so focus stays put instead of jumping elsewhere. For rows A, B, C under the back
     * button: A goes up to back, B up to A, C up to B, and C down to C.
     */
    public static void linkFocus(ArrayList<FrameLayout> items, int left, int right, int fallback) {
        for (int i = 0; i < items.size(); i++) {
            FrameLayout item = items.get(i);
            item.setNextFocusLeftId(left == View.NO_ID ? item.getId() : left);
            item.setNextFocusRightId(right == View.NO_ID ? item.getId() : right);
            int up = i == 0 ? (fallback == View.NO_ID ? item.getId() : fallback) : items.get(i - 1).getId();
            int down = i == items.size() - 1 ? item.getId() : items.get(i + 1).getId();
            item.setNextFocusUpId(up);
            item.setNextFocusDownId(down);
        }
    }

    /**
     * Recomputes every D-pad neighbour from the current row lists, so it must run after rows are
     * rebuilt. Back goes down to the first category and right to refresh. Refresh goes down to the
     * first server, or to the first category when there are no servers.
     */
    public final void updateFocusLinks() {
        int firstCategory = firstViewId(categoryItems);
        int firstChannel = firstViewId(channelViews);
        int firstServer = firstViewId(serverViews);
        if (backButton != null) {
            int down = firstCategory == View.NO_ID ? backButton.getId() : firstCategory;
            backButton.setNextFocusLeftId(backButton.getId());
            backButton.setNextFocusUpId(backButton.getId());
            backButton.setNextFocusDownId(down);
            backButton.setNextFocusRightId(refreshButton != null ? refreshButton.getId() : down);
        }
        if (refreshButton != null) {
            int down = firstServer != View.NO_ID ? firstServer : firstCategory;
            refreshButton.setNextFocusLeftId(backButton == null ? refreshButton.getId() : backButton.getId());
            refreshButton.setNextFocusRightId(refreshButton.getId());
            refreshButton.setNextFocusUpId(refreshButton.getId());
            refreshButton.setNextFocusDownId(down == View.NO_ID ? refreshButton.getId() : down);
        }
        int backId = backButton == null ? View.NO_ID : backButton.getId();
        // The back button is the top target for every column. The refresh button takes that role
        // only when there is no back button.
        int topId = backId == View.NO_ID && refreshButton != null ? refreshButton.getId() : backId;
        linkFocus(categoryItems, backId, firstChannel, topId);
        // Left from a channel returns to the chosen category row when categoryIndex is in range,
        // otherwise to the first category. Servers likewise return to the chosen channel row and
        // have no right neighbour.
        linkFocus(channelViews, categoryIndex >= 0 && categoryIndex < categoryItems.size() ? categoryItems.get(categoryIndex).getId() : firstCategory, firstServer, topId);
        linkFocus(serverViews, channelIndex >= 0 && channelIndex < channelViews.size() ? channelViews.get(channelIndex).getId() : firstChannel, View.NO_ID, topId);
    }

    /**
     * Puts a ScrollView under the panel's header, starting at scaleDp(54) from the top, and
     * returns its vertical LinearLayout, where callers add rows. The column does not clip
     * children, so row backgrounds and effects can draw past its bounds.
     */
    public final LinearLayout addScrollColumn(FrameLayout parent) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(true);
        scrollView.setPadding(0, dp(4), 0, scaleDp(24));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        scrollParams.topMargin = scaleDp(54);
        parent.addView(scrollView, scrollParams);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);
        scrollView.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return column;
    }

    /**
     * Sets the view transparent and shifted down right away, so it stays hidden until its delay
     * passes, then fades and rises into place over 620 ms.
     */
    public static void slideIn(View view, long delay, float distance) {
        view.setAlpha(0f);
        view.setTranslationY(distance);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(620L)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    /**
     * Lifts the logo 3 units, enlarges it by 2.5 percent and turns it 2.2 degrees over 2600 ms,
     * then runs FocusRunnable 6 as the end action. onDestroy cancels the animation.
     */
    public final void animateLogo() {
        if (logo == null) return;
        logo.animate().translationY(-dp(3)).scaleX(1.025f).scaleY(1.025f).rotationY(2.2f)
                .setDuration(2600L).setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new FocusRunnable(this, 6)).start();
    }

    /**
     * Depth-first search for the first TextView tagged "server_title". String.valueOf turns a null
     * tag into "null", so untagged views never match. Both createServerItem and the match server
     * rows tag their server label this way.
     */
    public static TextView findServerTitle(View view) {
        if (view instanceof TextView && "server_title".equals(String.valueOf(view.getTag()))) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView found = findServerTitle(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Dims the server label to 0.35 over 70 ms, then hands the view, label and flag to
     * ViewTextOrNotifyTask. Cancelling first matters because a cancelled ViewPropertyAnimator
     * skips its withEndAction, so when calls come quickly only the latest label's task runs.
     */
    public static void fadeServerTitle(FrameLayout item, boolean active, String label) {
        View view = findServerTitle(item);
        if (view == null) return;
        view.animate().cancel();
        view.animate().alpha(0.35f).setDuration(70L)
                .withEndAction(new ViewTextOrNotifyTask(0, view, label, active)).start();
    }

    /**
     * Resets the three columns, both headers and the summary before the load begins, so stale rows
     * never sit beside a new section's data. The token and fingerprint are read on the calling
     * thread and passed to the background task, which uses mode 1 where logo loads use 0.
     */
    public final void loadSection(String nextSection) {
        categoryList.removeAllViews(); channelList.removeAllViews(); serverList.removeAllViews();
        categoryList.addView(createMessageView("جاري تحميل المحتوى..."));
        channelHeader.setText("القنوات"); serverHeader.setText("السيرفرات");
        updateDetail(null, null);
        String token = SecurityGuard.readSecureValue(this, "activation_token");
        String fingerprint = SecurityGuard.deviceFingerprint(this);
        executor.execute(new BackgroundTask(this, nextSection, token, fingerprint, 1));
    }

    /**
     * Rebuilds the middle column from categoryIndex and channelIndex. There are three outcomes: no
     * category shows a prompt, a header category lists matches, and any other category lists its
     * channels. Each path clears channelViews first, so indices always restart at 0.
     */
    public final void refreshChannels() {
        ArrayList<FrameLayout> views = channelViews;
        views.clear(); channelList.removeAllViews();
        ChannelCategory category = getSelectedCategory();
        channelHeader.setText(category == null ? "القنوات" : category.name);
        if (category == null) {
            channelList.addView(createMessageView("اختر تصنيف"));
            return;
        }
        if (category.header) {
            channelHeader.setText("جدول المباريات");
            if (catalog.matches.isEmpty()) {
                channelList.addView(createMessageView("لا توجد مباريات مضافة"));
            } else {
                for (int idx = 0; idx < catalog.matches.size(); idx++) {
                    Match match = catalog.matches.get(idx);
                    FrameLayout row = createItemLayout();
                    // Blank or null team names become "-" in the row's content description only.
                    // The visible labels below use the raw names.
                    String home = match.homeTeam == null || match.homeTeam.trim().isEmpty() ? "-" : match.homeTeam.trim();
                    String away = match.awayTeam == null || match.awayTeam.trim().isEmpty() ? "-" : match.awayTeam.trim();
                    row.setContentDescription(home + "  VS  " + away);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(82));
                    params.bottomMargin = scaleDp(10);
                    row.setLayoutParams(params);

                    ImageView homeLogo = new ImageView(this);
                    homeLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    homeLogo.setBackground(UiUtils.createCardDrawable(Color.argb(112, 255, 255, 255), dp(8), Color.TRANSPARENT, 0));
                    FrameLayout.LayoutParams homeLogoParams = new FrameLayout.LayoutParams(scaleDp(44), scaleDp(44), Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    homeLogoParams.leftMargin = scaleDp(12);
                    row.addView(homeLogo, homeLogoParams);
                    loadLogo(match.homeLogo, homeLogo);

                    ImageView awayLogo = new ImageView(this);
                    awayLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    awayLogo.setBackground(UiUtils.createCardDrawable(Color.argb(112, 255, 255, 255), dp(8), Color.TRANSPARENT, 0));
                    FrameLayout.LayoutParams awayLogoParams = new FrameLayout.LayoutParams(scaleDp(44), scaleDp(44), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    awayLogoParams.rightMargin = scaleDp(12);
                    row.addView(awayLogo, awayLogoParams);
                    loadLogo(match.awayLogo, awayLogo);

                    LinearLayout centerColumn = new LinearLayout(this);
                    centerColumn.setOrientation(LinearLayout.HORIZONTAL);
                    centerColumn.setGravity(Gravity.CENTER);
                    TextView homeText = createTextView(scaleFont(14), match.homeTeam, true);
                    homeText.setSingleLine(true);
                    homeText.setGravity(Gravity.CENTER);
                    TextView vsText = createTextView(scaleFont(12), "VS", true);
                    vsText.setGravity(Gravity.CENTER);
                    vsText.setTextColor(Color.WHITE);
                    vsText.setBackground(UiUtils.createCardDrawable(Color.argb(216, 184, 94, 255), dp(12), Color.argb(180, 255, 255, 255), 1));
                    TextView awayText = createTextView(scaleFont(14), match.awayTeam, true);
                    awayText.setSingleLine(true);
                    awayText.setGravity(Gravity.CENTER);
                    // Home and away share the leftover width equally by weight, and the VS badge
                    // keeps a fixed 48 width with 8 on each side.
                    centerColumn.addView(homeText, new LinearLayout.LayoutParams(0, scaleDp(32), 1f));
                    LinearLayout.LayoutParams vsParams = new LinearLayout.LayoutParams(scaleDp(48), scaleDp(28));
                    vsParams.leftMargin = scaleDp(8);
                    vsParams.rightMargin = scaleDp(8);
                    centerColumn.addView(vsText, vsParams);
                    centerColumn.addView(awayText, new LinearLayout.LayoutParams(0, scaleDp(32), 1f));
                    FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(36), Gravity.CENTER);
                    // Margins of 62 leave room for the 44-wide logo at 12 from each edge (56 in
                    // total) plus a 6 gap.
                    centerParams.leftMargin = scaleDp(62);
                    centerParams.rightMargin = scaleDp(62);
                    row.addView(centerColumn, centerParams);

                    row.setOnFocusChangeListener(new FocusListener(this, row, 2));
                    // The match index goes to the click listener, matching how getSelectedMatch
                    // reads channelIndex as a position in catalog.matches.
                    row.setOnClickListener(new ClickListener(this, idx, 1));
                    attachTouch(row);
                    channelList.addView(row);
                    views.add(row);
                }
                // Marks the previously chosen row. An out-of-range channelIndex, such as -1,
                // leaves every row unmarked.
                setActivatedIndex(channelIndex, views);
            }
            return;
        }
        ArrayList<Channel> channels = category.channels;
        if (channels.isEmpty()) {
            channelList.addView(createMessageView("لا توجد قنوات"));
            return;
        }
        for (int channelPosition = 0; channelPosition < channels.size(); channelPosition++) {
            Channel channel = channels.get(channelPosition);
            FrameLayout row = createItemLayout();
            row.setContentDescription(channel.name);
            // A 1-based position label: the first channel shows 1.
            TextView number = createTextView(scaleFont(13), String.valueOf(channelPosition + 1), true);
            number.setGravity(Gravity.CENTER);
            row.addView(number, new FrameLayout.LayoutParams(scaleDp(34), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

            ImageView channelImage = new ImageView(this);
            styleLogo(channelImage, scaleDp(8), scaleDp(5));
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(scaleDp(78), scaleDp(46), Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The image sits after the 34-wide number column. The title begins at 130, which is
            // 42+78 plus a 10 gap past the image.
            imageParams.leftMargin = scaleDp(42);
            row.addView(channelImage, imageParams);
            loadLogo(channel.imageUrl, channelImage);

            TextView title = createTextView(scaleFont(16), channel.name, true);
            title.setSingleLine(true); title.setGravity(Gravity.CENTER); title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
            titleParams.leftMargin = scaleDp(130); titleParams.rightMargin = scaleDp(16);
            row.addView(title, titleParams);

            row.setOnFocusChangeListener(new FocusListener(this, row, 1));
            row.setOnClickListener(new ItemClickListener(this, channelPosition, channel));
            attachTouch(row); channelList.addView(row); views.add(row);
        }
        setActivatedIndex(channelIndex, views);
    }

    /**
     * Only the row at selectedIndex is activated, so -1 clears them all. Each row also goes
     * through refreshFocusState, which resets its selected look and any animation.
     */
    public final void setActivatedIndex(int selectedIndex, List<FrameLayout> views) {
        for (int itemIndex = 0; itemIndex < views.size(); itemIndex++) {
            FrameLayout item = views.get(itemIndex);
            item.setActivated(itemIndex == selectedIndex);
            refreshFocusState(item);
        }
    }

    /**
     * Rebuilds the server column. In a header category it flattens every server of every channel
     * attached to the chosen match into numbered rows. Otherwise it lists the chosen channel's
     * servers and updates the summary.
     */
    public final void refreshServers() {
        serverViews.clear(); serverList.removeAllViews();
        ChannelCategory category = getSelectedCategory();
        if (category != null && category.header) {
            serverHeader.setText("سيرفرات المباراة");
            Match match = getSelectedMatch();
            if (match == null) {
                serverList.addView(createMessageView("اختر مباراة"));
                return;
            }
            ArrayList<Channel> matchChannels = match.servers;
            if (matchChannels.isEmpty()) {
                serverList.addView(createMessageView("لا توجد سيرفرات مضافة لهذه المباراة"));
                return;
            }
            // The number runs across channels. For a match whose channels have 2, 0 and 1 servers,
            // the rows are numbered 1, 2, 3 with indices 0, 1, 2, and the empty channel adds
            // nothing.
            int displayIndex = 0;
            for (int matchChannelIndex = 0; matchChannelIndex < matchChannels.size(); matchChannelIndex++) {
                Channel matchChannel = matchChannels.get(matchChannelIndex);
                if (matchChannel.servers.isEmpty()) continue;
                for (int serverPosition = 0; serverPosition < matchChannel.servers.size(); serverPosition++) {
                    int index = displayIndex++;
                    StreamServer server = matchChannel.servers.get(serverPosition);
                    FrameLayout item = createItemLayout();
                    String serverName = server == null ? "لا توجد سيرفرات" : server.name;
                    String channelName = matchChannel.name;
                    item.setContentDescription(channelName + " " + serverName);

                    TextView serverNumber = createTextView(scaleFont(12), String.valueOf(index + 1), true);
                    serverNumber.setGravity(Gravity.CENTER);
                    serverNumber.setTextColor(Color.argb(238, 255, 217, 96));
                    item.addView(serverNumber, new FrameLayout.LayoutParams(scaleDp(32), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

                    ImageView matchChannelImage = new ImageView(this);
                    styleLogo(matchChannelImage, scaleDp(8), scaleDp(5));
                    FrameLayout.LayoutParams matchChannelImageParams = new FrameLayout.LayoutParams(scaleDp(70), scaleDp(44), Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    matchChannelImageParams.leftMargin = scaleDp(36);
                    item.addView(matchChannelImage, matchChannelImageParams);
                    loadLogo(matchChannel.imageUrl, matchChannelImage);

                    LinearLayout labels = new LinearLayout(this);
                    labels.setOrientation(LinearLayout.VERTICAL);
                    labels.setGravity(Gravity.CENTER);
                    FrameLayout.LayoutParams labelsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
                    labelsParams.leftMargin = scaleDp(116); labelsParams.rightMargin = scaleDp(14);
                    TextView channelText = createTextView(scaleFont(14), channelName, true);
                    channelText.setSingleLine(true);
                    channelText.setGravity(Gravity.CENTER);
                    labels.addView(channelText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(28)));
                    TextView serverText = createTextView(scaleFont(11), serverName, false);
                    serverText.setTag("server_title");
                    serverText.setSingleLine(true);
                    serverText.setTextColor(Color.argb(216, 232, 236, 246));
                    serverText.setGravity(Gravity.CENTER);
                    labels.addView(serverText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(22)));
                    item.addView(labels, labelsParams);

                    // Mode 1 marks these as match server rows, where the normal path below uses 0.
                    // The click listener gets the flattened display index.
                    item.setOnFocusChangeListener(new ItemFocusListener(this, matchChannel, server, item, 1));
                    item.setOnClickListener(new SelectClickListener(this, index, matchChannel, server, 1));
                    attachTouch(item); serverList.addView(item); serverViews.add(item);
                }
            }
            // Also covers a match whose attached channels all have empty server lists, because
            // then the loop adds no rows.
            if (serverViews.isEmpty()) {
                serverList.addView(createMessageView("لا توجد سيرفرات مضافة لهذه المباراة"));
            } else {
                setActivatedIndex(serverIndex, serverViews);
            }
            return;
        }
        Channel channel = getSelectedChannel();
        if (channel == null) {
            serverHeader.setText("السيرفرات");
            updateDetail(null, null);
            serverList.addView(createMessageView("اختر قناة"));
            return;
        }
        serverHeader.setText("السيرفرات");
        // The summary shows pendingServer's name when one is set, otherwise a prompt to choose a
        // server.
        updateDetail(channel, pendingServer);
        ArrayList<StreamServer> servers = channel.servers;
        if (servers.isEmpty()) {
            serverList.addView(createMessageView("لا توجد سيرفرات"));
            return;
        }
        for (int idx = 0; idx < servers.size(); idx++) {
            StreamServer server = servers.get(idx);
            // An empty subtitle hides the number label, so the title uses the smaller 10 left
            // margin.
            FrameLayout row = createServerItem(server.name, "");
            row.setOnFocusChangeListener(new ItemFocusListener(this, channel, server, row, 0));
            row.setOnClickListener(new SelectClickListener(this, idx, channel, server, 0));
            attachTouch(row); serverList.addView(row); serverViews.add(row);
        }
        setActivatedIndex(serverIndex, serverViews);
    }

    /**
     * Returns early until onCreate has created the summary views. A null channel restores the
     * placeholder logo and the prompt texts, and a null server shows a prompt instead of a server
     * name.
     */
    public final void updateDetail(Channel channel, StreamServer server) {
        if (channelTitle == null || serverHint == null || channelLogo == null) return;
        if (channel == null) {
            channelLogo.setImageResource(R.drawable.logo);
            channelTitle.setText("اختر قناة");
            serverHint.setText("تظهر السيرفرات بعد اختيار القناة");
        } else {
            channelTitle.setText(channel.name);
            serverHint.setText(server == null ? "اختر سيرفر للمشاهدة" : server.name);
            loadLogo(channel.imageUrl, channelLogo);
        }
    }

    public final void loadLogo(String url, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        imageView.setCropToPadding(true);
        imageView.setImageResource(R.drawable.logo);
        // The tag is cleared too, so a late download for the previous URL leaves the placeholder.
        imageView.setTag(null);
        if (url == null || url.trim().isEmpty()) return;
        url = url.trim();
        if (url.isEmpty()) return;
        if (url.startsWith("//")) url = "https:".concat(url);
        else if (url.startsWith("/")) url = "https://www.filgoal.com".concat(url);
        else if (url.regionMatches(true, 0, "www.", 0, 4)) url = "https://".concat(url);
        if (url.isEmpty()) return;
        String resolvedUrl = url;
        // The tag holds the resolved URL this view now expects, so a result for some other URL can
        // be told apart.
        imageView.setTag(resolvedUrl);
        File cacheDirectory = new File(getCacheDir(), "channel-logos");
        if (!cacheDirectory.exists()) cacheDirectory.mkdirs();
        String name;
        try {
            // The cache name is the lowercase hex SHA-256 of the URL: 32 bytes give 64 characters,
            // and ".png" is added to that.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(resolvedUrl.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte value : digest) result.append(String.format(Locale.US, "%02x", value));
            name = result.toString();
        } catch (Exception ignored) {
            // Fallback name when hashing fails. For a hashCode of Integer.MIN_VALUE, Math.abs
            // overflows and stays negative, so the name begins with a minus sign.
            name = String.valueOf(Math.abs(resolvedUrl.hashCode()));
        }
        File cacheFile = new File(cacheDirectory, StringUtil.join(new StringBuilder(), name, ".png"));
        // Empty files are skipped, and a file that fails to decode falls through to a new download
        // instead of showing nothing.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (cached != null) { imageView.setImageBitmap(cached); return; }
        }
        // Mode 0 gets the URL, the target cache file and the view.
        executor.execute(new BackgroundTask(this, resolvedUrl, cacheFile, imageView, 0));
    }

    /**
     * Returns null for an empty catalog or an out-of-range index, including the initial -1.
     */
    public final ChannelCategory getSelectedCategory() {
        if (catalog.categories.isEmpty() || categoryIndex < 0 || categoryIndex >= catalog.categories.size()) return null;
        return catalog.categories.get(categoryIndex);
    }
    /**
     * Always null for a header category, whose channelIndex points into the match list instead.
     */
    public final Channel getSelectedChannel() {
        ChannelCategory category = getSelectedCategory();
        if (category == null || category.header || category.channels.isEmpty() || channelIndex < 0 || channelIndex >= category.channels.size()) return null;
        return category.channels.get(channelIndex);
    }

    /**
     * Non-null only for a header category, where channelIndex addresses catalog.matches.
     */
    public final Match getSelectedMatch() {
        ChannelCategory category = getSelectedCategory();
        if (category == null || !category.header || catalog.matches.isEmpty() || channelIndex < 0 || channelIndex >= catalog.matches.size()) return null;
        return catalog.matches.get(channelIndex);
    }

    /**
     * For a match, serverIndex picks a channel from match.servers, and the first server of that
     * channel is returned. If that does not give a server, it falls back to the channel path,
     * which yields null while a header category is chosen.
     */
    public final StreamServer getSelectedServer() {
        Match match = getSelectedMatch();
        if (match != null && serverIndex >= 0 && serverIndex < match.servers.size()) {
            Channel selectedMatchChannel = match.servers.get(serverIndex);
            if (selectedMatchChannel != null && !selectedMatchChannel.servers.isEmpty()) return selectedMatchChannel.servers.get(0);
        }
        Channel channel = getSelectedChannel();
        if (channel == null || channel.servers.isEmpty() || serverIndex < 0 || serverIndex >= channel.servers.size()) return null;
        return channel.servers.get(serverIndex);
    }

    /**
     * Prefers pendingServer over the index-derived server. A server is refused when it is missing,
     * or when its URL is blank and its id is 0 or below, in which case a prompt goes to
     * UiUtils.runOnMainThread and nothing launches.
     */
    public final void startPlayback() {
        if (launching) return;
        StreamServer server = pendingServer == null ? getSelectedServer() : pendingServer;
        if (server == null || (server.streamUrl == null || server.streamUrl.trim().isEmpty()) && server.id <= 0) {
            UiUtils.runOnMainThread(this, "اختر سيرفر للتشغيل");
            return;
        }
        // Set before the 120 ms press animation, so a second click during it returns at the first
        // line of this method.
        launching = true;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("stream_url", server.streamUrl == null ? "" : server.streamUrl.trim());
        intent.putExtra("drm_scheme", server.drmScheme);
        intent.putExtra("drm_license_url", server.drmLicenseUrl);
        intent.putExtra("user_agent", server.userAgent);
        intent.putExtra("referer", server.referer);
        intent.putExtra("request_headers", server.requestHeaders);
        // In match mode getSelectedChannel is null, so unless pendingChannel is set, the subtitle
        // is the server name and no servers_json is sent.
        Channel channel = pendingChannel == null ? getSelectedChannel() : pendingChannel;
        intent.putExtra("title", sectionTitle(section));
        if (channel != null) {
            intent.putExtra("subtitle", channel.name);
            intent.putExtra("servers_json", serversToJson(channel).toString());
        } else {
            intent.putExtra("subtitle", server.name);
        }
        // The player gets the match's channel list, or else the current category's channels. With
        // neither, channels_json is left out.
        Match match = getSelectedMatch();
        if (match != null) {
            intent.putExtra("channels_json", channelsToJson(match.servers).toString());
        } else {
            ChannelCategory category = getSelectedCategory();
            if (category != null) {
                intent.putExtra("channels_json", channelsToJson(category.channels).toString());
            }
        }
        intent.putExtra("section", section);
        intent.putExtra("current_server_id", server.id);
        // The channel id is 0 when no channel is known.
        intent.putExtra("current_channel_id", channel == null ? 0 : channel.id);
        intent.putExtra("start_position_ms", 0L);
        // Without a summary panel the player starts at once with the custom transition. Otherwise
        // the panel swells to 1.035 and dims to 0.88 over 120 ms before DelayedAction runs with
        // the intent.
        if (selectedPanel == null) { startActivity(intent); overridePendingTransition(R.anim.settings_in, R.anim.settings_out_fixed); return; }
        selectedPanel.animate().cancel();
        selectedPanel.animate().scaleX(1.035f).scaleY(1.035f).alpha(0.88f)
                .setDuration(120L).setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new DelayedAction(this, intent, 22)).start();
    }

    /**
     * Adds a padded, rounded panel at an absolute position with a pinned header. The header goes
     * into the tag for the caller to read back. The slide delay grows with left: at left 58, 389
     * and 820 it is 331, 397 and 484 ms, so the columns arrive from left to right.
     */
    public final FrameLayout createPanel(FrameLayout parent, int left, int top, int width, int height, String title) {
        FrameLayout panel = new FrameLayout(this);
        panel.setBackground(createPanelBackground(dp(22), Color.argb(172, 9, 12, 22), Color.argb(92, 160, 212, 255)));
        panel.setClipChildren(true); panel.setClipToPadding(true);
        panel.setPadding(scaleDp(14), scaleDp(14), scaleDp(14), scaleDp(14));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
        panelParams.leftMargin = left; panelParams.topMargin = top;
        parent.addView(panel, panelParams);
        slideIn(panel, 320 + left / 5L, dp(18));
        TextView header = createTextView(scaleFont(14), title, true);
        header.setTextColor(Color.argb(235, 244, 248, 255));
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(Color.argb(216, 8, 10, 18));
        header.setElevation(dp(2));
        panel.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(36), Gravity.TOP));
        panel.setTag(header);
        return panel;
    }

    /**
     * A diagonal gradient from the given colour to dark violet whose alpha is 22 lower but never
     * below 72. For example, alpha 172 ends at 150. The stroke is at least 1 pixel wide.
     */
    public final GradientDrawable createPanelBackground(float radius, int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { color, Color.argb(Math.max(72, Color.alpha(color) - 22), 18, 8, 30) });
        drawable.setCornerRadius(radius);
        drawable.setStroke(Math.max(1, dp(1)), strokeColor);
        return drawable;
    }

    /**
     * Each row gets a fresh view id so the focus links can refer to it. StateListDrawable uses the
     * first state that matches, so a selected row shows the accent stroke even when it is also
     * activated. Callers that set their own focus listener replace the one set here, since a view
     * holds only one.
     */
    public final FrameLayout createItemLayout() {
        FrameLayout item = new FrameLayout(this);
        item.setId(View.generateViewId());
        item.setFocusable(true); item.setFocusableInTouchMode(true); item.setClickable(true);
        item.setClipChildren(false); item.setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) FocusCompat.disableFocusHighlight(item);
        float radius = scaleDp(14);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_selected }, UiUtils.createCardDrawable(Color.argb(36, 218, 143, 255), radius, ACCENT_COLOR, 2));
        selector.addState(new int[] { android.R.attr.state_activated }, UiUtils.createCardDrawable(Color.argb(34, 184, 94, 255), radius, Color.argb(96, 184, 94, 255), 1));
        selector.addState(new int[] {}, UiUtils.createCardDrawable(Color.argb(42, 255, 255, 255), radius, Color.argb(76, 160, 212, 255), 1));
        item.setBackground(selector);
        // Default size is 58 high with a 9 gap. Match rows replace these params with a height of
        // 82.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(58));
        params.bottomMargin = scaleDp(9);
        item.setLayoutParams(params);
        item.setOnFocusChangeListener(new ActivityFocusListener(item, 0));
        return item;
    }

    /**
     * The subtitle label is hidden for blank or null text, and the title moves left to 10 to fill
     * the space. The title is tagged so fadeServerTitle can find it.
     */
    public final FrameLayout createServerItem(String title, String subtitle) {
        FrameLayout item = createItemLayout();
        item.setContentDescription(title);
        TextView subtitleLabel = createTextView(scaleFont(14), subtitle, true);
        subtitleLabel.setGravity(Gravity.CENTER); subtitleLabel.setTextColor(Color.argb(238, 255, 217, 96));
        item.addView(subtitleLabel, new FrameLayout.LayoutParams(scaleDp(40), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        boolean hasSubtitle = subtitle != null && !subtitle.trim().isEmpty();
        subtitleLabel.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        TextView label = createTextView(scaleFont(17), title, true);
        label.setTag("server_title");
        label.setGravity(Gravity.CENTER);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label.setSingleLine(true);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        labelParams.leftMargin = hasSubtitle ? scaleDp(48) : scaleDp(10);
        labelParams.rightMargin = scaleDp(10);
        item.addView(label, labelParams);
        return item;
    }

    public final TextView createMessageView(String message) {
        TextView text = createTextView(scaleFont(15), message, true);
        text.setTextColor(Color.argb(205, 235, 239, 250));
        // The minimum height of 88 keeps a short message from collapsing the column while it is
        // otherwise empty.
        text.setGravity(Gravity.CENTER); text.setMinHeight(scaleDp(88));
        return text;
    }

    /**
     * size is already in pixels, since callers pass scaleFont results, so COMPLEX_UNIT_PX keeps
     * the system from scaling it again. The Cairo weight follows bold, and every label gets a dark
     * shadow to stay readable over the background.
     */
    public final TextView createTextView(int size, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextColor(TEXT_COLOR); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTypeface(UiUtils.loadFont(this, bold ? R.font.cairo_bold : R.font.cairo_regular, bold), bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER); view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        view.setShadowLayer(dp(8), 0f, dp(1), Color.argb(200, 0, 0, 0));
        return view;
    }

    /**
     * Two states only, selected and default. Used for the back and refresh buttons, whose selected
     * state refreshFocusState controls.
     */
    public static StateListDrawable createFocusDrawable(float radius) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_selected }, UiUtils.createCardDrawable(Color.argb(48, 218, 143, 255), radius, ACCENT_COLOR, 2));
        selector.addState(new int[] {}, UiUtils.createCardDrawable(Color.argb(132, 10, 14, 26), radius, Color.argb(150, 255, 255, 255), 1));
        return selector;
    }

    /**
     * The padding insets the image inside a translucent rounded card, and crop-to-padding keeps
     * the image inside that inset.
     */
    public final void styleLogo(ImageView imageView, int radius, int padding) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        imageView.setCropToPadding(true);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setBackground(UiUtils.createCardDrawable(Color.argb(86, 255, 255, 255), radius, Color.argb(76, 255, 255, 255), dp(1)));
    }

    public final void attachTouch(FrameLayout item) {
        item.setOnTouchListener(new ActivityTouchListener(this, 0));
    }

    /**
     * Adds 12 percent on compact screens or 4 percent otherwise, then applies dp. For example, 14
     * on a compact screen at scale 1.5 gives round(14*1.12*1.5 = 23.52) = 24.
     */
    public final int scaleDp(float value) { return dp(value * (compactScreen ? 1.12f : 1.04f)); }
    /**
     * Fonts get an 18 percent boost on compact screens, more than layout sizes get.
     */
    public final int scaleFont(float value) { return dp(value * (compactScreen ? 1.18f : 1.04f)); }
    /**
     * Scales by the 1280x720 ratio, not by density, and never returns less than 1. For example,
     * dp(0.2) at scale 1 rounds to 0 and comes back as 1.
     */
    public final int dp(float value) { return Math.max(1, Math.round(value * scale)); }

}
