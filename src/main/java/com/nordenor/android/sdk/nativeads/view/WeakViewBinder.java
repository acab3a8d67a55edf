/*
 * Gives the native ad binder a view through a weak reference, so the binder does not keep the view
 * alive.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.view.View;

import com.nordenor.android.sdk.nativeads.AdClientNativeAdBinder;

import java.lang.ref.WeakReference;

class WeakViewBinder extends AdClientNativeAdBinder {

    private WeakReference<View> viewRef;

    WeakViewBinder(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    View getView() {
        // Returns null once the view has been garbage collected.
        return viewRef.get();
    }

}
