package com.nordenor.android.sdk.unity;

/**
 * Callbacks for the same ad events without view arguments. onRewarded applies only to rewarded
 * ads.
 */
public interface UnityClientAdListener {

    /**
     * Called when an ad instance is loading an ad.
     */
    void onLoadingAd(boolean isAdLoaded);

    /**
     * Called when an ad instance has received an ad.
     */
    void onReceivedAd();

    /**
     * Called when an ad instance has failed to load an ad.
     */
    void onFailedToReceiveAd(String errorMsg);

    /**
     * Called when an ad is clicked.
     */
    void onClickedAd();

    /**
     * Called when an ad is closed.
     */
    void onClosedAd();

    /**
     * Called when the user receives a reward.
     */
    void onRewarded();
}
