/*
 * Picks the user-agent string for ad requests: the WebView default when asked for and acceptable,
 * otherwise a fixed SDK string built from the device's build properties. An agent is acceptable
 * when it is non-null, not blank, and contains no blocked token.
 */
package com.nordenor.android.sdk.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class UserAgentUtil {

    /**
     * Entries must stay lower-case, because isBlockedUserAgent lowercases the agent before
     * matching, e.g. "Java/1" is blocked by "java".
     */
    private static final List<String> blockedAgentTokens;

    static {
        blockedAgentTokens = new ArrayList<String>();
        blockedAgentTokens.add("java");
    }

    public static String getUserAgent(Context context, boolean tryUseDefault){
        if (tryUseDefault) {
            // A throwaway WebView is created only to read its default agent and is destroyed right
            // after.
            WebView webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            String defaultUserAgent = settings.getUserAgentString();
            webView.destroy();
            if (isValidUserAgent(defaultUserAgent)){
                return defaultUserAgent;
            }
        }

        return getAdClientSdkCustomUserAgent(context);
    }

    public static boolean isValidUserAgent(String userAgent){
        return userAgent != null && userAgent.trim().length() > 0 && !isBlockedUserAgent(userAgent);
    }

    private static boolean isBlockedUserAgent(String userAgent){
        for(String token : blockedAgentTokens){
            if (userAgent.toLowerCase().contains(token)){
                return true;
            }
        }
        return false;
    }

    public static String getAdClientSdkCustomUserAgent(Context context){
        StringBuilder sb = new StringBuilder();

        // Produces the SDK prefix followed by "Android <release>; <brand> <model> Build/<id>" in
        // parentheses.
        sb.append("AdClientSdk v/3.8 (Linux; ");

        sb.append("Android ").append(android.os.Build.VERSION.RELEASE).append(";");

        sb.append(" ").append(android.os.Build.BRAND).append(" ");
        sb.append(android.os.Build.MODEL).append(" Build/").append(android.os.Build.ID);

        sb.append(")");

        return sb.toString();
    }

}
