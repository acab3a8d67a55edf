/*
 * Queued command that calls play on its captured player. Whether that starts or resumes playback
 * is up to the player.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * Starts or resumes playback.
 */
public class PlayMessage extends Message {

    public PlayMessage(BaseVideoPlayer player) {
        super(player);
    }

    @Override
    public void execute() {
        player.play();
    }
}
