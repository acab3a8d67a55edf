package com.nordenor.android.sdk.nativeads;

/**
 * What a support network's wrapper tells about the ad it loads, kept with the pending response
 * (setPendingListener). Nothing calls setPendingListener: the Pubnative wrapper reports through
 * NativeAdSynchronizer.
 */
interface AdLoadListener {
}
