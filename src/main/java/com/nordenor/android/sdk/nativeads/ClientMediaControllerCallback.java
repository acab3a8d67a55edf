/*
 * Callbacks a client implements to hear of fullscreen changes and video playback events.
 */
package com.nordenor.android.sdk.nativeads;

public interface ClientMediaControllerCallback {
    void onEnterFullscreen();
    void onExitFullscreen();
    void onVideoStart();
    void onVideoPlay();
    void onVideoPause();
    void onVideoCompleted();
}
