package com.nordenor.android.sdk.nativeads.asset;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * An image asset.
 * 
 * @see {@link MediaAsset}
 */
public class ImageAsset extends MediaAsset {
	private int width;
	private int height;
	private Bitmap bitmap;
	private Drawable drawable;

	/**
	 * Bitmap and drawable start null and can be filled later through the setters.
	 */
	public ImageAsset(String url, int width, int height) {
		super(MEDIA_TYPE_IMAGE, url);
		this.width = width;
		this.height = height;
	}

	public ImageAsset(Bitmap bitmap, int width, int height) {
		super(MEDIA_TYPE_IMAGE, null);
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
	}

	public ImageAsset(Drawable drawable, int width, int height) {
		super(MEDIA_TYPE_IMAGE, null);
		this.drawable = drawable;
		this.width = width;
		this.height = height;
	}

	/**
	 * @return Get the width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return Get the height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Use if you need cache it.
	 * 
	 * @param bitmap
	 *            - loaded bitmap.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * This is image asset bitmap.
	 * 
	 * @return Get if any bitmap available.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable d) {
		this.drawable = d;
	}

	/**
	 * Drops the cached bitmap and drawable but keeps the URL and size. An asset built from a
	 * bitmap or drawable then holds no image at all.
	 */
	public void clear() {
		bitmap = null;
		drawable = null;
	}

}
