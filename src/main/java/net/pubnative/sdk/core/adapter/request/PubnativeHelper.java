/*
 * Wraps one PNAdModel, given through setAdModel, and forwards text, rating and tracking calls to
 * it. The four URL getters first cast it to PubnativeLibraryAdModel. Call setAdModel before any
 * getter, since only the tracking methods check for null.
 */
package net.pubnative.sdk.core.adapter.request;

import android.view.ViewGroup;

import net.pubnative.sdk.core.request.PNAdModel;

public class PubnativeHelper {

    /**
     * Package-private, so other classes in this package can also read or replace the model
     * directly.
     */
    PNAdModel adModel;

    public void setAdModel(PNAdModel adModel) {
        this.adModel = adModel;
    }

    public PNAdModel getAdModel() {
        return this.adModel;
    }

    public PubnativeHelper() {

    }

    public String getTitle() {
        return adModel.getTitle();
    }

    public String getDescription() {
        return adModel.getDescription();
    }

    public String getCallToAction() {
        return adModel.getCallToAction();
    }

    public String getContentInfoClickUrl() {
        // A model of any type other than PubnativeLibraryAdModel makes this cast throw
        // ClassCastException, as in the three getters below.
        return ((PubnativeLibraryAdModel)adModel).getContentInfoClickUrl();
    }

    public String getContentInfoImageUrl() {
        return ((PubnativeLibraryAdModel)adModel).getContentInfoImageUrl();
    }

    public String getBannerUrl() {
        return ((PubnativeLibraryAdModel)adModel).getBannerUrl();
    }

    public String getIconUrl() {
        return ((PubnativeLibraryAdModel)adModel).getIconUrl();
    }

    public float getStarRating() {
        return adModel.getStarRating();
    }

    public void stopTracking() {
        // Makes stopping a no-op before a model is set, unlike the getters.
        if (adModel != null) {
            adModel.stopTracking();
        }
    }

    public void startTracking(ViewGroup adClientNativeAdView) {
        if (adModel != null) {
            adModel.startTracking(adClientNativeAdView);
        }
    }
}
