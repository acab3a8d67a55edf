/*
 * Works out the screen's orientation from the display rotation and the current configuration.
 * getNaturalOrientation runs the same computation under the name AdSize calls.
 */
package com.nordenor.android.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtil {

    /**
     * The orientation of the screen itself, the one it has at rotation 0: Configuration's
     * ORIENTATION_PORTRAIT for a phone, ORIENTATION_LANDSCAPE for most tablets. A quarter turn
     * swaps the current orientation, so the rotation turns it back. AdClientVideoActivity turns it
     * with the rotation into the orientation the screen has now.
     */
    public static int getScreenOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int current = context.getResources().getConfiguration().orientation;
        // For a phone turned sideways, ROTATION_90 comes with ORIENTATION_LANDSCAPE, so PORTRAIT
        // is returned.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return current == Configuration.ORIENTATION_PORTRAIT
                    ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        }
        // At ROTATION_0 and ROTATION_180 the current orientation already equals the one at
        // rotation 0.
        return current;
    }

    /**
     * The orientation the device has at rotation 0, as getScreenOrientation works it out; AdSize
     * reads a smart banner's orientation against it.
     */
    public static int getNaturalOrientation(Context context) {
        return getScreenOrientation(context);
    }
}
