/*
 * Connects Unity scripts to a banner ad view shown over the current activity. createBanner runs on
 * the UI thread: on first use it builds the view with the placement, banner type and refresh
 * interval, registers this object as its listener, places it in a full-screen RelativeLayout
 * positioned by an alignment code, and then loads an ad. hideBanner empties and hides that layout,
 * destroys the view and clears adView, so the next createBanner builds a new view. The listener
 * callbacks pass ad events back to Unity through UnitySendMessage, carrying the placement or an
 * error string.
 */
package com.nordenor.android.sdk.unity;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientView;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AdClientBannerUnityPlugin extends AdClientUnityPlugin implements ClientAdListener {

    // container used to align the banner view
    private RelativeLayout bannerLayout;

    public AdClientBannerUnityPlugin(String placement) {
        super(placement);
    }

    /**
     * Once adView exists, a later call only runs load() again, so a new bannerType, alignment or
     * refreshInterval has no effect until hideBanner has cleared adView.
     */
    public void createBanner(final String bannerType, final int alignment, final int refreshInterval) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                AdClientLog.d("AdClientSDK", "createBanner : abstractAdClientView = " + adView);
                if (adView == null) {
                    adView = new AdClientView(getActivity());

                    // setting parameters
                    HashMap<ParamsType, Object> configuration = new HashMap<ParamsType, Object>();
                    configuration.put(ParamsType.AD_PLACEMENT_KEY, placement);
                    configuration.put(ParamsType.ADTYPE, bannerType);
                    configuration.put(ParamsType.AD_SERVER_URL, "https://adserver.example/");
                    configuration.put(ParamsType.REFRESH_INTERVAL, refreshInterval);

                    adView = new AdClientView(getActivity());
                    adView.setConfiguration(configuration);
                    adView.setConfiguration(configuration);
                    adView.addClientAdListener(AdClientBannerUnityPlugin.this);

                    // Must run before addView because it creates bannerLayout on first use; on
                    // reuse it also detaches the layout, since Android rejects adding a view that
                    // still has a parent.
                    applyAlignment(alignment);
                    bannerLayout.addView(adView);
                    // The layout fills the content area so that its gravity can place the banner
                    // at any edge or in the centre.
                    getActivity().addContentView(bannerLayout, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // Undoes the GONE set by an earlier hideBanner when the layout is reused.
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                ((AdClientView) adView).load();
            }
        });
    }

    public void setBannerKeywords(final String keywords) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adView == null) {
                    return;
                }
            }
        });
    }

    /**
     * Hides banner
     */
    public void hideBanner() {
        AdClientLog.d("AdClientSDK", "hideBanner");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no banner was created or it has already been hidden.
                if (adView == null || bannerLayout == null) {
                    return;
                }

                // Removing the children leaves the layout empty so the next createBanner can add a
                // new view to it.
                bannerLayout.removeAllViews();
                bannerLayout.setVisibility(View.GONE);
                adView.destroy();
                // Clearing the reference is what makes the next createBanner take the build path
                // again instead of only reloading.
                adView = null;
            }
        });
    }

    /**
     * Sets the layout's gravity so that the banner is placed by the alignment code.
     */
    private void applyAlignment(int alignment) {
        if (bannerLayout == null) {
            bannerLayout = new RelativeLayout(getActivity());
        } else {
            // The cast assumes the layout's current parent is a FrameLayout.
            FrameLayout parentView = (FrameLayout) bannerLayout.getParent();
            if (parentView != null) {
                parentView.removeView(bannerLayout);
            }
        }
        bannerLayout.setGravity(toGravity(alignment));
    }

    /**
     * Maps the codes 0 to 6 to three rows (top, centre, bottom) and, within a row, to left, centre
     * or right. For example, 5 gives BOTTOM | CENTER_HORIZONTAL, a banner centred at the bottom;
     * any other value, such as 7 or -1, gives NO_GRAVITY.
     */
    private int toGravity(int alignment) {
        int gravity;
        switch (alignment) {
            case 0:
                gravity = (Gravity.TOP | Gravity.LEFT);
                break;
            case 1:
                gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;
            case 2:
                gravity = (Gravity.TOP | Gravity.RIGHT);
                break;
            case 3:
                gravity = Gravity.CENTER;
                break;
            case 4:
                gravity = (Gravity.BOTTOM | Gravity.LEFT);
                break;
            case 5:
                gravity = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;
            case 6:
                gravity = (Gravity.BOTTOM | Gravity.RIGHT);
                break;
            default:
                gravity = Gravity.NO_GRAVITY;
                break;
        }
        return gravity;
    }

    @Override
    public void onReceivedAd(AbstractAdClientView adClientView) {
        AdClientLog.d("AdClientSDK", "OnBannerShown");
        // Reports a received ad to Unity as "shown", using the placement as the message.
        UnityPlayer.UnitySendMessage("EpomManager", "OnBannerShown", placement);
    }

    @Override
    public void onFailedToReceiveAd(AbstractAdClientView adClientView) {
        // Joins the placement and the view's log messages into one string, for example "Placement
        // = main, message = ...", because UnitySendMessage carries a single string.
        String errorMsg = String.format("Placement = %s, message = %s", placement, adClientView.getLogMessages());
        AdClientLog.d("AdClientSDK", "OnBannerFailed: " + errorMsg);
        UnityPlayer.UnitySendMessage("EpomManager", "OnBannerFailed", errorMsg);
    }

    @Override
    public void onClickedAd(AbstractAdClientView adClientView) {
        UnityPlayer.UnitySendMessage("EpomManager", "OnBannerClicked", placement);
    }

    @Override
    public void onLoadingAd(AbstractAdClientView adClientView, String message) {
        AdClientLog.d("AdClientSDK", "onLoadingAd: " + adClientView.isAdLoaded());
        // Loading progress is reported to Unity only after the ad has finished loading.
        if (adClientView.isAdLoaded()) {
            UnityPlayer.UnitySendMessage("EpomManager", "OnBannerLoaded", placement);
        }
    }

    @Override
    public void onClosedAd(AbstractAdClientView adClientView) {
        // Close events are only logged and are not passed on to Unity.
        AdClientLog.d("AdClientSDK", "onClosedAd ");
    }
}
