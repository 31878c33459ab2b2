/*
 * Implements L_2 as a listener whose methods act only in certain modes. In mode 0 the target is
 * the PlayerActivity: M and d refresh the transport buttons and restart playback, and g counts
 * failures, retries the current server and then rotates through the activity's server list,
 * posting each retry on the activity's main handler. In other modes only j acts, calling into an
 * x_2 target. Every other callback and every private helper has an empty body. The activity's
 * attemptCount is shared: d resets it and g raises it.
 */
package app.ui;

import B.m_2;

import E1.v0_2;

import android.os.Handler;
import android.util.Log;

import com.lordeno.v300.PlayerActivity;

import java.util.ArrayList;

import u.C_2;
import u.E_2;
import u.I_2;
import u.J_2;
import u.K_2;
import u.L_2;
import u.M_2;
import u.Y_2;
import u.a0;
import u.e0_2;
import u.z_2;
import w.c_2;
import x.x_2;

public final class PlayerEventListener
implements L_2 {
    public final int mode;
    public final Object target;

    /**
     * The target's type must match mode: M, d and g cast it to PlayerActivity in mode 0, and j
     * casts it to x_2 in any other mode.
     */
    public PlayerEventListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Like the empty overrides further down, this private helper and all that follow do nothing
     * when called.
     */
    private final void ignoreFloatUpdate(float value) {
    }

    private final void ignoreFloatChange(float value) {
    }

    private final void ignoreFlagUpdate(boolean flag) {
    }

    private final void ignoreFlagChange(boolean flag) {
    }

    private final void ignoreFlagNotice(boolean flag) {
    }

    private final void ignoreItemUpdate(z_2 item, int reason) {
    }

    private final void ignoreItemChange(z_2 item, int reason) {
    }

    private final void ignoreDetailsUpdate(C_2 details) {
    }

    private final void ignoreDetailsChange(C_2 details) {
    }

    private final void ignoreSettingsUpdate(E_2 settings) {
    }

    private final void ignoreSettingsChange(E_2 settings) {
    }

    private final void ignoreIndexedFlagUpdate(int index, boolean flag) {
    }

    private final void ignoreIndexedFlagChange(int index, boolean flag) {
    }

    private final void ignoreInfoUpdate(I_2 info) {
    }

    private final void ignoreInfoChange(I_2 info) {
    }

    private final void ignoreIntUpdate(int value) {
    }

    private final void ignoreIntChange(int value) {
    }

    private final void ignoreIntNotice(int value) {
    }

    private final void ignoreErrorUpdate(m_2 error) {
    }

    private final void ignoreIntSignal(int value) {
    }

    private final void ignoreErrorChange(m_2 error) {
    }

    private final void ignoreErrorNotice(m_2 error) {
    }

    private final void ignoreIndexedFlagNotice(int index, boolean flag) {
    }

    private final void ignoreIntReport(int value) {
    }

    private final void ignoreIndexedFlagSignal(int index, boolean flag) {
    }

    private final void ignoreTransitionUpdate(int reason, M_2 from, M_2 to) {
    }

    private final void ignoreTransitionChange(int reason, M_2 from, M_2 to) {
    }

    private final void ignoreNotice() {
    }

    private final void ignoreSignal() {
    }

    private final void ignoreOptionsUpdate(J_2 options) {
    }

    private final void ignoreIntState(int value) {
    }

    private final void ignoreOptionsChange(J_2 options) {
    }

    private final void ignoreIntValue(int value) {
    }

    private final void ignoreFlagSignal(boolean flag) {
    }

    private final void ignorePayloadUpdate(v0_2 payload) {
    }

    private final void ignoreFlagReport(boolean flag) {
    }

    private final void ignoreGroupUpdate(c_2 group) {
    }

    private final void ignoreFlagState(boolean flag) {
    }

    private final void ignoreFlagValue(boolean flag) {
    }

    private final void ignorePayloadChange(v0_2 payload) {
    }

    private final void ignoreIntPairUpdate(int first, int second) {
    }

    private final void ignoreGroupChange(c_2 group) {
    }

    private final void ignoreIntPairChange(int first, int second) {
    }

    private final void ignoreIntEvent(int value) {
    }

    private final void ignoreIntLevel(int value) {
    }

    private final void ignoreDescriptorUpdate(Y_2 descriptor) {
    }

    private final void ignoreDescriptorChange(Y_2 descriptor) {
    }

    private final void ignoreParamsUpdate(a0 params) {
    }

    private final void ignoreEventsUpdate(K_2 events) {
    }

    private final void ignoreParamsChange(a0 params) {
    }

    private final void ignoreStatusUpdate(e0_2 status) {
    }

    private final void ignoreStatusChange(e0_2 status) {
    }

    /**
     * A and the other overrides with empty bodies ignore their callback in every mode.
     */
    @Override
    public final void A(I_2 info) {
    }

    @Override
    public final void B() {
    }

    @Override
    public final void C(J_2 options) {
    }

    @Override
    public final void D(boolean flag) {
    }

    @Override
    public final void E(v0_2 payload) {
    }

    @Override
    public final void F(int index, boolean flag) {
    }

    @Override
    public final void G(int index, boolean flag) {
    }

    @Override
    public final void H(float value) {
    }

    @Override
    public final void J(a0 params) {
    }

    @Override
    public final void L(int value) {
    }

    @Override
    public final void M(boolean bl) {
        // Only mode 0 reacts, and other modes return at once.
        switch (this.mode) {
            default: {
                return;
            }
            case 0: 
        }
        PlayerActivity playerActivity = (PlayerActivity)this.target;
        playerActivity.updateTransportButtons();
        // A true flag also restarts playback and sends a heartbeat after the buttons are
        // refreshed.
        if (bl) {
            playerActivity.startPlayback();
            playerActivity.sendHeartbeat();
        }
    }

    @Override
    public final void a(int value) {
    }

    @Override
    public final void b(e0_2 status) {
    }

    @Override
    public final void d(int playbackState) {
        switch (this.mode) {
            default: {
                return;
            }
            case 0: 
        }
        PlayerActivity playerActivity = (PlayerActivity)this.target;
        playerActivity.updateTransportButtons();
        // State 2 only hides overlays once retryPending is set, which happens in the state 3
        // branch below.
        if (playbackState == 2 && playerActivity.retryPending) {
            playerActivity.hideOverlays();
            return;
        }
        // State 3 sets retryPending and zeroes attemptCount, so the next failure in g starts a
        // fresh run of three same-server attempts before rotating.
        if (playbackState == 3) {
            playerActivity.retryPending = true;
            playerActivity.attemptCount = 0;
            playerActivity.startPlayback();
            playerActivity.showControls();
            playerActivity.linkFocusChain();
            playerActivity.sendHeartbeat();
            return;
        }
        // State 4 only shows the controls; any other state just leaves the buttons refreshed.
        if (playbackState == 4) {
            playerActivity.showControls();
        }
    }

    @Override
    public final void e(E_2 settings) {
    }

    @Override
    public final void g(m_2 playbackException) {
        switch (this.mode) {
            default: {
                return;
            }
            case 0: 
        }
        // Each failure in mode 0 logs the exception, raises attemptCount and hides overlays before
        // choosing a retry.
        Log.e("CastXPlayer", "Playback failed", playbackException);
        PlayerActivity playerActivity = (PlayerActivity)this.target;
        playerActivity.suppressToast = true;
        ++playerActivity.attemptCount;
        playerActivity.hideOverlays();
        ServerInfo currentServer = playerActivity.currentServer;
        // With no current server there is nothing to retry, so playback is restarted directly and
        // the controls are shown.
        if (currentServer == null) {
            playerActivity.startPlayback();
            playerActivity.showControls();
        } else {
            Handler mainHandler = playerActivity.mainHandler;
            // Retry the same server a few times, then move on to the next one in the list.
            if (playerActivity.attemptCount < 3) {
                // Counts 1 and 2 repost the same server after 650 ms with mode 3; the third
                // failure in a row reaches 3 and falls through to the rotation below.
                mainHandler.postDelayed(new PlayerSelectRunnable(playerActivity, currentServer, 3), 650L);
            } else {
                // Resetting here gives the next server its own three attempts.
                playerActivity.attemptCount = 0;
                ArrayList servers = playerActivity.servers;
                ServerInfo nextServer;
                // A list with one server or none has no other server to move to.
                if (servers.size() >= 2) {
                    int index = -1;
                    // Servers are matched by id, not by object identity.
                    for (int i = 0; i < servers.size(); ++i) {
                        if (((ServerInfo)servers.get(i)).id == currentServer.id) {
                            index = i;
                            break;
                        }
                    }
                    // If the current server is no longer in the list, rotation restarts from the
                    // first entry.
                    if (index < 0) {
                        nextServer = (ServerInfo)servers.get(0);
                    } else {
                        // The modulo wraps from the last entry to the first: with 3 servers and
                        // the current one at index 2, (2 + 1) % 3 = 0.
                        nextServer = (ServerInfo)servers.get((index + 1) % servers.size());
                    }
                } else {
                    nextServer = null;
                }
                if (nextServer == null) {
                    // Mode 4 reposts the current server when there is none to rotate to, and mode
                    // 5 posts the next one.
                    mainHandler.postDelayed(new PlayerSelectRunnable(playerActivity, currentServer, 4), 650L);
                } else {
                    mainHandler.postDelayed(new PlayerSelectRunnable(playerActivity, nextServer, 5), 650L);
                }
            }
        }
        // The same fixed message is shown on every failure path, after the retry has been
        // scheduled but before it runs.
        playerActivity.showToast("\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0628\u062b");
    }

    @Override
    public final void h(int value) {
    }

    @Override
    public final void i(C_2 details) {
    }

    @Override
    public final void j(K_2 events) {
        // Mode 0 ignores this callback; any other mode calls a() on the target's fields g, h, i
        // and j in that order.
        switch (this.mode) {
            case 0:
                break;
            default: {
                x_2 components = (x_2)this.target;
                components.g.a();
                components.h.a();
                components.i.a();
                components.j.a();
                break;
            }
        }
    }

    @Override
    public final void m(z_2 item, int reason) {
    }

    @Override
    public final void p(m_2 error) {
    }

    @Override
    public final void s(boolean flag) {
    }

    @Override
    public final void t(Y_2 descriptor) {
    }

    @Override
    public final void u(int first, int second) {
    }

    @Override
    public final void v(int value) {
    }

    @Override
    public final void w(int reason, M_2 from, M_2 to) {
    }

    @Override
    public final void y(c_2 group) {
    }

    @Override
    public final void z(boolean flag) {
    }
}
