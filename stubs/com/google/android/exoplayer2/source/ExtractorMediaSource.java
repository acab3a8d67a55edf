/*
 * Stand-in for ExoPlayer 2.7's ExtractorMediaSource (see ExoPlayerImpl): progressive media from
 * one URI, read whole through the data source, its duration read by the extractors. The event
 * listener ExoPlayerWrapper passes is null, and events are not reported.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public long prepareSource() throws IOException {
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            // The whole stream is read into memory before READY is reported, while ExoPlayer loads
            // media in chunks during playback.
            return extractorsFactory.readDurationMs(in.readAllBytes());
        }
    }
}
