/*
 * Stand-in for ExoPlayer 2.7's MediaCodecAudioRenderer (see MediaCodecRenderer): takes the volume
 * messages, plays nothing.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
    }
}
