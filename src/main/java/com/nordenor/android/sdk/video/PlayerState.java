/*
 * States the video player wrappers report to their listener during playback.
 */
package com.nordenor.android.sdk.video;

public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    BUFFERING,
    STARTING,
    STARTED,
    PAUSING,
    PAUSED,
    ENDED,
    ERROR
}
