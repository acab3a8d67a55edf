/*
 * Contract for an ad tracked for impressions: threshold, required visible time, state checks and
 * callback.
 */
package com.nordenor.android.sdk.nativeads;

import android.view.View;

public interface ImpressionTrackable {
	int getImpressionPercent();
	void trackImpression(View view);
	int getVisibleDurationMs();
	boolean isFinished();
	boolean isDisabled();
	boolean isPaused();
	boolean isDestroyed();
}
