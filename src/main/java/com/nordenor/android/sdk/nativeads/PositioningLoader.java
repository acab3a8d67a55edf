/*
 * Supplies a fixed client-side ad positioning. The constructor keeps the result of
 * AdClientNativeAdPositioning.clone for the given positioning, and loadPositions ignores its
 * params and delivers that object to the listener later, through a handler on the looper of the
 * thread that created the loader.
 */
package com.nordenor.android.sdk.nativeads;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.nordenor.android.sdk.type.ParamsType;

import java.util.HashMap;

class PositioningLoader implements PositioningSource {
	@NonNull
	private final AdClientNativeAdPositioning.ClientPositioning positioning;
	@NonNull
	private final Handler handler = new Handler();


	PositioningLoader(@NonNull final AdClientNativeAdPositioning.ClientPositioning positioning) {
		this.positioning = AdClientNativeAdPositioning.clone(positioning);
	}

	@Override
	public void loadPositions(@NonNull HashMap<ParamsType, Object> params,
	                          @NonNull final PositioningListener positioningListener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				positioningListener.onPositionsLoaded(positioning);
			}
		});
	}
}
