/*
 * Stand-in for ExoPlayer 2.7's player (ExoPlayer 2 before 2.14 is not served, and 2.14 and later
 * lack this API). A plain stand-in, as a renderer is not rebuilt: prepare loads the whole media on
 * a thread of its own and reads its duration (see DefaultExtractorsFactory), then reports READY;
 * while ready and asked to play, a clock on SystemClock.elapsedRealtime() moves the position on,
 * and at the duration it reports ENDED. A seek reports BUFFERING, then READY. A failed load is
 * reported as a player error. Events go to the listeners on the thread that made the player.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    /** The position when the clock last stopped or started. */
    private long positionMs;
    /** The elapsed real time when the clock started, or -1 while it stands. */
    private long clockStartMs = -1;
    private final Runnable ready = () -> report(STATE_READY);
    private final Runnable end = () -> {
        positionMs = durationMs;
        report(STATE_ENDED);
    };

    @Override
    public void prepare(final MediaSource mediaSource) {
        state = STATE_BUFFERING;
        new Thread(() -> {
            try {
                long duration = mediaSource.prepareSource();
                handler.post(() -> {
                    if (state == STATE_BUFFERING) {
                        durationMs = duration;
                        report(STATE_READY);
                    }
                });
            } catch (IOException e) {
                // After an error the state stays BUFFERING in this stub, while ExoPlayer moves to
                // IDLE.
                handler.post(() -> {
                    if (state == STATE_BUFFERING) {
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(ExoPlaybackException.createForSource(e));
                        }
                    }
                });
            }
        }, "ExoPlayerLoader").start();
    }

    private void report(int newState) {
        state = newState;
        runClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Stops the clock at the current position, and starts it again when ready and asked to play. */
    private void runClock() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(end);
        clockStartMs = -1;
        if (state == STATE_READY && playWhenReady) {
            clockStartMs = SystemClock.elapsedRealtime();
            handler.postDelayed(end, durationMs - positionMs);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Listeners get no state-change event here, while ExoPlayer tells them of a new
        // playWhenReady.
        this.playWhenReady = playWhenReady;
        runClock();
    }

    @Override
    public void seekTo(long positionMs) {
        handler.removeCallbacks(end);
        clockStartMs = -1;
        this.positionMs = Math.min(positionMs, durationMs);
        state = STATE_BUFFERING;
        handler.post(ready);
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        // Listeners hear nothing of the move to IDLE here, while ExoPlayer reports the change.
        state = STATE_IDLE;
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        return clockStartMs < 0 ? positionMs
                : Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - clockStartMs);
    }

    @Override
    public void sendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage message : messages) {
            // Each message is delivered at once on the caller's thread, while ExoPlayer delivers
            // it later on its playback thread.
            message.target.handleMessage(message.messageType, message.message);
        }
    }
}
