/*
 * Collects the player screen's commands in one Runnable whose branch is chosen by the mode fixed
 * at construction. Instances are posted to handlers, used as animation end actions and stored in
 * selection panel entries. Each run reads and writes PlayerActivity fields directly: playback
 * toggles, fixed 10000 offsets, outside sharing of the stream URL, mute, the track dialog, channel
 * and server panels, resize mode, picture-in-picture, and teardown. Some modes schedule others: 10
 * posts 17 after 1200 ms, 13 chains 16 after its fade, and 7 and 8 give placeholder entries mode
 * 18.
 */
package app.ui;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import com.lordeno.v300.PlayerActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlayerActionRunnable implements Runnable {
    /**
     * Values 0 to 20 have their own branches, and any other value runs the default branch.
     */
    public final int mode;
    public final PlayerActivity activity;

    public PlayerActionRunnable(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PlayerActivity a = this.activity;
        switch (this.mode) {
        case 0:
            a.togglePlayback(false);
            break;
        case 1:
            a.togglePlayback(true);
            break;
        case 2:
            // With no player this mode does nothing.
            B.M_2 player = a.player;
            if (player != null) {
                long dur = player.C();
                // C caps the target only when it is positive. With x 55000 and C 60000 the target
                // is min(60000, 65000) = 60000; with C 0 it stays 65000.
                long target = player.x() + 10000L;
                if (dur > 0L) {
                    target = Math.min(dur, target);
                }
                player.k(5, target);
            }
            break;
        case 3:
            ServerInfo currentServer = a.currentServer;
            // A server with a positive id blocks external sharing. With no server, the stream_url
            // intent extra is used; otherwise the server stream URL is shared.
            if (currentServer != null && currentServer.id > 0) {
                a.showToast("المشاركة الخارجية غير متاحة للبث المحمي");
            } else {
                String url;
                if (currentServer == null) {
                    url = a.getIntent().getStringExtra("stream_url");
                } else {
                    url = currentServer.streamUrl;
                }
                // A null URL, or one that is only whitespace, ends in a toast and no intent.
                // Otherwise the URL is trimmed before it is parsed or sent.
                if (url != null && !url.trim().isEmpty()) {
                    String title;
                    String subtitle = a.subtitleText;
                    // The subtitle becomes the title only if it has non-space characters;
                    // otherwise defaultTitle is used.
                    if (subtitle != null && !subtitle.trim().isEmpty()) {
                        title = a.subtitleText;
                    } else {
                        title = a.defaultTitle;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.parse(url.trim()), "video/*");
                    intent.putExtra("android.intent.extra.TITLE", title);
                    try {
                        a.startActivity(Intent.createChooser(intent, "DLNA"));
                    } catch (ActivityNotFoundException e) {
                        Intent textIntent = new Intent("android.intent.action.SEND");
                        textIntent.setType("text/plain");
                        textIntent.putExtra("android.intent.extra.TEXT", url.trim());
                        textIntent.putExtra("android.intent.extra.TITLE", title);
                        try {
                            a.startActivity(Intent.createChooser(textIntent, "DLNA"));
                        } catch (ActivityNotFoundException e2) {
                            a.showToast("لا يوجد تطبيق DLNA مناسب");
                        }
                    }
                } else {
                    a.showToast("رابط البث غير متوفر");
                }
            }
            break;
        case 4:
            // The server check and URL choice match mode 3, but this mode addresses one fixed
            // package directly instead of opening a chooser first.
            ServerInfo currentServer2 = a.currentServer;
            if (currentServer2 != null && currentServer2.id > 0) {
                a.showToast("المشاركة الخارجية غير متاحة للبث المحمي");
            } else {
                String streamUrl;
                if (currentServer2 == null) {
                    streamUrl = a.getIntent().getStringExtra("stream_url");
                } else {
                    streamUrl = currentServer2.streamUrl;
                }
                if (streamUrl != null && !streamUrl.trim().isEmpty()) {
                    String title2;
                    String subtitle2 = a.subtitleText;
                    if (subtitle2 != null && !subtitle2.trim().isEmpty()) {
                        title2 = a.subtitleText;
                    } else {
                        title2 = a.defaultTitle;
                    }
                    Uri uri = Uri.parse(streamUrl.trim());
                    Intent intent2 = new Intent("android.intent.action.VIEW", uri);
                    intent2.setPackage("com.instantbits.cast.webvideo");
                    intent2.putExtra("android.intent.extra.TITLE", title2);
                    // Three attempts run in order: VIEW to the fixed package, then a text SEND to
                    // that package, then the same SEND with the package cleared, inside a chooser.
                    // The toast appears only when all three throw ActivityNotFoundException.
                    try {
                        a.startActivity(intent2);
                    } catch (ActivityNotFoundException e3) {
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.instantbits.cast.webvideo");
                        sendIntent.putExtra("android.intent.extra.TEXT", streamUrl.trim());
                        sendIntent.putExtra("android.intent.extra.TITLE", title2);
                        try {
                            a.startActivity(sendIntent);
                        } catch (ActivityNotFoundException e4) {
                            // Clearing the package lets the chooser list any app that accepts
                            // plain text.
                            sendIntent.setPackage(null);
                            Intent chooser = Intent.createChooser(sendIntent, "Web Caster");
                            try {
                                a.startActivity(chooser);
                            } catch (ActivityNotFoundException e5) {
                                a.showToast("تطبيق Web Caster غير مثبت");
                            }
                        }
                    }
                } else {
                    a.showToast("رابط البث غير متوفر");
                }
            }
            break;
        case 5:
            B.M_2 player2 = a.player;
            // The level is saved only while not muted, that is, when this run is about to mute.
            // c0() is called before the c0 field is read. Levels at or below 0.01 are not saved,
            // so 0.6 becomes the saved volume but 0 leaves the previous value in place.
            if (player2 != null && !a.muted) {
                player2.c0();
                float vol = player2.c0;
                if (vol > 0.01F) {
                    a.volume = vol;
                }
            }
            // The flag flips even when no player exists, and applyVolume then applies the new
            // state.
            boolean currentMuted = a.muted;
            a.muted = !currentMuted;
            a.applyVolume();
            break;
        case 6:
            a.getClass();
            // If showTrackDialog throws, both showing flags are reset and any partly built dialog
            // is dismissed. Errors from dismiss are ignored, and the field is cleared either way
            // so controls become usable again.
            try {
                a.showTrackDialog();
            } catch (Exception e) {
                Log.e("CastXPlayer", "Unable to open track selector", e);
                a.dialogShowing = false;
                a.panelShowing = false;
                Dialog dialog = a.trackDialog;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e2) {
                    }
                    a.trackDialog = null;
                }
                a.showControls();
                a.showToast("تعذر فتح إعدادات الجودة والصوت");
                a.scheduleHideControls();
            }
            break;
        case 7:
            a.getClass();
            // Adds one entry per channel. An entry is marked selected when its id equals the
            // current channel's id, so none is marked when there is no current channel. Each entry
            // runs ChannelSelectTask mode 0 for its channel.
            ArrayList items = new ArrayList();
            Iterator iterator = a.channels.iterator();
            while (iterator.hasNext()) {
                ChannelInfo ch = (ChannelInfo) iterator.next();
                String name = ch.name;
                ChannelInfo cur = a.currentChannel;
                boolean selected = false;
                if (cur != null) {
                    selected = ch.id == cur.id;
                }
                ChannelSelectTask task = new ChannelSelectTask(a, ch, 0);
                String imageUrl = ch.imageUrl;
                items.add(new ActionItem(name, imageUrl, selected, task));
            }
            // An empty list gets a single placeholder entry whose action is mode 18, which calls
            // hidePanel with false.
            if (items.isEmpty()) {
                items = new ArrayList();
                PlayerActionRunnable task2 = new PlayerActionRunnable(a, 18);
                items.add(new ActionItem("لا توجد قنوات", false, task2));
            }
            a.showSelectionPanel("القنوات", items);
            break;
        case 8:
            a.getClass();
            // Same pattern for servers, but the entries carry no image and run
            // PlayerSelectRunnable mode 0 for their server.
            ArrayList items2 = new ArrayList();
            Iterator iterator2 = a.servers.iterator();
            while (iterator2.hasNext()) {
                ServerInfo server = (ServerInfo) iterator2.next();
                String name2 = server.name;
                ServerInfo cur2 = a.currentServer;
                boolean selected2 = false;
                if (cur2 != null) {
                    selected2 = server.id == cur2.id;
                }
                PlayerSelectRunnable task3 = new PlayerSelectRunnable(a, server, 0);
                items2.add(new ActionItem(name2, selected2, task3));
            }
            if (items2.isEmpty()) {
                items2 = new ArrayList();
                PlayerActionRunnable task4 = new PlayerActionRunnable(a, 18);
                items2.add(new ActionItem("لا توجد سيرفرات", false, task4));
            }
            a.showSelectionPanel("السيرفرات", items2);
            break;
        case 9:
            PlayerView playerView = a.playerView;
            if (playerView != null) {
                // Switches between the media3 resize modes 3 (fill) and 0 (fit). Any mode other
                // than 3 goes to 3, and the icon is set in both branches when it exists.
                if (playerView.getResizeMode() == 3) {
                    a.playerView.setResizeMode(0);
                    ImageView icon = a.resizeIcon;
                    if (icon != null) {
                        icon.setImageResource(2131099845);
                    }
                } else {
                    a.playerView.setResizeMode(3);
                    ImageView icon2 = a.resizeIcon;
                    if (icon2 != null) {
                        icon2.setImageResource(2131099845);
                    }
                }
            }
            break;
        case 10:
            a.getClass();
            // Picture-in-picture needs API 26 (O); older versions only show a toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                a.showToast("PiP is not supported on this device");
            } else {
                try {
                    // finishing stays true while PiP starts and is reset by mode 17 after 1200 ms,
                    // or at once if any step throws.
                    a.finishing = true;
                    a.hideControlsNow();
                    UiUtils.doNothing();
                    // The parameters fix a 16:9 aspect ratio for the PiP window.
                    Rational aspectRatio = new Rational(16, 9);
                    PictureInPictureParams.Builder builder = UiUtils.newPipParamsBuilder();
                    builder.setAspectRatio(aspectRatio);
                    PictureInPictureParams params = builder.build();
                    UiUtils.enterPipMode(a, params);
                    a.mainHandler.postDelayed(new PlayerActionRunnable(a, 17), 1200L);
                } catch (Exception e) {
                    a.showToast("Failed to launch PiP");
                    a.finishing = false;
                }
            }
            break;
        case 11:
            a.hideControlsNow();
            break;
        case 12:
            a.hidePanel(true);
            break;
        case 13:
            // Any running toast animation is cancelled before the 170 ms fade to 0. When the fade
            // ends, mode 16 sets the view to GONE.
            View toast = a.toastView;
            if (toast != null) {
                toast.animate().cancel();
                a.toastView.animate().alpha(0.0F).setDuration(170L).withEndAction(new PlayerActionRunnable(a, 16)).start();
            }
            break;
        case 14:
            a.startPlayback();
            break;
        case 15:
            a.updateTransportButtons();
            a.linkFocusChain();
            // Transport buttons are updated first, then the focus chain is linked, then focus is
            // restored.
            a.restoreFocus();
            break;
        case 16:
            View toast2 = a.toastView;
            if (toast2 != null) {
                toast2.setVisibility(View.GONE);
            }
            break;
        case 17:
            a.finishing = false;
            break;
        case 18:
            a.hidePanel(false);
            break;
        case 19:
            a.linkFocusChain();
            break;
        case 20:
            // The player is released before the activity finishes, the same order
            // PlayerClickListener mode 0 uses.
            a.releasePlayer();
            a.finish();
            break;
        default:
            B.M_2 player3 = a.player;
            if (player3 != null) {
                // The target is x minus 10000, floored at 0: an x of 4000 gives max(0, -6000) = 0.
                long rewind = player3.x() - 10000L;
                player3.k(5, Math.max(0L, rewind));
            }
            break;
        }
    }
}
