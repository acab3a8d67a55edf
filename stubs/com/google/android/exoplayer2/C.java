/*
 * Stand-in for ExoPlayer 2.7's C (ExoPlayer 2.7 is not served; see ExoPlayerImpl): the constants
 * ExoPlayerWrapper and the stand-in use.
 */
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration not known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int MSG_SET_SURFACE = 1;
    public static final int MSG_SET_VOLUME = 2;

    private C() {
    }
}
