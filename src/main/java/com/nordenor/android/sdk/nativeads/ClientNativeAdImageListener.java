/*
 * Hooks for client-side image display: a request to show the image at a path in a view, then
 * reports of success or of failure with an error.
 */
package com.nordenor.android.sdk.nativeads;

import android.widget.ImageView;

public interface ClientNativeAdImageListener {
    void onNeedToShowImage(ImageView imageView, String imagePath);
    void onShowImageSuccess(ImageView imageView, String imagePath);
    void onShowImageFailed(ImageView imageView, String imagePath, ImageDisplayError imageDisplayError);
}
