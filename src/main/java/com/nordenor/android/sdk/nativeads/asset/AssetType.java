package com.nordenor.android.sdk.nativeads.asset;

/**
 * Asset type.
 * 
 * @see {@link MediaAsset}, {@link ImageAsset}, {@link VideoAsset}
 */
public enum AssetType {
	/**
	 * Native ad content kinds: three images, a video, seven text fields and a rating.
	 */
	ICON_IMAGE, MAIN_IMAGE, PRIVACY_ICON_IMAGE, VIDEO, TITLE_TEXT, SUBTITLE_TEXT, DESCRIPTION_TEXT, CALL_TO_ACTION_TEXT, SPONSORED_TEXT, WARNING_TEXT, AGE_TEXT, RATING
}
