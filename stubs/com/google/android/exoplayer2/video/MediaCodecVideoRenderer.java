/*
 * Stand-in for ExoPlayer 2.7's MediaCodecVideoRenderer (see MediaCodecRenderer): takes the surface
 * messages, draws nothing. The event listener ExoPlayerWrapper passes is null.
 */
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/**
 * The inherited empty handleMessage drops surface messages, while ExoPlayer's renderer would draw
 * to that surface.
 */
public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
            long allowedJoiningTimeMs, Handler eventHandler, Object eventListener,
            int maxDroppedFramesToNotify) {
    }
}
