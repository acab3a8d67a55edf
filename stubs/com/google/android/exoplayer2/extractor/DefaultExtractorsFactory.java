/*
 * Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory (see ExtractorsFactory): reads MP4 only,
 * taking the duration and time scale from the movie header (the mvhd box inside moov).
 */
package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DefaultExtractorsFactory implements ExtractorsFactory {
    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    @Override
    public long readDurationMs(byte[] media) throws IOException {
        return readDurationMs(ByteBuffer.wrap(media), 0, media.length);
    }

    /** Walks the boxes in [start, end): into moov, up to its mvhd. */
    private long readDurationMs(ByteBuffer media, int start, int end) throws IOException {
        int at = start;
        while (at + 8 <= end) {
            long size = media.getInt(at) & 0xffffffffL;
            int type = media.getInt(at + 4);
            int header = 8;
            if (size == 1 && at + 16 <= end) {
                size = media.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            if (size < header || at + size > end) {
                break;
            }
            if (type == MOOV) {
                return readDurationMs(media, at + header, (int) (at + size));
            }
            if (type == MVHD) {
                // Version 1 has 64-bit creation, modification and duration fields.
                boolean v1 = media.get(at + 8) == 1;
                long timescale = media.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL;
                long duration = v1 ? media.getLong(at + 32) : media.getInt(at + 24) & 0xffffffffL;
                if (timescale == 0) {
                    break;
                }
                return duration * 1000 / timescale;
            }
            at += (int) size;
        }
        // Any input that is not MP4 fails here, while ExoPlayer's factory would offer its other
        // extractors.
        throw new IOException("Not an MP4 with a movie header");
    }
}
