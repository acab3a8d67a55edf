package com.nordenor.android.sdk.nativeads;

import android.content.Context;

import com.nordenor.android.sdk.type.AdNetworkType;
import com.nordenor.android.sdk.util.AdClientLog;

/**
 * The purpose of the AdSynchronizer class is to unify mediated ad and adclient server communication to a single component.
 */
public abstract class AdSynchronizer {

    /**
     * Used only as the prefix of log lines.
     */
    private final AdNetworkType adNetwork;

    public AdSynchronizer(AdNetworkType adNetwork) {
        this.adNetwork = adNetwork;
    }

    /**
     * Reports to the server that an impression has been seen for the current ad.
     *
     * @param context The context used for the request
     * @param sourceAd AdClientNativeAd to record the impression
     */
    public void reportImpression(Context context, AdClientNativeAd sourceAd) {
        reportImpressionConditional(context, sourceAd, false);
    }

    /**
     * If the impression already been reported, set skipOnImpression to true.
     *
     * @param context The context used for the request
     * @param sourceAd AdClientNativeAd to record the impression
     * @param skipOnImpression Check if impression has been seen for the current ad.
     */
    public void reportImpressionConditional(Context context, AdClientNativeAd sourceAd, boolean skipOnImpression) {
        // A null or destroyed ad, or a null context, only logs a warning; nothing is reported.
        if (sourceAd == null || sourceAd.isDestroyed() || context == null) {
            AdClientLog.w("AdClientSDK", "No source ad found. Aborting impression synchronization", null);
            return;
        }

        AdClientLog.d("AdClientSDK", "(" + adNetwork.name() + ")" + "Successful ad request...");

        // True skips only the server call; the success line above is logged either way.
        if (!skipOnImpression) {
            informServerOfImpression(context, sourceAd);
        }
    }

    private void informServerOfImpression(Context ctx, AdClientNativeAd sourceAd) {
        // let server know
        sourceAd.sendImpression(ctx);
        AdClientLog.d("AdClientSDK", "(" + adNetwork.name() + ")" + "Informing server for successful...");
    }

    /**
     * Reports that a sync load has occurred for the current ad
     *
     * @param context The context used for the request
     * @param sourceAd AdClientNativeAd to record the load
     * @param isSucceeded Synchronizing Ad loading
     */
    public void syncLoad(Context context, AdClientNativeAd sourceAd, boolean isSucceeded) {
        // Same guard as the impression path: no load is forwarded for a missing or destroyed ad.
        if (sourceAd == null || sourceAd.isDestroyed() || context == null) {
            AdClientLog.w("AdClientSDK", "No source ad found. Aborting loading synchronization", null);
            return;
        }

        sourceAd.handleAdLoaded(context, null, isSucceeded);
    }

    public void reportDefaultFailure(Context context, AdClientNativeAd sourceAd) {
        reportFailure(context, sourceAd, null);
    }

    public void reportFailure(Context ctx, AdClientNativeAd sourceAd, String errorMsg) {
        if (sourceAd == null || sourceAd.isDestroyed() || ctx == null) {
            AdClientLog.w("AdClientSDK", "No source ad found. ", null);
            return;
        }
        // A null message is replaced with default text, so the log line and the error handler
        // always get a non-null message.
        if (errorMsg == null) {
            errorMsg = "Failed to receive Ad";
        }
        AdClientLog.e("AdClientSDK", errorMsg, null);
        AdClientLog.d("AdClientSDK", "("+adNetwork.name()+")"+"Informing server for unsuccessful request");
        sourceAd.handleLoadError(ctx, 6, errorMsg, null, false);
    }

    public void syncClick(Context context, AdClientNativeAd sourceAd) {
        // Clicks on a missing or destroyed ad are dropped after a warning.
        if (sourceAd == null || sourceAd.isDestroyed() || context == null) {
            AdClientLog.w("AdClientSDK", "No source ad found. Aborting click synchronization", null);
            return;
        }
        sourceAd.recordClick(context);
    }

}
