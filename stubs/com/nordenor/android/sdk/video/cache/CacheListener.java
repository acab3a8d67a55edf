/*
 * Stand-in for the video cache proxy's CacheListener (AndroidVideoCache as the SDK embeds it, which
 * no registry serves; see HttpProxyCacheServer).
 */
package com.nordenor.android.sdk.video.cache;

import java.io.File;

public interface CacheListener {

    /** Called on the proxy's thread once the URL's file is whole in the cache (100 percent). */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
