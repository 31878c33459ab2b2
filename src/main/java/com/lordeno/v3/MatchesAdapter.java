/*
 * RecyclerView adapter that renders MatchItem cards, colors each card for the dark or light theme,
 * and works out a status badge from the current clock at bind time. submitList replaces the whole
 * list and may set an entrance-animation token, which binds read to stagger card fade-ins.
 * setThemeMode rebinds every card. Each holder owns three looping pulse animators on the live dot;
 * bindStatusPulse restarts them and releaseStatusPulse, called on recycle, cancels them. Clicks go
 * to the listener given at construction.
 */
package com.lordeno.v3;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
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
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.MatchViewHolder> {

    /**
     * This is one half-cycle of the live-dot pulse; with REVERSE repeat, a full grow-and-shrink
     * takes 1440 ms.
     */
    private static final long LIVE_PULSE_DURATION_MS = 720L;
    /**
     * A match that starts within this many minutes is shown as starting soon instead of upcoming.
     */
    private static final long MATCH_STARTING_SOON_WINDOW_MINUTES = 30L;
    /**
     * Cubic ease-out curve shared by the pulse, focus and entrance animations.
     */
    private static final TimeInterpolator CARD_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    public interface OnMatchClickListener {
        void onMatchClicked(MatchItem item);
    }

    private final List<MatchItem> items = new ArrayList<>();
    private final OnMatchClickListener listener;
    /**
     * Stays in dark mode until setThemeMode says otherwise.
     */
    private boolean darkMode = true;
    /**
     * Holds a positive uptime stamp when the last submitList asked for an entrance animation, and
     * -1 otherwise; holders animate only when it is above zero.
     */
    private long animationToken = -1L;

    public MatchesAdapter(OnMatchClickListener listener) {
        this.listener = listener;
    }

    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        // A full rebind is needed because every drawable and color on a card depends on the theme.
        notifyDataSetChanged();
    }

    public void submitList(List<MatchItem> newItems, boolean animateEntrance) {
        // The token stays set after this pass, so later binds, such as those from scrolling or
        // setThemeMode, also run the entrance animation until a submitList with false.
        animationToken = animateEntrance ? SystemClock.uptimeMillis() : -1L;
        items.clear();
        // newItems must be non-null; its elements are copied into this adapter's own list.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MatchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MatchViewHolder holder, int position) {
        // Status is recomputed from the clock on each bind, so a badge only changes when its row
        // is bound again.
        holder.bind(items.get(position), darkMode, animationToken, position, listener);
    }

    @Override
    public void onViewRecycled(@NonNull MatchViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops the endless pulse so a recycled holder does not keep animating while it is off
        // screen or waiting to show another row.
        holder.releaseStatusPulse();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches every view of one card and owns the per-card pulse animators, which exist only while
     * the card shows a live match.
     */
    static class MatchViewHolder extends RecyclerView.ViewHolder {
        private final View cardShell;
        private final View cardSurface;
        private final View firstTeamLogoShell;
        private final View secondTeamLogoShell;
        private final View metaPanel;
        private final ImageView firstTeamLogo;
        private final ImageView secondTeamLogo;
        private final TextView firstTeamName;
        private final TextView secondTeamName;
        private final LinearLayout matchStatusBadge;
        private final View matchStatusPulseDot;
        private final TextView matchStatusTextView;
        private final TextView matchTimeView;
        private final TextView channelValueView;
        private final TextView micValueView;
        private final TextView championValueView;
        private final ImageView channelIcon;
        private final ImageView micIcon;
        private final ImageView championIcon;
        /**
         * Both fonts are loaded once per holder, and applyTypeface chooses between them for each
         * text.
         */
        private final Typeface arabicTypeface;
        private final Typeface englishTypeface;
        /**
         * These are non-null only between bindStatusPulse for a live match and the next
         * releaseStatusPulse.
         */
        private ObjectAnimator livePulseScaleXAnimator;
        private ObjectAnimator livePulseScaleYAnimator;
        private ObjectAnimator livePulseAlphaAnimator;

        MatchViewHolder(@NonNull View itemView) {
            super(itemView);
            cardShell = itemView.findViewById(R.id.matchCardShell);
            cardSurface = itemView.findViewById(R.id.matchCardSurface);
            firstTeamLogoShell = itemView.findViewById(R.id.matchFirstTeamLogoShell);
            secondTeamLogoShell = itemView.findViewById(R.id.matchSecondTeamLogoShell);
            metaPanel = itemView.findViewById(R.id.matchMetaPanel);
            firstTeamLogo = itemView.findViewById(R.id.matchFirstTeamLogo);
            secondTeamLogo = itemView.findViewById(R.id.matchSecondTeamLogo);
            firstTeamName = itemView.findViewById(R.id.matchFirstTeamName);
            secondTeamName = itemView.findViewById(R.id.matchSecondTeamName);
            matchStatusBadge = itemView.findViewById(R.id.matchStatusBadge);
            matchStatusPulseDot = itemView.findViewById(R.id.matchStatusPulseDot);
            matchStatusTextView = itemView.findViewById(R.id.matchStatusTextView);
            matchTimeView = itemView.findViewById(R.id.matchTimeView);
            channelValueView = itemView.findViewById(R.id.matchChannelValue);
            micValueView = itemView.findViewById(R.id.matchMicValue);
            championValueView = itemView.findViewById(R.id.matchChampionValue);
            channelIcon = itemView.findViewById(R.id.matchChannelIcon);
            micIcon = itemView.findViewById(R.id.matchMicIcon);
            championIcon = itemView.findViewById(R.id.matchChampionIcon);
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        /**
         * Every visual property is set on each bind, for both themes and all states, because the
         * holder may still carry values from an earlier item.
         */
        void bind(MatchItem item, boolean darkMode, long animationToken, int position, OnMatchClickListener listener) {
            cardShell.setBackgroundResource(darkMode ? R.drawable.bg_match_card_glow : R.drawable.bg_match_card_glow_light);
            cardSurface.setBackgroundResource(darkMode ? R.drawable.bg_match_card_surface : R.drawable.bg_match_card_surface_light);
            metaPanel.setBackgroundResource(darkMode ? R.drawable.bg_match_meta_surface : R.drawable.bg_match_meta_surface_light);
            firstTeamLogoShell.setBackgroundResource(darkMode ? R.drawable.bg_match_team_logo : R.drawable.bg_match_team_logo_light);
            secondTeamLogoShell.setBackgroundResource(darkMode ? R.drawable.bg_match_team_logo : R.drawable.bg_match_team_logo_light);

            int primaryTextColor = ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_primary : R.color.light_text_primary);
            int secondaryTextColor = ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_secondary : R.color.light_text_secondary);
            // Icons use the same color resource as the secondary text.
            int iconTintColor = ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_secondary : R.color.light_text_secondary);

            bindTeamLogo(firstTeamLogo, item.getFirstTeamLogoUrl());
            bindTeamLogo(secondTeamLogo, item.getSecondTeamLogoUrl());
            bindTitle(firstTeamName, item.getFirstTeamName(), primaryTextColor);
            bindTitle(secondTeamName, item.getSecondTeamName(), primaryTextColor);
            MatchVisualState visualState = resolveVisualState(item);
            matchStatusBadge.setBackgroundResource(resolveStatusBackground(visualState, darkMode));
            matchStatusTextView.setText(visualState.labelRes);
            // Badge text is white in dark mode; light mode uses the primary light text color.
            matchStatusTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), darkMode ? android.R.color.white : R.color.light_text_primary));
            bindStatusPulse(visualState, darkMode);

            matchTimeView.setText(item.getDisplayTime());
            matchTimeView.setTextColor(primaryTextColor);
            channelValueView.setText(item.getChannel());
            micValueView.setText(item.getMic());
            championValueView.setText(item.getChampion());
            channelValueView.setTextColor(secondaryTextColor);
            micValueView.setTextColor(secondaryTextColor);
            championValueView.setTextColor(secondaryTextColor);
            applyTypeface(channelValueView, item.getChannel());
            applyTypeface(micValueView, item.getMic());
            applyTypeface(championValueView, item.getChampion());
            channelIcon.setImageTintList(ColorStateList.valueOf(iconTintColor));
            micIcon.setImageTintList(ColorStateList.valueOf(iconTintColor));
            championIcon.setImageTintList(ColorStateList.valueOf(iconTintColor));

            // The lambda captures this bind's item, so a reused holder reports the row it now
            // shows.
            itemView.setOnClickListener(view -> listener.onMatchClicked(item));
            applyFocusMotion();
            // Runs after the focus listener is set, and cancels any running view animation first,
            // including a focus animation.
            animateCardIfNeeded(animationToken, position);
        }

        private void bindTeamLogo(ImageView imageView, String logoUrl) {
            // Team logos load unscaled and centered inside, with the shared fallback drawable
            // shown while loading or on failure.
            LogoLoadHelper.loadTeam(imageView, logoUrl);
        }

        private void bindTitle(TextView textView, String value, int textColor) {
            textView.setText(value);
            textView.setTextColor(textColor);
            applyTypeface(textView, value);
        }

        private void applyTypeface(TextView textView, String value) {
            // Uses the English font only when the text has at least one Latin letter, no character
            // in the Arabic block U+0600–U+06FF, and that font loaded. For example, "Team A" gets
            // it, while mixed, purely Arabic, digit-only or null text gets the Arabic font.
            if (value != null && value.matches(".*[A-Za-z].*") && !value.matches(".*[\\u0600-\\u06FF].*") && englishTypeface != null) {
                textView.setTypeface(englishTypeface);
                return;
            }
            textView.setTypeface(arabicTypeface);
        }

        /**
         * Compares the device's local clock, with no time-zone conversion, against the parsed
         * start. With a start of 20:00 and a duration of 110: before 19:30 is upcoming, 19:30 up
         * to 20:00 is soon, 20:00 through 21:50 is live, and after 21:50 is finished. A missing
         * start always counts as upcoming.
         */
        private MatchVisualState resolveVisualState(MatchItem item) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime start = item.getStartDateTime();
            if (start == null) {
                return MatchVisualState.UPCOMING;
            }
            if (now.isBefore(start)) {
                LocalDateTime soonWindowStart = start.minusMinutes(MATCH_STARTING_SOON_WINDOW_MINUTES);
                return now.isBefore(soonWindowStart) ? MatchVisualState.UPCOMING : MatchVisualState.SOON;
            }

            LocalDateTime end = start.plusMinutes(item.getDurationMinutes());
            return now.isAfter(end) ? MatchVisualState.FINISHED : MatchVisualState.LIVE;
        }

        /**
         * Each state has one dark and one light badge drawable.
         */
        private int resolveStatusBackground(MatchVisualState state, boolean darkMode) {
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

        private void bindStatusPulse(MatchVisualState state, boolean darkMode) {
            // Releasing first drops any pulse left from the previous bind, so animators never
            // stack on the same dot.
            releaseStatusPulse();
            // Without a dot view there is nothing to pulse, so the badge shows text only.
            if (matchStatusPulseDot == null) {
                return;
            }
            if (state != MatchVisualState.LIVE) {
                matchStatusPulseDot.setVisibility(View.GONE);
                return;
            }

            matchStatusPulseDot.setBackgroundResource(darkMode ? R.drawable.bg_match_live_dot : R.drawable.bg_match_live_dot_light);
            matchStatusPulseDot.setVisibility(View.VISIBLE);
            matchStatusPulseDot.setAlpha(1f);
            matchStatusPulseDot.setScaleX(1f);
            matchStatusPulseDot.setScaleY(1f);

            // Three separate animators share the same duration, curve and start moment, so scale
            // grows from 0.88 to 1.26 while alpha rises from 0.45 to 1, and then all three reverse
            // together without end.
            livePulseScaleXAnimator = ObjectAnimator.ofFloat(matchStatusPulseDot, View.SCALE_X, 0.88f, 1.26f);
            livePulseScaleYAnimator = ObjectAnimator.ofFloat(matchStatusPulseDot, View.SCALE_Y, 0.88f, 1.26f);
            livePulseAlphaAnimator = ObjectAnimator.ofFloat(matchStatusPulseDot, View.ALPHA, 0.45f, 1f);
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
         * Can be called any number of times: each animator is cancelled and nulled only if
         * present, and then the dot returns to its resting, hidden state.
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
            if (matchStatusPulseDot != null) {
                matchStatusPulseDot.setAlpha(1f);
                matchStatusPulseDot.setScaleX(1f);
                matchStatusPulseDot.setScaleY(1f);
                matchStatusPulseDot.setVisibility(View.GONE);
            }
        }

        /**
         * Replaces the focus listener on each bind. On focus the card grows by 1%, lifts 2 px and
         * gains 10 dp of elevation over 180 ms; losing focus reverses this over 220 ms.
         */
        private void applyFocusMotion() {
            itemView.setOnFocusChangeListener((view, hasFocus) -> itemView.animate()
                    .scaleX(hasFocus ? 1.01f : 1f)
                    .scaleY(hasFocus ? 1.01f : 1f)
                    .translationY(hasFocus ? -2f : 0f)
                    .translationZ(hasFocus ? dpToPx(10f) : 0f)
                    .setStartDelay(0L)
                    .setDuration(hasFocus ? 180L : 220L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start());
        }

        private void animateCardIfNeeded(long animationToken, int position) {
            // Cancelling stops an entrance or focus animation left from the previous item before
            // its properties are reset.
            itemView.animate().cancel();
            // The focus elevation left by the previous item is dropped as well.
            itemView.setTranslationZ(0f);
            // With no token, the card snaps to its resting values, undoing any partial entrance
            // from an earlier bind.
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            itemView.setAlpha(0f);
            itemView.setTranslationY(18f);
            itemView.setScaleX(0.985f);
            itemView.setScaleY(0.985f);
            // The stagger is 26 ms per position, capped at 210 ms: position 0 waits 0 ms, position
            // 5 waits 130 ms, position 8 waits 208 ms, and position 9 and beyond wait 210 ms.
            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(position * 26L, 210L))
                    .setDuration(430L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }

        /**
         * Converts density-independent pixels to pixels; at density 2.0, 10 dp becomes 20 px.
         */
        private float dpToPx(float value) {
            return value * itemView.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Badge states, each carrying the string resource for its label.
     */
    private enum MatchVisualState {
        UPCOMING(R.string.match_status_upcoming),
        SOON(R.string.match_status_starting_soon),
        LIVE(R.string.match_status_live),
        FINISHED(R.string.match_status_finished);

        @StringRes
        final int labelRes;

        MatchVisualState(@StringRes int labelRes) {
            this.labelRes = labelRes;
        }
    }
}
