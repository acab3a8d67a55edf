package com.nordenor.android.sdk.nativeads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordenor.android.sdk.nativeads.AdClientNativeAdRenderer;

class ContentViewRenderer extends AdClientNativeAdRenderer {
    private ContentViewBinder binder2;

    ContentViewRenderer(ContentViewBinder binder) {
        super(binder);
        this.binder2 = binder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        FrameLayout wrappingView = new FrameLayout(context);
        wrappingView.addView(binder2.getContentView());
        return wrappingView;
    }

}
