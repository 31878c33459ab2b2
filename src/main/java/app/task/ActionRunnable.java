package app.task;

import rpc.Connection;
import rpc.ConnectionHolder;
import rpc.RpcChannel;

import recycler.ChangeInfo;
import recycler.DefaultAnimator;
import recycler.ExpandableController;
import recycler.ItemAnimatorBase;
import recycler.MoveInfo;
import recycler.RemoveAnimatorListener;
import recycler.DispatchTask;
import recycler.ViewInfo;

import app.clockwidget.ClockView;
import app.security.SecurityGuard;
import app.ui.HomeActivationCallback;
import ui.SessionHolder;

import list.ListController;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lordeno.v300.HomeActivity;
import com.lordeno.v300.MainActivity;
import com.lordeno.v300.PlayerActivity;
import com.lordeno.v300.SplashActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import session.ConnectionHost;
import session.RpcSession;

import connection.ConnectionTarget;

import logging.Logger;

import compat.ViewAccess;

/**
 * Runs one of several deferred tasks chosen by kind; each branch casts target to its own type, so
 * a kind paired with the wrong target type fails with ClassCastException.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public ActionRunnable(ConnectionHost host, ConnectionTarget target) {
        kind = 14;
        this.target = target;
    }

    /**
     * Closes the holder's connection while holding holder.lock; a null connection is a no-op.
     */
    private final void flush() {
        ConnectionHolder holder = (ConnectionHolder) target;
        synchronized (holder.lock) {
            Connection conn = (Connection) holder.connection;
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WakeLockHolder lock = (WakeLockHolder) target;
                synchronized (lock.lock) {
                    // If nobody called release() within the timeout, force release.
                    if (lock.isHeld()) {
                        Log.e("WakeLock", lock.tag + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        lock.forceRelease();
                        // The state is set and listeners are notified only when forceRelease still
                        // leaves the lock reported as held, and this stays under lock.lock.
                        if (lock.isHeld()) {
                            lock.state = 1;
                            lock.notifyReleased();
                        }
                    }
                }
                return;
            }
            case 1:
                flush();
                return;
            case 2: {
                ExpandableController c = (ExpandableController) target;
                int state = c.state;
                ValueAnimator animator = c.animator;
                // State 1 cancels the running animation, then collapses. State 2 collapses from
                // where it stands. Any other state leaves the controller untouched.
                if (state == 1) {
                    animator.cancel();
                } else if (state != 2) {
                    return;
                }

                c.state = 3;
                // The collapse starts from the current animated value rather than a fixed start,
                // so it has no jump.
                animator.setFloatValues((float) animator.getAnimatedValue(), 0f);
                animator.setDuration(500L);
                animator.start();
                return;
            }
            case 3: {
                RecyclerView recyclerView = (RecyclerView) target;
                ItemAnimatorBase itemAnimator = recyclerView.J;
                if (itemAnimator != null) {
                    DefaultAnimator defaultAnimator = (DefaultAnimator) itemAnimator;
                    ArrayList removals = defaultAnimator.pendingRemovals;
                    boolean hasRemovals = !removals.isEmpty();
                    ArrayList moves = defaultAnimator.pendingMoves;
                    boolean hasMoves = !moves.isEmpty();
                    ArrayList changes = defaultAnimator.pendingChanges;
                    boolean hasChanges = !changes.isEmpty();
                    ArrayList additions = defaultAnimator.pendingAdditions;
                    boolean hasAdditions = !additions.isEmpty();
                    // Removals start at once. Moves and changes wait removeDuration if anything
                    // was removed. Additions wait for removals plus the longer of the move and
                    // change phases.
                    if (hasRemovals || hasMoves || hasAdditions || hasChanges) {
                        Iterator it = removals.iterator();
                        while (it.hasNext()) {
                            ViewInfo vi = (ViewInfo) it.next();
                            View view = vi.view;
                            ViewPropertyAnimator animate = view.animate();
                            ArrayList removeAnimations = defaultAnimator.removeAnimations;
                            removeAnimations.add(vi);
                            animate.setDuration(defaultAnimator.removeDuration).alpha(0f).setListener(new RemoveAnimatorListener(defaultAnimator, vi, animate, view)).start();
                        }
                        removals.clear();
                        if (hasMoves) {
                            // The pending list is copied into its own batch before clearing,
                            // because the DispatchTask may run later and must not see the list
                            // refilled.
                            ArrayList moveBatch = new ArrayList();
                            moveBatch.addAll(moves);
                            defaultAnimator.movesAnimations.add(moveBatch);
                            moves.clear();
                            Runnable mover = new DispatchTask(defaultAnimator, moveBatch, 0);
                            if (hasRemovals) {
                                View view2 = ((MoveInfo) moveBatch.get(0)).holder.view;
                                long duration = defaultAnimator.removeDuration;
                                Field field = ViewAccess.handlerField;
                                view2.postOnAnimationDelayed(mover, duration);
                            } else {
                                mover.run();
                            }
                        }
                        if (hasChanges) {
                            ArrayList changeBatch = new ArrayList();
                            changeBatch.addAll(changes);
                            defaultAnimator.changesAnimations.add(changeBatch);
                            changes.clear();
                            Runnable changer = new DispatchTask(defaultAnimator, changeBatch, 1);
                            if (hasRemovals) {
                                View view3 = ((ChangeInfo) changeBatch.get(0)).holder.view;
                                long duration = defaultAnimator.removeDuration;
                                Field field = ViewAccess.handlerField;
                                view3.postOnAnimationDelayed(changer, duration);
                            } else {
                                changer.run();
                            }
                        }
                        if (hasAdditions) {
                            ArrayList additionBatch = new ArrayList();
                            additionBatch.addAll(additions);
                            defaultAnimator.additionsAnimations.add(additionBatch);
                            additions.clear();
                            Runnable adder = new DispatchTask(defaultAnimator, additionBatch, 2);
                            if (hasRemovals || hasMoves || hasChanges) {
                                long duration = hasRemovals ? defaultAnimator.removeDuration : 0L;
                                long duration2 = hasMoves ? defaultAnimator.moveDuration : 0L;
                                // For example, remove 120 ms, move 250 ms and change 300 ms delay
                                // additions by 120 + 300 = 420 ms. With only moves pending, the
                                // delay is 0 + 250 ms.
                                long duration3 = duration + Math.max(duration2, hasChanges ? defaultAnimator.changeDuration : 0L);
                                View view4 = ((ViewInfo) additionBatch.get(0)).view;
                                Field field = ViewAccess.handlerField;
                                view4.postOnAnimationDelayed(adder, duration3);
                            } else {
                                adder.run();
                            }
                        }
                    }
                }
                // Cleared on every path, including when no item animator is set or nothing is
                // pending.
                recyclerView.j0 = false;
                return;
            }
            case 4: {
                ((StaggeredGridLayoutManager) target).t0();
                return;
            }
            case 5: {
                HomeActivity activity = (HomeActivity) target;
                int i = HomeActivity.LAUNCH_CODE;
                // The validating flag keeps checks from overlapping. The task reposts every 5000
                // ms whether or not a check was started, so it repeats until removed from the
                // handler.
                if (!activity.validating) {
                    activity.validating = true;
                    SecurityGuard.validateSession(activity, activity.executor, new HomeActivationCallback(activity, 1));
                }
                activity.handler.postDelayed(this, 5000L);
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) target;
                View panel;
                boolean visible;
                String text;
                boolean isValid;
                // Polls every 500 ms while the dismissed flag is set and the input panel is
                // visible (0 is View.VISIBLE). Once either condition fails, the flag is cleared
                // and polling stops.
                if (activity.isDismissed && activity.urlInput != null) {
                    panel = activity.inputPanel;
                    if (panel != null) {
                        visible = panel.getVisibility() == View.VISIBLE;
                        if (visible) {
                            panel = activity.playButton;
                            boolean enabled;
                            if (panel != null) {
                                enabled = panel.isEnabled();
                            } else {
                                enabled = false;
                            }

                            // A missing or disabled play button counts as invalid, so polling
                            // continues until it is enabled.
                            if (enabled) {
                                if (activity.urlInput.getText() == null) {
                                    // A null Editable is checked as an empty code.
                                    text = "";
                                } else {
                                    text = activity.urlInput.getText().toString().trim();
                                }

                                isValid = MainActivity.isValidCode(text);
                            } else {
                                isValid = false;
                            }

                            if (isValid) {
                                activity.submitInput();
                                return;
                            }

                            activity.urlInput.postDelayed(this, 500L);
                            return;
                        }
                    }
                }

                activity.isDismissed = false;
                return;
            }
            case 7: {
                PlayerActivity activity = (PlayerActivity) target;
                int i = PlayerActivity.UNSET_CODE;
                activity.sendHeartbeat();
                // Reschedule after the configured interval in seconds, at least 10 seconds.
                activity.mainHandler.postDelayed(this, Math.max(10, activity.intervalSeconds) * 1000L);
                return;
            }
            case 8: {
                // A null loadingText returns before rescheduling, which ends this animation loop
                // for good.
                SplashActivity activity = (SplashActivity) target;

                // Safety check
                if (activity.loadingText == null) return;

                // Animation
                activity.progress = (activity.progress + 1) % 4;
                // Progress wraps through 0..3, so the label shows zero to three dots; the tick
                // after three dots shows none.
                StringBuilder sb = new StringBuilder("جاري التحميل");
                // One dot per animation step
                for (int i = 0; i < activity.progress; i++) {
                    sb.append(".");
                }
                activity.loadingText.setText(sb.toString());

                // Reschedule
                activity.mainHandler.postDelayed(this, 430L);
                return;
            }
            case 9: {
                ClockView view = (ClockView) target;
                view.refreshTime();

                // Refreshes once a second by reposting itself on the view's handler.
                view.uiHandler.postDelayed(this, 1000L);
                return;
            }

            case 10: {
                ListController listController = (ListController) target;
                listController.refresh();
                return;
            }

            case 11: {
                RpcChannel rpcChannel = (RpcChannel) target;
                IOException timeout = new IOException("TIMEOUT");
                // Pending calls are failed with a TIMEOUT IOException. The warning is logged only
                // when failPending returns true.
                if (rpcChannel.failPending(timeout)) {
                    Log.w("Rpc", "No response");
                }
                return;
            }

            case 12: {
                RpcSession rpcSession = (RpcSession) target;
                rpcSession.reconnect();
                return;
            }

            case 13: {
                SessionHolder holder = (SessionHolder) target;
                RpcSession session = (RpcSession) (holder.session);
                Logger logger = session.logger;

                // Only logs. The message is prefixed with the logger's runtime class name.
                String name = logger.getClass().getName();

                logger.info(name + " disconnecting because it was signed out.");
                return;
            }

            default:
                // Any kind other than 0 through 13 throws NullPointerException.
                throw null;
        }
    }
}
