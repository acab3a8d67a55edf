/*
 * Serializable holder for one ad's tracking data, carried as the "syncData" Intent extra from
 * SynchronizationStarter to the synchronizing service. Setters fill in the ad, campaign, placement
 * and server details plus four arrays of beacon URLs, and the service reads only those arrays
 * through their getters.
 */
package com.nordenor.android.sdk.synchronization;

import com.nordenor.android.sdk.type.AdNetworkType;

import java.io.Serializable;

/**
 * Serializable is needed because the bean travels inside an Intent; with no explicit
 * serialVersionUID, the runtime derives one from the class structure.
 */
public class ImpressionsTrackingBean implements Serializable {
    private boolean valid;

    private String hash;
    private String signature;
    private Long bannerId;
    private AdNetworkType adNetwork;
    private Long campaignId;
    private Long placementId;
    private String country;
    private String server;
    /**
     * Each beacon array holds complete URLs that the service requests in index order; null means
     * no beacons of that kind.
     */
    private String[] impressionBeacons;
    private String[] noImpressionBeacons;
    private String[] clickBeacons;
    private String[] adOpportunityBeacons;


    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setBannerId(Long bannerId) {
        this.bannerId = bannerId;
    }

    public void setAdNetwork(AdNetworkType adNetwork) {
        this.adNetwork = adNetwork;
    }

    public void setPlacementId(Long placementId) {
        this.placementId = placementId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this bean's contents.
     */
    public String[] getImpressionBeacons() {
        return impressionBeacons;
    }

    /**
     * Keeps the caller's array reference without copying, so later edits to it before the bean is
     * serialized are carried along.
     */
    public void setImpressionBeacons(String[] impressionBeacons) {
        this.impressionBeacons = impressionBeacons;
    }

    public String[] getNoImpressionBeacons() {
        return noImpressionBeacons;
    }

    public void setNoImpressionBeacons(String[] noImpressionBeacons) {
        this.noImpressionBeacons = noImpressionBeacons;
    }

    public String[] getClickBeacons() {
        return clickBeacons;
    }

    public void setClickBeacons(String[] clickBeacons) {
        this.clickBeacons = clickBeacons;
    }

    public String[] getAdOpportunityBeacons() {
        return adOpportunityBeacons;
    }

    public void setAdOpportunityBeacons(String[] adOpportunityBeacons) {
        this.adOpportunityBeacons = adOpportunityBeacons;
    }
}
