/*
 * Plays a URL through ExoPlayer and maps its callbacks onto PlayerState. prepare reports
 * PREPARING, builds a video renderer, an audio renderer and a player, and starts loading. prepared
 * turns true only when ExoPlayer reports ready while the state is still PREPARING, and that same
 * step records the duration. seekTo re-enters PREPARING, so the next ready report emits STARTED or
 * PREPARED again.
 */
package com.nordenor.android.sdk.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.nordenor.android.sdk.util.AdClientLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

/**
 * BaseVideoPlayer backed by ExoPlayer. Play, pause, seek and surface messages act only while
 * prepared is true; release acts on any player built.
 */
public class ExoPlayerWrapper extends BaseVideoPlayer
		implements Player.EventListener {
	private ExoPlayer player;
	private MediaCodecRenderer videoRenderer;
	private MediaCodecRenderer audioRenderer;
	/**
	 * Stored as the application context, so the wrapper never keeps a reference to the caller's
	 * activity.
	 */
	private Context appContext;
	private Handler handler;

	public ExoPlayerWrapper(Context context) {
		super();
		appContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void prepare(String sourceUrl, String userAgent) {
		onPlayerStateChanged(PlayerState.PREPARING);
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [prepare]");

		// A null or blank URL builds no player, so PREPARING is followed straight by ERROR.
		if (sourceUrl == null || sourceUrl.trim().length() == 0) {
			prepared = false;
			onPlayerStateChanged(PlayerState.ERROR);
			return;
		}

		this.sourceUrl = sourceUrl;
		prepared = false;
		
		try {
			// Zero joining time, no video event listener, and dropped-frame reports after 10
			// frames. Renderer events run on the main-looper handler.
			videoRenderer = new MediaCodecVideoRenderer(appContext, MediaCodecSelector.DEFAULT,
					0L, handler, null, 10);
			audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
			// Buffers are cut into 32768-byte segments with 32 allocated up front, 1 MiB in all,
			// and are trimmed on reset.
			DefaultAllocator allocator = new DefaultAllocator(true, 32768, 32);

			player = ExoPlayerFactory.newInstance(
					new Renderer[]{videoRenderer, audioRenderer},
					new DefaultTrackSelector(), new DefaultLoadControl(allocator));
			player.addListener(this);
			// Applies the volume set through setVolume before the player existed.
			player.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, volume));

			DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(appContext, userAgent);
			ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(sourceUrl),
					dataSourceFactory, extractorsFactory, handler, null);

			// Loading is asynchronous: this returns at once and readiness arrives later through
			// onPlayerStateChanged(boolean, int). Any exception while building reports ERROR and
			// leaves prepared false.
			player.prepare(mediaSource);

		} catch (Exception e) {
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public void play() {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [play]");
		if (player != null && prepared) {
			player.setPlayWhenReady(true);
			// STARTED is reported right away, without waiting for ExoPlayer to confirm playback.
			onPlayerStateChanged(PlayerState.STARTED);
		}
	}

	@Override
	public void pause() {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [pause]");
		if (player != null && prepared) {
			player.setPlayWhenReady(false);
			onPlayerStateChanged(PlayerState.PAUSED);
		}
	}

	@Override
	public void release() {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [release]");
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			// With player null, play, pause, seek and surface messages do nothing until prepare
			// builds a new player.
			onPlayerStateChanged(PlayerState.IDLE);
		}
	}

	@Override
	public void seekTo(long msec) {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [seekTo]");
		if (player != null && prepared) {
			// PREPARING here makes the next STATE_READY callback count as the end of the seek.
			onPlayerStateChanged(PlayerState.PREPARING);
			player.seekTo(msec);
		}
	}

	@Override
	public long getCurrentPosition() {
		if (player != null && prepared) {
			return player.getCurrentPosition();
		}

		// Returns 0 until the player is ready, and after release.
		return 0;
	}

	@Override
	public long getDuration() {
		// -1 until the first ready report, then the value ExoPlayer gave at that moment.
		return duration;
	}

	@Override
	public void setSurface(Surface surface) {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [setSurface]");
		this.surface = surface;
		// A surface set before the player is prepared is only stored here, and prepare does not
		// send it. It reaches the renderer only through a later setSurface call.
		if (player != null && prepared) {
			player.sendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer,
					C.MSG_SET_SURFACE, surface));
		}
	}

	@Override
	public void removeSurface() {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [removeSurface]");
		if (player != null && prepared) {
			player.sendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer,
					C.MSG_SET_SURFACE, null));
		}
		
		// The wrapper releases the Surface it was handed, so callers must not reuse it after this.
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}

	@Override
	public void applyAudioVolume() {
		// Audio enabled maps to full volume 1 and disabled to silence 0, both passing through
		// setVolume's change check.
		setVolume(audioEnabled ? 1f : 0f);
	}
	
	@Override
	public void setVolume(float vol) {
		// Values outside 0..1 are ignored, and so is a repeat of the current value. Because volume
		// starts at 0, a first call with audio disabled sends nothing; prepare sends the stored value.
		if (volume != vol && vol >= 0.0f && vol <= 1.0f) {
			AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [setAudio: " + vol + "]");
			volume = vol;
			if (player != null) {
				player.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, vol));
			}
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// Ready after prepare or after a seek, both of which report PREPARING first. A seek made
		// while playing goes on playing.
		if (playbackState == Player.STATE_READY && getState() == PlayerState.PREPARING) {
			prepared = true;
			duration = player.getDuration();
			onPlayerStateChanged(playWhenReady ? PlayerState.STARTED : PlayerState.PREPARED);
		} else if (playbackState == Player.STATE_ENDED) {
			onPlayerStateChanged(PlayerState.ENDED);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		AdClientLog.d("AdClientSDK", "{ExoPlayerWrapper} [onPlayerError]", error);
		// Any playback error reports ERROR and leaves prepared as it was.
		onPlayerStateChanged(PlayerState.ERROR);
	}
}
