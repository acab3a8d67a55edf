package com.nordenor.android.sdk.nativeads;

/**
 * Lifecycle callbacks for a native ad: loading, failure, impression, click and refresh.
 */
public interface ClientNativeAdListener {
    void onLoadingAd(AdClientNativeAd clientAd, String requestUrl, boolean afterRefresh);
    void onFailedToReceiveAd(AdClientNativeAd clientAd, String errorMsg, boolean afterRefresh);

    void onImpressionAd(AdClientNativeAd clientAd, boolean undercoverMode);
    void onClickedAd(AdClientNativeAd clientAd, boolean userClick);

    void onRefreshedAd(AdClientNativeAd clientAd, String refreshedAd, boolean undercoverMode);
}
