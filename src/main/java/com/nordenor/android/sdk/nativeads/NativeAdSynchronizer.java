/*
 * Relays ad network callbacks for success, loading, failure and click to an AdClientNativeAd,
 * tagging log lines with the network type given at construction. Each public callback first drops
 * the event with a warning when the ad is null or destroyed or the context is null, so a callback
 * that arrives after the ad is destroyed does nothing.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;

import com.nordenor.android.sdk.type.AdNetworkType;
import com.nordenor.android.sdk.util.AdClientLog;

public abstract class NativeAdSynchronizer {

	private static final String LOG_TAG = "AdClientSDK";

	/**
	 * Used only in log text; a null value would throw once a callback passes its guard in
	 * onSuccess or onFailed.
	 */
	private final AdNetworkType adType;

	public NativeAdSynchronizer(final AdNetworkType type) {
		adType = type;
	}

	public void onSuccess(final Context context, final AdClientNativeAd adClientAd) {
		onSuccess(context, adClientAd, false);
	}

	/**
	 * With preload true the success is only logged and no impression is sent; the two-argument
	 * overload passes false, so it always sends one.
	 */
	public void onSuccess(final Context context, final AdClientNativeAd adClientAd, final boolean preload) {
		if (adClientAd == null || adClientAd.isDestroyed() || context == null) {
			AdClientLog.w(LOG_TAG, "No source ad found. Aborting impression synchronization", null);
			return;
		}
		AdClientLog.d(LOG_TAG, "(" + adType.name() + ")Successful ad request...");
		if (!preload) {
			informServerOfSuccess(context, adClientAd);
		}
	}

	private void informServerOfSuccess(final Context context, final AdClientNativeAd adClientAd) {
		adClientAd.sendImpression(context);
		AdClientLog.d(LOG_TAG, "(" + adType.name() + ")Informing server for successful...");
	}

	/**
	 * Passes isSucceeded through unchanged; unlike onSuccess, no impression is sent here.
	 */
	public void onLoaded(final Context context, final AdClientNativeAd adClientAd, final boolean isSucceeded) {
		if (adClientAd == null || adClientAd.isDestroyed() || context == null) {
			AdClientLog.w(LOG_TAG, "No source ad found. Aborting loading synchronization", null);
			return;
		}
		adClientAd.handleAdLoaded(context, null, isSucceeded);
	}

	public void onFailed(final Context context, final AdClientNativeAd adClientAd) {
		onFailed(context, adClientAd, null);
	}

	/**
	 * A null message is replaced by a default text before it is logged and passed on.
	 */
	public void onFailed(final Context context, final AdClientNativeAd adClientAd, String message) {
		if (adClientAd == null || adClientAd.isDestroyed() || context == null) {
			AdClientLog.w(LOG_TAG, "No source ad found. ", null);
			return;
		}
		if (message == null) {
			message = "Failed to receive Ad";
		}
		AdClientLog.e(LOG_TAG, message, null);
		AdClientLog.d(LOG_TAG, "(" + adType.name() + ")Informing server for unsuccessful request");
		adClientAd.handleLoadError(context, 6, message, null, false);
	}

	public void onClick(final Context context, final AdClientNativeAd adClientAd) {
		if (adClientAd == null || adClientAd.isDestroyed() || context == null) {
			AdClientLog.w(LOG_TAG, "No source ad found. Aborting click synchronization", null);
			return;
		}
		adClientAd.recordClick(context);
	}

}
