/*
 * Binder that holds a ready-made content view through a weak reference, so getContentView returns
 * null once that view is collected.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.view.View;

import com.nordenor.android.sdk.nativeads.AdClientNativeAdBinder;

import java.lang.ref.WeakReference;

class ContentViewBinder extends AdClientNativeAdBinder {
    private WeakReference<View> viewRef;

    ContentViewBinder(View contentView) {
        this.viewRef = new WeakReference<View>(contentView);
    }

    View getContentView() {
        return viewRef.get();
    }
}
