/*
 * Drives inline video playback for a native ad's media view. It turns visibility, surface,
 * lifecycle, audio-focus, click and player-state events into one displayed VideoState and into
 * reports to a VideoStateTracker. render binds a view and, when a video URL is present, takes a
 * VideoController for the ad id and wires the view's click listeners; the surface becoming
 * available then starts visibility tracking. Most events end in refreshVideoState, which picks a
 * state from the player's error and ended flags and the last playerState, then calls
 * prepareToShowView to prepare, seek or play, or prepareToLeaveView to detach and pause or
 * release. The flags visible, paused, inFullscreen, firstRenderFlag and listenersAttached are
 * shared across all of these paths.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.UserAgentUtil;
import com.nordenor.android.sdk.video.AdClientVideoActivity;
import com.nordenor.android.sdk.video.PlayerState;
import com.nordenor.android.sdk.video.PlayerStateListener;
import com.nordenor.android.sdk.video.VideoController;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class MediaViewController implements AudioManager.OnAudioFocusChangeListener, TextureView.SurfaceTextureListener, VideoController.ProgressListener, PlayerStateListener {
    /**
     * Taken from VideoController.getInstance(adId) on a first render only; later renders reuse it,
     * and onDestroy releases, destroys and nulls it.
     */
    private VideoController mediaPlayer;
    private VideoStateTracker internalCallback;
    private AdClientMediaView mediaView;
    private long adId;
    private String videoUrl;
    private String userAgent;
    private String callToActionText;
    /**
     * Last player state received while not paused; render resets it to IDLE, and it selects the
     * branch in refreshVideoState once the error, ended and paused checks have passed.
     */
    private PlayerState playerState;
    /**
     * Last state applied by setVideoState, which compares against it so a repeated state triggers
     * no second UI update or callback.
     */
    private VideoState videoState;

    /**
     * Set on the first surface availability outside fullscreen and cleared when the surface is
     * destroyed or in prepareToLeaveView; prepareToShowView attaches the texture to the player
     * only while it is set.
     */
    private AtomicBoolean surfaceAvailable = new AtomicBoolean();
    private boolean listenersAttached;
    private boolean destroyed;
    /**
     * Set once the fullscreen activity starts and cleared in onResume; leave paths pass it as
     * keepVideoController, so the player is paused instead of released while fullscreen.
     */
    private boolean inFullscreen = false;
    private boolean paused;
    /**
     * Flipped only by the visibility listener; prepareToShowView does nothing while it is false.
     */
    private boolean visible;

    private final VisibilityTracker visibilityTracker;

    /**
     * True only when render received a non-null, non-empty URL; onResume, onPause and onDestroy
     * skip their video work otherwise.
     */
    private boolean videoPresent = false;
    /**
     * While true, refreshVideoState always shows LOADING and tries to show the view, and
     * prepareToShowView ignores ended and error flags; prepareToShowView clears it once its guard
     * passes.
     */
    private boolean firstRenderFlag = true;
    /**
     * Starts true, so playback begins with audio disabled and focus not requested; the mute
     * control toggles it and losing audio focus forces it back to true.
     */
    private boolean mutedFlag = true;

    /**
     * The visibility listener reacts only to changes of visible: a report that repeats the current
     * state does nothing.
     */
    MediaViewController(Context context, long adId) {
        this.adId = adId;

        visibilityTracker = new VisibilityTracker(context);
        visibilityTracker.setVisibilityListener(new VisibilityTracker.VisibilityListener() {
            @Override
            public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
                if (!visibleViews.isEmpty() && !visible) {
                    visible = true;

                    // Ended or failed playback keeps its final state instead of going back to
                    // LOADING.
                    if (!mediaPlayer.isEnded() && !mediaPlayer.isError()) {
                        setVideoState(VideoState.LOADING);
                    }

                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onVisibilityChanged: visible] ");

                    if (mediaView != null) {
                        // Becoming visible refreshes 500 ms later on the view's handler instead of
                        // at once; if no view is bound, no refresh is scheduled.
                        mediaView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshVideoState();
                            }
                        }, 500);
                    }
                } else if (!invisibleViews.isEmpty() && visible) {
                    // Becoming invisible refreshes at once, which for a STARTED player leads to
                    // PAUSED and prepareToLeaveView.
                    visible = false;
                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onVisibilityChanged: invisible] ");

                    refreshVideoState();
                }
            }
        });
    }

    /**
     * Returns null before render and after onDestroy has cleared the view.
     */
    public Context getContext() {
        return mediaView != null ? mediaView.getContext() : null;
    }

    /**
     * The surface listener is set again because prepareToLeaveView drops it while paused; the
     * overlay image is restored from the controller's drawable if it has one.
     */
    protected void onResume() {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onResume] ");
        paused = false;
        if (inFullscreen) {
            notifyExitFullscreen();
            inFullscreen = false;
        }
        if (videoPresent) {
            if (!mediaPlayer.isEnded() && !mediaPlayer.isError()) {
                setVideoState(VideoState.LOADING);
            }
            if (mediaPlayer.hasDrawable()) {
                mediaView.setOverlayImage(mediaPlayer.getDrawable());
            }
            mediaView.setSurfaceTextureListener(this);
        }
    }

    /**
     * paused is set before the refresh so refreshVideoState takes its PAUSED branch, unless
     * firstRenderFlag, an error or the end of playback comes first.
     */
    protected void onPause() {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onPause] ");
        paused = true;
        if (videoPresent) {
            refreshVideoState();
        }
    }

    /**
     * destroyed is set first so any later prepareToShowView refuses to run; completion is reported
     * only if listeners were attached, then the player is detached and released before the view is
     * reset on the main thread.
     */
    protected void onDestroy() {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onDestroy] ");
        destroyed = true;
        if (videoPresent && listenersAttached) {
            notifyVideoCompleted();
        }
        prepareToLeaveView(false);

        if (mediaView != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mediaView.reset();
                    if (mediaView.hasThirdPartyView()) {
                        mediaView.clearThirdPartyView();
                    }
                    mediaView = null;
                }
            });
        }

        visibilityTracker.destroy();

        // The shared controller for this ad id is removed before the local one is released and
        // destroyed.
        VideoController.removeInstance(adId);

        if (mediaPlayer != null) {
            mediaPlayer.removeStateListener(this);
            mediaPlayer.release();
            mediaPlayer.destroy();
        }

        mediaPlayer = null;
    }

    void setInternalCallback(VideoStateTracker clientMediaControllerInternalCallback) {
        this.internalCallback = clientMediaControllerInternalCallback;
    }

    /**
     * Rebinds the controller to a view: it detaches from the current player and view, resets
     * playerState to IDLE, stores the URL, user agent and call-to-action text, and then sets up
     * either video or static display.
     */
    void render(boolean isFirstRender, AdClientMediaView mediaView, String videoUrl, String callToActionText) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [render] ");
        destroyed = false;

        prepareToLeaveView(false);
        visibilityTracker.removeView(this.mediaView);

        playerState = PlayerState.IDLE;

        this.videoUrl = videoUrl;
        this.userAgent = UserAgentUtil.getUserAgent(mediaView.getContext(), true);
        this.callToActionText = callToActionText;

        // A null or empty URL means no video: the view drops its video texture and shows NETWORK
        // mode if it holds a third-party view, otherwise IMAGE mode.
        this.videoPresent = videoUrl != null && videoUrl.length() > 0;

        this.mediaView = mediaView;
        this.mediaView.reset();
        this.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internalCallback != null) {
                    internalCallback.onAdClicked();
                }
            }
        });

        if (videoPresent) {
            // Only a first render replaces the controller; a later render with video expects
            // mediaPlayer to be set by an earlier first render.
            if (isFirstRender) {
                if (mediaPlayer != null) {
                    mediaPlayer.destroy();
                    mediaPlayer = null;
                }
                mediaPlayer = VideoController.getInstance(adId);
            }

            mediaPlayer.addStateListener(this);

            // A non-first render stores false, so later refreshes respect ended and error states
            // instead of restarting.
            firstRenderFlag = isFirstRender;

            initMediaViewForVideo();
        } else {
            this.mediaView.removeVideoTexture();
            if (mediaView.hasThirdPartyView()) {
                this.mediaView.setMode(AdClientMediaView.DisplayMode.NETWORK);
            } else {
                this.mediaView.setMode(AdClientMediaView.DisplayMode.IMAGE);
            }
        }
    }

   /**
    * Wires the view for video: video click opens the fullscreen activity unless already
    * fullscreen, the play button hides itself and restarts, the mute control toggles mutedFlag,
    * and call to action reports a click; playback waits for onSurfaceTextureAvailable.
    */
   private void initMediaViewForVideo() {
       AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [initMediaViewForVideo] ");

       mediaView.addVideoTexture();
       mediaView.setVideoClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (!inFullscreen) {
                   launchVideoActivity(mediaView.getContext(), adId, videoUrl, callToActionText);
               }
           }
       });
       mediaView.setPlayButtonClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               runOnMainThread(new Runnable() {
                   @Override
                   public void run() {
                       mediaView.setPlayButtonVisibility(View.GONE);
                   }
               });
               // Setting the flag lets prepareToShowView pass its guard even after the player has
               // ended or failed, so the play button restarts playback.
               firstRenderFlag = true;
               prepareToShowView();
           }
       });
       mediaView.setMuteControlClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The new mute state reaches the player through refreshVideoState, which sets audio
               // and focus only in the STARTING, PAUSING and STARTED cases.
               mutedFlag = !mutedFlag;
               refreshVideoState();
           }
       });
       mediaView.setCallToActionText(callToActionText);
       mediaView.setCallToActionClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (internalCallback != null) {
                   internalCallback.onAdClicked();
               }
           }
       });
       mediaView.setMode(AdClientMediaView.DisplayMode.LOADING);
       if (mediaPlayer.hasDrawable()) {
           mediaView.setOverlayImage(mediaPlayer.getDrawable());
       }
       mediaView.setSurfaceTextureListener(this);
    }

    public boolean hasVideo() {
        return videoPresent;
    }

    /**
     * Acts only on the first availability since the flag was last cleared, and not while
     * fullscreen; it starts visibility tracking, hides the play button and refreshes 500 ms later.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onSurfaceTextureAvailable] ");
        if (mediaView != null && !surfaceAvailable.get() && !inFullscreen) {
            surfaceAvailable.set(true);

            visibilityTracker.trackView(mediaView, 90);

            mediaView.setPlayButtonVisibility(View.GONE);

            if (!mediaPlayer.isEnded() && !mediaPlayer.isError()) {
                setVideoState(VideoState.LOADING);
            }

            if (mediaView != null) {
                mediaView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshVideoState();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Only a surface that was marked available is handled: tracking stops and the view is left,
     * pausing the player if fullscreen, releasing it otherwise.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onSurfaceTextureDestroyed] ");

        if (surfaceAvailable.get()) {
            surfaceAvailable.set(false);

            visibilityTracker.removeView(mediaView);

            prepareToLeaveView(inFullscreen);

            surfaceTexture.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * inFullscreen and the enter-fullscreen report are set only if the activity starts without
     * throwing; an exception is logged and false is returned.
     */
    private boolean launchVideoActivity(Context context, long id, String videoUrl, String callToActionText) {
        boolean result = false;
        try {
            AdClientVideoActivity.start(context, id, videoUrl, callToActionText);

            inFullscreen = true;

            notifyEnterFullscreen();

            result = true;
        } catch (Exception e) {
            AdClientLog.e("AdClientSDK", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Guarded by a bound view, not destroyed, visible, and either firstRenderFlag or a player that
     * has neither ended nor failed. If the controller needs preparing for this URL it is prepared;
     * otherwise, once prepared, listeners are attached and a pending seek is applied, or playback
     * starts. An unprepared player that needs no preparing is left alone.
     */
    private synchronized void prepareToShowView() {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToShowView] -- ");
        if(mediaView != null && !destroyed && visible && (firstRenderFlag || (!mediaPlayer.isEnded() && !mediaPlayer.isError()))) {
            firstRenderFlag = false;

            if(mediaPlayer.isNeedToPrepare(videoUrl)) {
                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToShowView: <PREPARING>] ");
                mediaPlayer.prepare(mediaView.getContext(), videoUrl, userAgent);
            } else {
                if (mediaPlayer.isPrepared()) {
                    // listenersAttached marks that the focus listener, progress listener and texture
                    // are attached. prepareToLeaveView detaches them and clears the flag, so they
                    // are attached once per show/leave cycle.
                    if (!listenersAttached) {
                        listenersAttached = true;

                        mediaPlayer.setFocusListener(this);
                        mediaPlayer.setProgressListener(this);

                        // The texture is attached only if the surface is available at this moment.
                        if(surfaceAvailable.get()) {
                            mediaPlayer.setTexture(mediaView.getVideoTextureView());
                        }
                    }

                    if (mediaPlayer.isPositionToSeek()) {
                        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToShowView: <SEEKING>] ");
                        mediaPlayer.seekTo(mediaPlayer.getSeekPosition());
                    } else {
                        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToShowView: <STARTING>] ");
                        mediaPlayer.play();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless listenersAttached, so only the first call in a show/leave cycle acts. It
     * clears the surface flag, detaches listeners, turns audio and focus off and removes the
     * texture, then pauses the player if keepVideoController is true and releases it otherwise.
     */
    private synchronized void prepareToLeaveView(boolean keepVideoController) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToLeaveView, keepVC: " + keepVideoController + "] -- ");
        if (listenersAttached) {
            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [prepareToLeaveView, keepVC: " + keepVideoController + "] ");
            surfaceAvailable.set(false);
            listenersAttached = false;

            mediaPlayer.setProgressListener(null);
            mediaPlayer.setAudioEnabled(false);
            mediaPlayer.setAudioFocus(false);
            mediaPlayer.setFocusListener(null);
            mediaPlayer.removeTexture();

            // While paused, the view also leaves visibility tracking and loses its surface
            // listener; onResume sets the listener again.
            if(paused) {
                visibilityTracker.removeView(mediaView);
                mediaView.setSurfaceTextureListener(null);
            }

            if(keepVideoController) { // This is for full screen mode only
                mediaPlayer.pause();
            } else {
                mediaPlayer.release();
            }
        }
    }

    /**
     * Loss or transient loss sets mutedFlag, so the refresh disables audio; ducking lowers volume
     * to 0.3 and regaining focus restores 1.0 without clearing mutedFlag. Other focus values are
     * ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [onAudioFocusChange] ");

        if (focusChange != AudioManager.AUDIOFOCUS_LOSS && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mediaPlayer.setVolume(0.3f);
                refreshVideoState();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mediaPlayer.setVolume(1.0f);
                refreshVideoState();
            }
        } else {
            mutedFlag = true;
            refreshVideoState();
        }
    }

    /**
     * While paused, new states are dropped, not stored, so after resume the refresh works from the
     * state recorded before the pause.
     */
    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [setVideoPlayerState: " + playerState + "] ");
        if(!paused) {
            this.playerState = playerState;
            refreshVideoState();
        }
    }

    /**
     * Progress reaches the view on the main thread; off the main thread it is posted to the view,
     * and nothing happens once the view is gone.
     */
    @Override
    public void onProgress(final long currentPosition, final long duration) {
        if(mediaView != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mediaView.updateProgress(currentPosition, duration);
                }
            });
        }
    }

    /**
     * Priority order: firstRenderFlag, then player error, then player ended, then paused, then
     * playerState. Example: STARTED, visible and mutedFlag true gives PLAYING_MUTED with audio and
     * focus off, then prepareToShowView. Does nothing when no player is bound.
     */
    private void refreshVideoState() {
        if (mediaPlayer != null) {
            if(firstRenderFlag) {
                setVideoState(VideoState.LOADING);
                prepareToShowView();
            } else {
                if(mediaPlayer.isError()) {
                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: ERROR] from mError ");
                    setVideoState(VideoState.FAILED_LOAD);
                    prepareToLeaveView(false);
                } else if(mediaPlayer.isEnded()) {
                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: ENDED] from mEnded");
                    setVideoState(VideoState.ENDED);
                    prepareToLeaveView(false);
                } else if(paused) {
                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: PAUSED] from mPaused");
                    setVideoState(VideoState.PAUSED);
                    prepareToLeaveView(inFullscreen);
                } else {
                    switch (playerState) {
                        case PREPARING:
                        case IDLE: {
                            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: LOADING] from PREPARING, IDLE");
                            setVideoState(VideoState.LOADING);
                            prepareToShowView();
                            break;
                        }
                        case BUFFERING: {
                            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: BUFFERING] from BUFFERING");
                            setVideoState(VideoState.BUFFERING);
                            break;
                        }
                        // A prepared player is shown only when visible and the view is attached;
                        // visible but detached leaves the view as PAUSED, and not visible just
                        // shows LOADING until visibility changes.
                        case PREPARED: {
                            if(visible) {
                                if(mediaView.isAttached()) {
                                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: LOADING] from PREPARED");
                                    setVideoState(VideoState.LOADING);
                                    prepareToShowView();
                                } else {
                                    AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: PAUSED] from PREPARED");
                                    setVideoState(VideoState.PAUSED);
                                    prepareToLeaveView(inFullscreen);
                                }
                            } else {
                                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: LOADING] from PREPARED");
                                setVideoState(VideoState.LOADING);
                            }
                            break;
                        }

                        // These transient states apply the mute setting to audio and focus but
                        // neither show nor leave the view.
                        case PAUSING:
                        case STARTING: {
                            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: LOADING] from PAUSING, STARTING");
                            setVideoState(VideoState.LOADING);
                            mediaPlayer.setAudioEnabled(!mutedFlag);
                            mediaPlayer.setAudioFocus(!mutedFlag);
                            break;
                        }
                        case STARTED: {
                            if(!visible) {
                                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: PAUSED] from STARTED");
                                setVideoState(VideoState.PAUSED);
                                prepareToLeaveView(inFullscreen);
                            } else {
                                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: PLAYING] from STARTED");
                                setVideoState(mutedFlag ? VideoState.PLAYING_MUTED : VideoState.PLAYING);
                                mediaPlayer.setAudioEnabled(!mutedFlag);
                                mediaPlayer.setAudioFocus(!mutedFlag);
                                prepareToShowView();
                            }
                            break;
                        }
                        case PAUSED: {
                            if(visible && mediaView.isAttached()) {
                                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: LOADING] from PAUSED");
                                setVideoState(VideoState.LOADING);
                                prepareToShowView();
                            } else {
                                AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: PAUSED] from PAUSED");
                                setVideoState(VideoState.PAUSED);
                                prepareToLeaveView(inFullscreen);
                            }
                            break;
                        }
                        case ENDED: {
                            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: ENDED] from ENDED");
                            setVideoState(VideoState.ENDED);
                            prepareToLeaveView(false);
                            break;
                        }
                        case ERROR: {
                            AdClientLog.d("AdClientSDK", "{AdClientMediaViewController} [maybeChangeState: FAILED_LOAD] from ERROR");
                            setVideoState(VideoState.FAILED_LOAD);
                            prepareToLeaveView(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Skipped for null, for a state equal to the current one, or when no player or view is bound.
     * The field changes at once, while the UI update and tracker callbacks run on the main thread
     * and recheck the view, so a posted update after onDestroy applies nothing.
     */
    private synchronized void setVideoState(final VideoState videoState) {
        if (videoState != null && this.videoState != videoState && mediaPlayer != null && mediaView != null) {
            this.videoState = videoState;

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mediaView != null) {
                        switch (videoState) {
                            // A load failure stops surface callbacks and falls back to the static
                            // image before reporting the failure.
                            case FAILED_LOAD: {
                                mediaView.setSurfaceTextureListener(null);

                                mediaView.setMode(AdClientMediaView.DisplayMode.IMAGE);

                                notifyLoadFailed();
                                break;
                            }
                            case CREATED:
                            case LOADING: {
                                mediaView.setMode(AdClientMediaView.DisplayMode.LOADING);
                                break;
                            }
                            case BUFFERING: {
                                mediaView.setMode(AdClientMediaView.DisplayMode.BUFFERING);
                                break;
                            }
                            case PAUSED: {
                                mediaView.setVisibileForInteraction(visible);
                                mediaView.setMode(AdClientMediaView.DisplayMode.PAUSED);
                                // Pause progress is not reported while the fullscreen activity is
                                // running.
                                if (!inFullscreen) {
                                    reportPauseProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                }
                                break;
                            }
                            case PLAYING:
                            case PLAYING_MUTED: {
                                mediaView.setMode(AdClientMediaView.DisplayMode.PLAYING);
                                mediaView.setMuteState(videoState == VideoState.PLAYING ? AdClientMediaView.MuteState.UNMUTED : AdClientMediaView.MuteState.MUTED);

                                reportPlayback(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                break;
                            }
                            case ENDED: {
                                mediaView.setVisibileForInteraction(visible);
                                mediaView.setMode(AdClientMediaView.DisplayMode.FINISHED);
                                notifyVideoCompleted();
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the action inline on the main thread and otherwise posts it to the view; with no view
     * bound, an off-main-thread action is dropped. API 23 and later check the looper directly,
     * older versions compare threads.
     */
    public synchronized void runOnMainThread(Runnable action) {
        boolean isMainThread;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isMainThread = Looper.getMainLooper().isCurrentThread();
        } else {
            isMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        }
        if (isMainThread) {
            action.run();
        } else {
            if (mediaView != null) {
                mediaView.post(action);
            }
        }
    }

    /**
     * Reports only when position >= 0, duration > 0 and the tracker is not already playing;
     * onVideoStart goes first if the tracker is not active.
     */
    private synchronized void reportPlayback(long position, long duration) {
        if (mediaPlayer != null) {
            if (position >= 0 && duration > 0 && internalCallback != null && !internalCallback.isPlaying()) {
                if (!internalCallback.isActive()) {
                    internalCallback.onVideoStart();
                }
                internalCallback.onPlayProgress(duration > 0 ? calculatePercentViewed(position, duration) : 0);
            }
        }
    }

    /**
     * Reports only while the tracker is playing, the counterpart of reportPlayback's not-playing
     * check.
     */
    private synchronized void reportPauseProgress(long position, long duration) {
        if (mediaPlayer != null) {
            if (position >= 0 && duration > 0 && internalCallback != null && internalCallback.isPlaying()) {
                internalCallback.onPauseProgress(duration > 0 ? calculatePercentViewed(position, duration) : 0);
            }
        }
    }

    /**
     * Skipped once the tracker reports completion, so ENDED and onDestroy do not report it twice.
     */
    private synchronized void notifyVideoCompleted() {
        if (mediaPlayer != null && internalCallback != null && !internalCallback.isCompleted()) {
            internalCallback.onVideoCompleted();
        }
    }

    /**
     * Skipped once the tracker reports failure.
     */
    private synchronized void notifyLoadFailed() {
        if (internalCallback != null && !internalCallback.isFailed()) {
            internalCallback.onPlaybackFailed();
        }
    }

    private synchronized void notifyEnterFullscreen() {
        if (internalCallback != null) {
            internalCallback.onEnterFullscreen();
        }
    }

    private synchronized void notifyExitFullscreen() {
        if (internalCallback != null) {
            internalCallback.onExitFullscreen();
        }
    }

    /**
     * Rounds up: position 1000 and duration 3000 give 33.33, returned as 34; position 0 gives 0.
     * Callers pass only duration > 0.
     */
    private int calculatePercentViewed(long position, long duration) {
        return (int) Math.ceil((((float) position / (float) duration) * 100.f));
    }

    /**
     * Display states chosen by refreshVideoState; CREATED is shown the same way as LOADING.
     */
    private enum VideoState {
        CREATED,
        LOADING,
        BUFFERING,
        PAUSED,
        PLAYING,
        PLAYING_MUTED,
        ENDED,
        FAILED_LOAD
    }
}
