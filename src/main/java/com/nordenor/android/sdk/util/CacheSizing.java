/*
 * Computes image cache limits: the disk limit from free space with a cap, the memory limit from
 * the app's memory class.
 */
package com.nordenor.android.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Sizes of the image caches, from the device's free space and memory.
 */
public class CacheSizing {
    /**
     * 2% of the free space under dir, at most maxSize bytes; maxSize when it cannot be read.
     */
    public static long calculateDiskCacheSize(File dir, long maxSize) {
        try {
            // The directory has to exist for StatFs to read its volume. If StatFs fails anyway,
            // the catch returns maxSize.
            dir.mkdirs();
            return Math.min(maxSize, new StatFs(dir.getAbsolutePath()).getAvailableBytes() / 50);
        } catch (Exception e) {
            return maxSize;
        }
    }

    /**
     * An eighth of the memory the app may use, in bytes.
     */
    public static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // For a memory class of 256 MB: 256 * 1024 * 1024 / 8 = 33554432 bytes, which is 32 MB.
        return am.getMemoryClass() * 1024 * 1024 / 8;
    }
}
