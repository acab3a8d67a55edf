/*
 * Stand-in for ExoPlayer 2.7's DefaultTrackSelector (see ExoPlayerImpl). The stand-in has no
 * tracks to select.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
