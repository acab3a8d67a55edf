/*
 * Plays a native ad's video full screen inside a host reached through the VideoControllerListener,
 * driving the VideoController obtained for the ad's object id and turning its states into view
 * modes and broadcasts. layoutAndShow builds the view and its controls; onResume registers for
 * surface callbacks, and once a surface exists updatePlaybackState decides from the pending-load
 * flag, the player's error and end flags, the host pause and the last PlayerState whether to start
 * or stop playback. startPlayback and stopPlayback attach and detach the player's listeners and
 * texture, and setVideoState pushes each VideoState change to the view on the main thread.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.UserAgentUtil;
import com.nordenor.android.sdk.video.PlayerState;
import com.nordenor.android.sdk.video.PlayerStateListener;
import com.nordenor.android.sdk.video.VideoController;
import com.nordenor.android.sdk.video.VideoPresenter;

public class NativeFullScreenVideoController extends VideoPresenter
		implements AudioManager.OnAudioFocusChangeListener,
		TextureView.SurfaceTextureListener,
		VideoController.ProgressListener,
		PlayerStateListener {
	@NonNull
	private final AdClientNativeFullScreenVideoView videoView;

	/**
	 * True while the player's focus and progress listeners and texture point here; startPlayback
	 * sets it, stopPlayback clears it.
	 */
	private boolean listenersAttached;
	/**
	 * Set when a start broadcast goes out, so an end broadcast is only sent for playback reported
	 * as started.
	 */
	private boolean videoStarted;

	/**
	 * Host pause from onPause; while true, player state callbacks are ignored.
	 */
	private boolean paused;

	/**
	 * Starts true so the first update loads the video; the play control sets it again to allow
	 * replay after end or error.
	 */
	private boolean loadPending = true;
	/**
	 * Set on loss of audio focus; in the PREPARED and STARTED states it makes updatePlaybackState
	 * stop playback instead of playing.
	 */
	private boolean muted = false;

	/**
	 * Guards onSurfaceTextureAvailable so playback is scheduled once per surface.
	 */
	private boolean surfaceReady;

	/**
	 * Set by a CTA click; onResume checks it to restore a still frame.
	 */
	@Nullable
	private Bitmap cachedFrame;

	@NonNull
	private final VideoController videoPlayer;

	/**
	 * Set by the close control or back press; the host closes once the player reports PAUSED,
	 * IDLE, ENDED or ERROR, or at once if nothing is attached.
	 */
	private boolean closeRequested = false;

	private final String videoUrl;
	private final String ctaText;
	private final String userAgent;
	private final long objectId;

	/**
	 * Last PlayerState received while not paused; updatePlaybackState switches on it.
	 */
	private PlayerState playerState = PlayerState.IDLE;
	/**
	 * Last state pushed to the view; NONE at first so the first setVideoState always applies.
	 */
	private VideoState videoState = VideoState.NONE;


	private NativeFullScreenVideoController(@NonNull Context context,
	                                        @NonNull Bundle intentExtras,
	                                        @NonNull Bundle savedInstanceState,
	                                        @NonNull VideoControllerListener listener,
	                                        @NonNull final AdClientNativeFullScreenVideoView fullScreenVideoView) {
		super(context, null, listener);
		videoView = fullScreenVideoView;

		userAgent = UserAgentUtil.getUserAgent(context, true);

		objectId = intentExtras.getLong("ARG_OBJECT_ID");
		videoUrl = intentExtras.getString("ARG_DATA");
		ctaText = intentExtras.getString("ARG_CALL_TO_ACTION_TEXT");

		videoPlayer = VideoController.getInstance(objectId);
		// Paired with removeStateListener in destroy.
		videoPlayer.addStateListener(this);
	}


	public NativeFullScreenVideoController(@NonNull Context context,
	                                       @NonNull Bundle intentExtras,
	                                       @NonNull Bundle savedInstanceState,
	                                       @NonNull VideoControllerListener listener) {
		this(context, intentExtras, savedInstanceState, listener,
				new AdClientNativeFullScreenVideoView(context));
	}

	/**
	 * Frames render into videoView's texture view, which startPlayback hands to the player.
	 */
	@Override
	protected TextureView createVideoView() {
		//we don't use the texture of the controller at all
		return null;
	}

	@Override
	protected void onSaveState(@NonNull final Bundle outState) {
	}

	@Override
	protected void layoutAndShow() {
		videoView.setMode(AdClientNativeFullScreenVideoView.Mode.LOADING);

		videoView.setPlayControlClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Replay: clearing muted and forcing loadPending lets startPlayback pass its early
				// return for an ended or failed player.
				muted = false;
				videoView.reset();
				loadPending = true;
				startPlayback();
			}
		});

		videoView.setCloseControlListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag makes repeated taps stop playback only once; pausing rather than
				// releasing lets the player's state callback finish the close.
				if (!closeRequested) {
					closeRequested = true;
					stopPlayback(true);
				}
			}
		});

		videoView.setCtaText(ctaText);
		videoView.setCtaClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grabs the current frame before the click broadcast; onResume uses its presence
				// to show a still image again.
				cachedFrame = videoView.getTextureView().getBitmap();
				Intent clickIntent = new Intent("com.nordenor.android.sdk.ACTION_PERFORM_CLICK");
				clickIntent.putExtra("ARG_OBJECT_ID", objectId);
				getContext().sendBroadcast(clickIntent);
			}
		});
		videoView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		getListener().onSetContentView(videoView);
	}

	@Override
	protected void onResume() {
		AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onResume] ", null);

		// Coming back cancels an unfinished close and re-enables state callbacks; registering the
		// surface listener lets a new surface restart playback.
		closeRequested = false;
		paused = false;
		if (cachedFrame != null) {
			videoView.setCachedVideoFrame(videoPlayer.getDrawable());
		}
		videoView.setSurfaceTextureListener(this);

	}

	@Override
	protected void onPause() {
		AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onPause] ", null);
		paused = true;
		// With paused set, updatePlaybackState takes its pause branch unless a load is pending or
		// the player has errored or ended.
		updatePlaybackState();
	}

	@Override
	protected void destroy() {
		videoPlayer.removeStateListener(this);
		super.destroy();
	}

	@Override
	public void onPlayerStateChanged(PlayerState state) {
		if (!paused) {
			// During a close, a stopped state completes it; any other state is recorded and
			// evaluated normally.
			if (closeRequested &&
					(state == PlayerState.PAUSED
							|| state == PlayerState.IDLE
							|| state == PlayerState.ENDED
							|| state == PlayerState.ERROR)
					) {
				closeRequested = false;
				getListener().close();
			} else {
				playerState = state;
				updatePlaybackState();
			}
		}
	}

	@Override
	protected void handleConfigurationChange(final Configuration newConfig) {
		videoView.setOrientation(newConfig.orientation);
	}

	@Override
	protected void handleBackPress() {
		AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onBackPressed] ", null);
		if (!closeRequested) {
			closeRequested = true;
			stopPlayback(true);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Playback is scheduled only for the first surface and not during a close; the update runs
		// 500 ms later on the view's thread.
		if (!surfaceReady && !closeRequested) {
			surfaceReady = true;
			AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onSurfaceTextureAvailable] ", null);
			videoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					updatePlaybackState();
				}
			}, 500);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// do nothing
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onSurfaceTextureDestroyed] ", null);
		surfaceReady = false;
		surfaceTexture.release();
		// Losing the surface pauses the player if a close is under way and releases it otherwise.
		stopPlayback(closeRequested);
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// do nothing
	}

	@Override
	public void onProgress(long currentPosition, long duration) {
		videoView.updateProgress(currentPosition, duration);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		AdClientLog.d("AdClientSDK", "{AdClientNativeFullScreenVideoViewController} [onAudioFocusChange] ", null);

		// Any focus loss sets muted, which pauses or releases playback through
		// updatePlaybackState; ducking keeps playing at 30% volume, and regaining focus restores
		// full volume.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			muted = true;
			updatePlaybackState();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			muted = false;
			videoPlayer.setVolume(.3f);
			updatePlaybackState();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			muted = false;
			videoPlayer.setVolume(1f);
			updatePlaybackState();
		}
	}

	private synchronized void startPlayback() {
		// Without a pending load, an ended or failed player is left alone, so later updates don't
		// restart the video.
		if (!loadPending && (videoPlayer.isEnded() || videoPlayer.isError())) {
			return;
		}
		loadPending = false;
		// After preparing, the PREPARED callback comes back here through updatePlaybackState and
		// reaches the play branch; if neither branch applies, nothing happens until another state
		// change.
		if (videoPlayer.isNeedToPrepare(videoUrl)) {
			videoPlayer.prepare(getContext(), videoUrl, userAgent);
		} else if (videoPlayer.isPrepared()) {
			// Listeners and texture are attached once per session; stopPlayback resets the flag.
			if (!listenersAttached) {
				listenersAttached = true;
				videoPlayer.setFocusListener(this);
				videoPlayer.setProgressListener(this);
				videoPlayer.setTexture(videoView.getTextureView());
			}

			// Resumes from a stored seek position when the player has one, else plays from where
			// it is.
			if (videoPlayer.isPositionToSeek()) {
				videoPlayer.seekTo(videoPlayer.getSeekPosition());
			} else {
				videoPlayer.play();
			}

		}
	}

	private synchronized void stopPlayback(boolean keepVideoController) {
		if (listenersAttached) {
			surfaceReady = false;
			listenersAttached = false;
			videoPlayer.setProgressListener(null);
			videoPlayer.setAudioEnabled(false);
			videoPlayer.setAudioFocus(false);
			videoPlayer.setFocusListener(null);
			videoPlayer.removeTexture();
			// After a host pause the surface listener is dropped; onResume registers it again.
			if (paused) {
				videoView.setSurfaceTextureListener(null);
			}
			// True pauses the player so it can resume later; false releases it.
			if (keepVideoController) {
				videoPlayer.pause();
			} else {
				videoPlayer.release();
			}
		} else if (closeRequested) {
			closeRequested = false;
			getListener().close();
		}
	}

	private synchronized void updatePlaybackState() {
		// Checks run in order: pending load, player error, player end, host pause, then the last
		// PlayerState. Example: on the first surface loadPending is true, so the view shows
		// LOADING and startPlayback prepares; PREPARED arriving unmuted attaches the texture and
		// plays; STARTING enables audio; STARTED switches to PLAYING.
		if (loadPending) {
			setVideoState(VideoState.LOADING);
			startPlayback();
		} else if (videoPlayer.isError()) {
			setVideoState(VideoState.FAILED_LOAD);
			stopPlayback(false);
		} else if (videoPlayer.isEnded()) {
			setVideoState(VideoState.ENDED);
			stopPlayback(false);
		} else if (paused) {
			setVideoState(VideoState.PAUSED);
			stopPlayback(closeRequested);
		} else {
			switch (playerState) {
				case IDLE:
				case PREPARING:
					setVideoState(VideoState.LOADING);
					startPlayback();
					break;
				case PREPARED:
					if (muted) {
						setVideoState(VideoState.PAUSED);
						stopPlayback(false);
					} else {
						setVideoState(VideoState.LOADING);
						startPlayback();
					}
					break;
				case BUFFERING:
					setVideoState(VideoState.BUFFERING);
					break;
				case STARTING:
				case PAUSING:
					setVideoState(VideoState.LOADING);
					// While the player is changing state, audio and focus follow muted.
					videoPlayer.setAudioEnabled(!muted);
					videoPlayer.setAudioFocus(!muted);
					break;
				case PAUSED:
					if (paused) {
						setVideoState(VideoState.PAUSED);
						stopPlayback(closeRequested);
					} else {
						setVideoState(VideoState.LOADING);
						startPlayback();
					}
					break;
				case STARTED:
					if (muted) {
						setVideoState(VideoState.PAUSED);
						stopPlayback(closeRequested);
					} else {
						setVideoState(VideoState.PLAYING);
						muted = false;
						videoPlayer.setAudioEnabled(!muted);
						videoPlayer.setAudioFocus(!muted);
					}
					break;
				case ENDED:
					setVideoState(VideoState.ENDED);
					stopPlayback(false);
					break;
				case ERROR:
					setVideoState(VideoState.FAILED_LOAD);
					stopPlayback(false);
					break;
				default:
					break;
			}
		}
	}

	private synchronized void setVideoState(@NonNull final VideoState newVideoState) {
		// Only changes reach the view, so repeated LOADING updates during preparation cause no
		// redraw or duplicate broadcast.
		if (videoState != newVideoState) {
			videoState = newVideoState;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					switch (newVideoState) {
						case PLAYING:
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.PLAYING);
							sendVideoStartBroadcast(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
							break;
						case LOADING:
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.LOADING);
							break;
						case BUFFERING:
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.LOADING);
							break;
						case PAUSED:
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.PAUSED);
							if (videoPlayer.hasDrawable()) {
								videoView.setCachedVideoFrame(videoPlayer.getDrawable());
							}
							// A pause caused by closing is not broadcast.
							if (!closeRequested) {
								sendVideoPauseBroadcast(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
							}
							break;
						case ENDED:
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.FINISHED);
							if (videoPlayer.hasDrawable()) {
								videoView.setCachedVideoFrame(videoPlayer.getDrawable());
							}
							sendVideoEndBroadcast();
							break;
						case FAILED_LOAD:
							// Dropping the surface listener stops the surface from triggering
							// further playback attempts after a failed load.
							videoView.setSurfaceTextureListener(null);
							videoView.setMode(AdClientNativeFullScreenVideoView.Mode.LOADING);
							break;
						default:
							break;
					}
				}
			});
		}
	}

	public synchronized void runOnMainThread(Runnable runnable) {
		boolean mainThread;
		// Looper.isCurrentThread exists from API 23; older versions compare threads. Runs inline
		// on the main thread, otherwise posts to videoView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mainThread = Looper.getMainLooper().isCurrentThread();
		} else {
			mainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
		}
		if (mainThread) {
			runnable.run();
		} else {
			videoView.post(runnable);
		}
	}

	private void sendVideoStartBroadcast(final long currentPosition, final long duration) {
		// Nothing is sent until position and duration are both positive, so a start at position 0
		// broadcasts nothing.
		if (currentPosition > 0 && duration > 0) {
			videoStarted = true;
			Intent startIntent = new Intent("com.nordenor.android.sdk.ACTION_ON_VIDEO_START");
			startIntent.putExtra("ARG_OBJECT_ID", objectId);
			startIntent.putExtra("ARG_POSITION", duration > 0 ?
					computePercentViewed(currentPosition, duration) : 0);
			getContext().sendBroadcast(startIntent);
		}
	}

	private void sendVideoPauseBroadcast(final long currentPosition, final long duration) {
		if (currentPosition > 0 && duration > 0) {
			Intent pauseIntent = new Intent("com.nordenor.android.sdk.ACTION_ON_VIDEO_PAUSE");
			pauseIntent.putExtra("ARG_OBJECT_ID", objectId);
			pauseIntent.putExtra("ARG_POSITION", duration > 0 ?
					computePercentViewed(currentPosition, duration) : 0);
			getContext().sendBroadcast(pauseIntent);
		}
	}

	private void sendVideoEndBroadcast() {
		if (videoStarted) {
			final long endCurrentPosition = videoPlayer.getCurrentPosition();
			final long endDuration = videoPlayer.getDuration();
			if (endCurrentPosition > 0 && endDuration > 0) {
				Intent endIntent = new Intent("com.nordenor.android.sdk.ACTION_ON_VIDEO_END");
				endIntent.putExtra("ARG_OBJECT_ID", objectId);
				endIntent.putExtra("ARG_POSITION", endDuration > 0 ?
						computePercentViewed(endCurrentPosition, endDuration) : 0);
				getContext().sendBroadcast(endIntent);
			}
			// Cleared so a replay must report a start again before another end.
			videoStarted = false;
		}
	}

	/**
	 * Rounds up to a whole percent: 4500 of 30000 ms gives 15, and 1 ms of 30000 gives 1, so any
	 * progress reports at least 1.
	 */
	private int computePercentViewed(final long currentPosition, final long duration) {
		return (int) Math.ceil((double) currentPosition / duration * 100f);
	}

	/**
	 * View-facing states; setVideoState maps each to a view mode, showing BUFFERING and
	 * FAILED_LOAD as loading.
	 */
	private enum VideoState {
		NONE, LOADING, BUFFERING, PAUSED, PLAYING, ENDED, FAILED_LOAD
	}
}
