/*
 * Common base for the video player wrappers. Subclasses drive playback and report each step
 * through onPlayerStateChanged, which records the state under a lock and forwards it to a single
 * listener. The package-private fields prepared, volume, audioEnabled and sourceUrl are shared
 * with subclasses, and duration stays -1 until a subclass sets it.
 */
package com.nordenor.android.sdk.video;

import android.view.Surface;

public abstract class BaseVideoPlayer implements PlayerStateListener {
	protected Surface surface;

	protected long duration = -1;

	String sourceUrl;

	boolean prepared;

	private PlayerState state = PlayerState.IDLE;
	
	private PlayerStateListener listener;
	
	boolean audioEnabled;
	
	float volume;
	
	BaseVideoPlayer() {
	}
	
	public abstract void prepare(String sourceUrl, String userAgent);

	public abstract void release();

	public abstract void play();

	public abstract void pause();

	public abstract void seekTo(long msec);

	public abstract long getCurrentPosition();

	public abstract long getDuration();

	public abstract void setSurface(Surface surface);

	public abstract void removeSurface();
	
	public abstract void applyAudioVolume();
	
	public abstract void setVolume(float vol);

	/**
	 * True only before preparation starts. Once prepared is set, or the state is PREPARING or
	 * PREPARED, a further prepare is refused.
	 */
	boolean canPrepare() {
		return !prepared && state != PlayerState.PREPARING && state != PlayerState.PREPARED;
	}

	boolean canPlay() {
		return prepared && state != PlayerState.PREPARING;
	}

	public void setAudioEnabled (boolean enabled)
	{
		audioEnabled = enabled;
		applyAudioVolume();
	}
	
	public final void setListener(PlayerStateListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onPlayerStateChanged(PlayerState state) {
		synchronized (this) {
			this.state = state;
			if (listener != null){
				listener.onPlayerStateChanged(state);
			}
		}
	}

	public PlayerState getState() {
		return state;
	}
}
