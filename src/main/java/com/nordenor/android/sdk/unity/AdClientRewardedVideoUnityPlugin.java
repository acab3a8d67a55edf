/*
 * Connects Unity scripts to a rewarded video ad. load runs on the UI thread, builds a new rewarded
 * view configured for the placement, registers this object as its listener and starts loading.
 * show displays the ad only after it has loaded, and isAdLoaded lets Unity check this
 * synchronously. The listener callbacks, including the reward callback, pass each event back to
 * Unity through UnitySendMessage.
 */
package com.nordenor.android.sdk.unity;

import com.nordenor.android.sdk.listeners.ClientRewardedAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientRewarded;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AdClientRewardedVideoUnityPlugin extends AdClientUnityPlugin implements ClientRewardedAdListener {
    public AdClientRewardedVideoUnityPlugin(String placement) {
        super(placement);
    }

    public void load() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                HashMap<ParamsType, Object> configuration = new HashMap<ParamsType, Object>();
                configuration.put(ParamsType.AD_PLACEMENT_KEY, placement);
                configuration.put(ParamsType.ADTYPE, AdType.REWARDED.toString());
                configuration.put(ParamsType.AD_SERVER_URL, "https://adserver.example/");

                // Each load replaces the instance held in adView, so later show and lifecycle
                // calls act on the newest rewarded ad.
                adView = new AdClientRewarded(getActivity());
                adView.setConfiguration(configuration);
                adView.setConfiguration(configuration);
                adView.addClientAdListener(AdClientRewardedVideoUnityPlugin.this);

                ((AdClientRewarded) adView).load();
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

                ((AdClientRewarded) adView).show();
            }
        });
    }

    public boolean isAdLoaded() {
        // Runs on the calling thread. It returns false until load's runnable has run on the UI
        // thread and the ad has finished loading.
        return adView != null && adView.isAdLoaded();
    }

    @Override
    public void onReceivedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "OnRewardedVideoShown ");
        // Reports a received ad to Unity as "shown", using the placement as the message.
        UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoShown", placement);
    }

    @Override
    public void onFailedToReceiveAd(AbstractAdClientView adClientView) {
        // Combines the placement and the view's log messages, giving for example "placement =
        // bonus, message = ...".
        String errorMsg = String.format("placement = %s, message = %s", placement, adClientView.getLogMessages());
        AdClientLog.d("AdClientSDK", "OnRewardedVideoFailed: " + errorMsg);
        UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoFailed", errorMsg);
    }

    @Override
    public void onClickedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "OnRewardedVideoClicked ");
        UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoClicked", placement);
    }

    @Override
    public void onLoadingAd(AbstractAdClientView adClientView, String message) {
        boolean isLoaded = adClientView.isAdLoaded();
        AdClientLog.d("AdClientSDK", "onLoadingAd : isLoaded = " + isLoaded);
        // Unity is told only once loading has completed, so a loaded message means show will now
        // display the video.
        if (isLoaded) {
            UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoLoaded", placement);
        }
    }

    @Override
    public void onClosedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "OnRewardedVideoClosed ");
        UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoClosed", placement);
    }

    @Override
    public void onRewarded() {
        AdClientLog.d("AdClientSDK", "OnRewarded ");
        UnityPlayer.UnitySendMessage("EpomManager", "OnRewardedVideoReceivedReward", placement);
    }
}
