/*
 * Loads, shows and tracks one native advertisement, keeping the ad on screen in adData while the
 * next response is assembled in pendingAdData. load builds a request URL from the configuration,
 * location parameters and the stored report, then starts an AdLoader; package-level setters fill
 * pendingAdData, and the load ends in handleAdLoaded or handleLoadError. applyRefreshedAd swaps
 * the pending response in, resets the impression state and re-renders the registered view.
 * impressionCallback feeds recordImpression and sendImpression, which start refresh tracking;
 * refreshCallback then calls tryToRefresh, which loads again. Listener callbacks are posted to the
 * main looper, and video events arrive through internalMediaCallback and the broadcast-driven
 * ActionReceiver.
 */
package com.nordenor.android.sdk.nativeads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenor.android.sdk.location.LocationWatcher2;
import com.nordenor.android.sdk.managers.AdConfigLoader;
import com.nordenor.android.sdk.managers.ReportStore;
import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.asset.ImageAsset;
import com.nordenor.android.sdk.nativeads.asset.VideoAsset;
import com.nordenor.android.sdk.type.AdNetworkType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.UserAgent;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is used to load and work with AdClient native advertisements
 */
public class AdClientNativeAd {

    public static final String PRIVACY_POLICY_ICON_URL = "http://cdn.ads-sdk.example/imgs/privacy_information_icon.png";
    /**
     * getPrivacyPolicyUrl falls back to this when the loaded ad has no privacy policy URL of its
     * own.
     */
    public static final String PRIVACY_POLICY_URL = "https://apps.ads-sdk.example/user-policy";

    /**
     * checkMandatoryAssetsBound requires every one of these view types, plus at least one of the
     * icon or main image views.
     */
    private static final AdClientNativeAdBinder.ViewType[] requiredViewTypes = {
        AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW,
        AdClientNativeAdBinder.ViewType.TITLE_TEXT_VIEW,
        AdClientNativeAdBinder.ViewType.CALL_TO_ACTION_VIEW
    };

    /**
     * Holds formatted events and errors. addEvent and addError drop the oldest entry once the size
     * passes 100, and each posted listener runnable clears the queue after it runs, so a
     * concurrent queue lets adds and clears come from different threads.
     */
    private final Queue<String> logMessages = new ConcurrentLinkedQueue<>();

    /**
     * This monitor guards impressionInProgress and impressionSent in recordImpression and
     * sendImpression, so each applied ad sends its impression beacons at most once.
     */
    private final Object lock = new Object();

    /**
     * postRunnableInUIThread uses this main-looper handler. destroy nulls it, and posts made after
     * that are dropped.
     */
    private Handler handler;

    private UserAgent userAgent;

    /**
     * This holds the creation time in milliseconds. It serves as the identity for equals and
     * hashCode, the key for location watching and the value that broadcast intents must carry to
     * reach ActionReceiver.
     */
    private long id;
    /**
     * adData is the shown ad that the public getters read. pendingAdData is the response being
     * filled by the current load, and only applyRefreshedAd moves it into adData.
     */
    private NativeAdResponse adData;
    private NativeAdResponse pendingAdData;

    /**
     * adListener for broadcasting events to user.
     */
    private ClientNativeAdListener adListener;
    /**
     * Optional client callback that receives the video events forwarded by internalMediaCallback.
     */
    private ClientMediaControllerCallback mediaCallback;

    /**
     * setConfiguration stores the map given to it, but the values used later are read through
     * paramParser.
     */
    private HashMap<ParamsType, Object> configuration;


    /**
     * The constructor creates these helpers. impressionTracker drives impressionCallback and
     * refreshHandler drives refreshCallback. clickHandler also posts the delayed refresh after a
     * failed refresh load.
     */
    private ImpressionTracker impressionTracker;
    private ClickHandler clickHandler;
    private RefreshHandler refreshHandler;

    /**
     * Stores the banner ids passed to reportResponse, keyed by the params key. buildRequestUrl
     * appends the stored report to the next request. The store is cleared before each refresh and
     * after a load fails with canTryToReload.
     */
    private ReportStore reportStore = new ReportStore();

    /**
     * paramParser is created in setConfiguration, or in load when it is still null.
     * requestUrlBuilder is rebuilt on every load from the server URL and the query.
     */
    private AdConfigLoader paramParser;
    private StringBuilder requestUrlBuilder;
    private LocationWatcher2 locationWatcher;

    private AdClientBaseRenderer renderer;
    private AtomicBoolean renderInProgress = new AtomicBoolean(false);

    private AdLoader adLoader;
    /**
     * Accumulates the amounts passed to refreshCallback.addElapsed. applyRefreshedAd resets it to
     * zero when a new ad takes over.
     */
    private int refreshCounter;

    /**
     * destroyed is set only by destroy and is never cleared. paused is toggled by pause and resume
     * and is read by both trackers. adLoaded becomes true on a successful load, and a failure
     * resets it only when not refreshing, so the old ad stays usable.
     */
    private boolean destroyed;
    private boolean paused;
    private boolean adLoaded;

    /**
     * sendImpression sends only when impressionRecorded is true and impressionSent is false.
     * applyRefreshedAd resets both flags for each new ad.
     */
    private boolean impressionRecorded;
    private boolean impressionSent;

    /**
     * loadingInProgress runs from the start of load until success or error, and refreshing marks a
     * load started by tryToRefresh. viewRefreshed tells MediaViewController.render that a new ad
     * replaced the old one; renderView clears it.
     */
    private boolean impressionInProgress = false;
    private boolean loadingInProgress = false;
    private boolean refreshing = false;
    private boolean viewRefreshed = false;

    /**
     * bindMediaView creates this controller lazily and reuses it for later ads.
     */
    private MediaViewController mediaController;
    /**
     * This receiver is registered only while a video plays fullscreen.
     */
    private ActionReceiver actionReceiver = new ActionReceiver();

    /**
     * ImpressionTracker uses this callback with thresholds of 50 percent visibility and 1000 ms.
     * It reports itself disabled while a support-network wrapper still asks to wait for its
     * minimal shown time, and finished once both impression parts are sent.
     */
    private ImpressionTrackable impressionCallback = new ImpressionTrackable() {
        @Override
        public void trackImpression(View mainView) {
            AdClientLog.d("AdClientSDK", "recordImpression");
            // This must be set before recordImpression, because sendImpression only sends once the
            // impression is marked recorded.
            setImpressionRecorded(true);
            recordImpression(mainView);
        }

        @Override
        public boolean isDisabled() {
            // With no adData or no wrapper this is false, so the tracker runs normally.
            return adData != null && adData.getNativeAdWrapper() != null
                && adData.getNativeAdWrapper().waitForShowedMinimalTimeFromSupportNetwork();
        }

        @Override
        public int getImpressionPercent() {
            return 50;
        }

        @Override
        public int getVisibleDurationMs() {
            return 1000;
        }

        @Override
        public boolean isFinished() {
            return isImpressionComplete();
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }
    };

    /**
     * RefreshHandler uses this callback. A refresh is wanted only when the impression is complete,
     * no refresh is running and the interval is non-zero. The delay is the interval in seconds
     * times 1000, so an interval of 45 gives 45000 ms.
     */
    private RefreshTrackable refreshCallback = new RefreshTrackable() {
        @Override
        public boolean shouldRefresh() {
            return isImpressionComplete() && !refreshing && getRefreshInterval() != 0;
        }

        @Override
        public int getRefreshDelay() {
            return getRefreshInterval() * 1000;
        }

        @Override
        public int getVisibilityPercent() {
            return 50;
        }

        @Override
        public void addElapsed(int value) {
            // The counter only accumulates here; applyRefreshedAd resets it.
            refreshCounter = refreshCounter + value;
        }

        @Override
        public int getElapsed() {
            return refreshCounter;
        }

        @Override
        public void refresh() {
            // tryToRefresh ignores the call while a load or a refresh is already running.
            tryToRefresh();
        }

        @Override
        public boolean isRefreshing() {
            return refreshing;
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }
    };

    /**
     * Callback for clicks on the media view and for video playback events.
     */
    private VideoStateTracker internalMediaCallback = new VideoStateTracker() {
        @Override
        public void onAdClicked() {
            performClick();
        }

        @Override
        public void onVideoStart() {
            // The wrapper hears the start at position 0 before the client callback runs.
            super.onVideoStart();
            if (adData != null && adData.getNativeAdWrapper() != null) {
                adData.getNativeAdWrapper().onMediaStarted(true, 0);
            }
            if (mediaCallback != null) {
                mediaCallback.onVideoStart();
            }
        }

        @Override
        public void onVideoPlay() {
            super.onVideoPlay();
            if (mediaCallback != null) {
                // The client gets an extra onVideoStart when the tracker state, after
                // super.onVideoPlay, is neither active nor resumed.
                if (!isActive() && !isResumed()) {
                    mediaCallback.onVideoStart();
                }
                mediaCallback.onVideoPlay();
            }
        }

        @Override
        public void onPlayProgress(int progress) {
            super.onPlayProgress(progress);
            if (adData != null && adData.getNativeAdWrapper() != null) {
                // Passes the current progress and whether playback was resumed to the
                // support-network wrapper.
                adData.getNativeAdWrapper().onMediaStarted(isResumed(), progress);
            }
        }

        @Override
        public void onVideoPause() {
            super.onVideoPause();
            if (mediaCallback != null) {
                mediaCallback.onVideoPause();
            }
        }

        @Override
        public void onPauseProgress(int progress) {
            super.onPauseProgress(progress);
            if (adData != null && adData.getNativeAdWrapper() != null) {
                // A pause is reported to the wrapper as a stop at the current progress. Completion
                // below reports a stop at 100.
                adData.getNativeAdWrapper().onMediaStopped(isResumed(), progress);
            }
        }

        @Override
        public void onVideoCompleted() {
            super.onVideoCompleted();
            if (adData != null && adData.getNativeAdWrapper() != null) {
                adData.getNativeAdWrapper().onMediaStopped(isResumed(), 100);
            }
            // A refreshed ad held back while the video played is swapped in here. If nothing is
            // pending or a load is still running, applyRefreshedAd does nothing.
            applyRefreshedAd();
            if (mediaCallback != null) {
                mediaCallback.onVideoCompleted();
            }
        }

        @Override
        public void onEnterFullscreen() {
            super.onEnterFullscreen();
            // The receiver that turns broadcast click and video actions into callbacks listens
            // only while fullscreen with a video. register ignores repeated calls.
            if (mediaController != null && mediaController.getContext() != null && mediaController.hasVideo()) {
                actionReceiver.register(mediaController.getContext());
            }
            if (mediaCallback != null) {
                mediaCallback.onEnterFullscreen();
            }
        }

        @Override
        public void onExitFullscreen() {
            super.onExitFullscreen();
            if (mediaController != null && mediaController.getContext() != null && mediaController.hasVideo()) {
                actionReceiver.unregister(mediaController.getContext());
            }
            // After leaving fullscreen, a finished video lets a waiting refreshed ad replace it.
            if (isCompleted()) {
                applyRefreshedAd();
            }
            if (mediaCallback != null) {
                mediaCallback.onExitFullscreen();
            }
        }

        @Override
        public void onPlaybackEnded() {
            super.onPlaybackEnded();
            applyRefreshedAd();
        }
    };

    public long getId() {
        return id;
    }

    /**
     * @param url A url for validation.
     * @return true if and only if the url's scheme is http or https, ignoring capitalization.
     */
    private static boolean isHttpUrl(String url) {
        return hasPrefix(url, "http://") || hasPrefix(url, "https://");
    }

    /**
     * @param s      test string
     * @param prefix test string prefix
     * @return true if and only if the first 'prefix.length()' characters of 's'
     * equals 'prefix', ignoring capitalization.
     */
    private static boolean hasPrefix(String s, String prefix) {
        // regionMatches returns false when s is shorter than the prefix, so short strings do not
        // throw.
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Display Image in the View
     *
     * @param imageView target view for Image.
     * @param url       Image url.
     * @param listener  that will broadcast result of operation.
     */
    public static void displayImage(final ImageView imageView, final String url,
                                    final ClientNativeAdImageListener listener) {
        if (imageView != null) {
            // The view is cleared first so an old bitmap does not stay visible while loading. The
            // view's current width and height are passed to ImageLoader as the decode size.
            imageView.setImageDrawable(null);
            VolleyNetworkUtils.getImageLoader(imageView.getContext())
                .get(url, new ImageLoader.ImageListener() {
                    @Override public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley can call onResponse immediately with a null bitmap before the
                        // real one arrives, so only a non-null bitmap is shown and reported as
                        // success.
                        if (response.getBitmap() != null) {
                            imageView.setImageBitmap(response.getBitmap());
                            if (listener != null) {
                                listener.onShowImageSuccess(imageView, url);
                            }
                        }
                    }

                    @Override public void onErrorResponse(final VolleyError error) {
                        imageView.setImageDrawable(null);

                        if (listener != null) {
                            listener.onShowImageFailed(imageView, url, new ImageDisplayError(ImageDisplayError.ErrorType.NETWORK));
                        }
                    }
                }, imageView.getWidth(), imageView.getHeight());
        } else {
            // A null view is reported as VIEW_IS_NULL and no request is made.
            if (listener != null) {
                listener.onShowImageFailed(null, url, new ImageDisplayError(ImageDisplayError.ErrorType.VIEW_IS_NULL));
            }
        }
    }

    /**
     * Makes an full error message with the stack trace
     *
     * @param message calling message
     * @param t       {@link Throwable} object
     * @return full error message or the initial message when message throwable is null
     */
    private static String messageWithStack(String message, Throwable t) {
        if (t != null) {
            return message + "\n" + Log.getStackTraceString(t);
        } else {
            return message;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on id, so they match for instances created in the same
        // millisecond.
        return o instanceof AdClientNativeAd && Long.valueOf(id).equals(((AdClientNativeAd) o).id);
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * Creates new instance of {@link AdClientNativeAd}
     *
     * @param context Application or Activity context.
     */
    public AdClientNativeAd(Context context) {
        this.userAgent = new UserAgent(context);
        this.id = System.currentTimeMillis();
        // Bound to the main looper so listener callbacks run on the UI thread whichever thread
        // triggers them.
        this.handler = new Handler(Looper.getMainLooper());
        // LocationWatcher2 comes from getInstance. Each ad registers and unregisters with it under
        // its own id.
        this.locationWatcher = LocationWatcher2.getInstance(context);
        this.impressionTracker = new ImpressionTracker(context);
        this.clickHandler = new ClickHandler(context, this);
        this.refreshHandler = new RefreshHandler(context);
    }

    /**
     * Init contains controller parameters.
     *
     * @param context Application or Activity context.
     * @param config  parameters map.
     */
    public void setConfiguration(Context context, HashMap<ParamsType, Object> config) {
        this.configuration = config;
        // When the loader is unavailable, paramParser keeps its previous value, which is null on a
        // fresh object. load then builds a default AdConfigLoader.
        if (AdConfigLoader.isAvailable(context)) {
            this.paramParser = new AdConfigLoader(context, Util.ADS_API_NATIVE, 0).withParams(config);
            checkConfiguration();
        } else {
            AdClientLog.e("AdClientSDK", "Error in configuration.", null);
        }
    }

    String getAdServerUrl() {
        return (String) getParamParser().getParams().get(ParamsType.AD_SERVER_URL);
    }

    /**
     * Checks that a configuration is present and logs the configured ViewBackground parameter.
     */
    private boolean checkConfiguration() {
        Map<ParamsType, Object> params = paramParser.getParams();
        // Only a null params map fails the check. A background value that is not an Integer is
        // logged as 0.
        if (params == null) {
            AdClientLog.e("AdClientSDK", "No configuration found", null);
            return false;
        }
        Object backgroundColor = params.get(ParamsType.VIEW_BACKGROUND);
        int bg = backgroundColor instanceof Integer ? (Integer) backgroundColor : 0;
        AdClientLog.d("AdClientSDK", "Setting view background to " + bg);
        return true;
    }

    /*
     * Controller parameters.
     */

    public int getRefreshInterval() {
        try {
            // The ad's own interval wins and is clamped to 30 to 90 seconds, so 10 becomes 30, 120
            // becomes 90 and 45 stays 45, while 0 disables refresh. A negative value, or having no
            // ad yet, falls through to the configured REFRESH_INTERVAL, which is returned
            // unclamped. A missing or non-Integer value throws inside the try and yields 0.
            if (adData != null) {
                int refreshInterval = adData.getRefreshInterval();
                if (refreshInterval <= 0) {
                    if (refreshInterval == 0) {
                        return 0;
                    }
                } else if (refreshInterval < 30) {
                    return 30;
                } else if (refreshInterval > 90) {
                    return 90;
                } else {
                    return refreshInterval;
                }
            }
            return (int) paramParser.getParams().get(ParamsType.REFRESH_INTERVAL);
        } catch (Exception e) {
            AdClientLog.e("AdClientSDK", "Error while obtaining refresh interval,switching to default.", e);
            return 0;
        }
    }

    public AdConfigLoader getParamParser() {
        return paramParser;
    }

    /*
     * Ad data retrieving
     */

    void setClickUrl(String url) {
        // Setters write into pendingAdData and are ignored when no load is pending. Getters read
        // adData, so new values show only after applyRefreshedAd.
        if(pendingAdData != null){
            pendingAdData.setClickUrl(url);
        }
    }

    public String getClickUrl(){
        return adData.getClickUrl();
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        if(pendingAdData != null){
            pendingAdData.setPrivacyPolicyUrl(privacyPolicyUrl);
        }
    }

    public String getPrivacyPolicyUrl(){
        // A null or empty URL from the ad falls back to PRIVACY_POLICY_URL.
        if(adData != null && adData.getPrivacyPolicyUrl() != null && !TextUtils.isEmpty(adData.getPrivacyPolicyUrl())) {
            return adData.getPrivacyPolicyUrl();
        } else {
            return PRIVACY_POLICY_URL;
        }
    }

    void putTextAsset(AssetType type, String value) {
        // A null type or value is dropped. Every type except rating and sponsored text has
        // underscores turned into spaces and is then trimmed, so "Install_now " becomes "Install
        // now".
        if (pendingAdData != null && type != null && value != null) {
            if (!type.equals(AssetType.RATING) && !type.equals(AssetType.SPONSORED_TEXT)) {
                value = value.replaceAll("_", " ");
                value = value.trim();
            }

            pendingAdData.getTextAssets().put(type, value);
        }

    }

    void putImageAsset(AssetType type, ImageAsset imageAsset) {
        if (pendingAdData != null && type != null) {
            // Icon and privacy icon fill single slots that a later call overwrites. Main images
            // build up in a list, and other types are ignored.
            if (AssetType.ICON_IMAGE.equals(type)) {
                pendingAdData.setIconAsset(imageAsset);
            } else if (AssetType.PRIVACY_ICON_IMAGE.equals(type)) {
                pendingAdData.setPrivacyIconAsset(imageAsset);
            } else if (AssetType.MAIN_IMAGE.equals(type)) {
                pendingAdData.getImageAssets().add(imageAsset);
            }
        }
    }

    public ImageAsset getIconAsset(AssetType type) {
        // Only the icon and privacy icon types return an asset; any other type returns null.
        if (AssetType.ICON_IMAGE.equals(type)) {
            return adData.getIconAsset();
        } else if (AssetType.PRIVACY_ICON_IMAGE.equals(type)) {
            return adData.getPrivacyIconAsset();
        } else {
            return null;
        }
    }

    public List<ImageAsset> getImageAssets() {
        return adData != null ? adData.getImageAssets() : null;
    }

    void addVideoAsset(VideoAsset videoAsset) {
        if (pendingAdData != null && videoAsset != null) {
            pendingAdData.getVideoAssets().add(videoAsset);
        }
    }

    public List<VideoAsset> getVideoAssets() {
        return adData != null && adData.getVideoAssets() != null ? adData.getVideoAssets() : null;
    }

    public String getTextAsset(AssetType type) {
        if (adData != null && type != null && adData.getTextAssets() != null) {
            return adData.getTextAssets().get(type);
        }
        return null;
    }

    /*
     * Lifecycle
     */

    /**
     * Sets broadcast event listener.
     */
    public void setClientNativeAdListener(ClientNativeAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Is any Ad loaded. Check isn't destroyed
     *
     * @return true if any Ad is loaded and this Object doesn't destroyed, false otherwise.
     */
    public boolean isAdLoaded() {
        return adData != null && adLoaded && !destroyed;
    }

    /**
     * @return Obtained response from server or null when native ad object clear.
     */
    NativeAdResponse getAdData() {
        return adData;
    }

    /**
     * Load an Ad and broadcast as event. Performed async.
     *
     * @param context Application or Activity context.
     * @see #setClientNativeAdListener(ClientNativeAdListener)
     */
    public void load(Context context) {
        // A response left pending from an earlier load is destroyed first, so only one response is
        // filled at a time.
        if (pendingAdData != null) {
            if (pendingAdData.getNativeAdWrapper() != null){
                pendingAdData.getNativeAdWrapper().destroy();
            }
            pendingAdData = null;
        }

        // A destroyed object, or a registered layout missing required views, fails with code 6 and
        // canTryToReload true. handleLoadError then clears state and reports the failure without
        // retrying. The layout check runs only when a renderer is set.
        if (destroyed) {
            loadingInProgress = false;
            handleLoadError(context, 6, "Native Ad object already destroyed", null, true);
        } else if (renderer != null && !checkMandatoryAssetsBound()) {
            loadingInProgress = false;
            handleLoadError(context, 6,
                "Please check your native ad layout. Native ad format must contain at least: title, icon, CTA (call to action button) and privacy information icon",
                null,
                true
            );
        } else {
            loadingInProgress = true;
            // Without setConfiguration, a default AdConfigLoader is built here. A null params map
            // aborts the load, and handleLoadError clears loadingInProgress, which is already set
            // above.
            if (paramParser == null) {
                AdClientLog.d("AdClientSDK", "Initializing parameters");
                this.paramParser = new AdConfigLoader(null, context, Util.ADS_API_NATIVE, 0);
                if (!checkConfiguration()) {
                    handleLoadError(context, 6, "No configuration found", null, true);
                    return;
                }
            }

            if (locationWatcher != null) {
                locationWatcher.startWatching(context, id);
            }

            // Only the base URL and query are stored here. buildRequestUrl later appends the
            // location parameters, the stored report and the rptd flag.
            this.requestUrlBuilder = new StringBuilder(Util.getBaseUrl(paramParser.getParams().get(ParamsType.AD_SERVER_URL), Util.ADS_API_NATIVE, true));
            requestUrlBuilder.append(paramParser.buildQuery(null, null));


            // Cancels any previous AdLoader before a new one starts with the rebuilt URL.
            cancelRequest();
            startLoader(context);
        }
    }

    private void startLoader(Context context) {
        adLoader = new AdLoader(context, AdClientNativeAd.this, buildRequestUrl());
        adLoader.start();
    }

    private void cancelRequest() {
        if (adLoader != null && (adLoader.isAlive() || !adLoader.isInterrupted())) {
            adLoader.cancel();
            adLoader = null;
        }
    }

    /**
     * With a registered view, the required views are looked up inside that view; otherwise the
     * binder registrations are checked. Either way all three required types must be present plus
     * an icon or a main image, so a layout with a title, call to action, privacy icon and only a
     * main image passes. No renderer means false.
     */
    private boolean checkMandatoryAssetsBound() {
        if (renderer != null) {
            if (getRegisteredView() != null) {
                View v = getRegisteredView();
                boolean hasRequired = true;

                for (AdClientNativeAdBinder.ViewType type : requiredViewTypes) {
                    hasRequired = renderer.getViewByType(v, type) != null;
                    if (!hasRequired) {
                        return false;
                    }
                }

                return (renderer.getViewByType(v, AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW) != null)
                    || (renderer.getViewByType(v, AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW) != null);
            } else {
                boolean hasRequired = true;

                for (AdClientNativeAdBinder.ViewType type : requiredViewTypes) {
                    hasRequired = isViewBound(type);
                    if (!hasRequired) {
                        return false;
                    }
                }

                return isViewBound(AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW) || isViewBound(AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW);
            }
        } else {
            return false;
        }
    }

    public boolean isViewBound(AdClientNativeAdBinder.ViewType type) {
        return renderer != null && renderer.isViewBound(type);
    }

    void tryToRefresh() {
        // A registered view is needed because load takes its context. Clearing reportStore first
        // means the refresh request carries no report and no rptd flag.
        if (!loadingInProgress && !refreshing && getRegisteredView() != null) {
            AdClientLog.d("AdClientSDK", "Start tryToRefresh native ad");
            reportStore.clear();
            refreshing = true;
            load(getRegisteredView().getContext());
        }
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    void setPendingListener(AdLoadListener listener) {
        if (pendingAdData != null) {
            pendingAdData.setLoadListener(listener);
        }
    }

    public void clear(View view) {
        // Only impression tracking for the view stops; refresh tracking and the ad data stay.
        if (view != null && renderer != null) {
            impressionTracker.untrack(view);
        }
    }

    public void resume(Context context) {
        // Location watching restarts on every call. The rest runs only when coming back from
        // pause.
        if (locationWatcher != null) {
            locationWatcher.startWatching(context, id);
        }

        if (paused) {
            paused = false;

            if (mediaController != null) {
                mediaController.onResume();
            }
            if (pendingAdData != null && pendingAdData.getNativeAdWrapper() != null){
                pendingAdData.getNativeAdWrapper().resume();
            }
            if (adData != null && adData.getNativeAdWrapper() != null) {
                adData.getNativeAdWrapper().resume();
            }

            final View mainView = getRegisteredView();
            // Tracking resumes where it left off: impressions while not complete, otherwise
            // refresh tracking if a refresh is due.
            if (mainView != null) {
                if (!isImpressionComplete()) {
                    impressionTracker.track(mainView, impressionCallback);
                } else if (refreshCallback.shouldRefresh()) {
                    refreshHandler.track(mainView, refreshCallback);
                }
            }
        }
    }

    public void pause() {
        if (locationWatcher != null) {
            locationWatcher.stopWatching(id);
        }

        paused = true;

        if (mediaController != null) {
            mediaController.onPause();
        }
        // Both the shown ad and the one being loaded are paused, because a support-network wrapper
        // may exist in either slot.
        if (pendingAdData != null && pendingAdData.getNativeAdWrapper() != null){
            pendingAdData.getNativeAdWrapper().pause();
        }
        if (adData != null && adData.getNativeAdWrapper() != null) {
            adData.getNativeAdWrapper().pause();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        // destroyed is set first so runnables already posted see it and skip the listener. handler
        // is then nulled so later posts are dropped.
        this.destroyed = true;
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
        this.adListener = null;
        if (clickHandler != null) {
            clickHandler.release();
            clickHandler = null;
        }
        impressionTracker.destroy();
        refreshHandler.destroy();

        if (locationWatcher != null) {
            locationWatcher.stopWatching(id);
            locationWatcher = null;
        }
        // The receiver is unregistered and nulled only when a media controller exists.
        if (actionReceiver != null && mediaController != null) {
            if (mediaController.getContext() != null) {
                actionReceiver.unregister(mediaController.getContext());
            }
            actionReceiver = null;
        }
        internalMediaCallback.resetState();
        if (mediaController != null) {
            mediaController.setInternalCallback(null);
            mediaController.onDestroy();
        }
        // The loader is cancelled and both ad slots release their assets before the renderer
        // unregisters this object.
        cancelRequest();
        if (pendingAdData != null) {
            pendingAdData.releaseAssets();
            pendingAdData = null;
        }

        if (adData != null) {
            adData.releaseAssets();
            adData = null;
        }

        if (renderer != null) {
            renderer.unregisterView(this);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /*
     *  Rendering and tracking
     */

    public AdClientBaseRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(AdClientBaseRenderer renderer) {
        this.renderer = renderer;
    }

    public View getView(Activity activity) {
        return getView(activity, null);
    }

    public View getView(Activity activity, ViewGroup root) {
        // The already registered view is returned when one exists; otherwise the renderer builds a
        // new one. Without a renderer the result is null.
        if (renderer != null) {
            if (getRegisteredView() != null) {
                return getRegisteredView();
            } else {
                return renderer.createAdView(activity, root);
            }
        }
        AdClientLog.d("AdClientSDK", "No renderer available. Please set up binder to native ad object");
        return null;
    }

    private boolean isImpressionComplete() {
        // With no adData or no wrapper, the support-network part counts as already sent.
        return areSupportImpressionsSent() && areImpressionsSent();
    }

    private boolean areSupportImpressionsSent() {
        if (adData != null) {
            if (adData.getNativeAdWrapper() != null) {
                return adData.getNativeAdWrapper().isImpressionsSentBySupportNetwork();
            }
        }
        return true;
    }

    private boolean areImpressionsSent() {
        return impressionSent;
    }


    /**
     * Render the Ad to the View. Must contains Type of view and id's of received assets from Parser.
     *
     * @param adView view for displaying content.
     */
    public void renderView(@NonNull View adView) {
        try {
            if (!renderInProgress.get()) {
                if (renderer != null) {
                    // Rendering needs both a renderer and adData. viewRefreshed is cleared
                    // afterwards, so it is true only for the first render after applyRefreshedAd.
                    if (adData != null) {
                        renderer.renderAdView(adView, this);
                        viewRefreshed = false;
                    } else {
                        AdClientLog.e("AdClientSDK", "AdClientNativeAd empty or already destroyed.", null);
                    }
                } else {
                    AdClientLog.e("AdClientSDK", "AdClientNativeAd renderer not provided or already destroyed. Please check your implementation", null);
                }
            }
        } finally {
            renderInProgress.set(false);
        }
    }

    private View getRegisteredView() {
        if (renderer != null) {
            return renderer.getRegisteredView(this);
        }
        return null;
    }

    public void prepareView(View root) {
        // Both trackers are stopped on the previous view before root is tracked. Refresh tracking
        // starts only once the impression is complete.
        View registeredView = getRegisteredView();
        if (registeredView != null) {
            impressionTracker.untrack(registeredView);
            refreshHandler.untrack(registeredView);
        }
        if (!isImpressionComplete()) {
            impressionTracker.track(root, impressionCallback);
        } else if (refreshCallback.shouldRefresh()) {
            refreshHandler.track(root, refreshCallback);
        }
    }

    private void performClick() {
        View mainView = getRegisteredView();
        // Nothing happens when no view is registered.
        if (mainView != null) {
            renderer.performClick(mainView);
        }
    }

    void bindMediaView(AdClientMediaView root) {
        if (mediaController == null) {
            // The controller is created once with this object's id. render receives the first
            // video URL, which is null for image-only ads, and the call-to-action text.
            mediaController = new MediaViewController(root.getContext(), id);
        }
        mediaController.setInternalCallback(internalMediaCallback);
        mediaController.render(viewRefreshed, root, getVideoUrl(), getTextAsset(AssetType.CALL_TO_ACTION_TEXT));
    }

    /**
     * @return url of the first video asset when it is set, null otherwise.
     */
    private String getVideoUrl() {
        // Only the first element is examined, and an entry that is null or has an empty URL gives
        // null.
        if (getVideoAssets() != null && getVideoAssets().size() > 0) {
            Iterator<VideoAsset> iterator = getVideoAssets().iterator();
            if (iterator.hasNext()) {
                VideoAsset v = iterator.next();
                if (v != null && !TextUtils.isEmpty(v.getUrl())) {
                    return v.getUrl();
                }
            }
        }
        return null;
    }

    private boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    void setImpressionRecorded(boolean impressionRecorded) {
        this.impressionRecorded = impressionRecorded;
    }

    /**
     * Record impression for server report. Native ad impression must be recorded if received content
     * was displayed to user in viewable area of the screen.
     *
     * @param v impression view.
     */
    private void recordImpression(@NonNull View v) {
        synchronized (lock) {
            // With a support-network wrapper, the wrapper's impressions are sent first. This SDK's
            // impression follows on a later tracker call, once the wrapper reports its own as
            // sent. Without a support network it is sent directly. Each branch resets
            // impressionInProgress so later tracker calls can proceed.
            if (!impressionInProgress) {
                impressionInProgress = true;
                if (adData != null && adData.getSupportAdNetwork() != null && adData.getNativeAdWrapper() != null){
                    if (adData.getNativeAdWrapper().isImpressionsSentBySupportNetwork()) {
                        sendImpression(v.getContext());
                        impressionInProgress = false;
                    } else {
                        if (adData != null && adData.getNativeAdWrapper() != null){
                            adData.getNativeAdWrapper().sendImpressionsFromSupportNetwork(v);
                        }
                        impressionInProgress = false;
                    }
                } else {
                    sendImpression(v.getContext());
                    impressionInProgress = false;
                }
            }
        }

    }

    /**
     * Null or empty urls return false. The decoded url is used only for matching and for the
     * browser; a url that does not decode is used as it is. A store link is rewritten to the market
     * scheme from the raw url. If no app accepts that intent, the whole condition fails and the http
     * branch is tried instead.
     */
    boolean handleClickUrl(Context context, String url) {
        final String clickUrl = Util.emptyToNull(url);
        boolean handled = false;
        if (clickUrl != null) {
            String decodedClickUrl;
            try {
                // If decoding fails, the raw URL is used for matching and for the browser.
                decodedClickUrl = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                AdClientLog.d("AdClientSDK", e.getMessage(), e);
                decodedClickUrl = url;
            }

            // try to handle as intent
            if ((decodedClickUrl.startsWith("https://play.google.com/store/apps/")
                || decodedClickUrl.startsWith("https://play.google.com/store/apps/"))
                && openIntentUrl(context, url.replaceFirst("https://play.google.com/store/apps/", "market://"))) {
                handled = true;
            }
            // try to handle as plain url
            else if (isHttpUrl(decodedClickUrl)) {
                if (Util.openBrowsableIfPossible(context, decodedClickUrl)) {
                    handled = true;
                }
            }
        }
        return handled;
    }

    private boolean openIntentUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            // The intent starts only if some activity resolves it. Otherwise, or on any exception,
            // the method returns false so handleClickUrl can try other handling.
            if (Util.isActivityAvailableForIntent(context, intent)) {
                context.startActivity(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AdClientLog.e("AdClientSDK", e.getMessage(), e);
        }
        return false;
    }


    /*
     *   Server interaction
     */

    public static void executeOnUiThread(Activity activity, Runnable task) {
        activity.runOnUiThread(task);
    }

    private String buildRequestUrl() {
        // The full request is the base and query, then the location parameters, the stored report
        // and finally &rptd=1 when that report is non-empty. With an empty report and no watcher,
        // it is just the base and the query.
        String loc = "";
        if (locationWatcher != null) {
            loc = locationWatcher.getLocationParams();
        }
        return getRequestUrl() + loc + getReportStore().getReport(getParamsKey()) + buildReportParam();
    }

    private String buildReportParam() {
        StringBuilder reportParam = new StringBuilder();
        String forReport = getReportStore().getReport(getParamsKey());
        AdClientLog.d("AdClientSDK", forReport + "isEmpty = " + forReport.isEmpty());
        // The flag is added only when the store holds a report for the current params key.
        if (!forReport.isEmpty()) {
            reportParam.append("&rptd=1");
        }
        AdClientLog.d("AdClientSDK", "rptd = " + reportParam.toString());
        return reportParam.toString();
    }

    private String getParamsKey() {
        return getParamParser().getParamsKey();
    }

    private StringBuilder getRequestUrl() {
        return requestUrlBuilder;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public LocationWatcher2 getLocationWatcher() {
        return locationWatcher;
    }

    ReportStore getReportStore() {
        return reportStore;
    }

    void setPendingAdData(NativeAdResponse pendingAd) {
        this.pendingAdData = pendingAd;
    }

    private void reportResponse(NativeAdResponse response) {
        // A null response is ignored. Otherwise the banner id is stored under the current params
        // key, where the next buildRequestUrl picks it up.
        if (response != null) {
            reportStore.putReport(getParamsKey(), Long.valueOf(response.getBannerId()));
        }
    }

    public int getPlacementId(){
        return adData != null ? adData.getPlacementId() : 0;
    }

    void setSupportNetworkInfo(AdNetworkType supportAdNetwork) {
        if (pendingAdData != null){
            pendingAdData.setSupportAdNetwork(supportAdNetwork);
        }
    }

    public boolean isUseAppNetworkSupport() {
        return adData != null && adData.getSupportAdNetwork() != null;
    }

    /*
     *  Reaction for any ad touch
     */

    private ClickHandler getClickHandler(Context context) {
        // Recreates the handler when destroy has nulled it.
        if (clickHandler == null) {
            clickHandler = new ClickHandler(context, this);
        }
        return clickHandler;
    }

    public void postRunnableInUIThread(Runnable runnable) {
        // After destroy nulls the handler, runnables are dropped instead of posted.
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private boolean isMainThread() {
        // API 23 and above ask the main looper directly; older versions compare the current thread
        // with the looper's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Looper.getMainLooper().isCurrentThread();
        } else {
            return Thread.currentThread() == Looper.getMainLooper().getThread();
        }
    }

    void sendImpression(Context context) {
        synchronized (lock) {
            // impressionSent is set under the lock before the beacons go out, so a second call for
            // the same ad does nothing.
            if (isImpressionRecorded() && !impressionSent) {
                impressionSent = true;
                if (adData != null) {
                    AdClientLog.d("AdClientSDK", " --> Impressions sending for Native Ad [banner_id=" + adData.getBannerId() + ", id=" + id + "]");
                    BeaconsSynchronizer.syncImpressionBeacons(context, getAdServerUrl(), adData.getImpressionsTrackingBean());
                    addEvent("adReceived", adData);

                }
                // Refresh tracking starts only after the impression is sent, and only when refresh
                // is enabled and a view is registered.
                if (getRefreshInterval() != 0 && getRegisteredView() != null) {
                    AdClientLog.d("AdClientSDK", "Start tryToRefresh handling by view");
                    refreshHandler.track(getRegisteredView(), refreshCallback);
                }
                postRunnableInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && adListener != null) {
                            adListener.onImpressionAd(AdClientNativeAd.this, isMainThread());
                        }
                        logMessages.clear();
                    }
                });
            }
        }
    }

    void recordClick(Context context) {
        // Beacons need adData, but the click event is logged and the listener notified regardless.
        if (adData != null) {
            BeaconsSynchronizer.syncClickBeacons(context, getAdServerUrl(), adData.getImpressionsTrackingBean());
        }
        addEvent("adClicked", adData);
        postRunnableInUIThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onClickedAd(AdClientNativeAd.this, isMainThread());
                }
                logMessages.clear();
            }
        });
    }

    void handleLoadError(Context context, int code, final String message, Throwable t, final boolean canTryToReload) {
        // The message, with the stack trace when t is given, is logged, stored in logMessages and
        // later passed to the listener.
        final String fixed = messageWithStack(message, t);
        AdClientLog.d("AdClientSDK", fixed);

        addError(fixed, pendingAdData);

        // During a refresh the shown ad stays loaded; only a first load marks the object as not
        // loaded.
        if (!refreshing) {
            adLoaded = false;
        }
        loadingInProgress = false;
        if (!destroyed) {

            // canTryToReload true ends the attempt: the location, report, loader and pending data
            // are cleared. A failed refresh schedules another refresh after the interval, so 30
            // seconds means 30000 ms, and the client hears nothing. A failed first load reports
            // onFailedToReceiveAd.
            if (canTryToReload) {
                if (locationWatcher != null) {
                    locationWatcher.stopWatching(id);
                }
                reportStore.clear();
                cancelRequest();
                if (pendingAdData != null) {
                    pendingAdData.releaseAssets();
                    pendingAdData = null;
                }

                if (refreshing) {
                    refreshing = false;

                    if (getRefreshInterval() != 0 && getRegisteredView() != null) {
                        getClickHandler(getRegisteredView().getContext()).postRefresh(getRefreshInterval() * 1000);
                    }

                } else {
                    postRunnableInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed && adListener != null) {
                                adListener.onFailedToReceiveAd(AdClientNativeAd.this, fixed, isMainThread());
                            }
                            logMessages.clear();
                        }
                    });
                }
                return;
            } else {
                // The banner id is stored before handleAdLoaded releases pendingAdData, because
                // the report needs the pending response. The immediate reload then carries that
                // report.
                reportResponse(pendingAdData);
                handleAdLoaded(context, fixed, false);
                load(context);
            }

        }
    }

    void handleAdLoaded(Context context, String message, boolean isSucceeded) {
        addEvent("onAdLoaded " + isSucceeded, pendingAdData);
        // A null message becomes "Ad loaded: true" or "Ad loaded: false" before it is given a
        // response prefix.
        if (message == null) {
            message = "Ad loaded: " + isSucceeded;
        }
        if (isSucceeded) {
            message = formatEvent(message, pendingAdData);
        } else {
            message = formatError(message, pendingAdData);
        }

        final String fixedMessage = message;
        if (!destroyed) {

            cancelRequest();

            if (isSucceeded) {
                // loadingInProgress must be false before applyRefreshedAd, which does nothing
                // while a load is in progress.
                loadingInProgress = false;
                this.adLoaded = isSucceeded;
                if (refreshing) {
                    // a refreshed ad replaces the current one only when no video is playing
                    if (!internalMediaCallback.isActive() || internalMediaCallback.isActive() && internalMediaCallback.isCompleted()) {
                        // When a video is still playing, pendingAdData stays and onRefreshedAd is
                        // not sent. The video completion, fullscreen exit and playback end
                        // callbacks apply it later.
                        applyRefreshedAd();

                        postRunnableInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!destroyed && adListener != null) {
                                    adListener.onRefreshedAd(AdClientNativeAd.this, fixedMessage, isMainThread());
                                }
                                logMessages.clear();
                            }
                        });
                    }
                } else {

                    applyRefreshedAd();
                    postRunnableInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed && adListener != null) {
                                adListener.onLoadingAd(AdClientNativeAd.this, fixedMessage, isMainThread());
                            }
                            logMessages.clear();
                        }
                    });
                }
            } else {

                // A failed response is discarded. The client is told only when this was not a
                // refresh, and the shown ad stays otherwise.
                if (pendingAdData != null) {
                    pendingAdData.releaseAssets();
                    pendingAdData = null;
                }

                if (!refreshing) {
                    this.adLoaded = false;
                    postRunnableInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed && adListener != null) {
                                adListener.onLoadingAd(AdClientNativeAd.this, fixedMessage, isMainThread());
                            }
                            logMessages.clear();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns without change while a load runs or nothing is pending. Otherwise the old assets are
     * released, impression flags, counter and refreshing are reset, and rendering and re-tracking
     * are posted to the main thread for the registered view.
     */
    private synchronized void applyRefreshedAd() {
        if (!loadingInProgress && pendingAdData != null) {
            viewRefreshed = true;
            internalMediaCallback.resetState();
            if (adData != null) {
                adData.releaseAssets();
                adData = null;
            }
            adData = pendingAdData;
            pendingAdData = null;
            impressionRecorded = false;
            impressionSent = false;
            refreshCounter = 0;
            refreshing = false;
            final View mainView = getRegisteredView();
            if (mainView != null) {
                AdClientLog.d("AdClientSDK", "Updated refreshed native ad view");
                // Resetting the refresh handler lets the new ad's timing start from zero.
                refreshHandler.reset();

                postRunnableInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        renderView(mainView);
                        prepareView(mainView);
                    }
                });
            }
        }
    }

    public Queue<String> getLogMessages() {
        return logMessages;
    }

    private void addError(String error, NativeAdResponse nativeAdResponse) {
        // Adding the 101st entry removes the oldest, so at most 100 remain after each add.
        logMessages.add(formatError(error, nativeAdResponse));
        if (logMessages.size() > 100) {
            logMessages.poll();
        }
    }

    private void addEvent(String message, NativeAdResponse nativeAdResponse) {
        logMessages.add(formatEvent(message, nativeAdResponse));
        if (logMessages.size() > 100) {
            logMessages.poll();
        }
    }

    private String formatError(String message, NativeAdResponse nativeAdResponse) {
        // With a support network the result reads "[ERROR FROM NAME]: [id=12]: message", where
        // NAME is the enum name. Without one it reads "[ERROR]: [id=12]: message", and a null
        // response gives "[ERROR]: message".
        StringBuilder mes = new StringBuilder();
        if (nativeAdResponse != null) {
            if (nativeAdResponse.getSupportAdNetwork() != null) {
                mes.append("[ERROR FROM ").append(nativeAdResponse.getSupportAdNetwork().name()).append("]: ");
            } else {
                mes.append("[ERROR]: ");
            }
            mes.append("[id=").append(nativeAdResponse.getBannerId()).append("]: ");
        } else {
            mes.append("[ERROR]: ");
        }

        return mes.append(message).toString();
    }

    private String formatEvent(String message, NativeAdResponse nativeAdResponse) {
        // Same layout as formatError, but with EVENT in place of ERROR.
        StringBuilder mes = new StringBuilder();
        if (nativeAdResponse != null) {
            if (nativeAdResponse.getSupportAdNetwork() != null) {
                mes.append("[EVENT FROM ").append(nativeAdResponse.getSupportAdNetwork().name()).append("]: ");
            } else {
                mes.append("[EVENT]: ");
            }
            mes.append("[id=").append(nativeAdResponse.getBannerId()).append("]: ");
        } else {
            mes.append("[EVENT]: ");
        }

        return mes.append(message).toString();
    }

    public void setClientMediaControllerCallback(ClientMediaControllerCallback mediaCallback) {
        this.mediaCallback = mediaCallback;
    }

    VideoStateTracker getMediaCallback() {
        return internalMediaCallback;
    }

    /**
     * Turns broadcast actions into callbacks, but only for intents whose ARG_OBJECT_ID equals this
     * object's id. A missing extra reads as 0, so other ads' broadcasts are ignored.
     */
    private class ActionReceiver extends BroadcastReceiver {
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                && Long.valueOf(intent.getLongExtra("ARG_OBJECT_ID", 0L)).equals(AdClientNativeAd.this.id)) {
                if ("com.nordenor.android.sdk.ACTION_PERFORM_CLICK".equals(intent.getAction())) {
                    performClick();
                } else if ("com.nordenor.android.sdk.ACTION_ON_VIDEO_START".equals(intent.getAction())) {
                    // A start is ignored while already playing. onVideoStart fires only when the
                    // tracker is not active, then the progress from ARG_POSITION is forwarded.
                    if (internalMediaCallback != null && !internalMediaCallback.isPlaying()) {
                        if (!internalMediaCallback.isActive()) {
                            internalMediaCallback.onVideoStart();
                        }
                        internalMediaCallback.onPlayProgress(intent.getIntExtra("ARG_POSITION", 0));
                    }
                } else if ("com.nordenor.android.sdk.ACTION_ON_VIDEO_PAUSE".equals(intent.getAction())) {
                    // Pause and end are ignored once completed, so completion is not reported
                    // twice.
                    if (internalMediaCallback != null && !internalMediaCallback.isCompleted()) {
                        internalMediaCallback.onPauseProgress(intent.getIntExtra("ARG_POSITION", 0));
                    }
                } else if ("com.nordenor.android.sdk.ACTION_ON_VIDEO_END".equals(intent.getAction())) {
                    if (internalMediaCallback != null && !internalMediaCallback.isCompleted()) {
                        internalMediaCallback.onVideoCompleted();
                    }
                }
            }
        }

        public synchronized void register(Context context) {
            // The registered flag makes register and unregister idempotent. Both are synchronized
            // so the flag and the system registration stay consistent.
            if (!registered) {
                registered = true;
                IntentFilter actions = new IntentFilter();
                actions.addAction("com.nordenor.android.sdk.ACTION_PERFORM_CLICK");
                actions.addAction("com.nordenor.android.sdk.ACTION_ON_VIDEO_START");
                actions.addAction("com.nordenor.android.sdk.ACTION_ON_VIDEO_PAUSE");
                actions.addAction("com.nordenor.android.sdk.ACTION_ON_VIDEO_END");
                // API 33 and above need an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
                // from other apps out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, actions, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, actions);
                }
            }
        }

        public synchronized void unregister(Context context) {
            if (registered) {
                registered = false;
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that this
                    // context did not register; that exception is logged and ignored.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    AdClientLog.d("AdClientSDK", e.getMessage(), e);
                }
            }
        }
    }

}
