/*
 * Lazily created single instance wrapping an HttpProxyCacheServer that is built on the application
 * context and limited to 10 cache files. getProxyUrl turns a remote URL into one served through
 * that local proxy cache.
 */
package com.nordenor.android.sdk.video;

import android.content.Context;

import com.nordenor.android.sdk.video.cache.CacheListener;
import com.nordenor.android.sdk.video.cache.HttpProxyCacheServer;

import java.io.File;

class ProxyCacheManager {
    private HttpProxyCacheServer proxyServer;
    private static ProxyCacheManager instance;

    public static ProxyCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProxyCacheManager(context.getApplicationContext());
        }
        return instance;
    }

    private ProxyCacheManager(Context context) {
        proxyServer = new HttpProxyCacheServer.Builder(context)
                .maxCacheFilesCount(10)
                .build();
    }

    String getProxyUrl(String url) {
        // A string naming an existing file is returned unchanged. Anything else, cached or not, is
        // rewritten to its proxy URL.
        if (!isLocalFile(url)) {
            if (!proxyServer.isCached(url)) {
                registerCache(url);
            }
            url = proxyServer.getProxyUrl(url);
        }
        return url;
    }

    private void registerCache(String url) {
        // The registered listener ignores every progress report.
        proxyServer.registerCacheListener(new CacheListener() {
            @Override
            public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            }
        }, url);
    }

    private boolean isLocalFile (String uri ) {
        return new File(uri).exists();
    }
}
