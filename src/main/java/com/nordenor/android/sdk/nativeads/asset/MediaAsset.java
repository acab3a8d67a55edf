package com.nordenor.android.sdk.nativeads.asset;

/**
 * A media asset
 * 
 */
abstract class MediaAsset {
	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;

	private int type;
	private String url;

	MediaAsset(int type, String url) {
		this.type = type;
		this.url = url;
	}

	/**
	 * @return Get the asset type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return Get the asset url.
	 */
	public String getUrl() {
		return url;
	}

}
