/*
 * Compares view visibility codes, treating only VISIBLE as shown, so INVISIBLE to GONE is no
 * change.
 */
package com.nordenor.android.sdk.util;

import android.view.View;

public class VisibilityUtil
{
    public static boolean isVisible(int visibility) {
        return visibility == View.VISIBLE;
    }

    public static boolean hasVisibilityChanged(int oldVisibility, int newVisibility) {
        return isVisible(oldVisibility) != isVisible(newVisibility);
    }
}
