/*
 * Stand-in for ExoPlayer 2.7's MediaCodecSelector (see ExoPlayerImpl). No codec is selected, as
 * nothing is decoded.
 */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
