/*
 * RefreshHandler adds elapsed ms while the ad is neither paused nor refreshing. It calls refresh
 * once getElapsed reaches getRefreshDelay and shouldRefresh agrees.
 */
package com.nordenor.android.sdk.nativeads;

/**
 * An ad that RefreshHandler refreshes once its view has been visible for the refresh delay.
 */
interface RefreshTrackable {
    boolean shouldRefresh();
    int getRefreshDelay();
    int getVisibilityPercent();
    void addElapsed(int value);
    int getElapsed();
    void refresh();
    boolean isRefreshing();
    boolean isPaused();
    boolean isDestroyed();
}
