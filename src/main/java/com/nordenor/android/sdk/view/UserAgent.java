/*
 * Works the user agent out once per process into a static field, which AbstractAdClientView reads.
 */
package com.nordenor.android.sdk.view;

import android.content.Context;

import com.nordenor.android.sdk.util.UserAgentUtil;

/**
 * The device's user agent. The first instance works it out through UserAgentUtil, trying the
 * WebView default first, so it must be made on a thread that may create a WebView. From then on
 * AbstractAdClientView.getUserAgent() returns it; before that it returns null.
 */
public class UserAgent {
    static String value;

    public UserAgent(Context context) {
        // The class lock makes the null check and the assignment one step, so two threads creating
        // UserAgent at once compute it only once.
        synchronized (UserAgent.class) {
            if (value == null) {
                value = UserAgentUtil.getUserAgent(context, true);
            }
        }
    }
}
