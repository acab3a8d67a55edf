/*
 * Writes a debug-level message to Logcat under the given tag.
 */
package net.rennolio.app;

import android.util.Log;

public class DebugLog
{
    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }
}
