/*
 * Chooses the playback engine for a new player. Normally an ExoPlayerWrapper is built, and if
 * building it throws, a MediaPlayerWrapper is used instead. In debug configuration, randomPlayer
 * picks either engine at random, still falling back to MediaPlayer, and preferMediaPlayer forces
 * MediaPlayer. Outside debug both flags are ignored.
 */
package com.nordenor.android.sdk.video;

import android.content.Context;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.util.AdClientLog;

import java.util.Random;

class VideoPlayerFactory {

    static BaseVideoPlayer createPlayer(Context context) {
        if (Configuration.isDebug()) {
            // randomPlayer is checked before preferMediaPlayer, so when both are set the choice
            // stays random.
            if (Configuration.randomPlayer) {
                boolean useExoPlayer = new Random().nextBoolean();
                if (useExoPlayer) {
                    try {
                        return createExoPlayer(context);
                    } catch (Throwable e) {
                        AdClientLog.d("AdClientSDK", e.getMessage(), e);
                    }
                }
                return createMediaPlayer();
            } else if (Configuration.preferMediaPlayer) {
                return createMediaPlayer();
            }
        }
        try {
            return createExoPlayer(context);
        } catch (Throwable e) {
            AdClientLog.d("AdClientSDK", e.getMessage(), e);
            return createMediaPlayer();
        }
    }

    private static BaseVideoPlayer createExoPlayer(Context context) throws Exception {
        return new ExoPlayerWrapper(context);
    }

    private static BaseVideoPlayer createMediaPlayer() {
        return new MediaPlayerWrapper();
    }
}
