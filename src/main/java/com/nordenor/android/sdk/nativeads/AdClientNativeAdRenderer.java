/*
 * Renders native ads into views built from a binder's layout. createAdView wraps the inflated
 * layout in a FrameLayout. renderAdView caches a view holder per view, records which view shows
 * each ad, clears old click listeners, then fills the text, rating, icon, privacy icon, main image
 * and media views from the ad's assets. Empty text is hidden, and images come from a bitmap, a
 * drawable or a URL loaded through Volley with retries. Clicks go either to an ad-network wrapper
 * or to the ad's click URL, and the static insert and remove helpers rely on the single-child
 * frame from createAdView.
 */
package com.nordenor.android.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nordenor.android.sdk.Configuration;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.asset.ImageAsset;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * State is per renderer instance; loadImage locks on the instance, while the two static wrapper
 * helpers lock on the class.
 */
public class AdClientNativeAdRenderer extends AdClientBaseRenderer<AdClientNativeAd> {
    /**
     * Supplies the layout id and the view id for each ViewType; an id of 0 or less means that type
     * is not in the layout.
     */
    private final AdClientNativeAdBinder binder;
    /**
     * Weak keys and a WeakReference value, so this map keeps neither the ad nor its view alive; a
     * looked-up entry may hold a cleared reference and is checked for that.
     */
    private final WeakHashMap<AdClientNativeAd, WeakReference<View>> adViewsByAd;
    /**
     * One holder per rendered view, created on its first render and reused so view lookups are not
     * repeated; getViewByType and the click helpers return null for a view that was never
     * rendered.
     */
    private final WeakHashMap<View, NativeAdViewHolder> viewHolders;
    /**
     * When false, URL images are not fetched here; loadImage hands the URL to
     * imageListener.onNeedToShowImage instead.
     */
    private boolean showImagesAutomatically = true;
    /**
     * Optional; every call through it is guarded by a null check.
     */
    private ClientNativeAdImageListener imageListener;

    public AdClientNativeAdRenderer(AdClientNativeAdBinder binder) {
        this.binder = binder;
        adViewsByAd = new WeakHashMap<>();
        viewHolders = new WeakHashMap<>();
    }

    public void setShowImagesAutomatically(boolean showImagesAutomatically) {
        this.showImagesAutomatically = showImagesAutomatically;
    }

    public void setClientNativeAdImageListener(ClientNativeAdImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public AdClientNativeAdBinder getBinder() {
        return binder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        // attachToRoot is false so the layout takes parent's layout params without being added to
        // parent; the frame below becomes its only parent.
        View view = LayoutInflater.from(context).inflate(binder.getLayoutId(), parent, false);
        // The extra frame keeps the layout as child 0, which insertAdNetworkAdView and
        // removeAdNetworkAdView depend on.
        FrameLayout wrappingView = new FrameLayout(context);
        wrappingView.addView(view);
        return wrappingView;
    }

    @Override
    public boolean isViewBound(AdClientNativeAdBinder.ViewType viewType) {
        // Example: a binder that gives TITLE_TEXT_VIEW id 0 reports it as unbound.
        return binder.getViewId(viewType) > 0;
    }

    @Override
    public void renderAdView(View view, final AdClientNativeAd nativeAd) {
        // A recycled view reuses its cached holder, so one view rendered with different ads builds
        // its holder only once.
        NativeAdViewHolder nativeAdViewHolder = viewHolders.get(view);
        if (nativeAdViewHolder == null) {
            nativeAdViewHolder = NativeAdViewHolder.create(view, binder);
            viewHolders.put(view, nativeAdViewHolder);
        }

        // The first live view rendered for an ad stays registered; a later view replaces it only
        // after the first has been collected.
        if ((adViewsByAd.get(nativeAd) == null) || (adViewsByAd.get(nativeAd).get() == null)) {
            adViewsByAd.put(nativeAd, new WeakReference<>(view));
        }

        // Listeners are cleared before binding so that a recycled view keeps no click handler from
        // its previous ad; the bind step then sets only the ones this ad needs.
        clearClickListeners(view);
        bindAdToViews(view, nativeAdViewHolder, nativeAd);
    }

    @Override
    public View getRegisteredView(AdClientNativeAd adClientNativeAd) {
        // Returns the registered view only while its weak reference is still live, otherwise null.
        return adViewsByAd.get(adClientNativeAd) != null
                && adViewsByAd.get(adClientNativeAd).get() != null
                ? adViewsByAd.get(adClientNativeAd).get() : null;
    }

    @Override
    public void unregisterView(AdClientNativeAd adClientNativeAd) {
        // The cached holder of the registered view is dropped too, so the next render of that view
        // builds a fresh holder from the binder.
        if (adViewsByAd.get(adClientNativeAd) != null) {
            View v = adViewsByAd.get(adClientNativeAd).get();
            if (v != null && viewHolders.get(v) != null) {
                viewHolders.remove(v);
            }
        }
        adViewsByAd.remove(adClientNativeAd);
    }

    private void bindAdToViews(View view, NativeAdViewHolder nativeAdViewHolder,
                               final AdClientNativeAd nativeAd) {
        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.TITLE_TEXT_VIEW),
                nativeAd.getTextAsset(AssetType.TITLE_TEXT));

        // In debug builds the subtitle shows the ad's source instead of its subtitle asset, e.g.
        // "[MARKET]:[bi: 12]:[pi: 34]" when no support network is set; with no ad data the string
        // is empty and the subtitle is hidden.
        if (Configuration.isDebug()) {
            StringBuilder sbTestInfo = new StringBuilder();
            if (nativeAd.getAdData() != null) {
                sbTestInfo.append("[").append(nativeAd.getAdData().getSupportAdNetwork() != null
                        ? nativeAd.getAdData().getSupportAdNetworkName() : "MARKET")
                        .append("]").append(":").append("[bi: ")
                        .append(nativeAd.getAdData().getBannerId()).append("]")
                        .append(":").append("[pi: ").append(nativeAd.getAdData().getPlacementId())
                        .append("]");
            }
            setTextOrHide(nativeAdViewHolder.findView(view,
                    AdClientNativeAdBinder.ViewType.SUBTITLE_TEXT_VIEW), sbTestInfo.toString());
        } else {
            setTextOrHide(nativeAdViewHolder.findView(view,
                    AdClientNativeAdBinder.ViewType.SUBTITLE_TEXT_VIEW),
                    nativeAd.getTextAsset(AssetType.SUBTITLE_TEXT));
        }

        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.DESCRIPTION_TEXT_VIEW),
                nativeAd.getTextAsset(AssetType.DESCRIPTION_TEXT));

        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.CALL_TO_ACTION_VIEW),
                nativeAd.getTextAsset(AssetType.CALL_TO_ACTION_TEXT));

        // An empty sponsored asset falls back to the holder's default sponsored text, which
        // setTextOrHide still hides if that is empty as well.
        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.SPONSORED_TEXT_VIEW),
                !TextUtils.isEmpty(nativeAd.getTextAsset(AssetType.SPONSORED_TEXT))
                ? nativeAd.getTextAsset(AssetType.SPONSORED_TEXT)
                : nativeAdViewHolder.getDefaultSponsoredText());

        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.AGE_TEXT_VIEW),
                nativeAd.getTextAsset(AssetType.AGE_TEXT));

        setTextOrHide(nativeAdViewHolder.findView(view,
                AdClientNativeAdBinder.ViewType.WARNING_TEXT_VIEW),
                nativeAd.getTextAsset(AssetType.WARNING_TEXT));

        // The rating arrives as text and is parsed in setRating.
        setRating(nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.RATING_VIEW),
                nativeAd.getTextAsset(AssetType.RATING));

        if (nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW) != null
                && nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW) instanceof ImageView) {
            ImageView iconImageView = (ImageView) nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW);
            // Clearing to transparent first stops a recycled view from showing the previous ad's
            // icon; with no icon asset the view stays cleared and keeps its current visibility.
            iconImageView.setImageResource(android.R.color.transparent);

            ImageAsset iconAsset = nativeAd.getIconAsset(AssetType.ICON_IMAGE);
            if (iconAsset != null) {
                if (iconAsset.getBitmap() != null) {
                    iconImageView.setImageBitmap(iconAsset.getBitmap());
                } else if (iconAsset.getDrawable() != null) {
                    iconImageView.setImageDrawable(iconAsset.getDrawable());
                } else if (!TextUtils.isEmpty(iconAsset.getUrl())) {
                    loadImage(iconImageView,
                            iconAsset.getUrl(),
                            showImagesAutomatically);
                }
                iconImageView.setVisibility(View.VISIBLE);
            }
        }

        // set privacy icon
        if (nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW) != null
                && nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW) instanceof ImageView) {
            // The same bitmap, drawable, URL precedence as the icon applies, but an asset with
            // none of them also loses its click listener.
            ImageView iconImageView = (ImageView) nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW);
            iconImageView.setImageResource(android.R.color.transparent);

            ImageAsset privacyIconAsset = nativeAd.getIconAsset(AssetType.PRIVACY_ICON_IMAGE);
            if (privacyIconAsset != null) {
                if (privacyIconAsset.getBitmap() != null) {
                    iconImageView.setImageBitmap(privacyIconAsset.getBitmap());
                } else if (privacyIconAsset.getDrawable() != null) {
                    iconImageView.setImageDrawable(privacyIconAsset.getDrawable());
                } else if (!TextUtils.isEmpty(privacyIconAsset.getUrl())) {
                    loadImage(iconImageView,
                            privacyIconAsset.getUrl(),
                            showImagesAutomatically);
                } else {
                    iconImageView.setOnClickListener(null);
                }
                iconImageView.setVisibility(View.VISIBLE);
            }
        }

        if (nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW) != null
                && nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW) instanceof ImageView) {
            ImageView mainImageView = (ImageView) nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW);
            mainImageView.setImageResource(android.R.color.transparent);

            // Picks the first image asset that has a bitmap, a drawable or a non-empty URL,
            // skipping null entries; e.g. an empty first asset and a URL-only second asset selects
            // the second.
            ImageAsset imageAsset = null;
            for (ImageAsset asset : nativeAd.getImageAssets()) {
                if (asset != null && (asset.getBitmap() != null || asset.getDrawable() != null
                        || !TextUtils.isEmpty(asset.getUrl()))) {
                    imageAsset = asset;
                    break;
                }
            }

            if (imageAsset != null) {
                if (imageAsset.getBitmap() != null) {
                    mainImageView.setImageBitmap(imageAsset.getBitmap());
                } else if (imageAsset.getDrawable() != null) {
                    mainImageView.setImageDrawable(imageAsset.getDrawable());
                } else if (!TextUtils.isEmpty(imageAsset.getUrl())) {
                    loadImage(mainImageView,
                            imageAsset.getUrl(),
                            showImagesAutomatically);
                }
                mainImageView.setVisibility(View.VISIBLE);
            }
        }

        // With a network wrapper, that wrapper prepares the view and handles clicks; the fixed
        // privacy icon is added only when the network shows no privacy icon of its own.
        if (nativeAd.getAdData().getNativeAdWrapper() != null) {
            nativeAd.getAdData().getNativeAdWrapper().prepareSupportView(view);

            if (!nativeAd.getAdData().getNativeAdWrapper().isHasSupportNetworkPrivacyIcon()) {
                addPrivacyIconListener(nativeAd, view);
            }
        } else {
            // Undoes any network container left in this recycled frame, restoring the layout's
            // margins.
            AdClientNativeAdRenderer.removeAdNetworkAdView(view, true);
            // Clicks are recorded only when the click URL could be opened; otherwise the failure
            // is just logged.
            setOnClickListener(view, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( nativeAd.handleClickUrl(view.getContext(), nativeAd.getAdData().getClickUrl()) ) {
                        nativeAd.recordClick(view.getContext());
                    } else {
                        AdClientLog.d("AdClientSDK", "Cannot open resource: " + nativeAd.getAdData().getClickUrl(), null);
                    }
                }
            });
            // Runs after the asset-based privacy icon above, so its fixed image and policy-page
            // listener replace whatever that step set.
            addPrivacyIconListener(nativeAd, view);
        }

        if (nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MEDIA_VIEW) != null
                && nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MEDIA_VIEW) instanceof AdClientMediaView) {
            AdClientMediaView mediaView = (AdClientMediaView) nativeAdViewHolder.findView(view, AdClientNativeAdBinder.ViewType.MEDIA_VIEW);
            bindMediaView(nativeAd, mediaView);
        }
    }

    /**
     * Null or non-TextView views are skipped. INVISIBLE rather than GONE keeps the slot's space in
     * the layout.
     */
    private void setTextOrHide(View view, String value) {
        if (view != null && view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!TextUtils.isEmpty(value)) {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            } else {
                // Text is cleared as well as hidden so a recycled view keeps nothing from its
                // previous ad.
                textView.setText(null);
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Examples: "4.5" shows a five-star indicator at 4.5; "0" or "-2" hides the bar; "abc" logs,
     * resets the rating to 0 and hides it.
     */
    private void setRating(View view, String value) {
        if (view != null && view instanceof RatingBar) {
            RatingBar ratingBar = (RatingBar) view;
            if (!TextUtils.isEmpty(value)) {
                try {
                    float rating = Float.parseFloat(value);
                    if (rating > 0) {
                        ratingBar.setVisibility(View.VISIBLE);

                        // Indicator mode makes the bar display-only, so users cannot change the
                        // rating.
                        ratingBar.setIsIndicator(true);
                        ratingBar.setNumStars(5);

                        ratingBar.setRating(rating);
                    } else {
                        ratingBar.setVisibility(View.INVISIBLE);
                    }
                } catch (NumberFormatException ex) {
                    AdClientLog.d("AdClientSDK", "Cannot parse rating value: " + value, ex);

                    ratingBar.setRating(0);
                    ratingBar.setVisibility(View.INVISIBLE);
                }
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Paths: null or non-ImageView view reports VIEW_IS_NULL; empty path clears the image and
     * reports INCORRECT_IMAGE_PATH; automatic display off defers to the listener; otherwise Volley
     * fetches the image, scaled to the view's current size.
     */
    private synchronized void loadImage(final View view,
                                        final String imageAssetPath,
                                        final boolean showImagesAutomatically) {
        if (view != null && view instanceof ImageView) {
            final ImageView imageView = (ImageView) view;
            if (imageAssetPath != null && imageAssetPath.length() > 0) {

                // The listener decides whether and when to show the image; nothing is fetched
                // here.
                if (!showImagesAutomatically) {
                    if (imageListener != null) {
                        imageListener.onNeedToShowImage(imageView, imageAssetPath);
                    }
                    return;
                }

                // Width and height are read now, so a view not yet laid out passes 0 for both.
                ImageLoader loader = VolleyNetworkUtils.getImageLoader(view.getContext());
                loader.get(imageAssetPath, new ImageLoader.ImageListener() {
                    // Kept in the listener instance, so every retry that reuses this listener
                    // shares one count.
                    int attemptCount = 0;

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        // Volley can call back right away with a null bitmap while the request is
                        // in flight, so only a real bitmap is shown and reported as success.
                        if (imageContainer.getBitmap() != null) {
                            imageView.setImageBitmap(imageContainer.getBitmap());
                            if (imageListener != null) {
                                imageListener.onShowImageSuccess(imageView, imageAssetPath);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The image is cleared on each failure, so a retry starts from an empty
                        // view.
                        imageView.setImageDrawable(null);
                        // retry the download up to three times before reporting the failure
                        if (!showImagesAutomatically || attemptCount >= 3) {
                            if (imageListener != null) {
                                imageListener.onShowImageFailed(imageView, imageAssetPath,
                                        new ImageDisplayError(ImageDisplayError.ErrorType.NETWORK));
                            }
                        } else {
                            attemptCount++;
                            // Passing this same listener to the retry keeps attemptCount; a new
                            // listener would reset it to 0 and never stop. With the count at 0 to
                            // 2 a retry is posted, and at 3 the failure is reported: four requests
                            // in all.
                            final ImageLoader.ImageListener retry = this;
                            // Posted: Volley delivers a failure while going through the batch the
                            // retry would join.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    VolleyNetworkUtils.getImageLoader(view.getContext()).get(imageAssetPath,
                                            retry, imageView.getWidth(), imageView.getHeight());
                                }
                            });
                        }
                    }
                }, imageView.getWidth(), imageView.getHeight());

            } else {
                // Reached for a null or empty path.
                imageView.setImageBitmap(null);
                if (imageListener != null) {
                    imageListener.onShowImageFailed(imageView, imageAssetPath,
                            new ImageDisplayError(ImageDisplayError.ErrorType.INCORRECT_IMAGE_PATH));
                }
            }
        } else {
            // The failure is still reported, with a null view.
            if (imageListener != null) {
                imageListener.onShowImageFailed(null, imageAssetPath,
                        new ImageDisplayError(ImageDisplayError.ErrorType.VIEW_IS_NULL));
            }
        }
    }

    /**
     * Only called when the layout binds an AdClientMediaView. Image assets are applied to its main
     * image view unless the network wrapper draws its own media, and nativeAd.bindMediaView is
     * then called once on each path.
     */
    private void bindMediaView(final AdClientNativeAd nativeAd, AdClientMediaView mediaView) {
        AdNetworkSupport wrapper = nativeAd.getAdData().getNativeAdWrapper();
        // A third-party view left from an earlier network ad is removed when this ad has no
        // wrapper.
        if (wrapper == null && mediaView.hasThirdPartyView()) {
            mediaView.clearThirdPartyView();
        }

        if (mediaView.getMainImageView() != null) {
            boolean downloadMainImage = true;

            // Example: a wrapper with its own media logic and a third-party view already present
            // leaves the main image empty instead of downloading.
            if (wrapper != null && wrapper.isHasOwnMediaViewLogic() && mediaView.hasThirdPartyView()) {
                downloadMainImage = false;
            }

            if (downloadMainImage) {
                if (nativeAd.getImageAssets() != null && nativeAd.getImageAssets().size() > 0) {
                    for (ImageAsset imageAsset : nativeAd.getImageAssets()) {
                        if (imageAsset.getBitmap() != null) {
                            mediaView.getMainImageView().setImageBitmap(imageAsset.getBitmap());
                            // Returns here so that the bindMediaView at the end is not called a
                            // second time.
                            nativeAd.bindMediaView(mediaView);
                            return;
                        } else if (imageAsset.getDrawable() != null) {
                            mediaView.getMainImageView().setImageDrawable(imageAsset.getDrawable());
                            nativeAd.bindMediaView(mediaView);
                            return;
                        } else if (imageAsset.getUrl() != null && imageAsset.getUrl().length() > 0) {
                            loadImage(mediaView.getMainImageView(),
                                    imageAsset.getUrl(),
                                    showImagesAutomatically);
                            // The URL load runs asynchronously, so the loop stops and the media
                            // view is bound at the end before the image arrives.
                            break ;
                        }
                    }
                }
            } else {
                if (mediaView.getMainImageView() != null)
                    mediaView.getMainImageView().setImageDrawable(null);
            }
        }

        // Reached after a URL load, when no usable asset was found, or when the download was
        // skipped.
        nativeAd.bindMediaView(mediaView);
    }

    /**
     * Shows a fixed privacy icon and opens a fixed policy page on click; failure to open is only
     * logged.
     */
    private void addPrivacyIconListener(final AdClientNativeAd nativeAd, View view) {
        ImageView iconImageView = (ImageView) getViewByType(view, AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW);
        if (iconImageView != null) {
            // Passes true, so this icon loads even when automatic image display is turned off.
            loadImage(iconImageView,
                    "http://cdn.ads.example/imgs/privacy_information_icon.png",
                    true);

            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( !nativeAd.handleClickUrl(view.getContext(), "https://apps.ads.example/user-policy") ) {
                        AdClientLog.d("AdClientSDK", "Cannot open resource: " + "https://apps.ads.example/user-policy", null);
                    }
                }
            });
        }
    }

    @Override
    public View getViewByType(View view, AdClientNativeAdBinder.ViewType viewType) {
        // Null until renderAdView has cached a holder for this view.
        NativeAdViewHolder nativeAdViewHolder = viewHolders.get(view);
        return nativeAdViewHolder != null
                ? nativeAdViewHolder.findView(view, viewType) : null;
    }

    /**
     * The media view keeps its listener; every other view the holder finds, the privacy icon
     * included, is cleared.
     */
    private void clearClickListeners(View view) {
        List<Integer> excludingIds = new ArrayList<>();
        // The media view is excluded by id, so its own click handling survives each render.
        excludingIds.add(binder.getViewId(AdClientNativeAdBinder.ViewType.MEDIA_VIEW));

        List<View> views = findViewsByTypes(view, excludingIds);
        if (views != null) {
            for (View boundView : views) {
                boundView.setOnClickListener(null);
            }
        }
    }

    @Override
    public void setOnClickListener(View view, View.OnClickListener onClickListener) {
        // The listener goes to each clickable view; the sponsored text, privacy icon and media
        // view are excluded in getClickableViews.
        List<View> clickableViews = getClickableViews(view);
        if (clickableViews != null) {
            for (View v : clickableViews) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    public void performClick(View view) {
        List<View> clickableViews = getClickableViews(view);
        if (clickableViews != null) {
            for (View v : clickableViews) {
                if (ViewUtil.getOnClickListener(v) != null) {
                    v.performClick();
                    break;
                }
            }
        }
    }

    /**
     * Null when this view has no cached holder; otherwise the holder's search skips the given ids.
     */
    private List<View> findViewsByTypes(View view, List<Integer> excludingIds) {
        NativeAdViewHolder nativeAdViewHolder = viewHolders.get(view);
        return nativeAdViewHolder != null ? nativeAdViewHolder.findViews(view, excludingIds) : null;
    }

    @Override
    public List<View> getClickableViews(View view) {
        List<Integer> excludingIds = new ArrayList<>();
        // Excluded so the ad's click listener never replaces the privacy icon's own listener or
        // the media view's handling.
        excludingIds.add(binder.getViewId(AdClientNativeAdBinder.ViewType.SPONSORED_TEXT_VIEW));
        excludingIds.add(binder.getViewId(AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW));
        excludingIds.add(binder.getViewId(AdClientNativeAdBinder.ViewType.MEDIA_VIEW));

        NativeAdViewHolder nativeAdViewHolder = viewHolders.get(view);
        return nativeAdViewHolder != null ? nativeAdViewHolder.getClickableViews(view, binder, excludingIds) : null;
    }

    /**
     * Moves the layout from the outer frame into adNetworkAdView and puts that container in the
     * frame in its place. Anything but a FrameLayout or a null container is only logged.
     */
    public static synchronized void insertAdNetworkAdView(View view, ViewGroup adNetworkAdView, boolean swapMargins) {
        if (adNetworkAdView != null && view != null && view instanceof FrameLayout) {
            // Fixed id used by removeAdNetworkAdView to find the container again.
            adNetworkAdView.setId(1002);

            FrameLayout outerFrame = (FrameLayout) view;
            View actualView = outerFrame.getChildAt(0);

            // With swapMargins the container takes the layout's margins and the layout's margins
            // become 0, so the content keeps its place; e.g. margins 8, 4, 8, 4 move to the
            // container.
            if (swapMargins) {
                FrameLayout.LayoutParams adNetworkAdViewLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                FrameLayout.LayoutParams actualViewParams = (FrameLayout.LayoutParams) actualView.getLayoutParams();
                adNetworkAdViewLayoutParams.setMargins(actualViewParams.leftMargin, actualViewParams.topMargin,
                        actualViewParams.rightMargin, actualViewParams.bottomMargin);
                adNetworkAdView.setLayoutParams(adNetworkAdViewLayoutParams);
                actualViewParams.setMargins(0, 0, 0, 0);
            } else {
                // Without swapping, the container fills the frame and the layout keeps its margins
                // inside it.
                ViewGroup.LayoutParams adNetworkAdViewParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adNetworkAdView.setLayoutParams(adNetworkAdViewParams);
            }

            // The layout is detached before being added to the container, since a view cannot have
            // two parents.
            outerFrame.removeView(actualView);
            adNetworkAdView.addView(actualView);
            outerFrame.addView(adNetworkAdView);
        } else {
            AdClientLog.d("AdClientSDK", "Couldn't add adNetwork native ad view.");
        }
    }

    /**
     * Reverses insertAdNetworkAdView: finds the container by id 1002, takes it out and puts the
     * layout back at the container's index. A frame with no such container is left as it is.
     */
    public static synchronized void removeAdNetworkAdView(View view, boolean swapMargins) {
        if (view != null && view instanceof FrameLayout) {
            View adNetworkAdView = view.findViewById(1002);
            if (adNetworkAdView != null) {
                ViewGroup outerView = (ViewGroup) view;
                // The index is read before removal so the layout returns to the same position.
                int index = outerView.indexOfChild(adNetworkAdView);
                outerView.removeView(adNetworkAdView);

                View actualNativeView = ((ViewGroup) adNetworkAdView).getChildAt(0);
                if (null != actualNativeView) {
                    if (swapMargins) {
                        FrameLayout.LayoutParams actualViewParams = (FrameLayout.LayoutParams) actualNativeView.getLayoutParams();
                        FrameLayout.LayoutParams adNetworkAdViewParams = (FrameLayout.LayoutParams) adNetworkAdView.getLayoutParams();
                        // Copies the container's margins back to the layout, undoing the swap;
                        // e.g. 8, 4, 8, 4 return to the layout.
                        actualViewParams.setMargins(adNetworkAdViewParams.leftMargin, adNetworkAdViewParams.topMargin,
                                adNetworkAdViewParams.rightMargin, adNetworkAdViewParams.bottomMargin);
                    }
                    ((ViewGroup) adNetworkAdView).removeView(actualNativeView);
                    // Inserted at the saved index, after removing it from the container so it has
                    // a single parent.
                    outerView.addView(actualNativeView, index);
                }
            }
        }
    }
}
