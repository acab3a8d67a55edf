/*
 * Declares boolean state queries, a position and an item count, plus a settable current index and
 * a reset.
 */
package com.nordenor.android.sdk.nativeads;

public interface NativeAdNavigator {
	boolean isReady();
	boolean isExpired();
	boolean isLoading();
	boolean isVisible();
	int getPosition();

	int getItemCount();
	int getCurrentIndex();
	void setCurrentIndex(int currentIndex);
	void reset();
}
