/*
 * Applies the track choice held in tracks[0] to the player and then closes the dialog. Because the
 * choice sits in a one-element array, writes to that array after construction are seen at click
 * time. A builder copied from the player's H() parameters is changed according to the option's
 * trackType and kind, set back with V, followed by T(true) and then either N() or k(5, value).
 */
package app.ui;

import E1.v0_2;

import android.app.Dialog;
import android.view.View;

import com.lordeno.v300.PlayerActivity;

public final class TrackApplyClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    /**
     * Only element 0 is read, when the click happens.
     */
    public final TrackOption[] tracks;
    public final Dialog dialog;

    public TrackApplyClickListener(PlayerActivity activity, TrackOption[] tracks, Dialog dialog) {
        this.activity = activity;
        this.tracks = tracks;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity a = activity;
        a.getClass();
        TrackOption selected = tracks[0];
        B.M_2 player = a.player;
        // With no player or no selection, nothing changes but the dialog still closes.
        if (player != null && selected != null) {
            int trackType = selected.trackType;
            // Track types -101 and -102 skip all player changes.
            if (trackType != PlayerActivity.LIST_CHANNELS && trackType != PlayerActivity.LIST_SERVERS) {
                S.k_2 currentParams = (S.k_2) player.H();
                currentParams.getClass();
                S.j_2 builder = new S.j_2(currentParams);
                // b is called with the track type before i and any override are added to the same
                // builder.
                builder.b(trackType);
                // The flag is true only for kind 0. Kind 2 with a group and a non-negative index
                // also adds an override built from that index.
                builder.i(trackType, selected.kind == 0);
                if (selected.kind == 2) {
                    u.Z_2 group = selected.group;
                    if (group != null) {
                        int trackIndex = selected.trackIndex;
                        if (trackIndex >= 0) {
                            v0_2 track = E1.K_2.q(trackIndex);
                            u.U_2 trackGroup = group.b;
                            builder.e(new u.V_2(trackGroup, track));
                        }
                    }
                }
                a.player.V(builder.a());
                a.player.T(true);
                // An E() of 1 leads to N(); otherwise the value from x() is floored at 0, so -200
                // becomes 0, and passed to k with 5.
                if (a.player.E() == 1) {
                    a.player.N();
                } else {
                    long start = a.player.x();
                    long clamped = Math.max(0L, start);
                    a.player.k(5, clamped);
                }
            }
        }
        // Dismiss runs on every path, including the ones that changed nothing.
        dialog.dismiss();
    }
}
