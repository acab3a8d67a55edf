package com.nordenor.android.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.type.ParamsType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * <p>
 * AdClientNativeAdPlacer is the component responsible for loading ads and inserting them into
 * content streams. It keeps track of which positions of the stream hold ads and translates
 * between original (content) positions and adjusted (content + ad) positions.
 * </p>
 */
public class AdClientNativeAdPlacer {
    public static final int CONTENT_VIEW_TYPE = 0;
    public static final int DEFAULT_AD_VIEW_TYPE = -666;

    private final Activity activity;
    private final PositioningSource positioningSource;
    private final AdSource adSource;
    /**
     * Views are weak keys, so recycled or discarded views do not keep ads alive. adToView holds
     * its ads strongly until they are unbound.
     */
    private final WeakHashMap<View, WeakReference<AdClientNativeAd>> viewToAd;
    private final WeakHashMap<View, Integer> viewPositions;
    private final HashMap<AdClientNativeAd, WeakReference<View>> adToView;
    private final VisibilityTracker visibilityTracker;

    private final Handler handler;
    private final Runnable updateRunnable;

    private PlacementData placementData;
    private PlacementData pendingPlacement;
    private HashMap<ParamsType, Object> loadConfiguration;
    private AdClientNativeAdLoadedListener adLoadedListener = emptyListener;
    private int loadingLayoutId = -1;

    private int originalItemCount;
    private int adjustedItemCount;
    private int rangeStart;
    private int rangeEnd;
    private boolean updateScheduled;
    private boolean hasPositioning;
    private boolean placementApplied;
    private boolean adSourceLoaded;

    private static final AdClientNativeAdLoadedListener emptyListener = new AdClientNativeAdLoadedListener() {
        @Override
        public void onAdLoaded(int position) {
            // We do not do anything here.
        }

        @Override
        public void onAdRemoved(int position) {
            // We do not do anything here.
        }
    };

    /**
     * Instantiates the AdClientNativeAdPlacer.
     * @param positioning The positioning object for the ad stream.
     * @param activity The reference of the Activity which is used to start ad activities.
     */
    public AdClientNativeAdPlacer(@NonNull Activity activity, @NonNull AdClientNativeAdPositioning.ClientPositioning positioning) {
        // Wires a default ad source and a loader for the given client positioning.
        this(activity, new AdSource(), new PositioningLoader(positioning));
    }

    private AdClientNativeAdPlacer(@NonNull Activity activity, @NonNull AdSource adSource, @NonNull PositioningSource positioningSource) {
        if (activity == null) {
            throw new NullPointerException("activity is not allowed to be null");
        } else if (adSource == null) {
            throw new NullPointerException("adSource is not allowed to be null");
        } else if (positioningSource == null) {
            throw new NullPointerException("positioningSource is not allowed to be null");
        }

        this.activity = activity;
        this.positioningSource = positioningSource;
        this.adSource = adSource;
        this.placementData = PlacementData.empty();
        this.viewToAd = new WeakHashMap<View, WeakReference<AdClientNativeAd>>();
        this.viewPositions = new WeakHashMap<View, Integer>();
        this.adToView = new HashMap<AdClientNativeAd, WeakReference<View>>();
        this.visibilityTracker = new VisibilityTracker(activity);
        this.visibilityTracker.setVisibilityListener(new VisibilityTracker.VisibilityListener() {
            @Override
            public void onVisibilityChanged(@NonNull final List<View> visibleViews, List<View> invisibleViews) {
                placeAdsForVisibleViews(visibleViews);
            }
        });

        this.handler = new Handler();
        this.updateRunnable = new Runnable() {
            @Override
            public void run() {
                // scheduleUpdate sets this flag to merge repeated requests into one posted run. It
                // is cleared after filling so the next request posts again.
                if (AdClientNativeAdPlacer.this.updateScheduled) {
                    AdClientNativeAdPlacer.this.fillPlacementRange();
                    AdClientNativeAdPlacer.this.updateScheduled = false;
                }
            }
        };
        this.rangeStart = this.rangeEnd = 0;
    }

    private void placeAdsForVisibleViews(@NonNull final List<View> visibleViews) {
        int min = Integer.MAX_VALUE;
        int max = 0;

        // Determine the min/max positions.
        Integer position;
        for (View view: visibleViews) {
            // Only views registered through addView have a position. Other visible views are
            // ignored.
            position = viewPositions.get(view);

            if (position != null) {
                min = Math.min(position, min);
                max = Math.max(position, max);
            }
        }

        // No registered view is visible: the range stays as it was.
        if (min > max) {
            return;
        }

        // The end of the range is exclusive, so include the last visible position.
        placeAdsInRange(min, max + 1);
    }

    /**
     * Set the ad loaded listener for the AdClientNativeAdPlacer.
     * @param adLoadedListener The listener for the ad loaded event.
     */
    public void setAdLoadedListener(@Nullable final AdClientNativeAdLoadedListener adLoadedListener) {
        // A null listener is replaced by the no-op listener, so callbacks never need a null check.
        this.adLoadedListener = (adLoadedListener == null) ? emptyListener : adLoadedListener;
    }

    /**
     * Set the layout id to be applied to cell while ad is loading.
     * @param layoutId The layout id for the loading cell.
     */
    public void setLoadingLayoutId(final int layoutId) {
        this.loadingLayoutId = layoutId;
    }

    /**
     * Begin loading ads into the given stream.
     * @param params The parameters of the ad request.
     * @param adRenderer The ad renderer for the ads.
     */
    public void loadAds(final HashMap<ParamsType, Object> params, final AdClientNativeAdRenderer adRenderer) {
        loadConfiguration = params;
        // Resets the handshake, so a new load waits for both positioning and the ad source again.
        placementApplied = hasPositioning = adSourceLoaded = false;

        adSource.setRenderer(adRenderer);
        adSource.setAdSourceListener(new AdSource.AdSourceListener() {
            @Override
            public void onAdSourceLoaded() {
                AdClientNativeAdPlacer.this.onAdSourceLoaded();
            }

            @Override
            public boolean canPlaceAds() {
                return AdClientNativeAdPlacer.this.canPlaceAds();
            }
        });
        positioningSource.loadPositions(params, new PositioningSource.PositioningListener() {
            @Override
            public void onPositioningReceived(@NonNull AdClientNativeAdPositioning.ClientPositioning responsePositioning) {
                AdClientNativeAdPlacer.this.onPositioningReceived(responsePositioning);
            }
        });
    }

    private boolean canPlaceAds() {
        // Ads may be placed only after positioning arrives and when the first ad position lies
        // within the current stream.
        return (hasPositioning && placementData.firstAdPosition() <= adjustedItemCount);
    }

    private void onPositioningReceived(@NonNull AdClientNativeAdPositioning.ClientPositioning responsePositioning) {
        final PlacementData pendingData = PlacementData.fromPositioning(responsePositioning);

        // Positioning and the ad source can finish in either order. If ads are already loaded, the
        // placement is applied now. Otherwise it is kept for onAdSourceLoaded. Loading starts only
        // if the first ad position fits the current stream, and ads are cleared if it does not.
        if (adSourceLoaded) {
            applyPlacement(pendingData);
        } else {
            pendingPlacement = pendingData;

            if (pendingData.firstAdPosition() <= adjustedItemCount) {
                adSource.loadAds(activity, loadConfiguration);
            } else {
                clearAds();
            }
        }

        // This is set only after the branch above, so canPlaceAds stays false while this call
        // runs.
        hasPositioning = true;
    }

    private void onAdSourceLoaded() {
        // Once a placement is applied, later loads only refill the range. The first load applies
        // the pending placement, but only if positioning has already arrived.
        if (placementApplied) {
            scheduleUpdate();
        } else {
            if (hasPositioning) {
                applyPlacement(pendingPlacement);
            }

            adSourceLoaded = true;
        }
    }

    private void applyPlacement(PlacementData placementData) {
        // Clear out all ads placed so far before switching to the new placement.
        removeAdsInRange(0, adjustedItemCount);

        this.placementData = placementData;
        fillPlacementRange();
        placementApplied = true;
    }

    /**
     * Instruct the ad placer to place ads in the given range of positions. The range is limited
     * to 100 positions.
     * @param startPosition Lower bound of range to check (inclusive)
     * @param endPosition Upper bound of range to check (exclusive)
     */
    public void placeAdsInRange(final int startPosition, int endPosition) {
        rangeStart = startPosition;
        // Caps the range at 100 positions. For example, placeAdsInRange(10, 500) gives a range of
        // 10 to 110.
        rangeEnd = Math.min(endPosition, startPosition + 100);

        scheduleUpdate();
    }

    /**
     * Place ads in the current range and, if that succeeded, in the next 6 positions after it.
     */
    private void fillPlacementRange() {
        int end = rangeEnd;

        // Ads are prefetched into the next 6 positions only if the visible range got all its ads.
        // If the source ran dry, the extra pass is skipped.
        if (fillRange(rangeStart, end)) {
            fillRange(end, end + 6);
        }
    }

    /**
     * Iterate over the placement positions from start to end (exclusive), inserting an ad at each
     * one. Returns false if the ad source ran out of ads, true otherwise.
     */
    private boolean fillRange(final int start, final int end) {
        int updatedEnd = end - 1;

        for (int i = start; i <= updatedEnd; i = placementData.nextPlacementPosition(i)) {
            // Stops when there is no further placement position (-1) or the position lies past the
            // current stream, including ads already added.
            if (i == -1 || i >= adjustedItemCount) {
                break;
            }

            if (placementData.isPlacementPosition(i)) {
                if (!insertAdAt(i)) {
                    return false;
                }

                // Each inserted ad pushes later content down by one, so the end moves by one to
                // keep the same number of content positions. For example, fillRange(0, 5) with an
                // ad placed at 2 checks up to 5 instead of 4.
                updatedEnd++;
            }
        }

        return true;
    }

    /**
     * Return a boolean indicating if the view belonging to a specific index is an ad or not. If the
     * view is not an ad, it can be populated normally, if it is, its data can be obtained with
     * another call.
     */
    public boolean isAd(final int position) {
        return placementData.isPlacedAd(position);
    }

    /**
     * Return a boolean indicating if the view belonging to a specific index is an ad position in
     * scheme or not. This does not necessarily mean that it is populated or blank, just that it is
     * a valid ad position.
     */
    public boolean isAdPosition(final int position) {
        return placementData.isPlacementPosition(position);
    }

    public AdClientNativeAdRenderer getRenderer() {
        return adSource.getRenderer();
    }

    /**
     * Inform the ad placer that an activity has been resumed.
     */
    public void resume(Context context) {
        placementData.resumeAds(context);
    }

    /**
     * Inform the ad placer that an activity has been paused.
     */
    public void pause() {
        placementData.pauseAds();
    }

    /**
     * Inform the ad placer that an activity has been destroyed.
     */
    public void destroy() {
        handler.removeMessages(0);
        clearAds();
        placementData.destroyAds();
        visibilityTracker.destroy();
    }

    /**
     * Clear any existing ads stored within the ad placer.
     */
    public void clearAds() {
        adSource.clear();
        removeAdsInRange(0, adjustedItemCount);
    }

    /**
     * Return the data associated with a given position in the adapter or null if unknown.
     * Note that empty position will return a null data.
     */
    @Nullable
    public Object getAdData(final int position) {
        return placementData.getPlacedAd(position);
    }

    /**
     * Get a view at a particular position. If convertView is non-null and position holds an ad,
     * the ad is bound to convertView.
     */
    @Nullable
    public View getAdView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        View adView = null;
        final AdClientNativeAd curAd = placementData.getPlacedAd(position);

        if (curAd != null) {
            // An existing convertView is reused. Otherwise the ad creates its own view.
            adView = (convertView != null) ? convertView : curAd.getView(activity, parent);
            bindAdView(curAd, adView);
        }

        return adView;
    }

    /**
     * View bound to an ad.
     */
    public void bindAdView(@NonNull final AdClientNativeAd ad, @NonNull final View adView) {
        final WeakReference<View> viewRef = adToView.get(ad);
        View curView = (viewRef == null) ? null : viewRef.get();

        // A rebind happens only when the ad moves to a different view. Both the ad's old view and
        // any ad on the new view are unbound first, which keeps adToView and viewToAd one-to-one.
        if (!adView.equals(curView)) {
            unbindView(curView);
            unbindView(adView);

            ad.renderView(adView);
            mapAdToView(ad, adView);
        }
    }

    /**
     * View to be tracked in the visibility tracker with a specific position.
     */
    public void addView(View view, int position) {
        viewPositions.put(view, position);
        // Tracked views drive placeAdsForVisibleViews when their visibility changes.
        visibilityTracker.trackView(view, 0);
    }

    /**
     * Remove the placed ads within the given range of original positions.
     * @param originalStartPosition Range start point (inclusive).
     * @param originalEndPosition Range end point (exclusive).
     * @return The number of removed ads.
     */
    public int removeAdsInRange(int originalStartPosition, int originalEndPosition) {
        final int[] placements = placementData.getPlacedAdPositions();

        final int start = placementData.getAdjustedPosition(originalStartPosition);
        final int end = placementData.getAdjustedPosition(originalEndPosition);
        final ArrayList<Integer> removedEntries = new ArrayList<Integer>();

        // The list is walked backwards, and counts are adjusted before the placement data is
        // cleared. Listeners hear about removals only after clearing, in descending position
        // order.
        for (int i = placements.length - 1; i >= 0; i--) {
            final int pos = placements[i];

            if (pos >= start && pos < end) {
                removedEntries.add(pos);

                // Each ad removed before rangeStart moves it down by one, so it still points at
                // the same content.
                if (pos < rangeStart) {
                    rangeStart--;
                }

                adjustedItemCount--;
            }
        }

        int removed = placementData.clearAdsInRange(start, end);

        for (int position : removedEntries) {
            adLoadedListener.onAdRemoved(position);
        }

        return removed;
    }

    /**
     * Return the count of view types required by the adapter.
     */
    public int getAdViewTypeCount() {
        return adSource.getViewTypeCount();
    }

    /**
     * Return a view type if the position is ad at the specific position.
     */
    public int getAdViewType(final int position) {
        final AdClientNativeAd ad = placementData.getPlacedAd(position);
        // Every placed ad maps to the single ad view type, and everything else maps to content.
        return (ad == null) ? CONTENT_VIEW_TYPE : DEFAULT_AD_VIEW_TYPE;
    }

    public int getOriginalPosition(int adjustedPosition) {
        return placementData.getOriginalPosition(adjustedPosition);
    }

    public int getAdjustedPosition(int originalPosition) {
        return placementData.getAdjustedPosition(originalPosition);
    }

    public int getOriginalCount(int adjustedCount) {
        return placementData.getOriginalCount(adjustedCount);
    }

    public int getAdjustedCount(int originalCount) {
        return placementData.getAdjustedCount(originalCount);
    }

    public void setItemCount(final int count) {
        final int oldOriginalItemCount = originalItemCount;
        originalItemCount = count;

        final int oldAdjustedItemCount = adjustedItemCount;
        // The adjusted count is recomputed from the current placement.
        adjustedItemCount = placementData.getAdjustedCount(originalItemCount);

        // If placement is already applied, refill the range for the new count.
        if (placementApplied) {
            scheduleUpdate();
        }

        // Without positioning there are no ads to manage.
        if (hasPositioning) {
            if (adjustedItemCount < originalItemCount) {
                adSource.clear();
                placementData.clearAdsInRange(0, oldAdjustedItemCount);
            } else {
                // When the stream shrinks, ads past the new end are cleared.
                if (originalItemCount < oldOriginalItemCount) {
                    final int start = (count >= 0) ? placementData.getAdjustedPosition(count - 1) : 0;
                    final int end = placementData.getAdjustedPosition(oldOriginalItemCount);
                    placementData.clearAdsInRange(start, end);
                }

                // More ads are requested only once the first ad position fits the stream.
                if (placementData.firstAdPosition() <= adjustedItemCount) {
                    adSource.loadAds(activity, loadConfiguration);
                }
            }
        }
    }

    /**
     * Inform the ad placer that a content item has been inserted at the given original position.
     */
    public void insertItem(int originalPosition) {
        placementData.insertItem(originalPosition);
    }

    /**
     * Inform the ad placer that a content item has been removed from the given original position.
     */
    public void removeItem(int originalPosition) {
        placementData.removeItem(originalPosition);
    }

    /**
     * Inform the ad placer that a content item has been moved from one position to another.
     */
    public void moveItem(int from, int to) {
        placementData.moveItem(from, to);
    }

    private void scheduleUpdate() {
        if (!updateScheduled) {
            updateScheduled = true;
            handler.post(updateRunnable);
        }
    }

    private boolean insertAdAt(final int position) {
        final AdClientNativeAd ad = adSource.dequeueAd();

        if (ad == null) {
            // An empty ad queue makes fillRange stop and report failure.
            return false;
        }

        placementData.placeAd(position, ad);
        // The count grows with each ad, so fillRange's bound check includes it.
        adjustedItemCount++;
        adLoadedListener.onAdLoaded(position);

        return true;
    }

    private void unbindView(@Nullable final View view) {
        if (view != null) {
            // The weak reference may already be cleared. That case is treated as an unbound view.
            final AdClientNativeAd curAd = (viewToAd.get(view) != null) ? viewToAd.get(view).get() : null;

            if (curAd != null) {
                viewToAd.remove(view);
                adToView.remove(curAd);
            }
        }
    }

    private void mapAdToView(@NonNull final AdClientNativeAd ad, @NonNull final View view) {
        ad.prepareView(view);
        adToView.put(ad, new WeakReference<View>(view));
        viewToAd.put(view, new WeakReference<AdClientNativeAd>(ad));
    }
}
