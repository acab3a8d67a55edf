package com.nordenor.android.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Both dp conversions scale by the display density; dipToPixels goes through
 * TypedValue.applyDimension and gives the same result for DIP.
 */
public class DensityUtil {

    /***
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dipValue A value in dp (Device independent pixels) unit which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float dpToPxFloat(final float dipValue, final Context context){
        // Get the screen's density scale
        final float scale = getDensity(context);
        // Convert the dps to pixels, based on density scale
        return (dipValue * scale);
    }

    /***
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dipValue A value in dp (Device independent pixels) unit which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density, rounded
     */
    public static int dpToPx(final float dipValue, final Context context) {
        // Adding 0.5 and truncating rounds half up, e.g. 3 dp at density 1.5 gives 4.5 + 0.5,
        // which is 5. This is correct only for non-negative values.
        return (int) (dpToPxFloat(dipValue, context) + 0.5f);
    }

    /**
     * Returns the screen density
     */
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float dipToPixels(float dipValue, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static int dipToPixelsRounded(float dipValue, Context context) {
        return (int) (dipToPixels(dipValue, context) + 0.5f);
    }

}
