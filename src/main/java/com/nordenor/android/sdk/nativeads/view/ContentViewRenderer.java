/*
 * Renderer that, rather than inflating a layout, wraps the binder's pre-built content view in a
 * new FrameLayout each time an ad view is created.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordenor.android.sdk.nativeads.AdClientNativeAdRenderer;

class ContentViewRenderer extends AdClientNativeAdRenderer {
    private ContentViewBinder contentViewBinder;

    ContentViewRenderer(ContentViewBinder binder) {
        super(binder);
        this.contentViewBinder = binder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        FrameLayout wrappingView = new FrameLayout(context);
        // A view can have only one parent, so the content view must not already be attached
        // elsewhere when this runs.
        wrappingView.addView(contentViewBinder.getContentView());
        return wrappingView;
    }

}
