/*
 * Records an impression for a view once it has stayed visible long enough. track registers a view
 * with its ImpressionTrackable and hands it to the VisibilityTracker at the trackable's percent
 * threshold. The visibility listener moves views that turn visible into pollingViews with a
 * timestamp and drops views that turn invisible. A PollingRunnable on the main-looper handler
 * checks polled views every 250 ms, calls trackImpression once its conditions hold and then
 * untracks the view, so a registration yields at most one impression.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.nordenor.android.sdk.util.AdClientLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImpressionTracker {
	/**
	 * Registered views, held as weak keys so a view no longer referenced elsewhere can drop out
	 * without untrack.
	 */
	@NonNull
	private final Map<View, ImpressionTrackable> trackedViews;
	/**
	 * Currently visible tracked views, each with the moment it became visible, which starts its
	 * visible-duration timer.
	 */
	@NonNull
	private final Map<View, TimedHolder<ImpressionTrackable>> pollingViews;
	@NonNull
	private final VisibilityTracker.VisibilityChecker visibilityChecker;
	@NonNull
	private final VisibilityTracker visibilityTracker;
	@Nullable
	private VisibilityTracker.VisibilityListener visibilityListener;
	@NonNull
	private final Handler handler;
	@NonNull
	private final PollingRunnable pollingRunnable;

	public ImpressionTracker(@NonNull final Context context) {
		this(new WeakHashMap<View, ImpressionTrackable>(),
				new WeakHashMap<View, TimedHolder<ImpressionTrackable>>(),
				new VisibilityTracker.VisibilityChecker(),
				new VisibilityTracker(context),
				new Handler(Looper.getMainLooper()));
	}

	ImpressionTracker(@NonNull final Map<View, ImpressionTrackable> trackedViews,
	                  @NonNull final Map<View, TimedHolder<ImpressionTrackable>> pollingViews,
	                  @NonNull final VisibilityTracker.VisibilityChecker visibilityChecker,
	                  @NonNull final VisibilityTracker visibilityTracker,
	                  @NonNull final Handler handler) {
		this.trackedViews = trackedViews;
		this.pollingViews = pollingViews;
		this.visibilityChecker = visibilityChecker;
		this.visibilityTracker = visibilityTracker;
		this.visibilityListener = new VisibilityTracker.VisibilityListener() {
			@Override
			public void onVisibilityChanged(@NonNull List<View> visibleViews,
			                                @NonNull List<View> invisibleViews) {
				for (final View visibleView : visibleViews) {
					final ImpressionTrackable impressionTrackerInterface = trackedViews.get(visibleView);
					// A view with no registered trackable is also removed from the visibility
					// tracker so it stops being reported.
					if (impressionTrackerInterface == null) {
						untrack(visibleView);
						continue;
					}

					final TimedHolder<ImpressionTrackable> pollingView = pollingViews.get(visibleView);
					// Only a newly visible view, or one whose trackable changed, gets a new
					// holder; a view already polling keeps its timestamp, so repeated visible
					// reports don't restart its timer.
					if (pollingView == null ||
							!impressionTrackerInterface.equals(pollingView.instance)) {
						pollingViews.put(visibleView,
								new TimedHolder<>(impressionTrackerInterface)
						);
					}
				}

				// Dropping the holder means a view that comes back into sight counts its required
				// duration from zero again.
				for (final View invisibleView : invisibleViews) {
					pollingViews.remove(invisibleView);
				}

				schedulePolling();
			}
		};
		this.visibilityTracker.setVisibilityListener(this.visibilityListener);

		this.handler = handler;
		this.pollingRunnable = new PollingRunnable();
	}

	public void track(final View view,
	                  @NonNull final ImpressionTrackable impressionTrackerInterface) {
		// Tracking the same trackable reference again is a no-op that keeps a running timer; a
		// different trackable first clears the old state.
		if (trackedViews.get(view) == impressionTrackerInterface) {
			return;
		}
		untrack(view);

		// Finished or disabled trackables stay unregistered after the untrack above.
		if (impressionTrackerInterface.isFinished()
				|| impressionTrackerInterface.isDisabled()) {
			return;
		}

		trackedViews.put(view, impressionTrackerInterface);
		visibilityTracker.trackView(view, impressionTrackerInterface.getImpressionPercent());
	}

	public void untrack(final View view) {
		trackedViews.remove(view);
		removePollingView(view);
		visibilityTracker.removeView(view);
	}

	public void clear() {
		trackedViews.clear();
		pollingViews.clear();
		visibilityTracker.clearAll();
		// Cancels a pending polling pass; unlike destroy, the tracker stays usable.
		handler.removeMessages(0);
	}

	public void destroy() {
		clear();
		visibilityTracker.destroy();
		visibilityListener = null;
	}

	private void schedulePolling() {
		// A posted Runnable is queued as a message with code 0, so this keeps at most one polling
		// pass pending however many visibility reports arrive.
		if (!handler.hasMessages(0)) {
			handler.postDelayed(pollingRunnable, 250);
		}
	}

	private void removePollingView(final View view) {
		pollingViews.remove(view);
	}

	private class PollingRunnable implements Runnable {
		@NonNull
		private final ArrayList<View> viewsToRemove = new ArrayList<>();

		@Override
		public void run() {
			for (final Map.Entry<View, TimedHolder<ImpressionTrackable>> entry : pollingViews.entrySet()) {
				final View view = entry.getKey();
				final TimedHolder<ImpressionTrackable> timestampWrapper = entry.getValue();
				AdClientLog.d("AdClientSDK", "ImpressionTracker.PollingRunnable" +
						"  destroyed: " + timestampWrapper.instance.isDestroyed() +
						", paused:" + timestampWrapper.instance.isPaused() +
						", attached: " + ViewCompat.isAttachedToWindow(view) +
						", hasParent: " + (view.getParent() != null));
				// A destroyed trackable gets no impression but still falls through to removal.
				if (!timestampWrapper.instance.isDestroyed()) {
					// keep polling until the view is attached and visible long enough
					if (timestampWrapper.instance.isPaused()
							|| !ViewCompat.isAttachedToWindow(view)
							|| view.getParent() == null
							|| !visibilityChecker.hasElapsed(
									timestampWrapper.createdUptimeMillis,
									timestampWrapper.instance.getVisibleDurationMs())) {
						// Views not ready yet stay in pollingViews and are checked again on the
						// next pass.
						continue;
					}
					timestampWrapper.instance.trackImpression(view);
				}
				// Removal waits until after the loop because untrack removes entries from
				// pollingViews while it is being iterated.
				viewsToRemove.add(view);
			}

			for (final View view : viewsToRemove) {
				untrack(view);
			}
			viewsToRemove.clear();

			// Polling stops once nothing is waiting; the next visibility report starts it again.
			if (!pollingViews.isEmpty()) {
				schedulePolling();
			}
		}
	}
}
