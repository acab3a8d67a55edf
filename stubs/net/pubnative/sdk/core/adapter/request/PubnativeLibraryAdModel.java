/*
 * Stand-in for Pubnative's library ad model (Pubnative's SDK is not served, and an ad network is not
 * rebuilt): only what PubnativeHelper and the SDK's PubnativeWrapper call, written from them. load
 * reads the ad from the parameters the SDK's ad server hands with a mediated response and answers
 * on the main looper: the ad, or a failure with the parameters' error when they carry one.
 */
package net.pubnative.sdk.core.adapter.request;

import android.os.Handler;
import android.os.Looper;

import net.pubnative.sdk.core.request.PNAdModel;

import org.json.JSONObject;

public class PubnativeLibraryAdModel extends PNAdModel {
    public interface LoadListener {
        void onPNLoadFinish(PubnativeLibraryAdModel model);

        void onPNLoadFail(Exception exception);
    }

    private PubnativeLibraryAdModel(JSONObject ad) {
        super(ad);
    }

    public static void load(final JSONObject params, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (params.has("error")) {
                listener.onPNLoadFail(new Exception(params.optString("error")));
            } else {
                listener.onPNLoadFinish(new PubnativeLibraryAdModel(params));
            }
        });
    }

    public String getIconUrl() {
        return ad.optString("icon", null);
    }

    public String getBannerUrl() {
        return ad.optString("banner", null);
    }

    public String getContentInfoImageUrl() {
        return ad.optString("contentInfoIcon", null);
    }

    public String getContentInfoClickUrl() {
        return ad.optString("contentInfoUrl", null);
    }
}
