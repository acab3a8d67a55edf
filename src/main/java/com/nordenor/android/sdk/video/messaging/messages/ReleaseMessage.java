/*
 * Queued command that calls release on the player captured when it was made.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * Releases the player.
 */
public class ReleaseMessage extends Message {

    public ReleaseMessage(BaseVideoPlayer player) {
        super(player);
    }

    @Override
    public void execute() {
        player.release();
    }
}
