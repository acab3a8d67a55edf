package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import com.nordenor.android.sdk.util.CacheSizing;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for getting a request queue and image loader. The class handles setup and configuration of
 * those classes.
 */
public class VolleyNetworkUtils {
    /**
     * volatile is what makes double-checked locking work, so another thread never sees a partly
     * constructed object.
     */
    private static volatile VolleyRequestQueue requestQueue;
    private static volatile ImageLoader imageLoader;
    private static volatile LruCache<String, Bitmap> imageCache;

    @NonNull
    public static VolleyRequestQueue getRequestQueue(@NonNull Context context) {
        // Reads the volatile field once into a local so the fast path does a single volatile read.
        VolleyRequestQueue rq = requestQueue;
        if (rq == null) {
            synchronized (VolleyNetworkUtils.class) {
                // Re-read inside the lock because another thread may have created the queue
                // between the first check and acquiring the lock.
                rq = requestQueue;
                if (rq == null) {
                    Network network = new BasicNetwork(new HurlStack());

                    final File volleyCacheDir = new File(context.getCacheDir().getPath() + File.separator +
                            "adclient-sdk-cache");
                    long cacheLimit = CacheSizing.calculateDiskCacheSize(volleyCacheDir, 10485760L);
                    // DiskBasedCache takes its byte limit as an int.
                    Cache cache = new DiskBasedCache(volleyCacheDir, (int) cacheLimit); //castig forces coverting long to int
                    rq = new VolleyRequestQueue(cache, network);
                    requestQueue = rq;
                    // start() launches Volley's cache and network dispatcher threads; requests
                    // added before this would not be processed.
                    rq.start();
                }
            }
        }
        return rq;
    }
    
    /**
     * Calls getRequestQueue and getImageCache while holding the class lock, which works because
     * Java monitors are reentrant.
     */
    public static ImageLoader getImageLoader(@NonNull Context context) {
        ImageLoader il = imageLoader;
        if (il == null) {
            synchronized (VolleyNetworkUtils.class) {
                il = imageLoader;
                if (il == null) {
                    final RequestQueue queue = getRequestQueue(context);
                    final LruCache<String, Bitmap> bitmapCache = getImageCache(context);
                    il = new ImageLoader(queue, new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            Bitmap cacheBmp = bitmapCache.get(url);
                            if (cacheBmp == null && url.contains("file://")) {
                            	String path = url.substring(url.indexOf("file://") + 7);
                            	cacheBmp = BitmapFactory.decodeFile(path);
                                if (cacheBmp != null && url != null) {
                                    bitmapCache.put(url, cacheBmp);
                                }
                            }
                            return cacheBmp;
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            bitmapCache.put(url, bitmap);
                        }
                    });
                    imageLoader = il;
                }
            }
        }
        return il;
    }

    public static LruCache<String, Bitmap> getImageCache(Context context) {
        LruCache<String, Bitmap> ic = imageCache;
        if (ic == null) {
            synchronized (VolleyNetworkUtils.class) {
                ic = imageCache;
                if (ic == null) {
                    final int maxSize = CacheSizing.calculateMemoryCacheSize(context);
                    // sizeOf returns bytes, so maxSize is a byte budget; a 400-pixel-wide
                    // ARGB_8888 bitmap (1600 row bytes) and 300 rows high counts as 480,000.
                    ic = new LruCache<String,Bitmap>(maxSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            int size;
                            if (value != null) {
                                size = value.getRowBytes() * value.getHeight();
                            } else {
                                // Falls back to LruCache's default per-entry size when there is no
                                // bitmap.
                                size = super.sizeOf(key, value);
                            }
                            return size;
                        }
                    };
                    imageCache = ic;
                }
            }
        }
        return ic;
    }

    /**
     * Request queue used by the SDK, holding a map of pending requests.
     */
    public static class VolleyRequestQueue extends RequestQueue {
        @NonNull
        final private Map<Request<?>, Object> pendingRequests;

        VolleyRequestQueue(Cache cache, Network network) {
            super(cache, network);
            pendingRequests = new HashMap<Request<?>, Object>(10);
        }
    }

}
