/*
 * Sends a GET request with app, screen-size and optional user-agent headers, and returns the body
 * of a 200 response as a string or an empty string for any other status. On the first call it
 * builds a cookie manager backed by a PersistentCookieStore and installs it as the process-wide
 * default cookie handler, so later requests send cookies from earlier responses. The timeout and
 * cookie objects are static and shared by all callers, and execute is synchronized on the class,
 * so requests run one at a time.
 */
package com.nordenor.android.sdk.managers.httpfacade;

import android.content.Context;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.AbstractAdClientView;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A wrapper to HttpURLConnection.
 * 
 */
public class HttpFacadeURLConnection {
	
	/**
	 * Milliseconds, used for both the connect and the read timeout; a change through
	 * setDefaultHttpTimeout applies only to calls started after it.
	 */
	private static int httpTimeout;
		
	private static CookieManager cookieManager;
	private static CookieStore cookieStore;
	
	static {
		httpTimeout = 2500;
	}
	
	/**
	 * Sets the default HTTP timeout.
	 * @param defaultHttpTimeout the time in millisec
	 */
	public static void setDefaultHttpTimeout(int defaultHttpTimeout) {
		HttpFacadeURLConnection.httpTimeout = defaultHttpTimeout;
	}

	/**
	 * Sends an HTTP request and returns the response.
	 * 
	 * @param context a context
	 * @param urlString a URL
	 * @param width screen width
	 * @param height screen height
	 * @return the response string
	 * @throws IOException
	 */
	public static synchronized String execute(Context context, String urlString, int width, int height) throws IOException {
		// Built once; the store gets the application context, which outlives any Activity passed
		// in.
		if (cookieManager == null || cookieStore == null) {
			cookieStore = new PersistentCookieStore(context.getApplicationContext());
			cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
		}
		// Set on every call, so the default handler points back at this manager even if other code
		// replaced it between requests.
		CookieHandler.setDefault(cookieManager);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(httpTimeout);
			urlConnection.setConnectTimeout(httpTimeout);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("X-Requested-With", context.getPackageName());
			urlConnection.addRequestProperty("Accept", "application/json");
			urlConnection.addRequestProperty("X-Screen-Width", String.valueOf(width));
			urlConnection.addRequestProperty("X-Screen-Height", String.valueOf(height));
			String userAgent = AbstractAdClientView.getUserAgent();
			if (userAgent != null) {
				// Set only when a user agent is known; otherwise the platform's default header
				// stays.
				urlConnection.setRequestProperty("User-Agent", userAgent);
			}
			urlConnection.connect();
			int code = urlConnection.getResponseCode();
			AdClientLog.d("AdClientSDK", "code = " + code);
			// Only 200 yields a body; other codes fall through to the empty string, while I/O
			// errors and a malformed URL propagate as IOException.
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream content = urlConnection.getInputStream();
				try {
					return Util.inputStreamToString(content);
				} finally {
					content.close();
				}
			}
		} finally {
			// Runs on both the return and the exception paths, after the response stream has been
			// closed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return "";
	}
}
