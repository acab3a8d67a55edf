/*
 * A one-shot worker thread: run fetches the raw answer off the UI thread, and every outcome,
 * answer or error, is posted back to the UI thread, where read parses it. read sets a fresh
 * NativeAdResponse as the ad's pending data before any asset is put on the ad. The cancelled flag
 * is checked only when a posted task runs. Errors carry numeric codes: 2 for a failed request, 3
 * for an unreadable or non-native answer, 4 for an unsupported network.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nordenor.android.sdk.managers.httpfacade.HttpFacadeURLConnection;
import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.asset.ImageAsset;
import com.nordenor.android.sdk.nativeads.asset.VideoAsset;
import com.nordenor.android.sdk.type.AdNetworkType;
import com.nordenor.android.sdk.util.AdClientLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches one native ad on its own thread: from the ad server at the request url, or one of
 * NativeTestAds in test mode. The answer is read on the UI thread into a new pending
 * NativeAdResponse, then handed to the ad as loaded or failed. A cancelled loader hands over
 * nothing.
 */
class AdLoader extends Thread {
    private final Context context;
    private final AdClientNativeAd nativeAd;
    private final String url;
    /**
     * Volatile because cancel writes it while posted tasks read it, possibly on another thread.
     */
    private volatile boolean cancelled;

    AdLoader(Context context, AdClientNativeAd nativeAd, String url) {
        this.context = context;
        this.nativeAd = nativeAd;
        this.url = url;
    }

    void cancel() {
        cancelled = true;
        // Interrupting may end a blocking request early; the flag still guards tasks already
        // posted, so a late answer is dropped.
        interrupt();
    }

    @Override
    public void run() {
        String answer;
        try {
            if (NativeTestAds.isTestMode()) {
                answer = NativeTestAds.getRandomTestAd();
            } else {
                AdClientLog.d("AdClientSDK", "Native ad request: " + url);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                answer = HttpFacadeURLConnection.execute(context, url, dm.widthPixels, dm.heightPixels);
            }
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    nativeAd.handleLoadError(context, 2, "Native ad request failed", e, true);
                }
            });
            // Returning keeps the success post below from also running.
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                read(answer);
            }
        });
    }

    private void post(final Runnable task) {
        nativeAd.postRunnableInUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so cancelling after the
                // answer arrives still drops it.
                if (!cancelled) {
                    task.run();
                }
            }
        });
    }

    /**
     * An answer that is no JSON object, or whose type is not native, fails the load with the
     * answer's message. An ad from Pubnative is loaded by its wrapper, which reports the load or
     * failure itself. An ad from a network this SDK does not support fails without giving up,
     * so its banner id is reported and the next ad is requested.
     */
    private void read(String json) {
        NativeAdResponse response = new NativeAdResponse();
        response.setJsonResponse(json);
        response.setTextAssets(new HashMap<AssetType, String>());
        response.setImageAssets(new ArrayList<ImageAsset>());
        response.setVideoAssets(new ArrayList<VideoAsset>());
        // Set before parsing, so even an unreadable answer leaves its raw JSON on the ad's pending
        // response.
        nativeAd.setPendingAdData(response);
        try {
            // E.g. {"type":"error","message":"x"} fails with code 3 and message x; without a
            // message the text is "No ad".
            JSONObject ad = new JSONObject(json);
            response.setResponseType(ad.optString("type"));
            response.setVersion(ad.optString("version"));
            if (!"native".equals(response.getResponseType())) {
                response.setErrorMessage(ad.optString("message", "No ad"));
                nativeAd.handleLoadError(context, 3, response.getErrorMessage(), null, true);
                return;
            }
            // A missing bannerId or placementId reads as 0, while a missing refreshInterval reads
            // as -1.
            response.setBannerId(ad.optInt("bannerId"));
            response.setPlacementId(ad.optInt("placementId"));
            response.setRefreshInterval(ad.optInt("refreshInterval", -1));
            response.getImpressionsTrackingBean().setBannerId((long) response.getBannerId());
            response.getImpressionsTrackingBean().setPlacementId((long) response.getPlacementId());
            readBeacons(response, ad.optJSONArray("beacons"));

            // An absent text field is put as null.
            nativeAd.putTextAsset(AssetType.TITLE_TEXT, ad.optString("title", null));
            nativeAd.putTextAsset(AssetType.DESCRIPTION_TEXT, ad.optString("description", null));
            nativeAd.putTextAsset(AssetType.CALL_TO_ACTION_TEXT, ad.optString("ctaText", null));
            nativeAd.putTextAsset(AssetType.SPONSORED_TEXT, ad.optString("advertiser", null));
            nativeAd.putTextAsset(AssetType.RATING, ad.optString("rating", null));
            readImages(AssetType.ICON_IMAGE, ad.optJSONArray("icons"));
            readImages(AssetType.MAIN_IMAGE, ad.optJSONArray("images"));
            JSONArray videos = ad.optJSONArray("videos");
            // A video entry without url throws JSONException, which the catch below turns into
            // code 3 for the whole ad.
            for (int i = 0; videos != null && i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i);
                nativeAd.addVideoAsset(new VideoAsset(v.getString("url"), v.optInt("width"), v.optInt("height")));
            }
            nativeAd.setClickUrl(ad.optString("clickUrl", null));

            String network = ad.optString("network", null);
            // With a network named, the result never comes from handleAdLoaded below: Pubnative's
            // wrapper reports it later, and any other name fails.
            if (network != null) {
                response.setSupportAdNetworkName(network);
                response.setSupportAdNetworkParams(ad.optJSONObject("networkParams"));
                // Compared with the enum constant's exact name, so the answer must send
                // "PUBNATIVE" in that case.
                if (AdNetworkType.PUBNATIVE.name().equals(network)) {
                    nativeAd.setSupportNetworkInfo(AdNetworkType.PUBNATIVE);
                    PubnativeWrapper wrapper = new PubnativeWrapper(context, nativeAd);
                    response.setNativeAdWrapper(wrapper);
                    wrapper.load(response.getSupportAdNetworkParams());
                    return;
                }
                nativeAd.handleLoadError(context, 4, "Unsupported ad network: " + network, null, false);
                return;
            }
        } catch (Exception e) {
            nativeAd.handleLoadError(context, 3, "Cannot read native ad response", e, true);
            return;
        }
        // Reached only for a direct ad, with no network named.
        nativeAd.handleAdLoaded(context, null, true);
    }

    private void readBeacons(NativeAdResponse response, JSONArray beacons) throws Exception {
        List<String> impressions = new ArrayList<>();
        List<String> clicks = new ArrayList<>();
        // Beacons of other types are ignored; one of a known type without url throws and fails the
        // whole load.
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            if ("impression".equals(beacon.optString("type"))) {
                impressions.add(beacon.getString("url"));
            } else if ("click".equals(beacon.optString("type"))) {
                clicks.add(beacon.getString("url"));
            }
        }
        // Empty arrays, never null, when the answer has no beacons.
        response.getImpressionsTrackingBean().setImpressionBeacons(impressions.toArray(new String[0]));
        response.getImpressionsTrackingBean().setClickBeacons(clicks.toArray(new String[0]));
    }

    private void readImages(AssetType type, JSONArray images) throws Exception {
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            // Width and height default to 0; a missing url throws and fails the whole load with
            // code 3.
            nativeAd.putImageAsset(type, new ImageAsset(image.getString("url"), image.optInt("width"), image.optInt("height")));
        }
    }
}
