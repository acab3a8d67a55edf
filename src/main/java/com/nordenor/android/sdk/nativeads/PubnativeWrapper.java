/*
 * Bridges one Pubnative ad to AdClientNativeAd: load asks the Pubnative library for an ad with the
 * network parameters, copies its texts and image urls onto the ad, and reports the result through
 * a NativeAdSynchronizer tagged PUBNATIVE. Later impression and click callbacks go through the
 * same synchronizer. The destroyed flag, set by destroy, makes load callbacks that arrive
 * afterwards do nothing, and destroy stops the tracking prepareSupportView started. Every other
 * hook gives a fixed answer or does nothing.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.asset.ImageAsset;
import com.nordenor.android.sdk.type.AdNetworkType;

import net.pubnative.sdk.core.adapter.request.PubnativeHelper;
import net.pubnative.sdk.core.adapter.request.PubnativeLibraryAdModel;
import net.pubnative.sdk.core.request.PNAdModel;

import org.json.JSONObject;

/**
 * The Pubnative ad of a mediated response: loaded from the response's network parameters into the
 * pending ad's assets. Pubnative tracks the ad's view itself (its clicks and its impression); its
 * impression is reported first, and AdClientNativeAd then sends its own.
 */
class PubnativeWrapper extends AdNetworkSupport {
    private final Context context;
    private final AdClientNativeAd nativeAd;
    private final PubnativeHelper helper = new PubnativeHelper();
    /**
     * The trailing braces create an anonymous subclass of NativeAdSynchronizer.
     */
    private final NativeAdSynchronizer synchronizer = new NativeAdSynchronizer(AdNetworkType.PUBNATIVE) {};
    /**
     * Set only by Pubnative's impression callback and read through
     * isImpressionsSentBySupportNetwork.
     */
    private boolean impressionsSent;
    /**
     * Checked in both load callbacks, so an ad destroyed mid-load gets neither a load nor a
     * failure report.
     */
    private boolean destroyed;

    PubnativeWrapper(Context context, AdClientNativeAd nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
    }

    void load(JSONObject params) {
        PubnativeLibraryAdModel.load(params, new PubnativeLibraryAdModel.LoadListener() {
            @Override
            public void onPNLoadFinish(PubnativeLibraryAdModel model) {
                if (destroyed) {
                    return;
                }
                // The model goes to the helper before any getter below reads from it.
                helper.setAdModel(model);
                model.setListener(new PNAdModel.Listener() {
                    @Override
                    public void onPNAdImpression(PNAdModel model) {
                        impressionsSent = true;
                        synchronizer.onSuccess(context, nativeAd);
                    }

                    @Override
                    public void onPNAdClick(PNAdModel model) {
                        synchronizer.onClick(context, nativeAd);
                    }
                });
                nativeAd.putTextAsset(AssetType.TITLE_TEXT, helper.getTitle());
                nativeAd.putTextAsset(AssetType.DESCRIPTION_TEXT, helper.getDescription());
                nativeAd.putTextAsset(AssetType.CALL_TO_ACTION_TEXT, helper.getCallToAction());
                // String.valueOf always gives text, so the rating asset is never null; e.g. 4.5
                // becomes "4.5".
                nativeAd.putTextAsset(AssetType.RATING, String.valueOf(helper.getStarRating()));
                // Pubnative gives no image sizes here, so width and height are 0.
                nativeAd.putImageAsset(AssetType.ICON_IMAGE, new ImageAsset(helper.getIconUrl(), 0, 0));
                nativeAd.putImageAsset(AssetType.MAIN_IMAGE, new ImageAsset(helper.getBannerUrl(), 0, 0));
                nativeAd.putImageAsset(AssetType.PRIVACY_ICON_IMAGE, new ImageAsset(helper.getContentInfoImageUrl(), 0, 0));
                nativeAd.setPrivacyPolicyUrl(helper.getContentInfoClickUrl());
                // Reported last, once every asset is on the ad.
                synchronizer.onLoaded(context, nativeAd, true);
            }

            @Override
            public void onPNLoadFail(Exception exception) {
                if (!destroyed) {
                    // The exception's message may be null and is passed on as it is.
                    synchronizer.onFailed(context, nativeAd, exception.getMessage());
                }
            }
        });
    }

    /**
     * Pubnative tracks the whole ad view, and a tap on a bound view counts as a tap on it; the
     * privacy icon is its content-info icon, which opens its policy url.
     */
    @Override
    void prepareSupportView(final View view) {
        // The cast needs the rendered ad view to be a ViewGroup; any other view throws
        // ClassCastException.
        helper.startTracking((ViewGroup) view);
        nativeAd.getRenderer().setOnClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.performClick();
            }
        });
        View privacyIcon = nativeAd.getRenderer().getViewByType(view, AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW);
        // Without a bound privacy icon view, nothing opens the policy url.
        if (privacyIcon != null) {
            privacyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url is read at tap time, so it is whatever load last set.
                    nativeAd.handleClickUrl(v.getContext(), nativeAd.getPrivacyPolicyUrl());
                }
            });
        }
    }

    @Override
    boolean isHasSupportNetworkPrivacyIcon() {
        return true;
    }

    @Override
    boolean isHasOwnMediaViewLogic() {
        return false;
    }

    @Override
    boolean waitForShowedMinimalTimeFromSupportNetwork() {
        return false;
    }

    @Override
    boolean isImpressionsSentBySupportNetwork() {
        // False until Pubnative reports an impression, and never reset afterwards.
        return impressionsSent;
    }

    /**
     * Nothing to ask: Pubnative counts its impression from the tracking that prepareSupportView
     * started, and onSuccess then has AdClientNativeAd send its own.
     */
    @Override
    void sendImpressionsFromSupportNetwork(View view) {
    }

    @Override
    void onMediaStarted(boolean resumed, int progress) {
    }

    @Override
    void onMediaStopped(boolean resumed, int progress) {
    }

    @Override
    void pause() {
    }

    @Override
    void resume() {
    }

    @Override
    void destroy() {
        // Set before tracking stops, so load callbacks arriving later see it and return.
        destroyed = true;
        helper.stopTracking();
    }
}
