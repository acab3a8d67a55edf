/*
 * Wraps one main-looper Handler per ad: postRefresh schedules a call to the ad's tryToRefresh
 * after the delay, and release drops every pending callback at once.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs an ad's delayed work on the main looper: a refresh retried after a failed refresh. Released
 * with the ad, after which nothing posted runs.
 */
class ClickHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdClientNativeAd nativeAd;

    ClickHandler(Context context, AdClientNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    void postRefresh(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nativeAd.tryToRefresh();
            }
        }, delayMs);
    }

    void release() {
        // A null token removes all callbacks and messages, whatever was posted.
        handler.removeCallbacksAndMessages(null);
    }
}
