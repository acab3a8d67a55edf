package com.nordenor.android.sdk.nativeads;

/**
 * What a support network's wrapper tells about the ad it loads, kept with the pending response
 * (setPendingListener). The mediation issue gives it its calls; nothing here calls it yet.
 */
interface AdLoadListener {
}
