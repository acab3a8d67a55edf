/*
 * Describes a video by URL and pixel size, tagging itself with MEDIA_TYPE_VIDEO through the base
 * constructor.
 */
package com.nordenor.android.sdk.nativeads.asset;

/**
 * A video asset.
 * 
 * @see {@link MediaAsset}
 */
public class VideoAsset extends MediaAsset {
	private int width;
	private int height;

	public VideoAsset(String url, int width, int height) {
		super(MEDIA_TYPE_VIDEO, url);
		this.width = width;
		this.height = height;
	}

}
