/*
 * Queued command that holds a target position and passes it to the player's seekTo when run.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * Seeks to a position in ms.
 */
public class SeekMessage extends Message {
    /**
     * A long, like the positions VideoController reports.
     */
    private final long position;

    public SeekMessage(BaseVideoPlayer player, long position) {
        super(player);
        this.position = position;
    }

    @Override
    public void execute() {
        player.seekTo(position);
    }
}
