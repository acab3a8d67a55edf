/*
 * Ties ad refreshes to time on screen. VisibilityTracker reports views as visible or invisible,
 * and the listener keeps visibleViews in step with those reports. One Runnable on the main looper
 * then ticks the RefreshTrackable of every visible view. trackedViews and visibleViews are shared
 * by track, untrack, the listener and the tick. A view is counted only after track; destroy stops
 * the ticking and ends the tracker.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Counts the time each tracked view stays visible, in 250 ms steps while its ad is not paused, and
 * refreshes the ad once the count reaches its refresh delay. A refreshed or destroyed ad's view is
 * untracked.
 */
class RefreshHandler {
    private static final int STEP_MS = 250;

    /**
     * Weak keys: an entry lasts only while something else still refers to the view.
     */
    private final Map<View, RefreshTrackable> trackedViews = new WeakHashMap<>();
    /**
     * Views last reported visible, each at most once. Only these are ticked, and an empty list
     * stops the ticking (see schedule).
     */
    private final List<View> visibleViews = new ArrayList<>();
    private final VisibilityTracker visibilityTracker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable counter = new Runnable() {
        @Override
        public void run() {
            // Loops over a copy because untrack removes views from visibleViews during the loop.
            for (View view : new ArrayList<>(visibleViews)) {
                RefreshTrackable trackable = trackedViews.get(view);
                if (trackable == null || trackable.isDestroyed()) {
                    untrack(view);
                } else if (!trackable.isPaused() && !trackable.isRefreshing()) {
                    trackable.addElapsed(STEP_MS);
                    // With a refresh delay of 1000, the fourth tick brings elapsed to 1000 and
                    // refreshes the ad. While shouldRefresh is false, the count keeps growing and
                    // the check repeats on every tick.
                    if (trackable.getElapsed() >= trackable.getRefreshDelay() && trackable.shouldRefresh()) {
                        // Untracked before refresh: the view is not counted again until track is
                        // called for it.
                        untrack(view);
                        trackable.refresh();
                    }
                }
            }
            // Queues the next tick, or stops when no view is left visible.
            schedule();
        }
    };

    RefreshHandler(Context context) {
        visibilityTracker = new VisibilityTracker(context);
        visibilityTracker.setVisibilityListener(new VisibilityTracker.VisibilityListener() {
            @Override
            public void onVisibilityChanged(List<View> visible, List<View> invisible) {
                for (View view : visible) {
                    // The contains check keeps a repeated report from ticking a view twice per
                    // step.
                    if (!visibleViews.contains(view)) {
                        visibleViews.add(view);
                    }
                }
                visibleViews.removeAll(invisible);
                // A visibility change restarts the 250 ms wait rather than adding a second pending
                // tick.
                schedule();
            }
        });
    }

    /**
     * Replaces any ad already tracked for this view. Counting starts only once the tracker reports
     * the view visible at the ad's threshold percent.
     */
    void track(View view, RefreshTrackable trackable) {
        trackedViews.put(view, trackable);
        visibilityTracker.trackView(view, trackable.getVisibilityPercent());
    }

    void untrack(View view) {
        trackedViews.remove(view);
        visibleViews.remove(view);
        visibilityTracker.removeView(view);
    }

    /**
     * Forgets all views and stops ticking, but the tracker stays usable for later track calls;
     * destroy ends it for good.
     */
    void reset() {
        trackedViews.clear();
        visibleViews.clear();
        visibilityTracker.clearAll();
        handler.removeCallbacks(counter);
    }

    void destroy() {
        reset();
        visibilityTracker.destroy();
    }

    private void schedule() {
        // Removing first keeps at most one tick pending.
        handler.removeCallbacks(counter);
        if (!visibleViews.isEmpty()) {
            handler.postDelayed(counter, STEP_MS);
        }
    }
}
