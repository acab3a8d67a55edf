/*
 * Stand-in for ExoPlayer 2.7's DataSource (see ExoPlayerImpl): opens a URI as a stream of bytes.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    InputStream open(Uri uri) throws IOException;
}
