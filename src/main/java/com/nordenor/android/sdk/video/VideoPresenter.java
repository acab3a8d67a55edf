/*
 * Base for the full-screen video presenters. A subclass supplies the video view and handles
 * lifecycle events, while this class owns a RelativeLayout container and the listener used to set
 * content and to close. layoutAndShow must run before destroy, because destroy clears the listener
 * that layoutAndShow calls.
 */
package com.nordenor.android.sdk.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class VideoPresenter {
	protected abstract TextureView createVideoView();
	protected abstract void handleConfigurationChange(Configuration newConfig);
	protected abstract void onSaveState(Bundle outState);
	protected abstract void onResume();
	protected abstract void onPause();
	protected abstract void handleBackPress();

	// Context
	private final Context context;

	// Container
	private final RelativeLayout container;

	private VideoControllerListener listener;
	
	private Long broadcastId;
	
	protected VideoPresenter(Context context, Long broadcastId, VideoControllerListener listener) {
		this.context = context;
		this.broadcastId = broadcastId;
		this.listener = listener;
		
		this.container = new RelativeLayout(context);
	}
	
	protected void layoutAndShow() {
        RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The video view goes in at index 0, full width, wrap-content height and centered, so
        // views added later draw above it.
        container.addView(createVideoView(), 0, adViewLayout);

		listener.onSetContentView(container);
	}
	
	protected void destroy() {
		listener = null;
	}
	
	public boolean canGoBack() {
		// Returns true in this class, so the activity forwards every back press to handleBackPress
		// unless a subclass overrides this.
		return true;
	}
	
	void handleActivityResult(int requestCode, int resultCode, Intent data){
		// Do nothing by default
	}
	
	// Getters
	protected VideoControllerListener getListener() {
		return listener;
	}

	protected Context getContext() {
		return context;
	}

	public interface VideoControllerListener {
		public void onSetContentView(View view);

		public void close();
	}
}
