/*
 * Holds one native ad response: its metadata (type, version, error, banner and placement ids,
 * refresh interval), optional third-party network name, type, parameters and wrapper, the assets
 * and URLs taken from it, the raw JSON, and an impression tracking bean. Apart from plain
 * accessors, releaseAssets clears the image assets and destroys the network wrapper.
 */
package com.nordenor.android.sdk.nativeads;

import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.asset.ImageAsset;
import com.nordenor.android.sdk.nativeads.asset.VideoAsset;
import com.nordenor.android.sdk.synchronization.ImpressionsTrackingBean;
import com.nordenor.android.sdk.type.AdNetworkType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class NativeAdResponse {
    // response data
    private String responseType;
    private String version;
    private String errorMessage;

    private int bannerId;
    private int placementId;
    /**
     * Starts at -1 and keeps that value unless setRefreshInterval is called.
     */
    private int refreshInterval = -1;
    private String supportAdNetworkName;
    private AdNetworkType supportAdNetwork;

    /**
     * Destroyed and set to null by releaseAssets, so getNativeAdWrapper returns null afterwards
     * and a second release does not destroy it again.
     */
    private AdNetworkSupport nativeAdWrapper;
    private AdLoadListener loadListener;

    private JSONObject supportAdNetworkParams;

    // Intermediate response data
    private String clickUrl;
    private ImageAsset iconAsset;
    private ImageAsset privacyIconAsset;
    private String privacyPolicyUrl;
    private List<ImageAsset> imageAssets;
    private List<VideoAsset> videoAssets;
    private Map<AssetType, String> textAssets;

    private String jsonResponse;

    /**
     * Starts as a new instance, so the getter returns a non-null bean unless a setter call
     * replaces it with null.
     */
    private ImpressionsTrackingBean impressionsTrackingBean = new ImpressionsTrackingBean();

    /**
     * Clears the icon, privacy icon and each image asset, but leaves the video and text assets and
     * the lists themselves in place. A null or empty image list is skipped.
     */
    public void releaseAssets() {
        if (iconAsset != null) {
            iconAsset.clear();
        }
        if (privacyIconAsset != null) {
            privacyIconAsset.clear();
        }
        if (imageAssets != null && imageAssets.size() > 0) {
            for (ImageAsset ia : imageAssets) {
                ia.clear();
            }
        }
        if (nativeAdWrapper != null) {
            nativeAdWrapper.destroy();
            nativeAdWrapper = null;
        }
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getBannerId() {
        return bannerId;
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public int getPlacementId() {
        return placementId;
    }

    public void setPlacementId(int placementId) {
        this.placementId = placementId;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getSupportAdNetworkName() {
        return supportAdNetworkName;
    }

    public void setSupportAdNetworkName(String supportAdNetworkName) {
        this.supportAdNetworkName = supportAdNetworkName;
    }

    public AdNetworkType getSupportAdNetwork() {
        return supportAdNetwork;
    }

    public void setSupportAdNetwork(AdNetworkType supportAdNetwork) {
        this.supportAdNetwork = supportAdNetwork;
    }

    public AdNetworkSupport getNativeAdWrapper() {
        return nativeAdWrapper;
    }

    public void setNativeAdWrapper(AdNetworkSupport nativeAdWrapper) {
        this.nativeAdWrapper = nativeAdWrapper;
    }

    public void setLoadListener(AdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public JSONObject getSupportAdNetworkParams() {
        return supportAdNetworkParams;
    }

    public void setSupportAdNetworkParams(JSONObject supportAdNetworkParams) {
        this.supportAdNetworkParams = supportAdNetworkParams;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public ImageAsset getIconAsset() {
        return iconAsset;
    }

    public void setIconAsset(ImageAsset iconAsset) {
        this.iconAsset = iconAsset;
    }

    public ImageAsset getPrivacyIconAsset() {
        return privacyIconAsset;
    }

    public void setPrivacyIconAsset(ImageAsset privacyIconAsset) {
        this.privacyIconAsset = privacyIconAsset;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this response and what
     * releaseAssets clears.
     */
    public List<ImageAsset> getImageAssets() {
        return imageAssets;
    }

    public void setImageAssets(List<ImageAsset> imageAssets) {
        this.imageAssets = imageAssets;
    }

    public List<VideoAsset> getVideoAssets() {
        return videoAssets;
    }

    public void setVideoAssets(List<VideoAsset> videoAssets) {
        this.videoAssets = videoAssets;
    }

    public Map<AssetType, String> getTextAssets() {
        return textAssets;
    }

    public void setTextAssets(Map<AssetType, String> textAssets) {
        this.textAssets = textAssets;
    }

    public ImpressionsTrackingBean getImpressionsTrackingBean() {
        return impressionsTrackingBean;
    }

    public void setImpressionsTrackingBean(ImpressionsTrackingBean impressionsTrackingBean) {
        this.impressionsTrackingBean = impressionsTrackingBean;
    }
}
