/*
 * Stand-in for ExoPlayer 2.7's ExoPlayer (see ExoPlayerImpl): prepare with a media source, and
 * messages to the player's components, the renderers.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message);
    }

    final class ExoPlayerMessage {
        final ExoPlayerComponent target;
        final int messageType;
        final Object message;

        public ExoPlayerMessage(ExoPlayerComponent target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    void prepare(MediaSource mediaSource);

    void sendMessages(ExoPlayerMessage... messages);
}
