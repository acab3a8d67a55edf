/*
 * Stand-in for ExoPlayer 2.7's ExoPlayerFactory (see ExoPlayerImpl).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Renderers, track selector and load control are taken as ExoPlayer takes them; the stand-in
     * player reaches the renderers only through the messages sent to them.
     */
    public static ExoPlayer newInstance(Renderer[] renderers, DefaultTrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        // All three arguments are dropped, unlike ExoPlayer's factory, which builds its player
        // from them.
        return new ExoPlayerImpl();
    }
}
