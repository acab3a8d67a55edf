/*
 * Looks up views by the ids a binder holds, starting from a root view passed to each call; the
 * view given to create is not kept, so every lookup searches the tree again. getClickableViews
 * reads the binder passed to it, not the one held.
 */
package com.nordenor.android.sdk.nativeads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views a binder names inside a rendered ad view.
 */
class NativeAdViewHolder {
    private final AdClientNativeAdBinder binder;

    private NativeAdViewHolder(AdClientNativeAdBinder binder) {
        this.binder = binder;
    }

    static NativeAdViewHolder create(View view, AdClientNativeAdBinder binder) {
        return new NativeAdViewHolder(binder);
    }

    View findView(View view, AdClientNativeAdBinder.ViewType type) {
        int id = binder.getViewId(type);
        // An id of 0 or below means the binder has no view for that type, and gives null without
        // searching.
        return id > 0 ? view.findViewById(id) : null;
    }

    /**
     * Every bound view present, save those with the excluded ids.
     */
    List<View> findViews(View view, List<Integer> excludingIds) {
        List<View> views = new ArrayList<>();
        for (AdClientNativeAdBinder.ViewType type : AdClientNativeAdBinder.ViewType.values()) {
            View v = findView(view, type);
            // The found view's own id is compared, and a view bound to two types is added twice.
            if (v != null && !excludingIds.contains(v.getId())) {
                views.add(v);
            }
        }
        return views;
    }

    /**
     * The binder's clickable items when it names any, otherwise every bound view; the excluded ids
     * left out.
     */
    List<View> getClickableViews(View view, AdClientNativeAdBinder binder, List<Integer> excludingIds) {
        if (binder.getClickableItems().isEmpty()) {
            return findViews(view, excludingIds);
        }
        List<View> views = new ArrayList<>();
        for (Integer id : binder.getClickableItems()) {
            View v = view.findViewById(id);
            // Here the listed id itself is compared with the exclusions.
            if (v != null && !excludingIds.contains(id)) {
                views.add(v);
            }
        }
        return views;
    }

    String getDefaultSponsoredText() {
        return "Sponsored";
    }
}
