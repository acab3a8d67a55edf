/*
 * Queued command that calls pause on the player captured when it was made.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * Pauses playback.
 */
public class PauseMessage extends Message {

    public PauseMessage(BaseVideoPlayer player) {
        super(player);
    }

    @Override
    public void execute() {
        player.pause();
    }
}
