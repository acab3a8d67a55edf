/*
 * Connects Unity scripts to an interstitial ad. Each load call runs on the UI thread, builds a new
 * interstitial configured for the placement, registers this object as its listener and starts
 * loading. Unity should wait for the loaded message, or poll isAdLoaded, before calling show,
 * which displays the ad only if it has loaded. Every listener callback passes its event back to
 * Unity by UnitySendMessage.
 */
package com.nordenor.android.sdk.unity;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientInterstitial;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AdClientInterstitialUnityPlugin extends AdClientUnityPlugin implements ClientAdListener {

    public AdClientInterstitialUnityPlugin(String placement) {
        super(placement);
    }

    public void load() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                HashMap<ParamsType, Object> configuration = new HashMap<ParamsType, Object>();
                configuration.put(ParamsType.AD_PLACEMENT_KEY, placement);
                configuration.put(ParamsType.ADTYPE, AdType.INTERSTITIAL.toString());
                configuration.put(ParamsType.AD_SERVER_URL, "https://adserver.example/");

                // Each load replaces the instance held in adView, so show, isAdLoaded and the
                // lifecycle calls always act on the most recent interstitial.
                adView = new AdClientInterstitial(getActivity());
                adView.setConfiguration(configuration);
                adView.setConfiguration(configuration);
                adView.addClientAdListener(AdClientInterstitialUnityPlugin.this);

                ((AdClientInterstitial) adView).load();
            }
        });
    }

    public void show() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // If show is called before loading has finished, it is dropped without any
                // callback to Unity.
                if (adView == null || !adView.isAdLoaded()) {
                    return;
                }

                ((AdClientInterstitial) adView).show();
            }
        });
    }

    public boolean isAdLoaded() {
        // Runs on the calling thread rather than being posted to the UI thread. Because load works
        // asynchronously, this returns false until load's runnable has run and the ad has finished
        // loading.
        return adView != null && adView.isAdLoaded();
    }

    @Override
    public void onReceivedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "OnInterstitialShown");
        // Reports a received ad to Unity as "shown", using the placement as the message.
        UnityPlayer.UnitySendMessage("EpomManager", "OnInterstitialShown", placement);
    }

    @Override
    public void onFailedToReceiveAd(AbstractAdClientView adClientView) {
        // Builds a single string for Unity, such as "placement = level2, message = ...", from the
        // placement and the view's log messages.
        String errorMsg = String.format("placement = %s, message = %s", placement, adClientView.getLogMessages());
        AdClientLog.d("AdClientSDK", "OnInterstitialFailed: " + errorMsg);
        UnityPlayer.UnitySendMessage("EpomManager", "OnInterstitialFailed", errorMsg);
    }

    @Override
    public void onClickedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "onClickedAd ");
        UnityPlayer.UnitySendMessage("EpomManager", "OnInterstitialClicked", placement);
    }

    @Override
    public void onLoadingAd(AbstractAdClientView adClientView, String message) {

        boolean isLoaded = adClientView.isAdLoaded();
        AdClientLog.d("AdClientSDK", "onLoadingAd : isLoaded = " + isLoaded);
        // Sends the loaded message only after loading completes, which is the signal that show
        // will now display the ad.
        if (isLoaded) {
            UnityPlayer.UnitySendMessage("EpomManager", "OnInterstitialLoaded", placement);
        }
    }

    @Override
    public void onClosedAd(AbstractAdClientView adClientView) {
        UnityPlayer.UnitySendMessage("EpomManager", "OnInterstitialClosed", placement);
    }
}
