/*
 * Stand-in for ExoPlayer 2.7's DefaultAllocator (see ExoPlayerImpl). The stand-in keeps the loaded
 * media in one array, so it allocates nothing here.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
    }
}
