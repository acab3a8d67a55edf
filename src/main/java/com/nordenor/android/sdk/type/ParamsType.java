/*
 * Settings keys for an ad placement. Callers, the tests among them, put the constants into the map
 * given to setConfiguration. getUrlField gives the name sent in a request; for example,
 * AD_PLACEMENT_KEY goes out as placement_key, as the native ad test checks.
 */
package com.nordenor.android.sdk.type;

/**
 * Settings of an ad placement. Each has the name it goes by in a request (URL parameter or intent
 * extra) and the name of its attribute in a layout XML.
 */
public enum ParamsType {
    AD_SERVER_URL("ad_server_url", "adServerUrl"),
    AD_PLACEMENT_KEY("placement_key", "adPlacementKey"),
    ADTYPE("ad_type", "adType"),
    REFRESH_INTERVAL("refresh_interval", "refreshInterval"),
    VIEW_BACKGROUND("view_background", "viewBackground"),
    SMART_BANNER_AD_SIZE("ad_size", "adSize"),
    CP_VERSION("cp_version", "cpVersion");

    private final String urlField;
    private final String codeField;

    ParamsType(String urlField, String codeField) {
        this.urlField = urlField;
        this.codeField = codeField;
    }

    public String getUrlField() {
        return urlField;
    }

    public String getCodeField() {
        return codeField;
    }
}
