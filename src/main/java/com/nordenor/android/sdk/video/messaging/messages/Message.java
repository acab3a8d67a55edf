/*
 * Base of the queued player commands: a subclass captures its arguments in the constructor and
 * applies them to the player in execute.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * One call on one player, queued by VideoController and run by MessageQueue on its handler's
 * thread. The player is the one current when the message was made.
 */
public abstract class Message {
    protected final BaseVideoPlayer player;

    /**
     * Package-private, so only classes in this package can make messages.
     */
    Message(BaseVideoPlayer player) {
        this.player = player;
    }

    public abstract void execute();
}
