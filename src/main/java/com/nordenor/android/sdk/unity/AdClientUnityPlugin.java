/*
 * Holds the placement and the current ad view shared by the banner, interstitial and rewarded
 * plugins. runOnMainThread posts work to the activity's UI thread and catches any exception,
 * printing its stack trace so that it does not propagate. destroy, pause and resume pass lifecycle
 * events to adView on that thread whenever a view exists.
 */
package com.nordenor.android.sdk.unity;

import android.app.Activity;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.unity3d.player.UnityPlayer;

public class AdClientUnityPlugin {

    protected static String logTag = "AdClientSDK";
    protected final String placement;
    /**
     * Null until a subclass creates a view inside one of its UI-thread runnables.
     */
    protected AbstractAdClientView adView;

    public AdClientUnityPlugin(String placement) {
        this.placement = placement;
    }

    public String getSDKVersion() {
        return "3.8";
    }

    protected Activity getActivity() {
        // Unity's current activity; runOnMainThread uses it without a null check.
        return UnityPlayer.currentActivity;
    }

    protected void runOnMainThread(final Runnable runner) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown by the posted work is printed here and goes no further, so
                // the caller is not informed of the failure.
                try {
                    runner.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void destroy() {
        AdClientLog.d("AdClientSDK", "AdClientUnityPlugin: destroy");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view is destroyed, but adView still holds the reference afterwards.
                if (adView != null) {
                    adView.destroy();
                }
            }
        });
    }

    public void pause() {
        AdClientLog.d("AdClientSDK", "AdClientUnityPlugin: pause");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.pause();
                }
            }
        });
    }

    public void resume() {
        AdClientLog.d("AdClientSDK", "AdClientUnityPlugin: resume");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.resume();
                }
            }
        });
    }
}
