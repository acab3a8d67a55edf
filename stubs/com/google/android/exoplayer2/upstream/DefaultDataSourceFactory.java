/*
 * Stand-in for ExoPlayer 2.7's DefaultDataSourceFactory (see ExoPlayerImpl): opens http(s) and
 * file URIs, sending the user agent on http.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.net.URL;
import java.net.URLConnection;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            // java.net.URL has no handler for content: or asset: URIs, both of which ExoPlayer's
            // DefaultDataSource opens.
            URLConnection connection = new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            return connection.getInputStream();
        };
    }
}
