/*
 * The abstract contract each support-network wrapper implements: boolean queries about what the
 * network handles itself, hooks on the ad view, media progress callbacks, and pause, resume and
 * destroy.
 */
package com.nordenor.android.sdk.nativeads;

import android.view.View;

/**
 * Wraps an ad from a support network (another ad network the ad server hands a placement to):
 * the network shows it in the ad's view and tracks its own impressions and media.
 */
abstract class AdNetworkSupport {
    abstract void prepareSupportView(View view);

    abstract boolean isHasSupportNetworkPrivacyIcon();

    abstract boolean isHasOwnMediaViewLogic();

    abstract boolean waitForShowedMinimalTimeFromSupportNetwork();

    abstract boolean isImpressionsSentBySupportNetwork();

    abstract void sendImpressionsFromSupportNetwork(View view);

    /**
     * PubnativeWrapper ignores both media calls and their arguments.
     */
    abstract void onMediaStarted(boolean resumed, int progress);

    abstract void onMediaStopped(boolean resumed, int progress);

    abstract void pause();

    abstract void resume();

    abstract void destroy();
}
