/*
 * Builds the launch screen entirely in code: a scaled card holding a link row, a hidden input
 * panel with a text field and play button, a row of four icon buttons and a status line. Submitted
 * text that starts with an http, https or rtsp scheme opens PlayerActivity with that text as the
 * stream_url extra, and any other non-empty text goes to checkForUpdate, which marks a check as
 * running, dims the controls and queues work on the activity's single background thread. That
 * thread first receives a task queued at the end of onCreate, so that task always runs before any
 * check. A force_update intent extra locks the controls, posts a task on creation and again on
 * each resume, and makes every later submit open the update dialog instead. Remote and D-pad
 * confirm keys are routed in dispatchKeyEvent so they submit from the play button, or from the
 * field once it holds at least four characters.
 */
package com.lordeno.v300;

import tasks.DeferredUiAction;

import app.ui.FocusAnimationListener;
import app.ui.KeyDispatchListener;
import app.ui.MainActionTask;
import app.ui.MainActivityClickListener;
import app.ui.MainEditorActionListener;
import app.ui.MainFocusListener;
import app.ui.RunnableClickListener;
import app.ui.SearchTextWatcher;

import app.notify.OverlayManager;

import app.security.SecurityGuard;

import app.clockwidget.UiUtils;

import handlers.IndexedClickListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.DimenUtil;

/**
 * Every view is created here rather than inflated from a layout resource, so all sizes come from
 * the scale factor computed in onCreate.
 */
public class MainActivity extends Activity {
    public static final int INITIAL_STATE = 0;

    public EditText urlInput;
    public FrameLayout inputPanel;
    public FrameLayout linkButton;
    public FrameLayout playButton;
    public TextView statusText;
    public FrameLayout telegramButton;

    /**
     * A single worker thread runs queued tasks one at a time in submission order, so the startup
     * task queued in onCreate finishes before any update-check task starts; onDestroy stops this
     * thread with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set only from the force_update intent extra; while true, submitInput opens the update dialog
     * instead of reading the field, and onResume re-posts the same task posted from onCreate.
     */
    public boolean forceUpdate;
    /**
     * Both this and updateUrl are filled from intent extras when force_update is set;
     * getStringExtra yields null for a missing key, and trimOrDefault turns a null or blank
     * message into the default text.
     */
    public String updateMessage = "";
    public String updateUrl = "";
    public String lastInput = "";
    /**
     * Blocks overlapping checks: checkForUpdate sets it and returns early while it is true, and
     * nothing in this class clears it, so a second submit does nothing until it is reset.
     */
    public boolean isChecking;
    /**
     * checkForUpdate returns without doing anything while this is true.
     */
    public boolean isBlocked;
    public boolean isDismissed;
    /**
     * Holds the last dialog from showUpdateDialog so a request made while it is still showing is
     * ignored instead of stacking a second dialog.
     */
    public Dialog updateDialog;

    public String telegramUrl = "https://t.me/example_channel";
    public String instagramUrl = "https://www.instagram.com/example.user";
    public String facebookUrl = "https://fb.com/example.user";
    public String youtubeUrl = "https://www.youtube.com/@example-channel";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeated in onResume and in onWindowFocusChanged, so the bars are hidden again whenever
        // the screen comes back or regains window focus.
        UiUtils.hideSystemBars(this);
        // ADJUST_PAN moves the window so the focused field stays above the soft keyboard, instead
        // of resizing the card layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        FrameLayout root = UiUtils.createBackgroundLayout(this);
        root.setClipChildren(false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales a 1280x720 design to the screen while keeping its proportions; the smaller ratio
        // wins so the card fits both ways. Example: 1920x1080 gives min(1.5, 1.5) = 1.5, and
        // 1280x800 gives min(1.0, 1.11) = 1.0, so the height has spare room.
        float s = Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 720f);

        LinearLayout card = new LinearLayout(this);
        card.setClipChildren(false);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // At s = 1.5 this gives 72 px of side padding and 51 px top and bottom, leaving 554*s of
        // inner width for the 420*s rows below.
        card.setPadding(Math.round(48 * s), Math.round(34 * s), Math.round(48 * s), Math.round(34 * s));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.argb(124, 18, 30, 56),
                Color.argb(88, 45, 18, 62),
                Color.argb(118, 13, 18, 42)
        });
        cardBg.setCornerRadius(Math.round(28 * s));
        cardBg.setStroke(UiUtils.dpToPx(this, 2), Color.argb(190, 178, 214, 255));
        card.setBackground(cardBg);
        // The card is forced left-to-right so the LEFT and RIGHT gravities and margins used below
        // stay put even when the device locale is right-to-left.
        card.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        card.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Width is 650*s, for example 975 px at s = 1.5; the height wraps the stacked children and
        // the card is centred in the root.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                Math.round(650 * s), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardParams);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                Math.round(360 * s), Math.round(78 * s));
        logoParams.bottomMargin = Math.round(8 * s);
        card.addView(logo, logoParams);
        // The first arguments passed to animateIn rise 80, 150, 220, 420, 500 and 620 down the
        // card, matching the top-to-bottom order of the views.
        UiUtils.animateIn(logo, 80, Math.round(22 * s));

        TextView tagline = new TextView(this);
        tagline.setText("أفضل تجربة بث بين يديك");
        tagline.setTextColor(Color.argb(210, 245, 238, 255));
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(16 * s));
        tagline.setTypeface(UiUtils.loadFont(this, R.font.cairo_regular_ttf, false));
        tagline.setGravity(Gravity.CENTER);
        tagline.setShadowLayer(Math.round(10 * s), 0, 0, Color.BLACK);
        LinearLayout.LayoutParams taglineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        taglineParams.bottomMargin = Math.round(24 * s);
        card.addView(tagline, taglineParams);
        UiUtils.animateIn(tagline, 150, Math.round(18 * s));

        // One Runnable is shared by the click listener and the key listener, so touch and remote
        // keys on the link row trigger the same task.
        Runnable openLink = new MainActionTask(this, 11);
        FrameLayout linkRow = new FrameLayout(this);
        linkRow.setFocusable(true);
        linkRow.setFocusableInTouchMode(true);
        linkRow.setClickable(true);
        linkRow.setClipChildren(false);
        linkRow.setPadding(Math.round(18 * s), 0, Math.round(18 * s), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(186, 11, 18, 42));
        bg.setStroke(UiUtils.dpToPx(this, 1), Color.argb(92, 255, 255, 255));
        bg.setCornerRadius(Math.round(18 * s));
        GradientDrawable focusBg = new GradientDrawable();
        focusBg.setColor(Color.argb(208, 34, 93, 144));
        focusBg.setStroke(UiUtils.dpToPx(this, 2), Color.argb(230, 245, 250, 255));
        focusBg.setCornerRadius(Math.round(18 * s));
        GradientDrawable pressedBg = new GradientDrawable();
        pressedBg.setColor(Color.argb(238, 96, 48, 170));
        pressedBg.setStroke(UiUtils.dpToPx(this, 2), Color.WHITE);
        pressedBg.setCornerRadius(Math.round(18 * s));
        StateListDrawable linkBg = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so focused is tested
        // before pressed and the empty set must come last as the fallback; a row that is both
        // focused and pressed therefore shows the focused look.
        linkBg.addState(new int[] {android.R.attr.state_focused}, focusBg);
        linkBg.addState(new int[] {android.R.attr.state_pressed}, pressedBg);
        linkBg.addState(new int[] {}, bg);
        linkRow.setBackground(linkBg);
        linkRow.setOnClickListener(new IndexedClickListener(5, openLink));
        linkRow.setOnKeyListener(new KeyDispatchListener(2, openLink));
        linkRow.setOnFocusChangeListener(new MainFocusListener(this, 1));

        FrameLayout iconBox = new FrameLayout(this);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(Color.argb(108, 5, 10, 28));
        iconBg.setCornerRadius(Math.round(22 * s));
        iconBox.setBackground(iconBg);
        ImageView linkIcon = new ImageView(this);
        linkIcon.setImageResource(R.drawable.icon_link);
        linkIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconBox.addView(linkIcon, new FrameLayout.LayoutParams(
                Math.round(32 * s), Math.round(32 * s), Gravity.CENTER));
        // The icon box is 54*s square against the left edge of the padded area; with 18*s of row
        // padding it spans 18*s to 72*s from the row's left side.
        linkRow.addView(iconBox, new FrameLayout.LayoutParams(
                Math.round(54 * s), Math.round(54 * s), Gravity.CENTER_VERTICAL | Gravity.LEFT));

        LinearLayout linkTextGroup = new LinearLayout(this);
        linkTextGroup.setOrientation(LinearLayout.VERTICAL);
        linkTextGroup.setGravity(Gravity.CENTER);
        linkTextGroup.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        linkTextGroup.setTextDirection(View.TEXT_DIRECTION_LTR);

        TextView linkTitle = new TextView(this);
        linkTitle.setText("رابط البث");
        linkTitle.setTextColor(Color.WHITE);
        linkTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(19 * s));
        linkTitle.setTypeface(UiUtils.loadFont(this, R.font.cairo_bold_ttf, true), Typeface.BOLD);
        linkTitle.setGravity(Gravity.CENTER);

        TextView linkSubtitle = new TextView(this);
        linkSubtitle.setText("أضف رابط البث");
        linkSubtitle.setTextColor(Color.argb(190, 232, 232, 244));
        linkSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(12 * s));
        linkSubtitle.setTypeface(UiUtils.loadFont(this, R.font.cairo_regular_ttf, false));
        linkSubtitle.setGravity(Gravity.CENTER);
        linkTextGroup.addView(linkTitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linkTextGroup.addView(linkSubtitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams linkTextParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The 76*s left margin leaves a 22*s gap after the 54*s icon box, and the 48*s right
        // margin clears the 28*s arrow plus its 2*s margin with 18*s to spare, so the centred text
        // never sits under either.
        linkTextParams.setMargins(Math.round(76 * s), 0, Math.round(48 * s), 0);
        linkRow.addView(linkTextGroup, linkTextParams);

        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.icon_arrow_forward);
        arrow.setColorFilter(Color.WHITE);
        arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(Math.round(28 * s), Math.round(28 * s),
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        arrowParams.rightMargin = Math.round(2 * s);
        linkRow.addView(arrow, arrowParams);
        // Assigned before the input panel is built because urlInput's up-focus target below reads
        // this row's id.
        linkButton = linkRow;
        // Views made in code have no id by default, and the nextFocus setters take ids, so ids are
        // generated before any focus wiring.
        linkButton.setId(View.generateViewId());
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                Math.round(420 * s), Math.round(78 * s));
        linkParams.bottomMargin = Math.round(14 * s);
        card.addView(linkButton, linkParams);
        UiUtils.animateIn(linkButton, 220, Math.round(22 * s));

        FrameLayout inputCard = new FrameLayout(this);
        inputCard.setClipChildren(false);
        GradientDrawable inputCardBg = new GradientDrawable();
        inputCardBg.setColor(Color.argb(175, 9, 14, 34));
        inputCardBg.setStroke(UiUtils.dpToPx(this, 1), Color.argb(145, 0, 191, 255));
        inputCardBg.setCornerRadius(Math.round(18 * s));
        inputCard.setBackground(inputCardBg);

        urlInput = new EditText(this);
        urlInput.setId(View.generateViewId());
        urlInput.setFocusableInTouchMode(true);
        urlInput.setShowSoftInputOnFocus(true);
        urlInput.setSingleLine(true);
        // Selecting everything on focus lets a new link typed on a remote replace the old one
        // instead of being appended to it.
        urlInput.setSelectAllOnFocus(true);
        urlInput.setTextColor(Color.WHITE);
        urlInput.setHintTextColor(Color.argb(172, 235, 239, 255));
        urlInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(16 * s));
        urlInput.setTypeface(UiUtils.loadFont(this, R.font.cairo_bold_ttf, true), Typeface.BOLD);
        urlInput.setHint("رابط البث");
        // The URI variation asks the keyboard for a layout suited to addresses; combined with
        // IME_ACTION_GO, the keyboard's action key reaches MainEditorActionListener.
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlInput.setGravity(Gravity.CENTER);
        urlInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        urlInput.setPadding(Math.round(18 * s), 0, Math.round(18 * s), 0);
        float inputRadius = Math.round(14 * s);
        StateListDrawable inputStates = new StateListDrawable();
        // Focused and unfocused boxes differ in fill alpha (140 against 108) and in stroke width
        // (2 dp against 1 dp) so the focused field stands out on a TV.
        inputStates.addState(new int[] {android.R.attr.state_focused},
                createRoundedBox(Color.argb(140, 255, 255, 255), inputRadius, Color.argb(235, 82, 205, 255), 2));
        inputStates.addState(new int[] {},
                createRoundedBox(Color.argb(108, 255, 255, 255), inputRadius, Color.argb(116, 166, 214, 255), 1));
        urlInput.setBackground(inputStates);
        urlInput.setOnEditorActionListener(new MainEditorActionListener(this));
        urlInput.setOnFocusChangeListener(new MainFocusListener(this, 0));
        urlInput.setOnClickListener(new MainActivityClickListener(this, 0));
        urlInput.addTextChangedListener(new SearchTextWatcher(this));
        urlInput.setOnKeyListener(new KeyDispatchListener(0, this));
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Math.round(50 * s), Gravity.TOP);
        inputParams.setMargins(Math.round(14 * s), Math.round(14 * s), Math.round(14 * s), 0);
        inputCard.addView(urlInput, inputParams);

        playButton = new FrameLayout(this);
        playButton.setFocusable(true);
        playButton.setFocusableInTouchMode(true);
        playButton.setClickable(true);
        GradientDrawable playBg = new GradientDrawable();
        playBg.setColor(Color.argb(218, 49, 17, 92));
        playBg.setCornerRadius(Math.round(18 * s));
        playBg.setStroke(UiUtils.dpToPx(this, 1), Color.argb(116, 255, 255, 255));
        GradientDrawable playFocus = new GradientDrawable();
        playFocus.setColor(Color.argb(232, 66, 24, 116));
        playFocus.setCornerRadius(Math.round(18 * s));
        playFocus.setStroke(UiUtils.dpToPx(this, 2), Color.argb(236, 87, 211, 255));
        GradientDrawable playPressed = new GradientDrawable();
        playPressed.setColor(Color.argb(242, 178, 34, 225));
        playPressed.setCornerRadius(Math.round(18 * s));
        playPressed.setStroke(UiUtils.dpToPx(this, 2), Color.WHITE);
        StateListDrawable playStates = new StateListDrawable();
        playStates.addState(new int[] {android.R.attr.state_focused}, playFocus);
        playStates.addState(new int[] {android.R.attr.state_pressed}, playPressed);
        playStates.addState(new int[] {}, playBg);
        playButton.setBackground(playStates);
        playButton.setOnFocusChangeListener(new FocusAnimationListener(0));

        TextView playText = new TextView(this);
        playText.setText("تشغيل");
        playText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(16 * s));
        playText.setTypeface(UiUtils.loadFont(this, R.font.cairo_bold_ttf, true), Typeface.BOLD);
        playText.setTextColor(Color.WHITE);
        playText.setGravity(Gravity.CENTER);
        playButton.addView(playText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playButton.setId(View.generateViewId());
        playButton.setOnClickListener(new MainActivityClickListener(this, 1));
        playButton.setOnKeyListener(new KeyDispatchListener(1, this));
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Math.round(42 * s), Gravity.BOTTOM);
        playParams.setMargins(Math.round(72 * s), 0, Math.round(72 * s), Math.round(14 * s));
        inputCard.addView(playButton, playParams);
        // Vertical focus chain: up from the field goes to the link row, down goes to the play
        // button, and up from the play button returns to the field.
        urlInput.setNextFocusUpId(linkButton == null ? View.NO_ID : linkButton.getId());
        urlInput.setNextFocusDownId(playButton.getId());
        playButton.setNextFocusUpId(urlInput.getId());
        inputPanel = inputCard;
        inputPanel.setId(View.generateViewId());
        // Starts GONE so it takes no space; refocusInput and dispatchKeyEvent ignore the field and
        // play button until it is made VISIBLE.
        inputPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams cardParamsInput = new LinearLayout.LayoutParams(
                Math.round(420 * s), Math.round(124 * s));
        cardParamsInput.bottomMargin = Math.round(14 * s);
        card.addView(inputPanel, cardParamsInput);

        // A divider line is two 70*s rules around a 92*s label, 232*s wide in all, centred in the
        // card.
        LinearLayout followLine = new LinearLayout(this);
        followLine.setGravity(Gravity.CENTER);
        followLine.setOrientation(LinearLayout.HORIZONTAL);
        followLine.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        followLine.setTextDirection(View.TEXT_DIRECTION_LTR);
        View left = new View(this);
        left.setBackgroundColor(Color.argb(150, 220, 230, 255));
        View right = new View(this);
        right.setBackgroundColor(Color.argb(150, 220, 230, 255));
        TextView followTitle = new TextView(this);
        followTitle.setText("تابعنا على");
        followTitle.setTextColor(Color.argb(220, 245, 238, 255));
        followTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(13 * s));
        followTitle.setTypeface(UiUtils.loadFont(this, R.font.cairo_bold_ttf, true), Typeface.BOLD);
        followTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                Math.round(70 * s), UiUtils.dpToPx(this, 1));
        followLine.addView(left, lineParams);
        followLine.addView(followTitle, new LinearLayout.LayoutParams(Math.round(92 * s), LinearLayout.LayoutParams.WRAP_CONTENT));
        followLine.addView(right, lineParams);
        LinearLayout.LayoutParams followParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(24 * s));
        card.addView(followLine, followParams);
        UiUtils.animateIn(followLine, 420, Math.round(12 * s));

        LinearLayout socialRow = new LinearLayout(this);
        socialRow.setClipChildren(false);
        socialRow.setOrientation(LinearLayout.HORIZONTAL);
        socialRow.setGravity(Gravity.CENTER);
        socialRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        socialRow.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Each icon button gets its own MainActionTask, with indexes 1 to 4, run through
        // createSocialButton's click listener.
        FrameLayout telegram = createSocialButton(R.drawable.icon_telegram, "Telegram", s,
                new MainActionTask(this, 1));
        FrameLayout instagram = createSocialButton(R.drawable.icon_instagram, "Instagram", s,
                new MainActionTask(this, 2));
        FrameLayout facebook = createSocialButton(R.drawable.icon_facebook, "Facebook", s,
                new MainActionTask(this, 3));
        FrameLayout youtube = createSocialButton(R.drawable.icon_youtube, "YouTube", s,
                new MainActionTask(this, 4));
        // Ids must exist before the focus wiring below reads them with getId.
        telegram.setId(View.generateViewId());
        instagram.setId(View.generateViewId());
        facebook.setId(View.generateViewId());
        youtube.setId(View.generateViewId());
        telegramButton = telegram;
        // Each button is 50*s square with 10*s margins on both sides, so the row needs 4 x 70*s =
        // 280*s, for example 280 px at s = 1, well inside the 554*s inner width.
        addIconButton(socialRow, telegram, s);
        addIconButton(socialRow, instagram, s);
        addIconButton(socialRow, facebook, s);
        addIconButton(socialRow, youtube, s);
        card.addView(socialRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(62 * s)));
        UiUtils.animateIn(socialRow, 500, Math.round(14 * s));
        // Down from the link row lands on the first icon, and every icon goes up to the link row;
        // the left and right links stop at both ends, so focus does not wrap around the row.
        linkButton.setNextFocusDownId(telegram.getId());
        telegram.setNextFocusUpId(linkButton.getId());
        instagram.setNextFocusUpId(linkButton.getId());
        facebook.setNextFocusUpId(linkButton.getId());
        youtube.setNextFocusUpId(linkButton.getId());
        telegram.setNextFocusRightId(instagram.getId());
        instagram.setNextFocusLeftId(telegram.getId());
        instagram.setNextFocusRightId(facebook.getId());
        facebook.setNextFocusLeftId(instagram.getId());
        facebook.setNextFocusRightId(youtube.getId());
        youtube.setNextFocusLeftId(facebook.getId());
        // Starts empty; checkForUpdate writes a progress message here, and submitInput clears it
        // when the field is empty.
        statusText = new TextView(this);
        statusText.setTextColor(Color.argb(220, 255, 236, 178));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(13 * s));
        statusText.setTypeface(UiUtils.loadFont(this, R.font.cairo_regular_ttf, false));
        statusText.setGravity(Gravity.CENTER);
        statusText.setShadowLayer(Math.round(8 * s), 0, 0, Color.BLACK);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = Math.round(12 * s);
        card.addView(statusText, statusParams);
        UiUtils.animateIn(statusText, 620, Math.round(12 * s));
        if (telegramButton != null) {
            linkButton.setNextFocusDownId(telegramButton.getId());
            telegramButton.setNextFocusUpId(linkButton.getId());
        }
        // The link row takes initial focus so D-pad navigation on a remote starts there.
        linkButton.requestFocus();
        setContentView(root);
        // post queues the task on the UI thread, so it runs after onCreate returns and the view
        // hierarchy is attached.
        linkButton.post(new MainActionTask(this, 0));
        Runnable initialSecurity = new MainActionTask(this, 12);
        // Queued first on the single-thread executor, so any update check submitted later waits
        // for this task to finish.
        executor.execute(initialSecurity);

        // A forced update overrides the normal flow: the message and url come from the launching
        // intent, and submitInput will only show the update dialog from now on.
        if (getIntent().getBooleanExtra("force_update", false)) {
            forceUpdate = true;
            updateMessage = getIntent().getStringExtra("update_message");
            updateUrl = getIntent().getStringExtra("update_url");
            // disableControls is used rather than setControlsEnabled because it also dims the link
            // row and checks each view for null.
            disableControls();
            // The task is posted 420 ms after creation; onResume posts the same task again 180 ms
            // after each resume while forceUpdate stays set.
            root.postDelayed(new MainActionTask(this, 5), 420);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            root.postDelayed(new MainActionTask(this, 8), 900);
        }
    }

    /**
     * Passing true disables the input, link and play buttons and dims the play button to 0.55;
     * passing false re-enables them at full opacity. The name reads inverted, so check call sites
     * before changing it.
     */
    public final void setControlsEnabled(boolean disabled) {
        urlInput.setEnabled(!disabled);
        linkButton.setEnabled(!disabled);
        playButton.setEnabled(!disabled);
        playButton.setAlpha(disabled ? 0.55f : 1.0f);
    }

    /**
     * Lock used for forced updates: it disables the field and both buttons and dims the two
     * buttons to 0.48 alpha. Nothing in this method re-enables them, and each view is null-checked
     * so it can run before the views exist.
     */
    public final void disableControls() {
        if (urlInput != null) {
            urlInput.setEnabled(false);
        }
        if (linkButton != null) {
            linkButton.setEnabled(false);
            linkButton.setAlpha(0.48f);
        }
        if (playButton != null) {
            playButton.setEnabled(false);
            playButton.setAlpha(0.48f);
        }
    }

    /**
     * Builds one square icon button: a brighter fill and a 2 dp stroke when focused, a 1 dp stroke
     * otherwise, the description passed in as the accessibility label, and a click that runs the
     * given action. Unlike the link row there is no pressed state, so touch feedback comes only
     * from focus.
     */
    public final FrameLayout createSocialButton(int iconRes, String description, float s, final Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setClipChildren(false);
        button.setContentDescription(description);
        GradientDrawable normal = createRoundedBox(Color.argb(70, 255, 255, 255), Math.round(18 * s),
                Color.argb(120, 255, 226, 156), 1);
        GradientDrawable focused = createRoundedBox(Color.argb(170, 255, 255, 255), Math.round(18 * s),
                Color.argb(245, 255, 226, 156), 2);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] {android.R.attr.state_focused}, focused);
        selector.addState(new int[] {}, normal);
        button.setBackground(selector);
        button.setOnClickListener(new RunnableClickListener(action, 0));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.addView(icon, new FrameLayout.LayoutParams(
                Math.round(32 * s), Math.round(32 * s), Gravity.CENTER));
        button.setOnFocusChangeListener(new MainFocusListener(this, 2));
        return button;
    }

    /**
     * Returns a rounded fill; the stroke is added only when its colour is not transparent and
     * strokeDp is above zero. For example, strokeDp 0 or Color.TRANSPARENT gives a box with no
     * border, and strokeDp 2 gives a border of dpToPx(2) pixels.
     */
    public final GradientDrawable createRoundedBox(int color, float radius, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeColor != Color.TRANSPARENT && strokeDp > 0) {
            drawable.setStroke(UiUtils.dpToPx(this, strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Adds a button as a 50*s square with 10*s left and right margins; at s = 1.5 each button
     * takes 75 px plus 30 px of margin.
     */
    public static void addIconButton(LinearLayout row, FrameLayout button, float s) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(50 * s), Math.round(50 * s));
        params.leftMargin = Math.round(10 * s);
        params.rightMargin = Math.round(10 * s);
        row.addView(button, params);
    }

    /**
     * Accepts 4 to 12 digits after trimming, and null counts as empty. Example: " 01234 " trims to
     * "01234", which is 5 digits and passes; "123" is too short, "12a45" fails the digit pattern,
     * and a 13-digit string is too long.
     */
    public static boolean isValidCode(String value) {
        String code = value == null ? "" : value.trim();
        return code.length() >= 4
                && code.length() <= 12
                && code.matches("[0-9]+")
                && !isStreamUrl(code);
    }

    public static boolean isStreamUrl(String value) {
        String lower = value.toLowerCase(Locale.US);
        return lower.startsWith("https://")
                || lower.startsWith("http://")
                || lower.startsWith("rtsp://");
    }

    public final void openInBrowser(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) {
            UiUtils.runOnMainThread(this, "الرابط غير متوفر");
            return;
        }
        if (!value.startsWith("https://") && !value.startsWith("http://")) {
            value = "https://" + value;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
            // browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception exception) {
            UiUtils.runOnMainThread(this, "تعذر فتح الرابط");
        }
    }

    /**
     * Returns without effect while a check is running, while isBlocked is set, or after the
     * executor has been shut down, so no task is submitted to a stopped executor.
     */
    public final void checkForUpdate(final String code) {
        if (isChecking || isBlocked || executor.isShutdown() || executor.isTerminated()) {
            return;
        }
        isChecking = true;
        // Per the method's own documented inversion, passing true disables the field and buttons
        // and dims the play button to 0.55 for the duration of the check.
        setControlsEnabled(true);
        statusText.setText("جاري التحقق...");
        // The fingerprint is computed on the calling thread before queueing and handed to the
        // background task together with the code.
        final String fingerprint = SecurityGuard.deviceFingerprint(this);
        executor.execute(new DeferredUiAction(this, code, fingerprint, 9));
    }

    public final void submitInput() {
        if (forceUpdate) {
            showUpdateDialog();
            return;
        }
        String value = urlInput.getText() == null ? "" : urlInput.getText().toString().trim();
        if (value.isEmpty()) {
            statusText.setText("");
            UiUtils.runOnMainThread(this, "أدخل رابط البث");
            urlInput.requestFocus();
            // Only does something while the input panel is visible, where it re-posts focus after
            // a short delay.
            refocusInput();
        } else if (isStreamUrl(value)) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("stream_url", value);
            intent.putExtra("title", "تشغيل مباشر");
            intent.putExtra("subtitle", "Cast X Plus Demo");
            startActivity(intent);
            // Replaces the default activity animation with a fade for the switch to the player.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            checkForUpdate(value);
        }
    }

    public final void showUpdateDialog() {
        // Skips when the activity is finishing or destroyed, since a dialog cannot be shown on a
        // dead window, or when the previous dialog is still on screen.
        if (isFinishing() || isDestroyed() || (updateDialog != null && updateDialog.isShowing())) {
            return;
        }
        updateDialog = DimenUtil.showDialog(this, "تحديث التطبيق", trimOrDefault(updateMessage, "يتوفر تحديث جديد للتطبيق، يجب التحديث للمتابعة"), "تحديث", null, false,
                new MainActionTask(this, 10), null, null);
    }

    /**
     * Example: null and "   " both return the fallback, while " text " returns "text".
     */
    public static String trimOrDefault(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * The 120 ms delay lets a pending focus change or keyboard event settle before the posted task
     * runs; nothing happens while the panel is hidden.
     */
    public final void refocusInput() {
        if (urlInput != null && inputPanel != null && inputPanel.getVisibility() == View.VISIBLE) {
            urlInput.postDelayed(new MainActionTask(this, 9), 120);
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A) {
                View focused = getCurrentFocus();
                if (playButton != null && inputPanel != null && inputPanel.getVisibility() == View.VISIBLE
                        && (focused == playButton || playButton.hasFocus())) {
                    submitInput();
                    return true;
                }
                if (urlInput != null && inputPanel != null
                        && inputPanel.getVisibility() == View.VISIBLE
                        && (focused == urlInput || urlInput.hasFocus())) {
                    String value = urlInput.getText() == null ? "" : urlInput.getText().toString().trim();
                    // Example: "abc" is 3 characters, so the event falls through to super and the
                    // field handles it normally; "abcd" submits.
                    if (value.length() >= 4) {
                        submitInput();
                        return true;
                    }
                }
            }
        }
        // Every other key, every key-up, and any confirm key not consumed above keeps the normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onResume() {
        super.onResume();
        UiUtils.hideSystemBars(this);
        // Attached here and detached in onPause, so the overlay only points at this activity while
        // it is in the foreground.
        OverlayManager.attachActivity(this);
        if (forceUpdate && urlInput != null) {
            urlInput.postDelayed(new MainActionTask(this, 5), 180);
        }
    }

    @Override
    public final void onPause() {
        OverlayManager.detachActivity(this);
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            UiUtils.hideSystemBars(this);
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts the running task and drops any queued ones; after this,
        // checkForUpdate returns early because isShutdown is true.
        executor.shutdownNow();
        super.onDestroy();
    }
}
