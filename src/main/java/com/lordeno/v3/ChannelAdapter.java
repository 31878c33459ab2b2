/*
 * Feeds a RecyclerView of channels, drawing each one either as a list row or as a grid card
 * depending on the current display mode. Callers push data with submitList and change appearance
 * through setThemeMode and setDisplayMode, and each of these calls notifyDataSetChanged, so every
 * visible holder is rebound. onBindViewHolder picks per-position palette drawables for rows and
 * passes the dark-mode flag and animation token to the holder's bind. Each bind styles the views,
 * installs click, long-press and focus listeners, and may play a staggered entry animation. Title,
 * live badge, typeface and logo binding are shared through BaseChannelViewHolder.
 */
package com.lordeno.v3;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; every position gets the same one, chosen from
     * displayMode alone.
     */
    private static final int VIEW_TYPE_LIST = 0;
    private static final int VIEW_TYPE_GRID = 1;

    /**
     * Public mode strings for setDisplayMode; any other value, including null, is treated as list
     * mode.
     */
    public static final String DISPLAY_MODE_LIST = "list";
    public static final String DISPLAY_MODE_GRID = "grid";
    /**
     * Cubic Bézier easing curve shared by every entry and focus animation in both holder types.
     */
    private static final TimeInterpolator CARD_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    public interface OnChannelClickListener {
        /**
         * Receives the bound ChannelItem when the card surface is tapped.
         */
        void onChannelClicked(ChannelItem item);

        /**
         * The returned flag is handed straight back from the View's long-click listener, so
         * returning true consumes the press.
         */
        boolean onChannelLongPressed(ChannelItem item);
    }

    /**
     * Owned copy of the current channels; submitList replaces its contents, so later changes to
     * the caller's list do not reach the adapter.
     */
    private final List<ChannelItem> items = new ArrayList<>();
    private final OnChannelClickListener listener;
    /**
     * The four palette arrays are parallel: index i of each belongs together, and onBindViewHolder
     * indexes all four with a value taken modulo rowGlowBackgrounds.length, so they must keep the
     * same length.
     */
    private final int[] rowGlowBackgrounds = new int[]{
            R.drawable.bg_card_glow_blue,
            R.drawable.bg_card_glow_pink,
            R.drawable.bg_card_glow_cyan
    };
    private final int[] rowGlowBackgroundsLight = new int[]{
            R.drawable.bg_card_glow_blue_light,
            R.drawable.bg_card_glow_pink_light,
            R.drawable.bg_card_glow_cyan_light
    };
    private final int[] rowSurfaceBackgrounds = new int[]{
            R.drawable.bg_card_surface_blue,
            R.drawable.bg_card_surface_magenta,
            R.drawable.bg_card_surface_cyan
    };
    private final int[] rowSurfaceBackgroundsLight = new int[]{
            R.drawable.bg_card_surface_blue_light,
            R.drawable.bg_card_surface_magenta_light,
            R.drawable.bg_card_surface_cyan_light
    };
    private boolean darkMode = true;
    /**
     * Only the sign matters to the holders: -1 skips the entry animation, while any positive
     * uptime value makes every bind play it until submitList is called again with animateNow
     * false.
     */
    private long animationToken = -1L;
    /**
     * Holds only one of the two mode constants because setDisplayMode normalizes its input.
     */
    private String displayMode = DISPLAY_MODE_LIST;

    public ChannelAdapter(OnChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds every row even when the flag is unchanged, since backgrounds, text colors and tints
     * are all chosen inside bind.
     */
    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        notifyDataSetChanged();
    }

    public void setDisplayMode(String displayMode) {
        // The comparison is exact and case-sensitive, so "GRID" or null both fall back to list
        // mode.
        String normalized = DISPLAY_MODE_GRID.equals(displayMode)
                ? DISPLAY_MODE_GRID
                : DISPLAY_MODE_LIST;
        // Skips the full rebind when the mode is already in effect.
        if (this.displayMode.equals(normalized)) {
            return;
        }
        this.displayMode = normalized;
        notifyDataSetChanged();
    }

    public void submitList(List<ChannelItem> nextItems, boolean animateNow) {
        // SystemClock.uptimeMillis is positive while the device is running, which is what the
        // holders test with animationToken > 0.
        animationToken = animateNow ? SystemClock.uptimeMillis() : -1L;
        items.clear();
        items.addAll(nextItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Because every position shares one type, a mode switch followed by notifyDataSetChanged
        // makes RecyclerView discard holders of the old type and create ones of the new type.
        return DISPLAY_MODE_GRID.equals(displayMode) ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_GRID) {
            // attachToRoot is false because RecyclerView attaches the inflated view itself; parent
            // is still passed so layout params are resolved.
            return new ChannelGridViewHolder(inflater.inflate(R.layout.item_channel_card, parent, false));
        }

        return new ChannelRowViewHolder(inflater.inflate(R.layout.item_channel_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChannelItem item = items.get(position);
        // Dispatch goes by holder class rather than by view type, so a grid holder never reaches
        // the row palette logic below.
        if (holder instanceof ChannelGridViewHolder) {
            ((ChannelGridViewHolder) holder).bind(item, darkMode, animationToken, position, listener);
            return;
        }

        // Rows cycle through the three palette entries by position, e.g. position 4 gives 4 % 3 =
        // 1, the pink glow with the magenta surface (or their light variants).
        int paletteIndex = position % rowGlowBackgrounds.length;
        ((ChannelRowViewHolder) holder).bind(
                item,
                darkMode ? rowGlowBackgrounds[paletteIndex] : rowGlowBackgroundsLight[paletteIndex],
                darkMode ? rowSurfaceBackgrounds[paletteIndex] : rowSurfaceBackgroundsLight[paletteIndex],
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

    /**
     * Grid card whose surface and logo tile backgrounds depend only on the theme, with no
     * per-position palette.
     */
    private static class ChannelGridViewHolder extends BaseChannelViewHolder {
        private final View cardSurface;
        private final View logoFrame;

        ChannelGridViewHolder(@NonNull View itemView) {
            super(itemView, R.id.channelLiveBadge, R.id.channelTitle, R.id.channelLogo);
            cardSurface = itemView.findViewById(R.id.channelCardSurface);
            logoFrame = itemView.findViewById(R.id.channelLogoFrame);
        }

        void bind(
                ChannelItem item,
                boolean darkMode,
                long animationToken,
                int position,
                OnChannelClickListener listener
        ) {
            // Backgrounds are set on every bind because a recycled holder may have been last bound
            // under the other theme.
            cardSurface.setBackgroundResource(
                    darkMode ? R.drawable.bg_channel_card : R.drawable.bg_channel_card_light
            );
            logoFrame.setBackgroundResource(
                    darkMode ? R.drawable.bg_channel_logo_tile : R.drawable.bg_channel_logo_tile_light
            );
            bindCommon(item, darkMode);
            applyFocusMotion();
            // The lambdas capture this bind's item, so a recycled holder reports the channel it
            // currently shows rather than a previous one.
            cardSurface.setOnClickListener(v -> listener.onChannelClicked(item));
            cardSurface.setOnLongClickListener(v -> listener.onChannelLongPressed(item));
            animateCardIfNeeded(animationToken, position);
        }

        private void applyFocusMotion() {
            // Replaces any earlier focus listener on each bind; focus gain lifts and enlarges the
            // whole card in 180 ms, and focus loss restores it in a slightly slower 220 ms.
            cardSurface.setOnFocusChangeListener((v, hasFocus) -> {
                itemView.animate()
                        .scaleX(hasFocus ? 1.015f : 1f)
                        .scaleY(hasFocus ? 1.015f : 1f)
                        .translationY(hasFocus ? -2f : 0f)
                        .setStartDelay(0L)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
                cardSurface.animate()
                        .translationZ(hasFocus ? dpToPx(10f) : 0f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
                logoFrame.animate()
                        .scaleX(hasFocus ? 1.01f : 1f)
                        .scaleY(hasFocus ? 1.01f : 1f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });
        }

        private void animateCardIfNeeded(long animationToken, int position) {
            // Cancels a still-running entry or focus animation left on a recycled view so the
            // values set below are not overwritten mid-flight.
            itemView.animate().cancel();
            // Without a positive token the view is forced back to its resting state, which also
            // clears a half-finished entry pose from a recycled holder.
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }
            // Starting pose: invisible, shifted 18 px down and scaled to 97 %, then animated back
            // to rest over 420 ms.
            itemView.setAlpha(0f);
            itemView.setTranslationY(18f);
            itemView.setScaleX(0.97f);
            itemView.setScaleY(0.97f);
            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 24L, 180L))
                    .setDuration(420L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }
    }

    /**
     * List row with a glow shell, tinted surface, play-icon chip and logo shell; glow and surface
     * drawables arrive from onBindViewHolder per position.
     */
    private static class ChannelRowViewHolder extends BaseChannelViewHolder {
        private final View glowShell;
        private final View cardSurface;
        private final View actionShell;
        private final View logoFrame;
        private final ImageView actionIcon;

        ChannelRowViewHolder(@NonNull View itemView) {
            super(itemView, R.id.channelLiveBadge, R.id.channelTitle, R.id.channelLogo);
            glowShell = itemView.findViewById(R.id.channelRowGlowShell);
            cardSurface = itemView.findViewById(R.id.channelCardSurface);
            actionShell = itemView.findViewById(R.id.channelRowActionShell);
            logoFrame = itemView.findViewById(R.id.channelLogoFrame);
            actionIcon = itemView.findViewById(R.id.channelRowActionIcon);
        }

        void bind(
                ChannelItem item,
                int glowBackgroundRes,
                int surfaceBackgroundRes,
                boolean darkMode,
                long animationToken,
                int position,
                OnChannelClickListener listener
        ) {
            // The play icon tint follows the theme: white on dark, the primary light text color
            // otherwise.
            int actionIconTint = ContextCompat.getColor(
                    itemView.getContext(),
                    darkMode ? android.R.color.white : R.color.light_text_primary
            );
            glowShell.setBackgroundResource(glowBackgroundRes);
            cardSurface.setBackgroundResource(surfaceBackgroundRes);
            actionShell.setBackgroundResource(
                    darkMode ? R.drawable.bg_card_icon_chip : R.drawable.bg_card_icon_chip_light
            );
            logoFrame.setBackgroundResource(
                    darkMode ? R.drawable.bg_logo_shell : R.drawable.bg_logo_shell_light
            );
            // Icon and tint are reapplied on every bind, so the row does not depend on the
            // layout's initial icon state.
            actionIcon.setImageResource(R.drawable.ic_play_arrow_18);
            actionIcon.setImageTintList(ColorStateList.valueOf(actionIconTint));
            bindCommon(item, darkMode);
            applyFocusMotion();
            cardSurface.setOnClickListener(v -> listener.onChannelClicked(item));
            cardSurface.setOnLongClickListener(v -> listener.onChannelLongPressed(item));
            animateCardIfNeeded(animationToken, position);
        }

        private void applyFocusMotion() {
            // Same focus motion as the grid card with a smaller lift, plus the glow shell fading
            // between full and 95 % opacity.
            cardSurface.setOnFocusChangeListener((v, hasFocus) -> {
                itemView.animate()
                        .scaleX(hasFocus ? 1.012f : 1f)
                        .scaleY(hasFocus ? 1.012f : 1f)
                        .translationY(hasFocus ? -1f : 0f)
                        .setStartDelay(0L)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
                cardSurface.animate()
                        .translationZ(hasFocus ? dpToPx(10f) : 0f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
                glowShell.animate()
                        .alpha(hasFocus ? 1f : 0.95f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
                logoFrame.animate()
                        .scaleX(hasFocus ? 1.01f : 1f)
                        .scaleY(hasFocus ? 1.01f : 1f)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });
        }

        private void animateCardIfNeeded(long animationToken, int position) {
            itemView.animate().cancel();
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                // Rows also animate horizontally, so translationX must be reset here too or a
                // recycled row could stay shifted sideways.
                itemView.setTranslationX(0f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }
            // Even positions slide in from the left (-18 px) and odd ones from the right (+18 px),
            // giving an alternating entry.
            float offsetX = position % 2 == 0 ? -18f : 18f;
            itemView.setAlpha(0f);
            itemView.setTranslationX(offsetX);
            itemView.setTranslationY(16f);
            itemView.setScaleX(0.97f);
            itemView.setScaleY(0.97f);
            itemView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 32L, 200L))
                    .setDuration(460L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }
    }

    /**
     * Base holder for both layouts; subclasses pass their view ids so the shared title, badge and
     * logo binding can find them.
     */
    private abstract static class BaseChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView liveBadge;
        final TextView titleView;
        final ImageView logoView;
        final Typeface arabicTypeface;
        final Typeface englishTypeface;

        BaseChannelViewHolder(@NonNull View itemView, int liveBadgeId, int titleId, int logoId) {
            super(itemView);
            liveBadge = itemView.findViewById(liveBadgeId);
            titleView = itemView.findViewById(titleId);
            logoView = itemView.findViewById(logoId);
            // Both fonts are loaded once per holder creation, not per bind, so rebinding does not
            // reload fonts.
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        void bindCommon(ChannelItem item, boolean darkMode) {
            int textColor = ContextCompat.getColor(
                    itemView.getContext(),
                    darkMode ? R.color.text_primary : R.color.light_text_primary
            );
            titleView.setText(item.getTitle());
            titleView.setTypeface(resolveTitleTypeface(item.getTitle()));
            titleView.setTextColor(textColor);
            // The badge is hidden for channels without servers; its text, background and color are
            // only reapplied when it is shown.
            liveBadge.setVisibility(item.isLive() ? View.VISIBLE : View.GONE);
            if (item.isLive()) {
                liveBadge.setText(R.string.channel_live);
                liveBadge.setBackgroundResource(
                        darkMode ? R.drawable.bg_channel_live_badge : R.drawable.bg_channel_live_badge_light
                );
                liveBadge.setTextColor(ContextCompat.getColor(
                        itemView.getContext(),
                        darkMode ? android.R.color.white : R.color.light_text_primary
                ));
            }
            // The logo URL is handed to LogoLoadHelper.loadCrop on every bind, including when it
            // is null.
            LogoLoadHelper.loadCrop(logoView, item.getLogoUrl());
        }

        /**
         * Titles that are null, contain no Latin letter, or contain any character in the Arabic
         * block U+0600–U+06FF use the Arabic font; only purely Latin-lettered titles get the
         * English font, e.g. "beIN Sports" is English, "MBC مصر" and "123" are Arabic.
         */
        Typeface resolveTitleTypeface(String title) {
            if (title == null || !title.matches(".*[A-Za-z].*") || title.matches(".*[\\u0600-\\u06FF].*")) {
                return arabicTypeface;
            }
            // Falls back to the Arabic font when the English one is null.
            return englishTypeface != null ? englishTypeface : arabicTypeface;
        }

        float dpToPx(float dp) {
            // Multiplies by the display density, e.g. 10 dp at density 3.0 gives 30 px.
            return dp * itemView.getResources().getDisplayMetrics().density;
        }
    }
}
