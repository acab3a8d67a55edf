/*
 * Media controller callbacks plus notice of playback becoming ready or failing.
 */
package com.nordenor.android.sdk.nativeads;

public interface VideoPlaybackListener extends ClientMediaControllerCallback {
	void onPlaybackReady();

	void onPlaybackFailed();
}
