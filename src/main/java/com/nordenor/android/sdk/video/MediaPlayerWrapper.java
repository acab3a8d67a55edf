/*
 * Plays a URL through android.media.MediaPlayer and reports each step as a PlayerState. prepare is
 * synchronous: it blocks until MediaPlayer is prepared, then sets prepared and reports PREPARED. A
 * seek moves the state to PREPARING and onSeekComplete moves it back to PREPARED, while the
 * completion and error callbacks report ENDED or ERROR. Most commands check the current state
 * first and report ERROR when that state does not allow them.
 */
package com.nordenor.android.sdk.video;

import android.media.MediaPlayer;
import android.view.Surface;

import com.nordenor.android.sdk.util.AdClientLog;

class MediaPlayerWrapper extends BaseVideoPlayer implements 
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnSeekCompleteListener {
	
	private MediaPlayer mediaPlayer;
	
	@Override
	public void prepare(String sourceUrl, String userAgent) {
		onPlayerStateChanged(PlayerState.PREPARING);
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [prepare]");		

        // A null or blank URL reports ERROR right after PREPARING and creates no player.
        if (sourceUrl == null || sourceUrl.trim().length() == 0) {
            prepared = false;
            onPlayerStateChanged(PlayerState.ERROR);
            return;
        }

		this.sourceUrl = sourceUrl;

		prepared = false;
		try {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnErrorListener(this);

			mediaPlayer.setDataSource(this.sourceUrl);
			mediaPlayer.setLooping(false);

			// Blocks the calling thread while the source opens, which for a network URL includes
			// the network fetch.
			mediaPlayer.prepare();

			prepared = true;
			// The state is still PREPARING unless a callback or release changed it meanwhile.
			// Duration and volume are applied only if it did not become IDLE or ERROR, but
			// PREPARED is reported below in every case that gets this far.
			if (getState() != PlayerState.IDLE
					&& getState() != PlayerState.ERROR)
            {
                duration = mediaPlayer.getDuration();
                mediaPlayer.setVolume(volume, volume);
            }

			onPlayerStateChanged(PlayerState.PREPARED);
		} catch (Exception e) {
			AdClientLog.d("AdClientSDK", e.getMessage(), e);
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public void release() {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [release]");		
        prepared = false;
		duration = -1;

		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
			// stop is skipped in IDLE and ERROR. IDLE is reported below even when no player
			// exists.
			if (getState() != PlayerState.IDLE
					&& getState() != PlayerState.ERROR) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}

		onPlayerStateChanged(PlayerState.IDLE);
	}

	@Override
	public void play() {
		if (mediaPlayer == null || !prepared) {
			return;
		}
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [play]");
		try {
			// From ENDED, play rewinds instead of starting. seekTo(0) moves the state to
			// PREPARING, onSeekComplete then reports PREPARED, and a second play is needed to
			// start.
			if (getState() == PlayerState.ENDED) {
				seekTo(0);				
			} else if (getState() == PlayerState.IDLE
					|| getState() == PlayerState.PREPARING
					|| getState() == PlayerState.ERROR) {
				// Reached only when prepared is true but the state disagrees, for example during a
				// seek.
				onPlayerStateChanged(PlayerState.ERROR);
			} else {
				onPlayerStateChanged(PlayerState.STARTING);
				mediaPlayer.start();
				onPlayerStateChanged(PlayerState.STARTED);
			}
		} catch (Exception e) {
			AdClientLog.d("AdClientSDK", e.getMessage(), e);
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public void pause() {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [pause]");		
		try {
			// Pausing acts only from STARTING, STARTED, PAUSING, PAUSED, BUFFERING or ENDED. In
			// any other state it does nothing and reports no error.
			if (mediaPlayer != null && prepared
					&& getState() != PlayerState.IDLE
					&& getState() != PlayerState.PREPARING
					&& getState() != PlayerState.PREPARED
					&& getState() != PlayerState.ERROR) 
            {
                onPlayerStateChanged(PlayerState.PAUSING);
                mediaPlayer.pause();
                onPlayerStateChanged(PlayerState.PAUSED);
            }
		} catch (Exception e) {
			AdClientLog.d("AdClientSDK", e.getMessage(), e);
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public void seekTo(long msec) {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [seekTo]");		
		try {
			if (mediaPlayer == null || !prepared
					|| getState() == PlayerState.IDLE
					|| getState() == PlayerState.PREPARING
                    || getState() == PlayerState.ERROR) 
            {
                onPlayerStateChanged(PlayerState.ERROR);
			}
            else 
            {
                onPlayerStateChanged(PlayerState.PREPARING);
                // The cast keeps only the low 32 bits, so positions above Integer.MAX_VALUE
                // milliseconds, about 24.8 days, wrap.
                mediaPlayer.seekTo((int)msec);
            }
		} catch (Exception e) {
			AdClientLog.d("AdClientSDK", e.getMessage(), e);
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public long getCurrentPosition() {
		long currentPosition = 0;
		// Returns 0 when unprepared or in ERROR.
		if (mediaPlayer != null && prepared && getState() != PlayerState.ERROR) {
			currentPosition = mediaPlayer.getCurrentPosition();
		}
		
		return currentPosition;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public void setSurface(Surface surface) {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [setSurface]");		
		this.surface = surface;
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	@Override
	public void removeSurface() {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [removeSurface]");
		if (mediaPlayer != null) {
			// Unlike ExoPlayerWrapper, this only drops the Surface and does not release it, so its
			// owner must release it.
			mediaPlayer.setDisplay(null);
		}

		surface = null;
	}

	@Override
	public void applyAudioVolume() {
		setVolume(audioEnabled ? 1.0f : 0.0f);
	}
	
	@Override
	public void setVolume(float vol) {
		if (volume != vol && vol >= 0.0f && vol <= 1.0f) {
			AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [setAudio] vol: " + vol);					
			volume = vol;
            // A volume changed during ERROR is stored but not sent to the player.
            if (mediaPlayer != null && getState() != PlayerState.ERROR)
            {
				mediaPlayer.setVolume(vol, vol);
            }
		}
	}
	
	// BEGIN impl of MediaPlayer related listeners
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int extra) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returns true for every info event.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [onCompletion]");
		// A completion that arrives while prepared is false is reported as an error.
		if (prepared) {
			onPlayerStateChanged(PlayerState.ENDED);
		} else {
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [onSeekCompl]");
		// If completion has already set ENDED before the seek finished, the seek's end is reported
		// as ERROR.
		if (getState() != PlayerState.ENDED) {
			onPlayerStateChanged(PlayerState.PREPARED);
		} else {
			onPlayerStateChanged(PlayerState.ERROR);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdClientLog.d("AdClientSDK", "{MediaPlayerWrapper} [onError]");
		onPlayerStateChanged(PlayerState.ERROR);
		// Returning true marks the error handled, so MediaPlayer does not follow it with an
		// onCompletion call.
		return true;
	}
}
