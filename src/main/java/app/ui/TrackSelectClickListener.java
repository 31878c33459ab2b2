/*
 * Handles clicks with three modes over untyped fields whose real types depend on mode. Modes 0 and
 * 1 write track type 2 or 1 into indexHolder[0], store the selected entry from buildTrackItems for
 * that type in trackHolder[0], and then run the TrackListBuilder callback. The default mode builds
 * an override from a track and its group, sets it on the player, may store the track's display
 * name, and dismisses a dialog.
 */
package app.ui;

import E1.v0_2;

import android.view.View;

import com.lordeno.v300.PlayerActivity;

import java.util.ArrayList;

public final class TrackSelectClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * In modes 0 and 1 the four fields hold a PlayerActivity, an int[], a TrackOption[] and a
     * TrackListBuilder. In the default mode they hold other objects that are cast in place, so
     * objects that don't match the mode throw ClassCastException on click.
     */
    public final Object activity;
    public final Object indexHolder;
    public final Object trackHolder;
    public final Object callback;

    public TrackSelectClickListener(Object activity, Object indexHolder, Object trackHolder, Object callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.indexHolder = indexHolder;
        this.trackHolder = trackHolder;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:
            PlayerActivity a = (PlayerActivity) activity;
            a.getClass();
            ((int[]) indexHolder)[0] = 2;
            ArrayList videoOptions = a.buildTrackItems(2);
            TrackOption selected = PlayerActivity.findSelectedItem(videoOptions);
            ((TrackOption[]) trackHolder)[0] = selected;
            ((TrackListBuilder) callback).run();
            break;
        case 1:
            PlayerActivity a2 = (PlayerActivity) activity;
            a2.getClass();
            ((int[]) indexHolder)[0] = 1;
            ArrayList audioOptions = a2.buildTrackItems(1);
            TrackOption selected2 = PlayerActivity.findSelectedItem(audioOptions);
            ((TrackOption[]) trackHolder)[0] = selected2;
            ((TrackListBuilder) callback).run();
            break;
        default:
            H0.i_2 holder = (H0.i_2) activity;
            holder.getClass();
            d0.e_2 host = (d0.e_2) (u.N_2) indexHolder;
            // All work in this mode depends on e(29) returning true; when it returns false, the
            // click does nothing.
            if (host.e(29)) {
                B.M_2 combined = (B.M_2) host;
                S.k_2 baseParams = (S.k_2) combined.H();
                baseParams.getClass();
                S.j_2 builder = new S.j_2(baseParams);
                H0.q_2 track = (H0.q_2) callback;
                v0_2 merged = E1.K_2.q(track.b);
                u.U_2 trackGroup = (u.U_2) trackHolder;
                u.V_2 override = new u.V_2(trackGroup, merged);
                builder.e(override);
                int groupIdx = track.a.b.c;
                // The second argument to i is false here for the track's group index, whereas
                // TrackApplyClickListener passes true for kind 0.
                builder.i(groupIdx, false);
                combined.V(builder.a());
                String displayName = track.c;
                // The name is stored at index 1 of holder.f.m.d only when holder.e is 0; the
                // dialog is dismissed in every case.
                switch (holder.e) {
                case 0:
                    holder.f.m.d[1] = displayName;
                    break;
                default:
                    break;
                }
                holder.d.r.dismiss();
                break;
            }
        }
    }
}
