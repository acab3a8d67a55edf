/*
 * Stand-in for ExoPlayer 2.7's Renderer (see ExoPlayerImpl): a component that takes the player's
 * messages.
 */
package com.google.android.exoplayer2;

public interface Renderer extends ExoPlayer.ExoPlayerComponent {
}
