/*
 * Events in a native ad's lifecycle (loading, failed load, impression, click and refresh), each
 * passing the ad concerned and a byUiThread flag.
 */
package com.nordenor.android.sdk.nativeads;

public interface ClientNativeAdListener {
    void onLoadingAd(AdClientNativeAd clientAd, String message, boolean byUiThread);
    void onFailedToReceiveAd(AdClientNativeAd clientAd, String errorMsg, boolean byUiThread);

    void onImpressionAd(AdClientNativeAd clientAd, boolean byUiThread);
    void onClickedAd(AdClientNativeAd clientAd, boolean byUiThread);

    void onRefreshedAd(AdClientNativeAd clientAd, String message, boolean byUiThread);
}
