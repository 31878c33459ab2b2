/*
 * Renders match preview cards in a RecyclerView, each showing two team logos and names, a status
 * badge, the display time and a detail line. submitList replaces the adapter's list and decides,
 * through a shared animation token, whether cards play a staggered entrance animation.
 * setThemeMode swaps every drawable and text colour by rebinding all cards. During binding, the
 * holder derives the badge state from the device clock and the match's start time and duration.
 * For live matches it starts three endless pulse animators on the status dot, and it cancels them
 * on every rebind and when the view is recycled.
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
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds its own list of items plus the theme flag and animation token, and passes them to every
 * holder on each bind.
 */
public class TvHomeMatchPreviewAdapter extends RecyclerView.Adapter<TvHomeMatchPreviewAdapter.TvMatchViewHolder> {

    /**
     * Called with the item whose card was clicked.
     */
    public interface OnMatchClickListener {
        void onMatchClicked(MatchItem matchItem);
    }

    /**
     * Minutes before kick-off when the badge switches from upcoming to soon; for a 20:00 start,
     * the card shows SOON from exactly 19:30 onwards.
     */
    private static final long MATCH_STARTING_SOON_WINDOW_MINUTES = 30L;
    /**
     * Length of one pulse sweep; with REVERSE repeating, a full grow-and-shrink cycle takes 1440
     * ms.
     */
    private static final long LIVE_PULSE_DURATION_MS = 720L;
    /**
     * Ease-out curve shared by the live pulse, the focus lift and the entrance animation.
     */
    private static final TimeInterpolator CARD_INTERPOLATOR = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    /**
     * Filled by addAll, so later changes to the caller's list do not reach the adapter until the
     * next submitList.
     */
    private final List<MatchItem> items = new ArrayList<>();
    private final OnMatchClickListener listener;
    private boolean darkMode = true;
    /**
     * -1 means no entrance animation; a positive uptime means animate. The token stays set until
     * the next submitList, so cards bound later by scrolling or by setThemeMode also animate.
     */
    private long animationToken = -1L;

    public TvHomeMatchPreviewAdapter(OnMatchClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drawables and colours are only chosen in bind, so every card has to be rebound for the new
     * theme to show.
     */
    public void setThemeMode(boolean darkMode) {
        this.darkMode = darkMode;
        notifyDataSetChanged();
    }

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    public void submitList(List<MatchItem> matchItems, boolean animate) {
        // A positive token makes the bound cards play the staggered entrance animation;
        // otherwise they are rebound in place without animating.
        animationToken = animate ? SystemClock.uptimeMillis() : -1L;
        items.clear();
        if (matchItems != null) {
            items.addAll(matchItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TvMatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated against the parent without attaching it, so its layout params come
        // out as RecyclerView.LayoutParams and the cast below holds.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_match_preview, parent, false);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Fixed card width of 220 dp; at density 2.0 this gives 440 px, and height follows the
        // content.
        layoutParams.width = Math.round(220f * parent.getResources().getDisplayMetrics().density);
        layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);
        return new TvMatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TvMatchViewHolder holder, int position) {
        holder.bind(items.get(position), darkMode, animationToken, position, listener);
    }

    @Override
    public void onViewRecycled(@NonNull TvMatchViewHolder holder) {
        super.onViewRecycled(holder);
        // The pulse animators repeat forever, so they have to be cancelled here or a recycled view
        // would keep animating its dot.
        holder.releaseStatusPulse();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up all child views and both fonts once per holder; bind then only updates content and
     * animation state.
     */
    static class TvMatchViewHolder extends RecyclerView.ViewHolder {
        private final View cardShell;
        private final View cardSurface;
        private final View firstLogoShell;
        private final View secondLogoShell;
        private final ImageView firstLogo;
        private final ImageView secondLogo;
        private final TextView firstName;
        private final TextView secondName;
        private final TextView statusText;
        private final LinearLayout statusBadge;
        private final View statusDot;
        private final TextView timeText;
        private final TextView detailText;
        private final Typeface arabicTypeface;
        private final Typeface englishTypeface;

        /**
         * These are non-null only while a live pulse is running; releaseStatusPulse cancels them
         * and clears them.
         */
        private ObjectAnimator livePulseScaleXAnimator;
        private ObjectAnimator livePulseScaleYAnimator;
        private ObjectAnimator livePulseAlphaAnimator;

        TvMatchViewHolder(@NonNull View itemView) {
            super(itemView);
            cardShell = itemView.findViewById(R.id.tvMatchCardShell);
            cardSurface = itemView.findViewById(R.id.tvMatchCardSurface);
            firstLogoShell = itemView.findViewById(R.id.tvMatchFirstLogoShell);
            secondLogoShell = itemView.findViewById(R.id.tvMatchSecondLogoShell);
            firstLogo = itemView.findViewById(R.id.tvMatchFirstLogo);
            secondLogo = itemView.findViewById(R.id.tvMatchSecondLogo);
            firstName = itemView.findViewById(R.id.tvMatchFirstName);
            secondName = itemView.findViewById(R.id.tvMatchSecondName);

            statusBadge = itemView.findViewById(R.id.tvMatchStatusBadge);
            statusDot = itemView.findViewById(R.id.tvMatchStatusDot);
            statusText = itemView.findViewById(R.id.tvMatchStatusText);

            timeText = itemView.findViewById(R.id.tvMatchTime);
            detailText = itemView.findViewById(R.id.tvMatchDetail);

            // getFont can return null, and applyTypeface checks each font before use.
            arabicTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.ar_font3_semibold);
            englishTypeface = ResourcesCompat.getFont(itemView.getContext(), R.font.cairo_black);
        }

        /**
         * Applies theme backgrounds first, then content and status, and last rewires click and
         * focus handling and runs the entrance animation, which also resets any transform left
         * over from the previous item.
         */
        void bind(MatchItem matchItem, boolean darkMode, long animationToken, int position, OnMatchClickListener listener) {
            cardShell.setBackgroundResource(darkMode ? R.drawable.bg_match_card_glow : R.drawable.bg_match_card_glow_light);
            cardSurface.setBackgroundResource(darkMode ? R.drawable.bg_match_card_surface : R.drawable.bg_match_card_surface_light);
            firstLogoShell.setBackgroundResource(darkMode ? R.drawable.bg_match_team_logo : R.drawable.bg_match_team_logo_light);
            secondLogoShell.setBackgroundResource(darkMode ? R.drawable.bg_match_team_logo : R.drawable.bg_match_team_logo_light);

            int primaryTextColor = ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_primary : R.color.light_text_primary);
            int secondaryTextColor = ContextCompat.getColor(itemView.getContext(), darkMode ? R.color.text_secondary : R.color.light_text_secondary);

            bindTeamLogo(firstLogo, matchItem.getFirstTeamLogoUrl());
            bindTeamLogo(secondLogo, matchItem.getSecondTeamLogoUrl());

            bindTitle(firstName, matchItem.getFirstTeamName(), primaryTextColor);
            bindTitle(secondName, matchItem.getSecondTeamName(), primaryTextColor);

            // Computed from the clock at bind time only, so a card stays on the same state until
            // it is rebound.
            MatchVisualState visualState = resolveVisualState(matchItem);
            statusBadge.setBackgroundResource(resolveStatusBackground(visualState, darkMode));
            statusText.setText(visualState.labelRes);
            // Status text is white on the dark badges and the light primary colour on the light
            // badges.
            statusText.setTextColor(ContextCompat.getColor(itemView.getContext(), darkMode ? android.R.color.white : R.color.light_text_primary));
            bindStatusPulse(visualState, darkMode);

            timeText.setText(matchItem.getDisplayTime());
            timeText.setTextColor(primaryTextColor);

            detailText.setText(matchItem.getChampion());
            detailText.setTextColor(secondaryTextColor);
            applyTypeface(detailText, matchItem.getChampion());

            // The listener is replaced on every bind, so a click always reports the item currently
            // shown.
            itemView.setOnClickListener(v -> listener.onMatchClicked(matchItem));
            applyFocusMotion();
            animateCardIfNeeded(animationToken, position);
        }

        private void bindTeamLogo(ImageView imageView, String logoUrl) {
            LogoLoadHelper.loadTeam(imageView, logoUrl);
        }

        private void bindTitle(TextView view, String text, int color) {
            view.setText(text);
            view.setTextColor(color);
            applyTypeface(view, text);
        }

        private void applyTypeface(TextView view, String text) {
            // The whole string is matched: a name with only Latin letters gets the English font,
            // while Arabic-only text, mixed text, digits-only text or null all fall through to the
            // Arabic font.
            boolean hasEnglish = text != null && text.matches(".*[A-Za-z].*");
            boolean hasArabic = text != null && text.matches(".*[\\u0600-\\u06FF].*");
            // If the English font failed to load, Latin text falls back to the Arabic font.
            if (hasEnglish && !hasArabic && englishTypeface != null) {
                view.setTypeface(englishTypeface);
                return;
            }
            if (arabicTypeface != null) {
                view.setTypeface(arabicTypeface);
            }
        }

        /**
         * Example with a 20:00 start and 105 minutes duration: UPCOMING before 19:30, SOON from
         * 19:30 until just before 20:00, LIVE from 20:00 through 21:45 inclusive, and FINISHED
         * after 21:45. A missing start time always shows UPCOMING.
         */
        private MatchVisualState resolveVisualState(MatchItem matchItem) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime startDateTime = matchItem.getStartDateTime();
            if (startDateTime == null) {
                return MatchVisualState.UPCOMING;
            }

            if (now.isBefore(startDateTime)) {
                return now.isBefore(startDateTime.minusMinutes(MATCH_STARTING_SOON_WINDOW_MINUTES))
                        ? MatchVisualState.UPCOMING
                        : MatchVisualState.SOON;
            }

            // Uses isAfter, so the exact end minute still counts as live.
            if (now.isAfter(startDateTime.plusMinutes(matchItem.getDurationMinutes()))) {
                return MatchVisualState.FINISHED;
            }

            return MatchVisualState.LIVE;
        }

        /**
         * Picks the dark or light variant of the badge for each state; UPCOMING shares the default
         * branch.
         */
        private int resolveStatusBackground(MatchVisualState visualState, boolean darkMode) {
            switch (visualState) {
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

        /**
         * Releasing first keeps a rebound holder from stacking a second set of animators on the
         * same dot.
         */
        private void bindStatusPulse(MatchVisualState visualState, boolean darkMode) {
            releaseStatusPulse();
            if (statusDot == null) {
                return;
            }
            if (visualState != MatchVisualState.LIVE) {
                statusDot.setVisibility(View.GONE);
                return;
            }

            statusDot.setBackgroundResource(darkMode ? R.drawable.bg_match_live_dot : R.drawable.bg_match_live_dot_light);
            statusDot.setVisibility(View.VISIBLE);
            statusDot.setAlpha(1f);
            statusDot.setScaleX(1f);
            statusDot.setScaleY(1f);

            // Three separate animators with equal duration, repeat mode and interpolator are
            // started together, so scale and alpha stay in step: the dot grows from 88% to 126%
            // while fading in from 45% to full.
            livePulseScaleXAnimator = ObjectAnimator.ofFloat(statusDot, View.SCALE_X, 0.88f, 1.26f);
            livePulseScaleYAnimator = ObjectAnimator.ofFloat(statusDot, View.SCALE_Y, 0.88f, 1.26f);
            livePulseAlphaAnimator = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 0.45f, 1f);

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
         * Cancels any running pulse and leaves the dot hidden at normal scale and full alpha;
         * calling it with nothing running only resets the dot.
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
            if (statusDot != null) {
                statusDot.setAlpha(1f);
                statusDot.setScaleX(1f);
                statusDot.setScaleY(1f);
                statusDot.setVisibility(View.GONE);
            }
        }

        /**
         * A new focus listener replaces the previous one on every bind. A focused card lifts 1 px,
         * scales to 100.2% and gains 5 dp of elevation, then settles back slightly more slowly
         * when focus leaves.
         */
        private void applyFocusMotion() {
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                itemView.animate()
                        .scaleX(hasFocus ? 1.002f : 1f)
                        .scaleY(hasFocus ? 1.002f : 1f)
                        .translationY(hasFocus ? -1f : 0f)
                        .translationZ(hasFocus ? dpToPx(5f) : 0f)
                        .setStartDelay(0L)
                        .setDuration(hasFocus ? 180L : 220L)
                        .setInterpolator(CARD_INTERPOLATOR)
                        .start();
            });
        }

        /**
         * Cancelling first stops any entrance or focus animation still running from the view's
         * previous item.
         */
        private void animateCardIfNeeded(long animationToken, int position) {
            itemView.animate().cancel();
            // The focus elevation left by the previous item is dropped as well.
            itemView.setTranslationZ(0f);
            // With no token, the card is snapped to its final resting state with no animation.
            if (animationToken <= 0L) {
                itemView.setAlpha(1f);
                itemView.setTranslationY(0f);
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
                return;
            }

            // The entrance starts from fully transparent, 18 px lower and at 98.5% scale.
            itemView.setAlpha(0f);
            itemView.setTranslationY(18f);
            itemView.setScaleX(0.985f);
            itemView.setScaleY(0.985f);
            // The start delay staggers the cards by position: position 0 starts at once, position
            // 2 after 80 ms, and position 4 or later after the 160 ms cap.
            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(Math.min(160L, position * 40L))
                    .setDuration(380L)
                    .setInterpolator(CARD_INTERPOLATOR)
                    .start();
        }

        /**
         * Converts dp to pixels with the display density; 5 dp at density 2.0 gives 10 px.
         */
        private float dpToPx(float value) {
            return value * itemView.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Each badge state carries the string resource shown as its label.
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
