/*
 * Collects an ad placement's settings into one map keyed by ParamsType and turns them into a URL
 * query. Settings come from layout attributes at construction, then from maps passed to withParams
 * or its alias applyConfiguration, where later values overwrite earlier ones. getParams and
 * getConfiguration return the live map, so changes made through them also reach the query.
 * getParamsKey and buildQuery read that same map.
 */
package com.nordenor.android.sdk.managers;

import android.content.Context;
import android.util.AttributeSet;

import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one ad placement, from a layout's attributes or a map the app gives, and the
 * request query built from them. REFRESH_INTERVAL starts at the default the caller gives.
 */
public class AdConfigLoader {
    private final Context context;
    private final String api;
    private final HashMap<ParamsType, Object> params = new HashMap<>();

    public AdConfigLoader(Context context, String api, int defaultRefreshInterval) {
        this.context = context;
        this.api = api;
        params.put(ParamsType.REFRESH_INTERVAL, defaultRefreshInterval);
    }

    /**
     * Reads each setting from the attribute of its code name, in the app's namespace or res-auto.
     */
    public AdConfigLoader(AttributeSet attrs, Context context, String api, int defaultRefreshInterval) {
        this(context, api, defaultRefreshInterval);
        if (attrs == null) {
            return;
        }
        for (ParamsType type : ParamsType.values()) {
            // The app's own package namespace is checked first, so it wins over res-auto when both
            // are set.
            String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/" + context.getPackageName(), type.getCodeField());
            if (value == null) {
                value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", type.getCodeField());
            }
            if (value != null) {
                // Only REFRESH_INTERVAL is parsed to an Integer, so a non-numeric value throws
                // NumberFormatException out of the constructor; every other setting stays a
                // string.
                params.put(type, type == ParamsType.REFRESH_INTERVAL ? Integer.valueOf(value) : value);
            }
        }
    }

    public static boolean isAvailable(Context context) {
        return context != null;
    }

    public AdConfigLoader withParams(Map<ParamsType, Object> config) {
        if (config != null) {
            params.putAll(config);
        }
        return this;
    }

    public AdConfigLoader applyConfiguration(Map<ParamsType, Object> config) {
        return withParams(config);
    }

    public Map<ParamsType, Object> getConfiguration() {
        return params;
    }

    public Map<ParamsType, Object> getParams() {
        return params;
    }

    /**
     * The placement's requests share a report, kept under this key.
     */
    public String getParamsKey() {
        // Without a placement key the key ends in "null", e.g. api "x" gives "x:null", so all
        // keyless placements of that api share one report.
        return api + ":" + params.get(ParamsType.AD_PLACEMENT_KEY);
    }

    /**
     * Every setting but the server url as url=value pairs joined by '&', then the device's
     * connection when it is online.
     */
    public String buildQuery(Map<String, String> extraParams, String adType) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<ParamsType, Object> param : params.entrySet()) {
            // HashMap iteration order, so the order of pairs in the query is not fixed; null
            // values are skipped rather than sent as "null".
            if (param.getKey() != ParamsType.AD_SERVER_URL && param.getValue() != null) {
                append(query, param.getKey().getUrlField(), String.valueOf(param.getValue()));
            }
        }
        String connection = Util.getConnectionParamsIfOnline(context);
        if (connection != null) {
            // The connection part is appended as returned, without URL-encoding.
            query.append(query.length() > 0 ? "&" : "").append(connection);
        }
        return query.toString();
    }

    private static void append(StringBuilder query, String name, String value) {
        query.append(query.length() > 0 ? "&" : "").append(name).append('=').append(Util.urlEncode(value));
    }
}
