/*
 * Wraps Android's Log calls so output happens only while Configuration reports debug mode, and any
 * RuntimeException thrown by the logger is swallowed, so a log call never throws into the caller.
 * Each method forwards tag, message and optional throwable unchanged to the matching Log level.
 */
package com.nordenor.android.sdk.util;

import android.util.Log;

import com.nordenor.android.sdk.Configuration;

public class AdClientLog {
    /**
     * Default tag. ViewUtil imports this constant, while Util declares its own constant with the
     * same text.
     */
    public static final String AD_CLIENT_LOG_TAG = "AdClientSDK";

    public static void v(String tag, String msg, Throwable e){
        // The debug flag is read on every call, so changing it takes effect for the very next log
        // line.
        if (Configuration.isDebug()) {
            try {
                Log.v(tag, msg, e);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }

    public static void d(String tag, String msg, Throwable e){
        if (Configuration.isDebug()) {
            try {
                Log.d(tag, msg, e);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }

    public static void d(String tag, String msg){
        if (Configuration.isDebug()) {
            try {
                Log.d(tag, msg);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }

    public static void e(String tag, String msg, Throwable e){
        if (Configuration.isDebug()) {
            try {
                Log.e(tag, msg, e);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }

    public static void i(String tag, String msg, Throwable e){
        if (Configuration.isDebug()) {
            try {
                Log.i(tag, msg, e);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }

    public static void w(String tag, String msg, Throwable e){
        if (Configuration.isDebug()) {
            try {

                Log.w(tag, msg, e);
            } catch (RuntimeException e1) {
                // do nothing
            }
        }
    }
}
