/*
 * Feeds a RecyclerView of match cards in a hero slider, one full-width slide per item. submitList
 * copies the matches and stamps an animation token, and setThemeMode flips the theme; both rebind
 * every row. Each bind passes the item, theme flag, token, position and click listener to the
 * holder. The holder themes the card, picks a font by script, and derives a status (upcoming,
 * soon, live, finished) from the device clock against the start time and duration. A looping pulse
 * runs on the status dot while a match is live. It also plays a staggered entry animation when the
 * token is positive, and recycling cancels the pulse.
 */
package com.lordeno.v3;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class TvHeroMatchSliderAdapter extends RecyclerView.Adapter<TvHeroMatchSliderAdapter.HeroMatchViewHolder> {
    /**
     * A match counts as SOON from 30 minutes before its start up to the start. With a 20:00 start,
     * 19:30 gives SOON and 19:29 gives UPCOMING.
     */
    private static final long MATCH_STARTING_SOON_WINDOW_MINUTES = 30L;
    /**
     * Length of one half-cycle. With REVERSE repeat mode, a grow and the following shrink together
     * take 1440 ms.
     */
    private static final long LIVE_PULSE_DURATION_MS = 720L;
    /**
     * Cubic Bezier easing that starts fast and settles slowly. The focus lift, the live pulse and
     * the entry slide all share it.
     */
    private static final TimeInterpolator CARD_INTERPOLATOR =
            new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private final List<MatchItem> items = new ArrayList<>();
    private final OnHeroMatchClickListener listener;
    private boolean darkMode = true;
    /**
     * Only the sign matters to binding: any value at or below zero means no entry animation. While
     * it stays positive, every rebind replays the entry animation, including rebinds from
     * setThemeMode or from scrolling.
     */
    private long animationToken = -1L;

    public interface OnHeroMatchClickListener {
        void onHeroMatchClicked(MatchItem item);
    }

    public TvHeroMatchSliderAdapter(OnHeroMatchClickListener listener) {
        this.listener = listener;
    }

    /**
     * A full rebind is needed because every background, color and badge drawable is picked inside
     * bind from this flag.
     */
    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        notifyDataSetChanged();
    }

    public void submitList(@Nullable List<MatchItem> data, boolean animate) {
        // The token is set before notifyDataSetChanged so that the rebinds it triggers read the
        // new value.
        animationToken = animate ? SystemClock.uptimeMillis() : -1L;
        // The adapter keeps its own copy of the matches, so later changes to the caller's list do
        // not show until the next submit. A null list leaves the slider empty.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HeroMatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tv_hero_match_slide, parent, false);
        // Inflating with the parent gives the view RecyclerView layout params, so this cast holds.
        // Width is forced to fill the slider whatever the XML says.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
        return new HeroMatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HeroMatchViewHolder holder, int position) {
        holder.bind(items.get(position), darkMode, animationToken, position, listener);
    }

    @Override
    public void onViewRecycled(@NonNull HeroMatchViewHolder holder) {
        super.onViewRecycled(holder);
        // The pulse animators repeat forever, so they must be cancelled here. Otherwise a reused
        // view would keep pulsing for a match that is no longer live.
        holder.releaseStatusPulse();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HeroMatchViewHolder extends RecyclerView.ViewHolder {
        private final View shell;
        private final View surface;
        private final View firstLogoShell;
        private final View secondLogoShell;
        private final ImageView firstLogo;
        private final ImageView secondLogo;
        private final TextView firstName;
        private final TextView secondName;
        private final TextView metaText;
        private final TextView timeText;
        private final LinearLayout statusBadge;
        private final View statusDot;
        private final TextView statusText;
        private final TextView actionText;
        /**
         * Loaded once per holder; bindTitle checks each for null and skips a missing font.
         */
        private final Typeface arabicTypeface;
        private final Typeface englishTypeface;
        /**
         * These three are non-null only while a LIVE pulse is running on this holder.
         */
        private ObjectAnimator livePulseScaleXAnimator;
        private ObjectAnimator livePulseScaleYAnimator;
        private ObjectAnimator livePulseAlphaAnimator;

        HeroMatchViewHolder(@NonNull View itemView) {
            super(itemView);
            shell = itemView.findViewById(R.id.tvHeroSlideShell);
            surface = itemView.findViewById(R.id.tvHeroSlideSurface);
            firstLogoShell = itemView.findViewById(R.id.tvHeroFirstLogoShell);
            secondLogoShell = itemView.findViewById(R.id.tvHeroSecondLogoShell);
            firstLogo = itemView.findViewById(R.id.tvHeroFirstLogo);
            secondLogo = itemView.findViewById(R.id.tvHeroSecondLogo);
            firstName = itemView.findViewById(R.id.tvHeroFirstName);
            secondName = itemView.findViewById(R.id.tvHeroSecondName);
            metaText = itemView.findViewById(R.id.tvHeroMetaText);
            timeText = itemView.findViewById(R.id.tvHeroTimeText);
            statusBadge = itemView.findViewById(R.id.tvHeroStatusBadge);
            statusDot = itemView.findViewById(R.id.tvHeroStatusDot);
            statusText = itemView.findViewById(R.id.tvHeroStatusText);
            actionText = itemView.findViewById(R.id.tvHeroActionText);
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        void bind(
                @NonNull MatchItem item,
                boolean darkMode,
                long animationToken,
                int position,
                @NonNull OnHeroMatchClickListener listener
        ) {
            // Runs first in case the slider's width changed since this view was last laid out.
            syncWidthWithViewport();
            shell.setBackgroundResource(darkMode
                    ? R.drawable.bg_match_card_glow
                    : R.drawable.bg_match_card_glow_light);
            surface.setBackgroundResource(darkMode
                    ? R.drawable.bg_match_card_surface
                    : R.drawable.bg_match_card_surface_light);
            firstLogoShell.setBackgroundResource(darkMode
                    ? R.drawable.bg_match_team_logo
                    : R.drawable.bg_match_team_logo_light);
            secondLogoShell.setBackgroundResource(darkMode
                    ? R.drawable.bg_match_team_logo
                    : R.drawable.bg_match_team_logo_light);

            int primaryTextColor = ContextCompat.getColor(itemView.getContext(),
                    darkMode ? R.color.text_primary : R.color.light_text_primary);
            int secondaryTextColor = ContextCompat.getColor(itemView.getContext(),
                    darkMode ? R.color.text_secondary : R.color.light_text_secondary);

            // Logo loading is handed to LogoLoadHelper with the possibly null URL.
            bindLogo(firstLogo, item.getFirstTeamLogoUrl());
            bindLogo(secondLogo, item.getSecondTeamLogoUrl());

            bindTitle(firstName, item.getFirstTeamName(), primaryTextColor);
            bindTitle(secondName, item.getSecondTeamName(), primaryTextColor);
            bindTitle(metaText, item.getChampion(), secondaryTextColor);

            // The status is computed once per bind and is not refreshed on a timer, so a badge
            // changes only when the row is rebound.
            MatchVisualState visualState = resolveVisualState(item);
            statusBadge.setBackgroundResource(resolveStatusBackground(visualState, darkMode));
            statusText.setText(visualState.labelRes);
            statusText.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    darkMode ? android.R.color.white : R.color.light_text_primary));
            bindStatusPulse(visualState, darkMode);

            timeText.setText(item.getDisplayTime());
            timeText.setTextColor(primaryTextColor);

            // Cards whose match has a playback channel show the spotlight action text; the rest
            // show the matches screen title.
            actionText.setText(item.hasPlaybackChannel()
                    ? itemView.getContext().getString(R.string.home_spotlight_default_action)
                    : itemView.getContext().getString(R.string.matches_screen_title));
            actionText.setTextColor(secondaryTextColor);

            // Both listeners are set again on each bind because holders are reused, so the lambda
            // always captures the item now shown.
            surface.setOnClickListener(v -> listener.onHeroMatchClicked(item));
            // When focused, the card scales to 1.0015, lifts by 0.5 px and gains 5 dp elevation.
            // Focus-in takes 160 ms and focus-out a slower 220 ms.
            surface.setOnFocusChangeListener((v, hasFocus) -> {
                surface.animate()
                        .scaleX(hasFocus ? 1.0015f : 1f)
                        .scaleY(hasFocus ? 1.0015f : 1f)
                        .translationY(hasFocus ? -0.5f : 0f)
                        .translationZ(hasFocus ? dpToPx(5f) : 0f)
                        .setDuration(hasFocus ? 160L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });

            // Runs last so the entry animation starts from content that is already fully bound.
            animateCardIfNeeded(animationToken, position);
        }

        private void bindLogo(@NonNull ImageView imageView, @Nullable String logoUrl) {
            LogoLoadHelper.loadTeam(imageView, logoUrl);
        }

        /**
         * Examples: "Real Madrid" gets the English font. "الأهلي FC" holds Arabic letters and gets
         * the Arabic font, as does "123", which has no Latin letter. A null text is cleared and
         * gets the Arabic font.
         */
        private void bindTitle(@NonNull TextView textView, @Nullable String text, int textColor) {
            textView.setText(text);
            textView.setTextColor(textColor);
            // Latin-only text uses the English font; everything else falls back to the Arabic font
            if (text != null && text.matches(".*[A-Za-z].*") && !text.matches(".*[\\u0600-\\u06FF].*")) {
                // If the English font failed to load, the code falls through and still applies the
                // Arabic one.
                if (englishTypeface != null) {
                    textView.setTypeface(englishTypeface);
                    return;
                }
            }
            if (arabicTypeface != null) {
                textView.setTypeface(arabicTypeface);
            }
        }

        @NonNull
        private MatchVisualState resolveVisualState(@NonNull MatchItem item) {
            // Uses the device's local clock and zone, so the result depends on getStartDateTime
            // being in that same zone.
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime start = item.getStartDateTime();
            // A match with no start time is shown as upcoming rather than guessed live or
            // finished.
            if (start == null) {
                return MatchVisualState.UPCOMING;
            }
            if (now.isBefore(start)) {
                // The boundary is inclusive: exactly 30 minutes before the start already counts as
                // SOON.
                if (!now.isBefore(start.minusMinutes(MATCH_STARTING_SOON_WINDOW_MINUTES))) {
                    return MatchVisualState.SOON;
                }
                return MatchVisualState.UPCOMING;
            }
            // LIVE runs from the start through start plus duration, inclusive. A 20:00 start with
            // 105 minutes is live until 21:45:00 and finished after it. With zero duration, only
            // the exact start instant is LIVE.
            if (now.isAfter(start.plusMinutes(item.getDurationMinutes()))) {
                return MatchVisualState.FINISHED;
            }
            return MatchVisualState.LIVE;
        }

        private int resolveStatusBackground(@NonNull MatchVisualState state, boolean darkMode) {
            // Each state maps to a dark or a light badge drawable. The default branch also catches
            // UPCOMING.
            switch (state) {
                case LIVE:
                    return darkMode ? R.drawable.bg_match_status_live : R.drawable.bg_match_status_live_light;
                case SOON:
                    return darkMode ? R.drawable.bg_match_status_soon : R.drawable.bg_match_status_soon_light;
                case FINISHED:
                    return darkMode ? R.drawable.bg_match_status_finished : R.drawable.bg_match_status_finished_light;
                case UPCOMING:
                default:
                    return darkMode ? R.drawable.bg_match_status_upcoming : R.drawable.bg_match_status_upcoming_light;
            }
        }

        private void bindStatusPulse(@NonNull MatchVisualState state, boolean darkMode) {
            // Clearing any earlier pulse first stops a rebind from stacking a second set of
            // animators on the same dot.
            releaseStatusPulse();
            if (state != MatchVisualState.LIVE) {
                statusDot.setVisibility(View.GONE);
                return;
            }
            statusDot.setBackgroundResource(darkMode
                    ? R.drawable.bg_match_live_dot
                    : R.drawable.bg_match_live_dot_light);
            // Alpha and scale are reset before the animators start, so the dot does not jump from
            // values left by a cancelled run.
            statusDot.setVisibility(View.VISIBLE);
            statusDot.setAlpha(1f);
            statusDot.setScaleX(1f);
            statusDot.setScaleY(1f);
            // The dot swings between 0.90 and 1.24 scale and between 0.42 and 1 alpha. All three
            // animators share the same duration, easing and start moment, so they stay in step.
            livePulseScaleXAnimator = ObjectAnimator.ofFloat(statusDot, View.SCALE_X, 0.90f, 1.24f);
            livePulseScaleYAnimator = ObjectAnimator.ofFloat(statusDot, View.SCALE_Y, 0.90f, 1.24f);
            livePulseAlphaAnimator = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 0.42f, 1f);

            livePulseScaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
            livePulseScaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
            livePulseAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);

            livePulseScaleXAnimator.setRepeatMode(ValueAnimator.REVERSE);
            livePulseScaleYAnimator.setRepeatMode(ValueAnimator.REVERSE);
            livePulseAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);

            livePulseScaleXAnimator.setDuration(LIVE_PULSE_DURATION_MS);
            livePulseScaleYAnimator.setDuration(LIVE_PULSE_DURATION_MS);
            livePulseAlphaAnimator.setDuration(LIVE_PULSE_DURATION_MS);

            livePulseScaleXAnimator.setInterpolator(CARD_INTERPOLATOR);
            livePulseScaleYAnimator.setInterpolator(CARD_INTERPOLATOR);
            livePulseAlphaAnimator.setInterpolator(CARD_INTERPOLATOR);

            livePulseScaleXAnimator.start();
            livePulseScaleYAnimator.start();
            livePulseAlphaAnimator.start();
        }

        /**
         * Each field is nulled after cancel, so a second call only resets the dot. The dot always
         * ends hidden at neutral alpha and scale.
         */
        void releaseStatusPulse() {
            if (livePulseScaleXAnimator != null) {
                livePulseScaleXAnimator.cancel();
                livePulseScaleXAnimator = null;
            }
            if (livePulseScaleYAnimator != null) {
                livePulseScaleYAnimator.cancel();
                livePulseScaleYAnimator = null;
            }
            if (livePulseAlphaAnimator != null) {
                livePulseAlphaAnimator.cancel();
                livePulseAlphaAnimator = null;
            }
            statusDot.setVisibility(View.GONE);
            statusDot.setAlpha(1f);
            statusDot.setScaleX(1f);
            statusDot.setScaleY(1f);
        }

        private void animateCardIfNeeded(long animationToken, int position) {
            // Cancels any entry or focus animation left from the previous binding of this reused
            // view before setting its start values.
            itemView.animate().cancel();
            // Non-animated binds snap the card to its resting state, because a recycled view may
            // hold mid-animation values.
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationX(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            // Even positions slide in from 20 px to the right and odd ones from 20 px to the left.
            // The offset is in raw pixels, not dp.
            float entryOffset = (position % 2 == 0) ? 20f : -20f;
            itemView.setAlpha(0f);
            itemView.setTranslationX(entryOffset);
            itemView.setScaleX(0.99f);
            itemView.setScaleY(0.99f);

            // The start delay is 40 ms per position, capped at 180 ms. Position 0 starts at once,
            // position 3 waits 120 ms, and position 5 would need 200 ms, so it waits 180.
            itemView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 40L, 180L))
                    .setDuration(380L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }

        private float dpToPx(float dp) {
            // Multiplies by screen density: at density 2.0, 5 dp becomes 10 px.
            return dp * itemView.getResources().getDisplayMetrics().density;
        }

        private void syncWidthWithViewport() {
            // Before the view is attached there is no parent, so the method returns without
            // changing anything.
            View parentView = (View) itemView.getParent();
            if (parentView == null) {
                return;
            }
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            int parentWidth = parentView.getWidth();
            // A width of zero means the slider has not been laid out yet, so the resize is
            // skipped. It is also skipped when the width already matches, which avoids a needless
            // layout request.
            if (params != null && parentWidth > 0 && params.width != parentWidth) {
                params.width = parentWidth;
                itemView.setLayoutParams(params);
            }
        }
    }

    /**
     * Each state carries the string resource shown as the badge label.
     */
    private enum MatchVisualState {
        UPCOMING(R.string.match_status_upcoming),
        SOON(R.string.match_status_starting_soon),
        LIVE(R.string.match_status_live),
        FINISHED(R.string.match_status_finished);

        final int labelRes;

        MatchVisualState(int labelRes) {
            this.labelRes = labelRes;
        }
    }
}
