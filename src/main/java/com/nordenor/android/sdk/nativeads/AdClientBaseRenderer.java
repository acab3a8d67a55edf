package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * abstract adclient renderer
 *
 */
public abstract class AdClientBaseRenderer<T> {

    /**
     * creates adclient view.
     *
     * @param context android context
     * @param viewsParent parent view
     * @return view
     */
    public abstract View createAdView(final Context context, final ViewGroup viewsParent);

    /**
     * renders the view
     *
     * @param view view
     * @param data data object
     */
    public abstract void renderAdView(final View view, final T data);

    /**
     * returns registered view
     *
     * @param nativeAd adclient native ad
     */
    public abstract View getRegisteredView(final AdClientNativeAd nativeAd);

    /**
     * unregister view
     *
     * @param nativeAd adclient native ad
     */
    public abstract void unregisterView(final AdClientNativeAd nativeAd);

    /**
     * get view by type
     *
     * @param creativeView creative view
     * @param viewType view type
     */
    public abstract View getViewByType(final View creativeView, final AdClientNativeAdBinder.ViewType viewType);

    /**
     * set on click listener
     *
     * @param creativeView creative view
     * @param onClickListener click listener
     */
    public abstract void setOnClickListener(final View creativeView, final View.OnClickListener onClickListener);

    /**
     * perform click
     *
     * @param creativeView creative view
     */
    public abstract void performClick(final View creativeView);

    /**
     * get clickable views
     *
     * @param creativeView creative view
     */
    public abstract List<View> getClickableViews(final View creativeView);

    /**
     * is view bound
     *
     * @param viewType type of the view
     */
    public abstract boolean isViewBound(final AdClientNativeAdBinder.ViewType viewType);

}
