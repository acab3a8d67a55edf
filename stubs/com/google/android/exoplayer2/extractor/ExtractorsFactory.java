/*
 * Stand-in for ExoPlayer 2.7's ExtractorsFactory (see ExoPlayerImpl). Nothing is decoded, so an
 * extractor here only reads how long the media is.
 */
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface ExtractorsFactory {

    /**
     * The media's duration in ms, read from its bytes; IOException when the format is not one
     * this factory reads.
     */
    long readDurationMs(byte[] media) throws IOException;
}
