/*
 * Stand-in for ExoPlayer 2.7's DefaultLoadControl (see ExoPlayerImpl). The stand-in loads the whole
 * media at once, so there is nothing to control.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl {

    /**
     * The allocator is ignored, unlike ExoPlayer's load control, which buffers media into it.
     */
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
