/*
 * Full-screen activity that plays a video ad through a VideoPresenter. start works out a requested
 * orientation from the caller's current display and stores it in a static field, then launches the
 * activity with the broadcast id, video URL and call-to-action text as extras. onCreate applies
 * that orientation, hides the status and title bars, and builds the controller from those extras.
 * Lifecycle callbacks, back presses and activity results are forwarded to the controller when one
 * exists, and the controller calls back through onSetContentView and close.
 */
package com.nordenor.android.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nordenor.android.sdk.nativeads.NativeFullScreenVideoController;
import com.nordenor.android.sdk.util.DeviceUtil;

public class AdClientVideoActivity extends Activity implements VideoPresenter.VideoControllerListener {
	/**
	 * Shared by all instances: start writes it before launching and onCreate reads it, so it holds
	 * whatever the last start computed. It defaults to portrait.
	 */
	private static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	private VideoPresenter controller;

	/**
	 * The context must be an Activity, because updateOrientation casts it to read the display. Any
	 * failure there or in startActivity, such as a ClassCastException or an activity missing from
	 * the manifest, is rethrown wrapped with this message.
	 */
	public static void start(Context context, long broadcastId, String videoUrl, String textCTA) throws Exception {
		try {
			updateOrientation(context);
			context.startActivity(createIntent(context, broadcastId, videoUrl, textCTA));
		} catch (Exception e) {
			throw new Exception(
					"Unable to start AdClientVideoActivity. Check your manifest please",
					e);
		}
	}
	
	private static Intent createIntent(Context context, long broadcastId, String videoUrl, String textCTA) {
		Intent intentVideoPlayerActivity = new Intent(context, AdClientVideoActivity.class);
		intentVideoPlayerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// These extras reach the controller as one bundle through getIntent().getExtras() in
		// createController.
		intentVideoPlayerActivity.putExtra(
				"ARG_OBJECT_ID", broadcastId);
		intentVideoPlayerActivity.putExtra(
				"ARG_DATA", videoUrl);
		intentVideoPlayerActivity.putExtra("ARG_CALL_TO_ACTION_TEXT", textCTA);
		return intentVideoPlayerActivity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(orientation);
		
		//StatusBar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//ActionBar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		try
		{
			// If the controller rejects the extras or saved state with IllegalStateException, the
			// activity finishes at once and controller stays null, which is why every callback
			// below checks for null.
			controller = createController(savedInstanceState);
		}
		catch (IllegalStateException e) 
		{
			finish();
			return;
		}
		
		// Adds the video view to the presenter's container and sets it as content through
		// onSetContentView. Android requires requestFeature above to come before any content is
		// set, so it must stay ahead of this call.
		controller.layoutAndShow();
	}
	
	@Override
	protected void onPause() {
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume so the system bars are hidden again whenever the activity
		// comes back to the front.
		applyImmersiveUi();
		
		if (controller != null) {
			controller.onResume();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (controller != null) {
			controller.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (controller != null) {
			controller.onSaveState(outState);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null) {
			controller.handleConfigurationChange(newConfig);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super is never called, so back does nothing unless the controller allows it. Any
		// finishing must come from the controller.
		if (controller != null && controller.canGoBack()) {
			controller.handleBackPress();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (controller != null) {
			controller.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	private VideoPresenter createController(Bundle savedInstanceState) throws IllegalStateException {
		return new NativeFullScreenVideoController(this, getIntent().getExtras(), savedInstanceState, this);
	}
	
	@Override
	public void onSetContentView(View view) {
		setContentView(view);
	}

	@Override
	public void close() {
		finish();
	}
	
	/**
	 * Each setSystemUiVisibility call replaces the previous flags, so only the last branch that
	 * applies counts. On KitKat and later that is the sticky immersive set, on Jelly Bean only the
	 * five layout and hide flags, and on Ice Cream Sandwich only hiding the navigation bar.
	 */
	private void applyImmersiveUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            //Sets the system UI to hidden.
        }
	}
	
	/**
	 * Below Froyo nothing changes and the static keeps its previous value. For example, orient
	 * landscape with ROTATION_0 sets sensor landscape, while landscape with ROTATION_90 sets
	 * sensor portrait. An unknown rotation in the switch leaves the previous value.
	 */
	private static void updateOrientation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			int rot = display.getRotation();
			int orient = DeviceUtil.getScreenOrientation(context);
			// In portrait, rotation 90 or 270 gives sensor landscape and 0 or 180 gives sensor
			// portrait. Any other orient value inverts that mapping.
			if (orient == Configuration.ORIENTATION_PORTRAIT) {
				if (rot != Surface.ROTATION_0 && rot != Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				}
            } else {
                switch (rot) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                    	orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        break;
                    default:
                    	break;
                }
            }
        }
	}
	

}
