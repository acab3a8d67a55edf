/*
 * Tracks a set of views and reports, through one listener, which of them are at least a given
 * percentage on screen and which have fallen below a second threshold. A pre-draw listener on a
 * single root view tree observer calls scheduleCheck, which posts UpdateRunnable on the handler at
 * most once per pending window; the runnable walks the tracked-view map and asks VisibilityChecker
 * about each view. trackViewWithThresholds registers or refreshes views and stamps them with a
 * rising access counter, so entries not re-tracked within the last 50 calls get evicted. The map,
 * counter and callbackScheduled flag are shared between the tracking methods and the runnable
 * without synchronization.
 */
package com.nordenor.android.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class exists to drive the SDK's visibility tracking.
 */
public class VisibilityTracker {
    /**
     * Keyed by the tracked view; the public constructor passes a WeakHashMap, so a view that is
     * garbage collected drops out without removeView.
     */
    @NonNull
    private final Map<View, TrackingInfo> trackedViews;
    /**
     * Scratch list reused by evictStaleViews so entries are not removed from the map while its
     * entry set is being iterated.
     */
    @NonNull
    private final ArrayList<View> expiredViews;
    /**
     * Returns true from onPreDraw so drawing proceeds; its only job is to schedule a check on each
     * frame.
     */
    final ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Stamp given to each trackViewWithThresholds call and compared with TrackingInfo.accessOrder
     * to find stale entries.
     */
    private long accessCounter = 0;
    @NonNull
    private final VisibilityChecker visibilityChecker;
    @NonNull
    private final UpdateRunnable checkRunnable;
    @NonNull
    private final Handler handler;
    /**
     * Null after destroy; UpdateRunnable still sorts views but then reports nothing.
     */
    @Nullable
    private VisibilityListener listener;
    /**
     * Weak so the tracker does not keep an observer alive by itself; it holds null until a root
     * view is found.
     */
    WeakReference<ViewTreeObserver> treeObserverRef;
    /**
     * True between posting checkRunnable and its run, so a burst of pre-draw calls posts only one
     * runnable.
     */
    private boolean callbackScheduled;

    public VisibilityTracker(@NonNull final Context context) {
        this(context, new WeakHashMap<View, TrackingInfo>(10), new VisibilityChecker(), new Handler());
    }

    /**
     * Package-private constructor lets the map, checker and handler be supplied instead of the
     * defaults.
     */
    VisibilityTracker(@NonNull final Context context,
                             @NonNull final Map<View, TrackingInfo> trackedViews,
                             @NonNull final VisibilityChecker visibilityChecker,
                             @NonNull final Handler visibilityHandler) {
        this.trackedViews = trackedViews;
        this.visibilityChecker = visibilityChecker;
        this.handler = visibilityHandler;
        checkRunnable = new UpdateRunnable();
        expiredViews = new ArrayList<View>(50);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scheduleCheck();
                return true;
            }
        };
        // Seeded with an empty reference so attachPreDrawListener can call get() without a null
        // check.
        treeObserverRef = new WeakReference<ViewTreeObserver>(null);
        // With a null view this attaches only if a root can be found from the context alone;
        // otherwise the first trackViewWithThresholds call tries again.
        attachPreDrawListener(context, null);
    }

    /**
     * Attaches preDrawListener at most once per live observer: it returns early while the
     * remembered observer is alive and only looks up a new root once that observer is gone or was
     * never set.
     */
    private void attachPreDrawListener(@Nullable Context context, @Nullable View view) {
        final ViewTreeObserver originalViewTreeObserver = treeObserverRef.get();
        if (originalViewTreeObserver != null && originalViewTreeObserver.isAlive()) {
            return;
        }

        final View rootView = ViewUtil.findRootView(context, view);
        if (rootView == null) {
            AdClientLog.d("AdClientSDK", "Unable to set Visibility Tracker due to no available root view.");
            return;
        }

        final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // A dead observer is only logged and treeObserverRef keeps its old value, so the next
        // tracking call retries.
        if (!viewTreeObserver.isAlive()) {
            AdClientLog.d("AdClientSDK", "Visibility Tracker was unable to track views because the root view tree " +
                                           "observer was not alive");
        } else {
            treeObserverRef = new WeakReference<ViewTreeObserver>(viewTreeObserver);
            viewTreeObserver.addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * An Activity context yields the window decor view; otherwise the view's root, narrowed to its
     * android.R.id.content child when present; null when neither path applies, e.g. a non-Activity
     * context with a null view.
     */
    @Nullable
    static View findRootView(@Nullable Context context, @Nullable View view) {
        if (context instanceof Activity) {
            return ((Activity)context).getWindow().getDecorView();
        }

        if (view != null) {
            final View rootView = view.getRootView();
            if (rootView != null) {
                // Prefer the content view; fall back to the root view when there is none.
                final View contentView = rootView.findViewById(android.R.id.content);
                return contentView == null ? rootView : contentView;
            }
        }

        return null;
    }

    void setVisibilityListener(@Nullable final VisibilityListener visibilityTrackerListener) {
        listener = visibilityTrackerListener;
    }

    /**
     * Uses one percentage for both thresholds, so every check puts the view in exactly one list:
     * visible at or above it, invisible below it.
     */
    void trackView(@NonNull final View view, final int minPercentageViewed) {
        final View rootView = findRootView(view.getContext(), view);
        trackViewInRoot(rootView, view, minPercentageViewed);
    }

    void trackViewInRoot(@NonNull final View rootView, @NonNull final View view, final int minPercentageViewed) {
        trackViewWithThresholds(rootView, view, minPercentageViewed, minPercentageViewed);
    }

    /**
     * The invisible threshold is clamped to at most the visible one: with 50 and 20 a view is
     * visible from 50%, invisible below 20%, and in neither list in between; with 50 and 80 the
     * invisible threshold becomes 50.
     */
    void trackViewWithThresholds(@NonNull final View rootView, @NonNull final View view,
                                 final int minVisiblePercentageViewed, final int maxInvisiblePercentageViewed) {
        attachPreDrawListener(view.getContext(), view);

        TrackingInfo trackingInfo = trackedViews.get(view);
        // Only a newly added view triggers a check; re-tracking an existing view just updates its
        // thresholds, root and stamp.
        if (trackingInfo == null) {
            trackingInfo = new TrackingInfo();
            trackedViews.put(view, trackingInfo);
            scheduleCheck();
        }

        final int trackedPercentageViewForInvisibleCallback = Math.min(maxInvisiblePercentageViewed,
                minVisiblePercentageViewed);

        trackingInfo.rootView = rootView;
        trackingInfo.minVisiblePercent = minVisiblePercentageViewed;
        trackingInfo.maxInvisiblePercent = trackedPercentageViewForInvisibleCallback;
        // Stamped before the increment, so the first tracked view gets 0.
        trackingInfo.accessOrder = accessCounter;

        accessCounter++;

        // Periodically evict stale entries to avoid unlimited growth.
        final int STALE_VIEW_POLL_TIME = 50;
        // Every 50th call purges entries stamped more than 50 calls ago: at accessCounter 100,
        // entries with accessOrder below 50 are removed and those stamped 50 through 99 stay.
        final boolean shouldPurge = accessCounter % STALE_VIEW_POLL_TIME == 0;
        if (shouldPurge) {
            evictStaleViews(accessCounter - STALE_VIEW_POLL_TIME);
        }
    }

    private void evictStaleViews(final long minAccessOrder) {
        for (Map.Entry<View, TrackingInfo> entry : trackedViews.entrySet()) {
            final TrackingInfo trackingInfo = entry.getValue();
            if (trackingInfo.accessOrder < minAccessOrder) {
                expiredViews.add(entry.getKey());
            }
        }

        for (View view : expiredViews) {
            removeView(view);
        }
        expiredViews.clear();
    }

    void removeView(@NonNull final View view) {
        trackedViews.remove(view);
    }

    void clearAll() {
        // Resetting callbackScheduled lets the next pre-draw or tracking call post a fresh check.
        trackedViews.clear();
        handler.removeMessages(0);
        callbackScheduled = false;
    }

    /**
     * Besides clearing views, detaches the pre-draw listener and drops the listener; a later
     * trackView call can attach a listener again because treeObserverRef is cleared.
     */
    void destroy() {
        clearAll();

        final ViewTreeObserver viewTreeObserver = treeObserverRef.get();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener);
        }
        treeObserverRef.clear();

        listener = null;
    }

    /**
     * Sets the tracker to check the view. This is not done immediately because multiple actions may invalidate a view
     * in a short amount of time, and we only want to check once per dispatch run.
     */
    private void scheduleCheck() {
        if (callbackScheduled) {
            return;
        }

        callbackScheduled = true;
        // A 100 ms delay folds the many pre-draw callbacks of one layout or scroll into a single
        // visibility pass.
        final long VISIBILITY_DELAY = 100;
        handler.postDelayed(checkRunnable, VISIBILITY_DELAY);
    }

    /**
     * This class contains information about the view to track.
     */
    static class TrackingInfo {
        @Nullable
        View rootView;
        int minVisiblePercent;
        int maxInvisiblePercent;
        long accessOrder;
    }

    /**
     * This callback is used to inform the user about whether the tracked view is visible.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    /**
     * Checks all tracked views and reports the visible and invisible ones to the listener.
     */
    private class UpdateRunnable implements Runnable {
        @NonNull
        private final ArrayList<View> invisibleViews;
        @NonNull
        private final ArrayList<View> visibleViews;

        UpdateRunnable() {
            invisibleViews = new ArrayList<View>();
            visibleViews = new ArrayList<View>();
        }

        @Override
        public void run() {
            // Cleared first so any pre-draw during or after this pass schedules the next one.
            callbackScheduled = false;
            for (Map.Entry<View, TrackingInfo> entry : trackedViews.entrySet()) {
                View view = entry.getKey();

                int minVisiblePercentage = entry.getValue().minVisiblePercent;
                int maxInvisiblePercent = entry.getValue().maxInvisiblePercent;
                View rootView = entry.getValue().rootView;

                // A view passing the visible threshold is never tested against the invisible one;
                // a view between the two thresholds lands in neither list.
                if (visibilityChecker.isMostlyVisible(rootView, view, minVisiblePercentage)) {
                    visibleViews.add(view);
                } else {
                    if (!visibilityChecker.isMostlyVisible(rootView, view, maxInvisiblePercent)) {
                        invisibleViews.add(view);
                    }
                }
            }

            // The same list objects are reused and cleared right after the callback, so a listener
            // that keeps the views must copy them.
            if (listener != null) {
                listener.onVisibilityChanged(visibleViews, invisibleViews);
            }

            visibleViews.clear();
            invisibleViews.clear();
        }
    }

    /**
     * This class provides methods for checking view visibility.
     */
    static class VisibilityChecker {
        /**
         * Reused across calls to avoid allocating per check; each getGlobalVisibleRect overwrites
         * it.
         */
        private final Rect visibleRect = new Rect();

        boolean hasElapsed(long startTimeMillis, int minTimeViewed) {
            // Uptime in milliseconds, e.g. start 1000, now 1600 and minimum 500 gives true.
            return (SystemClock.uptimeMillis() - startTimeMillis >= minTimeViewed);
        }

        /**
         * Checks whether the given {@link View} is sufficiently visible.
         *
         * @param view The view being checked.
         * @param minPercentageViewed The minimum percent of the view that must be visible.
         * @return {@code true} if the view is at least {@param minPercentageViewed} percent visible, {@code false}
         * otherwise.
         */
        boolean isMostlyVisible(@Nullable View rootView, @Nullable View view, int minPercentageViewed) {
            if (view == null || view.getVisibility() != View.VISIBLE || rootView.getParent() == null) {
                return false;
            }

            // getGlobalVisibleRect returns false when no part of the view is on screen.
            if (!view.getGlobalVisibleRect(visibleRect)) {
                return false;
            }

            // Products are taken as long so large width times height cannot overflow int.
            long visibleViewArea = (long)visibleRect.height() * visibleRect.width();
            long totalViewArea = (long)view.getHeight() * view.getWidth();

            if (totalViewArea <= 0) {
                return false;
            }

            // Cross-multiplication avoids division: a 200×100 view with 120×100 visible gives
            // 1,200,000 against 50 × 20,000 = 1,000,000, so it passes a 50% threshold.
            if (100 * visibleViewArea < minPercentageViewed * totalViewArea) {
                return false;
            }

            /* Check if view is in root view scrolling bounds */
            Rect rootVisibleRect = new Rect();
            if (rootView != null) {
                rootView.getGlobalVisibleRect(rootVisibleRect);
            }

            int[] location = new int[2];
            view.getLocationInWindow(location);
            // The view's full unclipped bounds in window coordinates, used to test it against the
            // root's visible area.
            Rect viewVisibilityRect = new Rect(location[0], location[1], location[0] + view.getWidth(),
                    location[1] + view.getHeight());

            // A view lying wholly inside the root's visible rect passes without a further
            // percentage test.
            if (rootVisibleRect.contains(viewVisibilityRect)) {
                return true;
            }

            Rect intersection = new Rect();
            // setIntersect returns false when the rects do not overlap, so a view entirely outside
            // the root fails.
            if (!intersection.setIntersect(rootVisibleRect, viewVisibilityRect)) {
                return false;
            }

            visibleViewArea = (long)viewVisibilityRect.height() * viewVisibilityRect.width();
            long intersectionArea = (long)intersection.height() * intersection.width();

            // Same percentage rule against the root clip: a 100×100 view with a 40×100 overlap
            // gives 400,000 against 50 × 10,000 = 500,000, so it fails at 50%.
            return 100 * intersectionArea >= minPercentageViewed * visibleViewArea;
        }
    }
}
