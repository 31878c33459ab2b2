/*
 * Orders track options by comparing the formats their groups hold at each option's track index,
 * using the player activity to measure them.
 */
package app.ui;

import com.lordeno.v300.PlayerActivity;

import java.util.Comparator;

import u.Z_2;
import u.p_2;

public final class TrackOptionComparator
implements Comparator {
    public final PlayerActivity activity;

    public TrackOptionComparator(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    // Sorts in descending order: by pixel count first, then by the format's non-negative j value.
    @Override
    public final int compare(Object left, Object right) {
        TrackOption first = (TrackOption)left;
        TrackOption second = (TrackOption)right;
        Z_2 firstGroup = first.group;
        p_2 secondFormat = null;
        // An option without a group has a null format, and a null format is still passed to
        // getPixelCount.
        p_2 firstFormat = firstGroup == null ? null : firstGroup.a(first.trackIndex);
        Z_2 secondGroup = second.group;
        if (secondGroup != null) {
            secondFormat = secondGroup.a(second.trackIndex);
        }
        PlayerActivity playerActivity = this.activity;
        int firstValue = PlayerActivity.getPixelCount(playerActivity, firstFormat);
        int secondValue = PlayerActivity.getPixelCount(playerActivity, secondFormat);
        if (firstValue != secondValue) {
            return secondValue - firstValue;
        }
        // The j field is cast to int and negatives clamp to 0, so -5 ranks like 0; a null format
        // also counts as 0.
        firstValue = firstFormat == null ? 0 : Math.max(0, (int)firstFormat.j);
        secondValue = secondFormat == null ? 0 : Math.max(0, (int)secondFormat.j);
        return secondValue - firstValue;
    }
}
