package com.nordenor.android.sdk.nativeads;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * AdClientNativeAdBinder describes a custom layout for rendering AdClientNativeAd instances.
 * Create it with the id of the layout and then call AdClientNativeAdBinder#bindView to
 * map individual AdClientNativeAd elements to views.
 * </p>
 */
public class AdClientNativeAdBinder {

    public enum ViewType {
        TITLE_TEXT_VIEW,
        SUBTITLE_TEXT_VIEW,
        DESCRIPTION_TEXT_VIEW,
        CALL_TO_ACTION_VIEW,
        AGE_TEXT_VIEW,
        WARNING_TEXT_VIEW,
        SPONSORED_TEXT_VIEW,
        ICON_IMAGE_VIEW,
        MAIN_IMAGE_VIEW,
        PRIVACY_ICON_IMAGE_VIEW,
        RATING_VIEW,
        MEDIA_VIEW
    }

    private Map<ViewType, Integer> viewIds;
    private List<Integer> clickableItems;
    private int layoutId;

    /**
     * Leaves layoutId at 0. The public constructor sets it afterwards.
     */
    protected AdClientNativeAdBinder() {
        viewIds = new HashMap<ViewType, Integer>();
        clickableItems = new ArrayList<Integer>();
    }

    public AdClientNativeAdBinder(int layoutId) {
        this();
        this.layoutId = layoutId;
    }

    /**
     * Register a view to receive a resource.
     *
     * @param viewType The viewType of a resource to be mapped to a view.
     * @param viewId   The viewId of a view in your layout to receive the given resource.
     */
    public void bindView(ViewType viewType, int viewId) {
        // Binding the same type again replaces the earlier view id.
        viewIds.put(viewType, viewId);
    }

    public void setClickableItems(@NonNull List<Integer> clickableItems) {
        // Takes a fresh copy, so later changes to the caller's list do not reach the binder. A
        // null argument leaves the list empty.
        this.clickableItems = new ArrayList<Integer>();
        if (clickableItems != null) {
            this.clickableItems.addAll(clickableItems);
        }
    }

    List<Integer> getClickableItems() {
        return clickableItems;
    }

    int getLayoutId() {
        return layoutId;
    }

    /**
     * Returns 0 when no view was bound for the type. Android never uses 0 as a resource id, so
     * callers can treat 0 as "not bound".
     */
    int getViewId(ViewType viewType) {
        Integer resId = viewIds.get(viewType);
        return (resId != null) ? resId : 0;
    }
}
