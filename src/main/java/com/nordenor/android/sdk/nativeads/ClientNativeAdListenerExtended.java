/*
 * Extends the ad listener with a hook receiving log text and an isNeed flag.
 */
package com.nordenor.android.sdk.nativeads;

public interface ClientNativeAdListenerExtended extends ClientNativeAdListener{
    void onLogState(String logText, boolean isNeed);
}
