/*
 * Creates the category grid cards and colours, animates and wires each one as it is bound. Each
 * card takes one of four colour palettes from its position, in a dark or light variant chosen by a
 * mode flag that the screen sets. A list submission can stamp a time-based token; while the token
 * is positive, each binding starts the card invisible and slightly lowered, then fades it in with
 * a delay that grows with position. Titles pick a Latin or Arabic font depending on their letters,
 * and clicks and focus changes are wired per card.
 */
package com.lordeno.v3;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TvCategoryAdapter extends RecyclerView.Adapter<TvCategoryAdapter.TvCategoryViewHolder> {

    /**
     * Receives the item of the clicked card.
     */
    public interface OnCategoryClickListener {
        void onCategoryClicked(HomeItem item);
    }

    /**
     * All four palette arrays are indexed by position modulo this array's length, so the other
     * three must be at least as long and keep the same order.
     */
    private static final int[] DARK_GLOW_BACKGROUNDS = {
            R.drawable.bg_card_glow_blue,
            R.drawable.bg_card_glow_cyan,
            R.drawable.bg_card_glow_pink,
            R.drawable.bg_card_glow_featured
    };

    private static final int[] DARK_SURFACE_BACKGROUNDS = {
            R.drawable.bg_card_surface_blue,
            R.drawable.bg_card_surface_cyan,
            R.drawable.bg_card_surface_magenta,
            R.drawable.bg_card_surface_featured
    };

    private static final int[] LIGHT_GLOW_BACKGROUNDS = {
            R.drawable.bg_card_glow_blue_light,
            R.drawable.bg_card_glow_cyan_light,
            R.drawable.bg_card_glow_pink_light,
            R.drawable.bg_card_glow_featured_light
    };

    private static final int[] LIGHT_SURFACE_BACKGROUNDS = {
            R.drawable.bg_card_surface_blue_light,
            R.drawable.bg_card_surface_cyan_light,
            R.drawable.bg_card_surface_magenta_light,
            R.drawable.bg_card_surface_featured_light
    };

    /**
     * The adapter's own list; submitList replaces its contents rather than keeping the caller's
     * list.
     */
    private final List<HomeItem> items = new ArrayList<>();
    private final int layoutResId;
    private final OnCategoryClickListener listener;
    private boolean darkMode = true;
    /**
     * A value of -1 means no entrance animation, and any positive value makes cards animate when
     * bound; bind checks only whether the value is above zero.
     */
    private long animationToken = -1L;

    public TvCategoryAdapter(int layoutResId, OnCategoryClickListener listener) {
        this.layoutResId = layoutResId;
        this.listener = listener;
    }

    /**
     * Rebinds every card without touching the animation token, so if the last submission animated,
     * the cards replay their entrance.
     */
    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        notifyDataSetChanged();
    }

    public void submitList(List<HomeItem> nextItems, boolean animate) {
        // Uptime in milliseconds gives a token above zero when animate is true.
        animationToken = animate ? SystemClock.uptimeMillis() : -1L;
        items.clear();
        // A null list simply empties the grid.
        if (nextItems != null) {
            items.addAll(nextItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public TvCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new TvCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TvCategoryViewHolder holder, int position) {
        // The current mode and token are passed into bind, because the holder is static and has no
        // reference to the adapter.
        holder.bind(items.get(position), position, darkMode, animationToken, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TvCategoryViewHolder extends RecyclerView.ViewHolder {
        private final View shell;
        private final View surface;
        private final View logoShell;
        private final View logoInnerSurface;
        private final ImageView logo;
        private final TextView title;
        private final TextView meta;
        /**
         * Both fonts are loaded once per holder and reused across bindings; applyTypeface allows
         * for either one being null.
         */
        private final Typeface arabicTypeface;
        private final Typeface englishTypeface;

        TvCategoryViewHolder(View itemView) {
            super(itemView);
            shell = itemView.findViewById(R.id.tvCategoryCardShell);
            surface = itemView.findViewById(R.id.tvCategoryCardSurface);
            logoShell = itemView.findViewById(R.id.tvCategoryLogoShell);
            logoInnerSurface = itemView.findViewById(R.id.tvCategoryLogoInnerSurface);
            logo = itemView.findViewById(R.id.tvCategoryLogo);
            title = itemView.findViewById(R.id.tvCategoryTitle);
            meta = itemView.findViewById(R.id.tvCategoryMeta);
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        void bind(HomeItem item, int position, boolean darkMode, long animationToken, OnCategoryClickListener listener) {
            // For example, position 5 gives 5 % 4 = 1, which selects the cyan entries.
            int paletteIndex = position % DARK_GLOW_BACKGROUNDS.length;
            shell.setBackgroundResource(darkMode
                    ? DARK_GLOW_BACKGROUNDS[paletteIndex]
                    : LIGHT_GLOW_BACKGROUNDS[paletteIndex]);
            surface.setBackgroundResource(darkMode
                    ? DARK_SURFACE_BACKGROUNDS[paletteIndex]
                    : LIGHT_SURFACE_BACKGROUNDS[paletteIndex]);
            logoShell.setBackgroundResource(darkMode
                    ? R.drawable.bg_logo_shell
                    : R.drawable.bg_logo_shell_light);
                    // The inner logo surface is optional in the layout, so it is styled only when
                    // present.
                    if (logoInnerSurface != null) {
                        logoInnerSurface.setBackgroundResource(darkMode
                            ? R.drawable.bg_logo_media_surface
                            : R.drawable.bg_logo_media_surface_light);
                    }    

            int titleColor = ContextCompat.getColor(itemView.getContext(),
                    darkMode ? R.color.text_primary : R.color.light_text_primary);
            int subtitleColor = ContextCompat.getColor(itemView.getContext(),
                    darkMode ? R.color.text_secondary : R.color.light_text_secondary);
            title.setText(item.getTitle());
            title.setTextColor(titleColor);
            if (meta != null) {
                meta.setVisibility(View.GONE);
            }
            applyTypeface(title, item.getTitle());
            LogoLoadHelper.loadCrop(logo, item.getLogoUrl());

            // These listeners are replaced on each bind, so a recycled view acts on its new item.
            itemView.setOnClickListener(v -> listener.onCategoryClicked(item));
            itemView.setOnFocusChangeListener((v, hasFocus) -> itemView.animate()
                    .scaleX(hasFocus ? 1.002f : 1f)
                    .scaleY(hasFocus ? 1.002f : 1f)
                    .translationY(hasFocus ? -1f : 0f)
                    .translationZ(hasFocus ? dpToPx(5f) : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 180L : 220L)
                    .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                    .start());

            // Stops any entrance or focus animation still running from the view's previous item
            // before the fixed values below are set.
            itemView.animate().cancel();
            // The focus elevation left by the previous item is dropped as well.
            itemView.setTranslationZ(0f);
            // With no token the card is reset fully to rest, because a recycled view may keep the
            // alpha, offset or scale left by an earlier animation.
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            // The entrance starts invisible, 18px lower and at 98.5% size.
            itemView.setAlpha(0f);
            itemView.setTranslationY(18f);
            itemView.setScaleX(0.985f);
            itemView.setScaleY(0.985f);

            // The delay grows by 35ms per position and caps at 180ms; for example, position 3
            // waits 105ms, and position 6 and later wait 180ms.
            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(180L, position * 35L))
                    .setDuration(360L)
                    .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f))
                    .start();
        }

        private float dpToPx(float dp) {
            // Converts dp to pixels using the screen density; for example, 5dp at density 2 gives
            // 10px.
            return dp * itemView.getResources().getDisplayMetrics().density;
        }

        private void applyTypeface(TextView view, String titleText) {
            // A title counts as English only if it has at least one Latin letter and no character
            // in the Arabic block U+0600–U+06FF; "Sports" qualifies, while a mixed Arabic and
            // Latin title or a null title does not.
            boolean englishOnly = titleText != null
                    && titleText.matches(".*[A-Za-z].*")
                    && !titleText.matches(".*[\\u0600-\\u06FF].*");
            Typeface typeface = (englishOnly && englishTypeface != null)
                    ? englishTypeface
                    : arabicTypeface;
            // If the chosen font is null, the view keeps whatever typeface it already had.
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
