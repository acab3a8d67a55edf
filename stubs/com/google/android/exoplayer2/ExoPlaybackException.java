/*
 * Stand-in for ExoPlayer 2.7's ExoPlaybackException (see ExoPlayerImpl): the error a player reports
 * when its media cannot be loaded.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * No error type is set in this stub, while ExoPlayer marks this exception as TYPE_SOURCE.
     */
    static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
