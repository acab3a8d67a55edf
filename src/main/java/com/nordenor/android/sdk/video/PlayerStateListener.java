/*
 * Callback through which a player reports each new playback state.
 */
package com.nordenor.android.sdk.video;

public interface PlayerStateListener {

    void onPlayerStateChanged(PlayerState videoPlayerState);
}
