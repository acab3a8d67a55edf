package com.nordenor.android.sdk.nativeads;

/**
 * Told by a support network's wrapper whether the ad it was asked for has loaded.
 */
interface AdLoadListener {
    void onAdLoaded();

    void onAdFailed(String message);
}
