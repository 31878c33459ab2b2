package app.ui;

import com.lordeno.v300.PlayerActivity;

import java.util.Comparator;

import u.Z_2;
import u.p_2;

/**
 * Items with no format group pass a null format to getPixelCount and count as 0 in the j tiebreak.
 */
public final class TrackOptionComparator
implements Comparator {
    public final PlayerActivity activity;

    public TrackOptionComparator(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    // Sorts in descending order: by pixel count first, then by the format's non-negative j value.
    @Override
    public final int compare(Object object, Object object2) {
        TrackOption first = (TrackOption)object;
        TrackOption second = (TrackOption)object2;
        Z_2 firstGroup = first.format;
        p_2 format = null;
        p_2 format2 = firstGroup == null ? null : firstGroup.a(first.index);
        Z_2 secondGroup = second.format;
        if (secondGroup != null) {
            format = secondGroup.a(second.index);
        }
        PlayerActivity playerActivity = this.activity;
        int n = PlayerActivity.getPixelCount(playerActivity, format2);
        int n2 = PlayerActivity.getPixelCount(playerActivity, format);
        if (n != n2) {
            // Example: pixel counts 921600 for the first and 2073600 for the second give a
            // positive result, so the 2073600 item sorts first.
            return n2 - n;
        }
        // Negative j values are clamped to 0, so they tie with items that have no format.
        n = format2 == null ? 0 : Math.max((int)0, (int)format2.j);
        n2 = format == null ? 0 : Math.max((int)0, (int)format.j);
        return n2 - n;
    }
}
