/*
 * Stand-in for ExoPlayer 2.7's MediaSource (see ExoPlayerImpl): where the player's media comes
 * from.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Loads the media, blocking, and returns its duration in ms. */
    long prepareSource() throws IOException;
}
