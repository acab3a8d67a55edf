/*
 * Drives one video player for each id through a command queue, tracks its state and audio focus,
 * and reports progress. Commands such as prepare, play, pause, seek and release become messages on
 * a MessageQueue, which runs them one at a time on its handler's thread. The player reports back
 * through onPlayerStateChanged, which updates the ended, error and stopped flags, clears the
 * player on IDLE or ERROR, and passes the state on to every registered listener. prepare must run
 * before the other calls: it supplies the player, the texture target and the AudioManager used for
 * focus. While playing, a main-thread timer feeds position and duration to the progress listener.
 */
package com.nordenor.android.sdk.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.video.messaging.MessageQueue;
import com.nordenor.android.sdk.video.messaging.messages.PauseMessage;
import com.nordenor.android.sdk.video.messaging.messages.PlayMessage;
import com.nordenor.android.sdk.video.messaging.messages.PrepareMessage;
import com.nordenor.android.sdk.video.messaging.messages.ReleaseMessage;
import com.nordenor.android.sdk.video.messaging.messages.SeekMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoController implements AudioManager.OnAudioFocusChangeListener, PlayerStateListener {

    /**
     * Registry keyed by video id, so callers that pass the same id share one controller until
     * removeInstance drops it.
     */
    private static Map<Long, VideoController> instances = new HashMap<>();

    /**
     * Copy-on-write lets a listener add or remove listeners from inside its own callback while the
     * set is being iterated.
     */
    private CopyOnWriteArraySet<PlayerStateListener> stateListeners = new CopyOnWriteArraySet<>();
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private ProgressListener progressListener;

    private MessageQueue messageQueue;

    private String url;
    private boolean audioEnabled;
    private boolean audioFocusGranted = false;
    private boolean audioFocusWanted;
    private boolean stopped = true;
    /**
     * Position saved by release so a later session can resume; 0 means there is nothing to resume.
     */
    private long seekPosition = 0;
    private BaseVideoPlayer player;
    /**
     * Last state reported by the player, which can lag behind messages that are still queued.
     */
    private PlayerState state = PlayerState.IDLE;
    private PlayerState previousState;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    @Nullable
    private Drawable drawable;
    private TextureView texture;
    private Surface surface;
    private boolean textureAttached;
    private boolean ended;
    private boolean error;
    private ProgressTimer progressTimer;
    private long videoId;

    private VideoController() {
        // Before API 26 focusRequest stays null, and the focus calls use the older methods with
        // this as the listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(audioAttributes)
                    .build();

        }
    }

    public static VideoController getInstance(long id) {
        VideoController instance = instances.get(id);
        if (instance == null) {
            instance = new VideoController();
            instance.videoId = id;
            instances.put(id, instance);
        }
        return instance;
    }

    public static void removeInstance(long id) {
        instances.remove(id);
    }

    /**
     * A released queue refuses new messages, so it is replaced with a fresh one; commands issued
     * after destroy are then still run.
     */
    private MessageQueue getMessageQueue() {
        if (messageQueue != null && messageQueue.isReleased()) {
            messageQueue = null;
        }
        if (messageQueue == null) {
            messageQueue = new MessageQueue();
        }
        return messageQueue;
    }

    public void destroy() {
        AdClientLog.d("AdClientSDK", "{VideoController}: [destroy]");
        stopProgressTimer();
        clear(true);
    }

    /**
     * With full false, pending commands are dropped but the queue stays usable; with full true,
     * the queue is released and the controller returns to its stopped state. In both cases the
     * player is detached and released, and the texture is removed.
     */
    private void clear(boolean full) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [clear]");
        if (messageQueue != null) {
            messageQueue.clear();
            if (full) {
                messageQueue.release();
                messageQueue = null;
                drawable = null;
                stopped = true;
            }
        }
        if (player != null) {
            // Detach first so the released player no longer reports its states back into this
            // controller.
            player.setListener(null);
            player.release();
            player = null;
        }
        removeTexture();
    }

    @Override
    public synchronized void onPlayerStateChanged(PlayerState videoPlayerState) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [setVideoPlayerState: " + videoPlayerState + "]");
        // ended and error outlast the IDLE that follows them: ENDED then IDLE leaves ended true,
        // and a later PREPARED resets it to false.
        ended = videoPlayerState == PlayerState.ENDED || (ended && videoPlayerState == PlayerState.IDLE);
        error = videoPlayerState == PlayerState.ERROR || (error && videoPlayerState == PlayerState.IDLE);
        stopped = videoPlayerState == PlayerState.IDLE;
        // IDLE keeps the queue for the next prepare, while ERROR also releases it, as in destroy.
        if (videoPlayerState == PlayerState.IDLE || videoPlayerState == PlayerState.ERROR) {
            clear(videoPlayerState == PlayerState.ERROR);
        }
        previousState = state;
        state = videoPlayerState;

        if (!stateListeners.isEmpty()) {
            for (PlayerStateListener cb : stateListeners) {
                if (cb != null) {
                    AdClientLog.d("AdClientSDK", "{VideoController}: [setVideoPlayerState: " + videoPlayerState + " to "
                            + cb.getClass().getSimpleName() + "]");
                    cb.onPlayerStateChanged(videoPlayerState);
                }
            }
        }
    }

    public boolean isError() {
        return error;
    }

    /**
     * Once set, ended stays latched until the next state change. Otherwise it is inferred from
     * position: for duration 10000 and position 9960 the gap is 40, below 50, so playback counts
     * as ended.
     */
    public boolean isEnded() {
        if (!ended) {
            long duration = getDuration();
            long currentPosition = getCurrentPosition();
            // Treat playback within 50 ms of the end as finished
            ended = (duration > 0L && duration - currentPosition < 50);
        }
        AdClientLog.d("AdClientSDK", "{VideoController}: [isInEndedState: " + ended + "]");
        return ended;
    }

    public boolean isNeedToPrepare(String url) {
        boolean result = true;
        // Skips prepare only when the same url is already loaded and the current player reports it
        // cannot be prepared again.
        if (player != null && !player.canPrepare() && TextUtils.equals(url, this.url)) {
            result = false;
        }
        AdClientLog.d("AdClientSDK", "{VideoController}: [isNeedToPrepare: " + result + "]");
        return result;
    }

    public boolean isPrepared() {
        boolean result = player != null && player.canPlay();
        AdClientLog.d("AdClientSDK", "{VideoController}: [isPrepared: " + result + "]");
        return result;
    }

    /**
     * This creates a new player on every call; the earlier one reports no more states here and is
     * released after what is queued for it. If proxy setup throws, the original url is played
     * directly.
     */
    public void prepare(final Context context, final String url, final String userAgent) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [prepare]");
        this.stopped = false;
        this.url = url;
        // The AudioManager is only obtained here, so setAudioFocus does nothing until prepare has
        // run.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String proxyUrl = url;
        try {
            proxyUrl = ProxyCacheManager.getInstance(context).getProxyUrl(url);
        } catch (Throwable e) {
            AdClientLog.d("AdClientSDK", "Error of creating proxy", e);
        }
        if (player != null) {
            player.setListener(null);
            // The release is queued ahead of the new PrepareMessage, so the old player is released
            // before the new one starts preparing.
            getMessageQueue().enqueue(new ReleaseMessage(player));
        }
        player = VideoPlayerFactory.createPlayer(context);
        player.setListener(this);
        // The check uses the state of the player just created, not the controller's last reported
        // state, which may be an earlier player's.
        if (player.canPrepare()) {
            getMessageQueue().enqueue(new PrepareMessage(player, proxyUrl, userAgent));
        }
    }

    public void play() {
        AdClientLog.d("AdClientSDK", "{VideoController}: [play]");
        // The timer starts even if no PlayMessage is queued. Because state may lag, calling play
        // twice before STARTED is reported queues two PlayMessages.
        startProgressTimer();
        if (state != PlayerState.STARTED) {
            getMessageQueue().enqueue(new PlayMessage(player));
        }
    }

    public void pause() {
        AdClientLog.d("AdClientSDK", "{VideoController}: [pause]");
        stopProgressTimer();
        if (state != PlayerState.PAUSED) {
            getMessageQueue().enqueue(new PauseMessage(player));
        }
    }

    public boolean isPositionToSeek() {
        boolean result = seekPosition > 0;
        AdClientLog.d("AdClientSDK", "{VideoController}: [positionToSeek: " + result + "]");
        return result;
    }

    public long getSeekPosition() {
        return seekPosition;
    }

    public void seekTo(long position) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [seekTo]");
        // Clearing the saved position makes isPositionToSeek false once the resume seek has been
        // issued.
        seekPosition = 0;
        getMessageQueue().enqueue(new SeekMessage(player, position));
    }

    public void release() {
        AdClientLog.d("AdClientSDK", "{VideoController}: [release] --");
        stopProgressTimer();
        // Focus is abandoned and audioFocusWanted is reset, so a later setAudioFocus(true)
        // requests focus again.
        if (audioManager != null) {
            if (audioFocusGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(this);
                }
                audioFocusGranted = false;
            }
            audioFocusWanted = false;
            audioManager = null;
        }
        // After IDLE or ERROR the player has already been cleared by onPlayerStateChanged, so
        // there is nothing to release.
        if (state != PlayerState.IDLE && state != PlayerState.ERROR && player != null) {
            AdClientLog.d("AdClientSDK", "{VideoController}: [release]");
            // Remember where playback stopped so it can be resumed later
            seekPosition = state != PlayerState.ENDED ? player.getCurrentPosition() : 0;
            // Pending play or seek messages are dropped so that the release runs next rather than
            // after them.
            getMessageQueue().clear();
            getMessageQueue().enqueue(new ReleaseMessage(player));
        }
    }

    public void addStateListener(PlayerStateListener listener) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [addStateListener: " + listener.getClass().getSimpleName() + "]");
        this.stateListeners.add(listener);
    }

    public void removeStateListener(PlayerStateListener listener) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [removeStateListener: " + listener.getClass().getSimpleName() + "]");
        this.stateListeners.remove(listener);
    }

    public void setFocusListener(AudioManager.OnAudioFocusChangeListener listener) {
        this.focusListener = listener;
    }

    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        if (player != null) {
            player.setAudioEnabled(enabled);
        }
    }

    /**
     * The volume is ignored while audio is disabled.
     */
    public void setVolume(float volume) {
        if (audioEnabled && player != null) {
            player.setVolume(volume);
        }
    }

    public void setAudioFocus(boolean focus) {
        // Only a change acts: calling setAudioFocus(true) twice sends one request.
        if (audioManager != null && audioFocusWanted != focus) {
            audioFocusWanted = focus;
            if (audioFocusWanted) {
                int result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = audioManager.requestAudioFocus(focusRequest);
                } else {
                    result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                // If the request is denied, audioFocusGranted stays false, and a later
                // setAudioFocus(false) has nothing to abandon.
                audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else if (audioFocusGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(this);
                }
                audioFocusGranted = false;
            }
        }
    }

    public void setTexture(TextureView texture) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [setTexture] --");
        // Only the first call after a removeTexture takes effect, and only once a player exists.
        if (!textureAttached && player != null) {
            AdClientLog.d("AdClientSDK", "{VideoController}: [setTexture]");
            textureAttached = true;
            this.texture = texture;
            // If the SurfaceTexture is not available yet, the player gets a null surface while
            // textureAttached is still set, so further setTexture calls are ignored until
            // removeTexture.
            this.surface = texture != null && texture.getSurfaceTexture() != null
                    ? new Surface(texture.getSurfaceTexture()) : null;
            player.setSurface(surface);
        }
    }

    public void removeTexture() {
        if (textureAttached) {
            AdClientLog.d("AdClientSDK", "{VideoController}: [removeTexture]");
            texture = null;
            surface = null;
            textureAttached = false;
            if (null != player) {
                player.removeSurface();
            }
        }
    }

    public long getDuration() {
        // Returns -1 when there is no player or when it is IDLE or in ERROR; isEnded and onTick
        // only use durations above 0.
        return player == null || player.getState() == PlayerState.IDLE || player.getState() == PlayerState.ERROR
                ? -1 : player.getDuration();
    }

    public long getCurrentPosition() {
        // Also returns -1 while the controller is stopped, that is, after an IDLE report or a full
        // clear and before the next prepare.
        return stopped || player == null || player.getState() == PlayerState.ERROR ? -1 : player.getCurrentPosition();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        AdClientLog.d("AdClientSDK", "{VideoController}: [onAudioFocusChanged]");
        if (focusListener != null) {
            focusListener.onAudioFocusChange(focusChange);
        }
    }

    public boolean hasDrawable() {
        return drawable != null;
    }

    @Nullable
    public Drawable getDrawable() {
        return drawable;
    }

    private void startProgressTimer() {
        if (progressTimer == null) {
            // The timer runs on the main looper with 50 passed as its period; a non-null timer
            // keeps repeated play calls from starting a second one.
            progressTimer = new ProgressTimer(new Handler(Looper.getMainLooper()));
            progressTimer.start(50);
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
            progressTimer = null;
        }
    }

    public interface ProgressListener {
        void onProgress(long position, long duration);
    }

    private class ProgressTimer extends PeriodicTask {
        ProgressTimer(Handler handler) {
            super(handler);
        }

        @Override
        public void onTick() {
            // Progress is reported only while STARTED and only when the duration is known, that
            // is, above 0.
            if (player != null && state == PlayerState.STARTED) {
                long currentPosition = player.getCurrentPosition();
                long duration = getDuration();
                if (progressListener != null && duration > 0) {
                    progressListener.onProgress(currentPosition, duration);
                }
            }
        }
    }
}
