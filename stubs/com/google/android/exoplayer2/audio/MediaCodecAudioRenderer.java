/*
 * Stand-in for ExoPlayer 2.7's MediaCodecAudioRenderer (see MediaCodecRenderer): takes the volume
 * messages, plays nothing.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {
    /** The volume it would play at: full until a volume message sets another. */
    public float volume = 1f;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == C.MSG_SET_VOLUME) {
            // The volume is only stored, while ExoPlayer's renderer passes it to its audio sink.
            volume = (Float) message;
        }
    }
}
