package com.nordenor.android.sdk.nativeads;

/**
 * Event listener for when an AdClientNativeAd is placed into or removed from the stream.
 */
public interface AdClientNativeAdLoadedListener {
    /**
     * Receives the adjusted position, where ads count as stream items.
     */
    void onAdLoaded(int position);
    void onAdRemoved(int position);
}
