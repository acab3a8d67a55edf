/*
 * Global static flags that the app sets and other SDK classes read directly; isDebug() just
 * returns the debug field, and nothing here validates or synchronizes any value.
 */
package com.nordenor.android.sdk;

/**
 * Developer switches of the SDK, all off by default. The test-ad and player flags are read only
 * while isDebug() is true, and so is every AdClientLog call.
 */
public class Configuration {
    public static boolean debug;

    /**
     * A fraction in [0, 1]: the share of debug ad requests answered with a built-in test ad.
     */
    public static double testAdsPercent;
    public static boolean testAdsVideos;
    public static boolean testAdsImages;
    public static boolean randomPlayer;
    public static boolean preferMediaPlayer;

    public static boolean isDebug() {
        return debug;
    }
}
