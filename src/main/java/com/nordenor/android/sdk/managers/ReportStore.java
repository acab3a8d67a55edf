/*
 * Accumulates banner ids per placement key and renders them as one query fragment; every method
 * locks the store, so additions from several threads do not interleave.
 */
package com.nordenor.android.sdk.managers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Banner ids of ads that could not be shown, kept per placement until the next request reports
 * them to the ad server as "&rpt=id,id".
 */
public class ReportStore {
    private final Map<String, List<Long>> reports = new HashMap<>();

    public synchronized void putReport(String key, Long bannerId) {
        if (!reports.containsKey(key)) {
            reports.put(key, new ArrayList<Long>());
        }
        reports.get(key).add(bannerId);
    }

    /**
     * @return "" when nothing is stored for the key.
     */
    public synchronized String getReport(String key) {
        List<Long> ids = reports.get(key);
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        // Ids keep the order they were added in, and duplicates stay, e.g. 5, 7, 5 gives
        // "&rpt=5,7,5"; reading does not remove them, only clear does.
        return "&rpt=" + TextUtils.join(",", ids);
    }

    public synchronized void clear() {
        reports.clear();
    }
}
