/*
 * Queued command that holds a source URL and a user agent until execute hands both to the player's
 * prepare.
 */
package com.nordenor.android.sdk.video.messaging.messages;

import com.nordenor.android.sdk.video.BaseVideoPlayer;

/**
 * Prepares the player for a source URL, sent with the user agent.
 */
public class PrepareMessage extends Message {
    /**
     * Both are kept as given and passed through unchanged when the message runs.
     */
    private final String sourceUrl;
    private final String userAgent;

    public PrepareMessage(BaseVideoPlayer player, String sourceUrl, String userAgent) {
        super(player);
        this.sourceUrl = sourceUrl;
        this.userAgent = userAgent;
    }

    @Override
    public void execute() {
        player.prepare(sourceUrl, userAgent);
    }
}
