/*
 * Predefined banner sizes given in dp, where negative sentinel values mean the full display width
 * or a size picked from the screen. getWidthInPixels and getHeightInPixels turn a constant into
 * pixels for a context: fixed values go through DensityUtil, and the sentinels go through the
 * screen-dependent helpers. The width for -3 depends on the current rotation, which getOrientation
 * derives from the activity's display and the device's natural orientation.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.nordenor.android.sdk.util.DensityUtil;
import com.nordenor.android.sdk.util.DeviceUtil;

/**
 * This enum contains predefined ad sizes for banner ads.
 *
 */
public enum AdSize {
    /**
     * Each constant is width, then height, in dp; -1 means the full display width and -3 means a
     * value picked from the screen, matching the constants below.
     */
    BANNER_320x50(320, 50),
    LEADERBOARD_728x90(728, 90),
    SMART_BANNER(-3, -3),
    SMART_BANNER_FULL_WIDTH(-1, -3),
    SMART_BANNER_PORTRAIT_WIDTHx32(-3, 32),
    SMART_BANNER_FULL_WIDTHx32(-1, 32),
    SMART_BANNER_PORTRAIT_WIDTHx50(-3, 50),
    SMART_BANNER_FULL_WIDTHx50(-1, 50),
    SMART_BANNER_PORTRAIT_WIDTHx90(-3, 90),
    SMART_BANNER_FULL_WIDTHx90(-1, 90),
    ;

    private int width;
    private int height;

    static final int WRAP_CONTENT = -2;
    static final int MATCH_PARENT = -1;
    static final int DEPENDING_ON_SCREEN_SIZE = -3;
    static final int SCREEN_HEIGHT_DPI_LOW = 32;
    static final int SCREEN_HEIGHT_DPI_MID = 50;
    static final int SCREEN_HEIGHT_DPI_HI = 90;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Example: BANNER_320x50 passes 320 to DensityUtil.dipToPixelsRounded, while
     * SMART_BANNER_FULL_WIDTH takes widthPixels directly.
     */
    public int getWidthInPixels(Context context) {
        int result;
        switch (getWidth()) {
            case DEPENDING_ON_SCREEN_SIZE:
                result = getWidthInPixelsDependingOnScreen(context);
                break;
            case MATCH_PARENT:
                result = context.getResources().getDisplayMetrics().widthPixels;
                break;
            default:
                result = DensityUtil.dipToPixelsRounded(getWidth(), context);
                break;
        }
        return result;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Heights have no full-size case: -3 picks 32, 50 or 90 dp by screen height, and any other
     * value goes through DensityUtil.
     */
    public int getHeightInPixels(Context context) {
        int result;
        switch (getHeight()) {
            case DEPENDING_ON_SCREEN_SIZE:
                result = getHeightInPixelsDependingOnScreen(context);
                break;
            default:
                result = DensityUtil.dipToPixelsRounded(getHeight(), context);
                break;
        }
        return result;
    }

    /**
     * In sensor portrait this is the current display width; for any other result of
     * getOrientation, heightPixels is used instead.
     */
    int getWidthInPixelsDependingOnScreen(Context context) {
        int result;
        int orientation = getOrientation(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            result = dm.widthPixels;
        } else {
            result = dm.heightPixels;
        }
        return result;
    }

    int getHeightInDpiDependingOnScreen(Context context) {
        int result;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts the current display height to dp, truncating; for example, 1920 pixels at
        // density 3.0 gives 640 dp, which falls in the middle band and yields 50.
        int heightDPI = (int) (dm.heightPixels / dm.density);
        if (heightDPI <= 400) { // at most 400dp
            result = SCREEN_HEIGHT_DPI_LOW;
        } else if (heightDPI <= 720) { // at most 720dp
            result = SCREEN_HEIGHT_DPI_MID;
        } else { // larger than 720dp
            result = SCREEN_HEIGHT_DPI_HI;
        }
        return result;
    }

    /**
     * Multiplies the chosen dp height by density and truncates, so 50 dp at density 2.75 gives 137
     * pixels.
     */
    int getHeightInPixelsDependingOnScreen(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.density * getHeightInDpiDependingOnScreen(context));
    }

    /**
     * On Froyo and later the context must be an Activity, or the cast fails. Rotations 0 and 180
     * keep the natural orientation, and 90 and 270 swap it; a device that is naturally landscape,
     * rotated 90 degrees, reports sensor portrait.
     */
    private int getOrientation(Context context) {
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
            boolean isNaturalPortrait = DeviceUtil.getNaturalOrientation(context) == Configuration.ORIENTATION_PORTRAIT;

            if (isNaturalPortrait) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                } else {
                    result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        break;

                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        break;
                }
            }
        }
        return result;
    }

}
