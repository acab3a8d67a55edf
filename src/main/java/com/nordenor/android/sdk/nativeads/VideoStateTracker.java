/*
 * Tracks video playback as boolean flags set by the media callbacks, for subclasses that implement
 * onAdClicked. Most callbacks set every playback flag for their state. isPlaying and isCompleted
 * also require active, which start, play, pause and completion set and which a playback failure or
 * resetState clears.
 */
package com.nordenor.android.sdk.nativeads;

abstract class VideoStateTracker implements VideoPlaybackListener {
	private boolean active;
	private boolean playing;
	private boolean paused;
	private boolean completed;
	private boolean failed;
	private boolean resumed;
	private boolean fullscreen;

	void resetState() {
		active = false;
		playing = false;
		paused = false;
		resumed = false;
		completed = false;
		failed = false;
		fullscreen = false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPlaying() {
		return active && playing;
	}

	public boolean isResumed() {
		return resumed;
	}

	public boolean isCompleted() {
		return active && completed;
	}

	public boolean isFailed() {
		return failed;
	}

	@Override
	public void onVideoStart() {
		active = true;
		playing = true;
		paused = false;
		resumed = false;
		completed = false;
		failed = false;
	}

	@Override
	public void onVideoPlay() {
		// resumed marks a play after a pause; later pauses keep it, while start, completion,
		// failure and resetState clear it. Example: start, pause, play leaves resumed true.
		if (paused) {
			resumed = true;
		}
		active = true;
		playing = true;
		paused = false;
		completed = false;
		failed = false;
	}

	public void onPlayProgress(int percentViewed) {
		// Progress counts as play, so a progress tick after a pause also sets resumed.
		onVideoPlay();
	}

	@Override
	public void onVideoPause() {
		active = true;
		playing = false;
		paused = true;
		completed = false;
		failed = false;
	}

	public void onPauseProgress(int percentViewed) {
		onVideoPause();
	}

	@Override
	public void onVideoCompleted() {
		active = true;
		playing = false;
		paused = false;
		resumed = false;
		completed = true;
		failed = false;
	}

	@Override
	public void onEnterFullscreen() {
		fullscreen = true;
	}

	@Override
	public void onExitFullscreen() {
		fullscreen = false;
	}

	/**
	 * A click on the media view, handled as a click on the ad.
	 */
	public abstract void onAdClicked();

	@Override
	public void onPlaybackReady() {
	}

	/**
	 * Playback has ended; the flags are left to onVideoCompleted.
	 */
	public void onPlaybackEnded() {
	}

	@Override
	public void onPlaybackFailed() {
		active = false;
		playing = false;
		paused = false;
		resumed = false;
		completed = false;
		failed = true;
	}
}
