/*
 * WebView base that remembers whether destroy has run, so callers can check isDestroyed first. It
 * also exposes the shared user agent.
 */
package com.nordenor.android.sdk.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * Base of the SDK's ad views, which show HTML ads in a WebView.
 */
public abstract class AbstractAdClientView extends WebView {
    private boolean destroyed;

    public AbstractAdClientView(Context context) {
        super(context);
    }

    /**
     * The user agent ad requests and beacons are sent with, or null until a UserAgent is made.
     */
    public static String getUserAgent() {
        return UserAgent.value;
    }

    /**
     * True for views that take the whole screen, such as interstitials.
     */
    public abstract boolean isFullscreen();

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // Set before super.destroy, so isDestroyed already reads true while the WebView is being
        // torn down.
        destroyed = true;
        super.destroy();
    }
}
