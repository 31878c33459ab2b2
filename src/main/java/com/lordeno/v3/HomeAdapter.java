/*
 * Shows a home list of two row kinds: a wide spotlight banner and regular cards. submitList
 * replaces the items and sets an entrance token, and setThemeMode switches between dark and light
 * resources; both rebind every row. onBindViewHolder picks the holder by the spotlight flag and
 * passes it the theme, the token, the position and the shared click listener. Regular cards take
 * one of three rotating backgrounds by position. Spotlight holders run endless ambient animators,
 * which onViewRecycled stops.
 */
package com.lordeno.v3;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called with the bound item when a card's surface view is clicked; both holder types report
     * through this one listener.
     */
    public interface OnHomeItemClickListener {
        void onHomeItemClicked(HomeItem item);
    }

    /**
     * Returned by getItemViewType and checked in onCreateViewHolder to pick the spotlight layout;
     * any other value gets the regular card layout.
     */
    private static final int VIEW_TYPE_SPOTLIGHT = 0;
    private static final int VIEW_TYPE_CARD = 1;
    /**
     * Cubic curve with control points (0.22, 1) and (0.36, 1): it moves fast at first and eases
     * into the end value. Both holders share it for entrance and focus motion.
     */
    private static final TimeInterpolator CARD_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private final OnHomeItemClickListener listener;
    private final List<HomeItem> items = new ArrayList<>();
    /**
     * The four background arrays are indexed in parallel by position % glowBackgrounds.length, so
     * a slot means the same colour in each. Every array needs at least as many entries as this
     * one. Example: position 4 gives index 1, the pink glow with the magenta surface.
     */
    private final int[] glowBackgrounds = new int[]{
            R.drawable.bg_card_glow_blue,
            R.drawable.bg_card_glow_pink,
            R.drawable.bg_card_glow_cyan
    };
    private final int[] lightGlowBackgrounds = new int[]{
            R.drawable.bg_card_glow_blue_light,
            R.drawable.bg_card_glow_pink_light,
            R.drawable.bg_card_glow_cyan_light
    };
    private final int[] surfaceBackgrounds = new int[]{
            R.drawable.bg_card_surface_blue,
            R.drawable.bg_card_surface_magenta,
            R.drawable.bg_card_surface_cyan
    };
    private final int[] lightSurfaceBackgrounds = new int[]{
            R.drawable.bg_card_surface_blue_light,
            R.drawable.bg_card_surface_magenta_light,
            R.drawable.bg_card_surface_cyan_light
    };
    /**
     * -1 turns the entrance animation off. Holders treat any value at or below zero as off and any
     * positive value as on.
     */
    private long animationToken = -1L;
    /**
     * Dark until setThemeMode is called; bind picks every drawable and colour from this flag.
     */
    private boolean darkMode = true;

    public HomeAdapter(OnHomeItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The token stays set until the next call. Any bind after this, including rows scrolled into
     * view later or rows rebound by setThemeMode, replays the entrance animation.
     */
    public void submitList(List<HomeItem> newItems, boolean animateEntrance) {
        // uptimeMillis counts from boot and is positive, so an animated submit always passes the
        // holders' greater-than-zero check.
        animationToken = animateEntrance ? SystemClock.uptimeMillis() : -1L;
        // The adapter keeps its own list and copies the references from newItems, so later changes
        // to the caller's list don't reach it. A null newItems throws from addAll.
        items.clear();
        items.addAll(newItems);
        // Rebinds every row with no diffing, so each holder's bind must reset all state it
        // touches.
        notifyDataSetChanged();
    }

    /**
     * Rebinding every visible row makes each bind re-run its dark or light resource choices.
     */
    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSpotlightCard() ? VIEW_TYPE_SPOTLIGHT : VIEW_TYPE_CARD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_SPOTLIGHT) {
            return new SpotlightViewHolder(inflater.inflate(R.layout.item_home_spotlight, parent, false));
        }

        return new HomeViewHolder(inflater.inflate(R.layout.item_home_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HomeItem item = items.get(position);

        // Spotlight rows don't use the rotating background arrays; they choose their drawables
        // from darkMode alone.
        if (holder instanceof SpotlightViewHolder) {
            ((SpotlightViewHolder) holder).bind(item, darkMode, animationToken, position, listener);
            return;
        }

        // Example: position 5 % 3 gives index 2, the cyan glow and cyan surface, from the dark or
        // light array set.
        int index = position % glowBackgrounds.length;
        ((HomeViewHolder) holder).bind(
                item,
                darkMode ? glowBackgrounds[index] : lightGlowBackgrounds[index],
                darkMode ? surfaceBackgrounds[index] : lightSurfaceBackgrounds[index],
                darkMode,
                animationToken,
                position,
                listener
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Spotlight holders run animators that repeat forever. Without this stop they would keep
        // running on a view that has left the screen or is waiting for reuse.
        super.onViewRecycled(holder);
        if (holder instanceof SpotlightViewHolder) {
            ((SpotlightViewHolder) holder).stopAmbientMotion();
        }
    }

    /**
     * Caches the card's child views and loads two title typefaces once per holder. Every bind call
     * sets each property it touches, because the holder is reused for other items.
     */
    static class HomeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView logoView;
        private final View logoShell;
        private final TextView titleView;
        private final TextView metaView;
        private final ImageView actionIcon;
        private final View surfaceView;
        private final View arrowShell;
        private final View glowShell;
        private final Typeface arabicTitleTypeface;
        private final Typeface englishTitleTypeface;

        HomeViewHolder(@NonNull View itemView) {
            super(itemView);
            glowShell = itemView.findViewById(R.id.cardGlowShell);
            surfaceView = itemView.findViewById(R.id.cardSurface);
            arrowShell = itemView.findViewById(R.id.cardArrowShell);
            titleView = itemView.findViewById(R.id.cardTitle);
            metaView = itemView.findViewById(R.id.cardMeta);
            logoShell = itemView.findViewById(R.id.cardLogoShell);
            logoView = itemView.findViewById(R.id.cardLogo);
            actionIcon = itemView.findViewById(R.id.cardActionIcon);
            // getFont can return null. Only the English face is null-checked in
            // resolveTitleTypeface.
            arabicTitleTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTitleTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        /**
         * Resets shared state first: meta text hidden, title top margin zero, and any logo load
         * still pending for the previous item cancelled.
         */
        void bind(HomeItem item, int glowBackground, int surfaceBackground, boolean darkMode, long animationToken, int position, OnHomeItemClickListener listener) {
            titleView.setText(item.getTitle());
            titleView.setTypeface(resolveTitleTypeface(item.getTitle()));
            titleView.setTextColor(resolveTextColor(darkMode));
            metaView.setVisibility(View.GONE);
            updateTitleSpacing(0);
            // Clearing cancels an earlier Glide request, so a late logo for the last item bound
            // here can't land in this row.
            Glide.with(logoView.getContext()).clear(logoView);
            actionIcon.setImageTintList(ColorStateList.valueOf(resolveTextColor(darkMode)));

            // Matches cards ignore the passed rotating backgrounds and always use the featured
            // drawables, with a calendar icon as both logo and action icon.
            if (item.isMatchesCard()) {
                glowShell.setBackgroundResource(darkMode ? R.drawable.bg_card_glow_featured : R.drawable.bg_card_glow_featured_light);
                surfaceView.setBackgroundResource(darkMode ? R.drawable.bg_card_surface_featured : R.drawable.bg_card_surface_featured_light);
                arrowShell.setBackgroundResource(darkMode ? R.drawable.bg_card_icon_chip : R.drawable.bg_card_icon_chip_light);
                actionIcon.setImageResource(R.drawable.ic_calendar_month_24);
                logoShell.setBackgroundResource(R.drawable.bg_matches_logo_shell);
                logoView.setBackground(null);
                logoView.setImageResource(R.drawable.ic_calendar_month_24);
                logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                glowShell.setBackgroundResource(glowBackground);
                surfaceView.setBackgroundResource(surfaceBackground);
                arrowShell.setBackgroundResource(darkMode ? R.drawable.bg_card_icon_chip : R.drawable.bg_card_icon_chip_light);
                actionIcon.setImageResource(R.drawable.ic_arrow_back_24);
                logoShell.setBackgroundResource(darkMode ? R.drawable.bg_logo_shell : R.drawable.bg_logo_shell_light);
                logoView.setBackground(null);
                // The loading fallback is set first, so a null or empty logo URL leaves it
                // showing; Glide uses it again as placeholder, error and null fallback.
                logoView.setImageResource(R.drawable.ic_logo_fallback_loading);
                logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (item.getLogoUrl() != null && !item.getLogoUrl().isEmpty()) {
                    Glide.with(logoView.getContext())
                            .load(item.getLogoUrl())
                            .placeholder(R.drawable.ic_logo_fallback_loading)
                            .error(R.drawable.ic_logo_fallback_loading)
                            .fallback(R.drawable.ic_logo_fallback_loading)
                            .fitCenter()
                            .into(logoView);
                }
            }

            // The entrance runs before the focus listener is attached. Its cancel() call stops any
            // leftover focus or entrance animation on itemView before the transforms are set.
            animateCardIfNeeded(animationToken, position);
            applyFocusMotion();
            // A new lambda on each bind captures the current item, so a reused holder reports the
            // item it shows now.
            surfaceView.setOnClickListener(v -> listener.onHomeItemClicked(item));
        }

        /**
         * On focus the row grows 4.2%, rises 2 px (raw pixels, not dp), lifts the surface 14 dp in
         * Z and brings the glow to full alpha. Focus takes 180 ms and blur 220 ms.
         */
        private void applyFocusMotion() {
            surfaceView.setOnFocusChangeListener((view, hasFocus) -> {
                surfaceView.setActivated(hasFocus);
                // itemView.animate() returns the same ViewPropertyAnimator the entrance used. Its
                // start delay would carry over, so it is set back to zero here.
                itemView.animate()
                        .scaleX(hasFocus ? 1.042f : 1f)
                        .scaleY(hasFocus ? 1.042f : 1f)
                        .translationY(hasFocus ? -2f : 0f)
                        .setStartDelay(0L)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();

                surfaceView.animate()
                        .translationZ(hasFocus ? dpToPx(14f) : 0f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();

                glowShell.animate()
                        .alpha(hasFocus ? 1f : 0.92f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });
        }

        /**
         * Picks the English face only if the title has a Latin letter and no character in
         * U+0600–U+06FF. Example: "beIN" is English; "123", mixed Arabic-Latin text and null are
         * Arabic. matches() must cover the whole string, hence the .* on each side. Because .
         * doesn't match line breaks, a title with a newline also gets the Arabic face.
         */
        private Typeface resolveTitleTypeface(String title) {
            if (title != null && title.matches(".*[A-Za-z].*") && !title.matches(".*[\\u0600-\\u06FF].*") && englishTitleTypeface != null) {
                return englishTitleTypeface;
            }
            return arabicTitleTypeface;
        }

        /**
         * One colour serves both the title and the action icon tint, so the two always follow the
         * theme together.
         */
        private int resolveTextColor(boolean darkMode) {
            return ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_primary : R.color.light_text_primary);
        }

        /**
         * Layout params are set again only when the margin differs, since setLayoutParams asks for
         * a new layout pass. The cast needs the title's parent to supply margin layout params.
         */
        private void updateTitleSpacing(int topMarginDp) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            int topMargin = dpToPx(topMarginDp);
            if (params.topMargin != topMargin) {
                params.topMargin = topMargin;
                titleView.setLayoutParams(params);
            }
        }

        /**
         * With the token off, every transform goes back to rest, because a recycled view may have
         * been left faded, offset or scaled by a focus change. With it on, the card starts
         * transparent at 97% scale, 16 px low and 18 px to the side, then settles over 480 ms.
         */
        private void animateCardIfNeeded(long animationToken, int position) {
            itemView.animate().cancel();

            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationX(0f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            // Even positions come in from the left (-18 px) and odd positions from the right, so
            // neighbouring cards alternate.
            float offsetX = (position % 2 == 0) ? -18f : 18f;
            itemView.setAlpha(0f);
            itemView.setTranslationX(offsetX);
            itemView.setTranslationY(16f);
            itemView.setScaleX(0.97f);
            itemView.setScaleY(0.97f);

            // The delay is 36 ms per position, capped at 220 ms. Position 3 waits 108 ms; position
            // 7 would get 252 ms, so it and every later row start together at 220 ms.
            itemView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 36L, 220L))
                    .setDuration(480L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }

        /**
         * The int form rounds to whole pixels for layout margins. At density 2.75, 14 dp becomes
         * 38.5 px in the float form and 39 px here.
         */
        private int dpToPx(int dp) {
            return Math.round(dp * itemView.getResources().getDisplayMetrics().density);
        }

        /**
         * The unrounded form feeds translationZ, which takes fractional pixels.
         */
        private float dpToPx(float dp) {
            return dp * itemView.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Binds one banner that shows either an image or title and subtitle text, plus an action pill
     * and glow layers. Those layers animate until stopAmbientMotion runs.
     */
    static class SpotlightViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final View surfaceView;
        private final View beamView;
        private final View scrimView;
        private final View frameGlowView;
        private final View sweepGlowView;
        private final TextView chipView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView actionView;
        private final Typeface arabicTypeface;
        private final Typeface englishTypeface;
        /**
         * Holds the running ambient set so it can be cancelled; null while none is running.
         */
        private AnimatorSet ambientAnimator;

        SpotlightViewHolder(@NonNull View itemView) {
            super(itemView);
            surfaceView = itemView.findViewById(R.id.spotlightSurface);
            imageView = itemView.findViewById(R.id.spotlightImage);
            beamView = itemView.findViewById(R.id.spotlightBeam);
            scrimView = itemView.findViewById(R.id.spotlightScrim);
            frameGlowView = itemView.findViewById(R.id.spotlightFrameGlow);
            sweepGlowView = itemView.findViewById(R.id.spotlightSweepGlow);
            chipView = itemView.findViewById(R.id.spotlightChip);
            titleView = itemView.findViewById(R.id.spotlightTitle);
            subtitleView = itemView.findViewById(R.id.spotlightSubtitle);
            actionView = itemView.findViewById(R.id.spotlightActionPill);
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_black);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        /**
         * With no spotlight, it returns before touching anything, and the holder keeps its
         * previous content, listeners and animations.
         */
        void bind(HomeItem item, boolean darkMode, long animationToken, int position, OnHomeItemClickListener listener) {
            HomeSpotlight spotlight = item.getSpotlight();
            if (spotlight == null) {
                return;
            }

            surfaceView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_surface : R.drawable.bg_spotlight_surface_light);
            chipView.setVisibility(View.GONE);
            actionView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_action : R.drawable.bg_spotlight_action_light);
            beamView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_beam : R.drawable.bg_spotlight_beam_light);
            frameGlowView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_frame_glow : R.drawable.bg_spotlight_frame_glow_light);
            sweepGlowView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_sweep : R.drawable.bg_spotlight_sweep_light);
            // The action text uses the colour resource opposite to the theme (light_text_primary
            // in dark mode). bindActionIcon tints the icon with the same choice.
            actionView.setTextColor(ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.light_text_primary : R.color.text_primary));

            // A blank or whitespace-only URL counts as no image. The image shows only when the
            // spotlight is flagged as image content and has a URL; otherwise the text layout is
            // used.
            boolean hasImage = spotlight.getImageUrl() != null && !spotlight.getImageUrl().trim().isEmpty();
            boolean showImage = spotlight.isImageContent() && hasImage;

            bindTextContent(spotlight, showImage);

            // Null or blank labels fall back to the string resource, and real labels are trimmed.
            // The typeface is chosen from the final text.
            String actionLabel = spotlight.getActionLabel() == null || spotlight.getActionLabel().trim().isEmpty()
                    ? itemView.getContext().getString(R.string.home_spotlight_default_action)
                    : spotlight.getActionLabel().trim();
            actionView.setText(actionLabel);
            actionView.setTypeface(resolveTypeface(actionLabel));
            actionView.setCompoundDrawablePadding(Math.round(dpToPx(6f)));
            bindActionIcon(spotlight, darkMode);
            // Text and icon are set even when the pill is hidden, so it is ready if a later bind
            // shows it.
            actionView.setVisibility(spotlight.hasAction() ? View.VISIBLE : View.GONE);

            // Cleared before either branch so an earlier image request can't arrive after this
            // bind, even when no image is shown.
            Glide.with(imageView.getContext()).clear(imageView);
            if (showImage) {
                imageView.setVisibility(View.VISIBLE);
                scrimView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_scrim : R.drawable.bg_spotlight_scrim_light);
                // On screens 720 dp wide or more, the whole image is fitted inside the view;
                // narrower screens crop it to fill.
                imageView.setScaleType(useWideScreenImagePresentation()
                        ? ImageView.ScaleType.FIT_CENTER
                        : ImageView.ScaleType.CENTER_CROP);
                // No placeholder is set, so the view stays blank after clearing until the load
                // completes.
                Glide.with(imageView.getContext())
                        .load(spotlight.getImageUrl())
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
                scrimView.setBackgroundResource(darkMode ? R.drawable.bg_spotlight_scrim : R.drawable.bg_spotlight_scrim_light);
            }

            // startAmbientMotion stops any running set first, so repeated binds don't stack
            // animators.
            startAmbientMotion();
            applyFocusMotion();
            surfaceView.setOnClickListener(v -> listener.onHomeItemClicked(item));
            // The entrance runs last. It cancels only the itemView animator, not the ambient layer
            // animators.
            animateCardIfNeeded(animationToken, position);
        }

        /**
         * Cancels the set and any property animators on each animated layer. It can be called when
         * nothing is running.
         */
        void stopAmbientMotion() {
            if (ambientAnimator != null) {
                ambientAnimator.cancel();
                ambientAnimator = null;
            }
            beamView.animate().cancel();
            frameGlowView.animate().cancel();
            sweepGlowView.animate().cancel();
            scrimView.animate().cancel();
            actionView.animate().cancel();
        }

        /**
         * On focus the banner grows 2.8%, rises 4 px and lifts its surface 18 dp in Z, over 180 ms
         * in and 220 ms out. The glow layer alphas are left to the ambient animators.
         */
        private void applyFocusMotion() {
            surfaceView.setOnFocusChangeListener((view, hasFocus) -> {
                itemView.animate()
                        .scaleX(hasFocus ? 1.028f : 1f)
                        .scaleY(hasFocus ? 1.028f : 1f)
                        .translationY(hasFocus ? -4f : 0f)
                        .setStartDelay(0L)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();

                surfaceView.animate()
                        .translationZ(hasFocus ? dpToPx(18f) : 0f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });
        }

        /**
         * Image mode blanks and hides both text lines. Text mode trims them and hides each one on
         * its own when empty; only the title gets a typeface.
         */
        private void bindTextContent(HomeSpotlight spotlight, boolean showImage) {
            if (showImage) {
                titleView.setText("");
                subtitleView.setText("");
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                return;
            }

            String title = spotlight.getTitle() == null ? "" : spotlight.getTitle().trim();
            String subtitle = spotlight.getSubtitle() == null ? "" : spotlight.getSubtitle().trim();

            titleView.setText(title);
            titleView.setTypeface(resolveTypeface(title));
            titleView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Sets baseline alphas, then plays eight animators together that repeat forever. With
         * durations from 2.2 s to 5.4 s, their peaks fall at different times.
         */
        private void startAmbientMotion() {
            stopAmbientMotion();
            beamView.setAlpha(0.68f);
            frameGlowView.setAlpha(0.56f);
            sweepGlowView.setAlpha(0.46f);
            scrimView.setAlpha(1f);

            // The beam alone uses REVERSE mode, sliding from -40 to 44 px and back. The pulses use
            // RESTART, but each begins and ends on the same value (low, high, low), so their loops
            // don't jump.
            ObjectAnimator beamDrift = ObjectAnimator.ofFloat(beamView, View.TRANSLATION_X, -40f, 44f);
            beamDrift.setDuration(3900L);
            beamDrift.setRepeatCount(ValueAnimator.INFINITE);
            beamDrift.setRepeatMode(ValueAnimator.REVERSE);
            beamDrift.setInterpolator(new LinearInterpolator());

            ObjectAnimator beamPulse = ObjectAnimator.ofFloat(beamView, View.ALPHA, 0.26f, 0.88f, 0.26f);
            beamPulse.setDuration(2800L);
            beamPulse.setRepeatCount(ValueAnimator.INFINITE);
            beamPulse.setRepeatMode(ValueAnimator.RESTART);
            beamPulse.setInterpolator(new LinearInterpolator());

            ObjectAnimator frameGlowPulse = ObjectAnimator.ofFloat(frameGlowView, View.ALPHA, 0.34f, 0.76f, 0.34f);
            frameGlowPulse.setDuration(3300L);
            frameGlowPulse.setRepeatCount(ValueAnimator.INFINITE);
            frameGlowPulse.setRepeatMode(ValueAnimator.RESTART);
            frameGlowPulse.setInterpolator(new LinearInterpolator());

            // The sweep moves 270 px leftward over 5.4 s, then restarts at 120 px, so it crosses
            // in one direction only.
            ObjectAnimator sweepDrift = ObjectAnimator.ofFloat(sweepGlowView, View.TRANSLATION_X, 120f, -150f);
            sweepDrift.setDuration(5400L);
            sweepDrift.setRepeatCount(ValueAnimator.INFINITE);
            sweepDrift.setRepeatMode(ValueAnimator.RESTART);
            sweepDrift.setInterpolator(new LinearInterpolator());

            ObjectAnimator sweepPulse = ObjectAnimator.ofFloat(sweepGlowView, View.ALPHA, 0.12f, 0.62f, 0.12f);
            sweepPulse.setDuration(4200L);
            sweepPulse.setRepeatCount(ValueAnimator.INFINITE);
            sweepPulse.setRepeatMode(ValueAnimator.RESTART);
            sweepPulse.setInterpolator(new LinearInterpolator());

            ObjectAnimator scrimPulse = ObjectAnimator.ofFloat(scrimView, View.ALPHA, 0.92f, 1f, 0.92f);
            scrimPulse.setDuration(3600L);
            scrimPulse.setRepeatCount(ValueAnimator.INFINITE);
            scrimPulse.setRepeatMode(ValueAnimator.RESTART);
            scrimPulse.setInterpolator(new LinearInterpolator());

            // The pill bobs 3 px up and back every 2.4 s while its alpha pulses on a 2.2 s cycle.
            ObjectAnimator actionFloat = ObjectAnimator.ofFloat(actionView, View.TRANSLATION_Y, 0f, -3f, 0f);
            actionFloat.setDuration(2400L);
            actionFloat.setRepeatCount(ValueAnimator.INFINITE);
            actionFloat.setRepeatMode(ValueAnimator.RESTART);
            actionFloat.setInterpolator(new LinearInterpolator());

            ObjectAnimator actionPulse = ObjectAnimator.ofFloat(actionView, View.ALPHA, 0.92f, 1f, 0.92f);
            actionPulse.setDuration(2200L);
            actionPulse.setRepeatCount(ValueAnimator.INFINITE);
            actionPulse.setRepeatMode(ValueAnimator.RESTART);
            actionPulse.setInterpolator(new LinearInterpolator());

            // A set of endless animators never finishes by itself; only the cancel in
            // stopAmbientMotion ends it.
            ambientAnimator = new AnimatorSet();
            ambientAnimator.playTogether(beamDrift, beamPulse, frameGlowPulse, sweepDrift, sweepPulse, scrimPulse, actionFloat, actionPulse);
            ambientAnimator.start();
        }

        /**
         * Clears the pill's icon when no resource is given or the drawable can't load. mutate()
         * gives the tint a private copy of the drawable's state, so other users of the same
         * drawable keep their colour. The icon sits on the start side, which flips to the right in
         * right-to-left layouts.
         */
        private void bindActionIcon(HomeSpotlight spotlight, boolean darkMode) {
            int iconRes = resolveActionIcon(spotlight);
            if (iconRes == 0) {
                actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                return;
            }

            Drawable icon = AppCompatResources.getDrawable(itemView.getContext(), iconRes);
            if (icon == null) {
                actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                return;
            }

            Drawable wrapped = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(
                    wrapped,
                    ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.light_text_primary : R.color.text_primary)
            );
            actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(wrapped, null, null, null);
        }

        /**
         * Maps the action type string to an icon. Null or unknown types get the same outward arrow
         * as "external".
         */
        private int resolveActionIcon(HomeSpotlight spotlight) {
            String actionType = spotlight.getActionType();
            if ("channel".equals(actionType)) {
                return R.drawable.ic_play_arrow_18;
            }
            if ("matches".equals(actionType)) {
                return R.drawable.ic_calendar_month_24;
            }
            if ("category".equals(actionType)) {
                return R.drawable.ic_grid_view_24;
            }
            if ("external".equals(actionType)) {
                return R.drawable.ic_arrow_outward_18;
            }
            return R.drawable.ic_arrow_outward_18;
        }

        /**
         * Same Latin-versus-Arabic rule as the regular card, but with the black Arabic weight.
         */
        private Typeface resolveTypeface(String value) {
            if (value != null && value.matches(".*[A-Za-z].*") && !value.matches(".*[\\u0600-\\u06FF].*") && englishTypeface != null) {
                return englishTypeface;
            }
            return arabicTypeface;
        }

        /**
         * Reads the current configuration on each bind, so a width change is picked up at the next
         * rebind.
         */
        private boolean useWideScreenImagePresentation() {
            return itemView.getResources().getConfiguration().screenWidthDp >= 720;
        }

        /**
         * Like the card entrance but with no sideways offset, so translationX is never touched. It
         * starts 22 px low at 98.5% scale, with a delay of 38 ms per position capped at 180 ms.
         * Position 5 would get 190 ms and is capped.
         */
        private void animateCardIfNeeded(long animationToken, int position) {
            itemView.animate().cancel();

            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            itemView.setAlpha(0f);
            itemView.setTranslationY(22f);
            itemView.setScaleX(0.985f);
            itemView.setScaleY(0.985f);

            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 38L, 180L))
                    .setDuration(480L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }

        /**
         * Unrounded, because it feeds compound drawable padding (rounded by the caller) and
         * translationZ.
         */
        private float dpToPx(float dp) {
            return dp * itemView.getResources().getDisplayMetrics().density;
        }
    }
}
