/*
 * Stand-in for ExoPlayer 2.7's MediaCodecRenderer (see ExoPlayerImpl). A renderer is not rebuilt:
 * it takes the surface and volume messages and neither draws nor plays anything.
 */
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.Renderer;

public abstract class MediaCodecRenderer implements Renderer {

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
