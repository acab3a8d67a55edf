/*
 * A ViewGroup that shows a single native ad laid out as a banner and sized by an AdSize.
 * Configuration comes from XML attributes or setConfiguration, and load() checks that the size,
 * server URL and placement key are present before lazily building one NativeAdView, binder,
 * renderer and AdClientNativeAd. The inner adListener renders the ad once loading succeeds. On
 * failure while attached, it posts refreshRunnable on a main-thread Handler, which calls load()
 * again. A screen-state receiver is registered at construction; destroy() removes it, cancels
 * pending refreshes and drops the listener and the ad.
 */
package com.nordenor.android.sdk.nativeads.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nordenor.android.sdk.managers.AdConfigLoader;
import com.nordenor.android.sdk.nativeads.AdClientNativeAd;
import com.nordenor.android.sdk.nativeads.AdClientNativeAdBinder;
import com.nordenor.android.sdk.nativeads.ClientNativeAdListenerExtended;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.util.VisibilityUtil;

import java.util.HashMap;

public class SmartBannerAdView extends ViewGroup {
    /**
     * Ad parameters keyed by ParamsType. load() checks them, and the native ad receives them when
     * it is first created; setConfiguration replaces the map object rather than merging into it.
     */
    private HashMap<ParamsType, Object> config = new HashMap<ParamsType, Object>();
    private ContentViewRenderer renderer;
    private NativeAdView viewHolder;

    private SmartBannerAdViewListener listener;
    /**
     * Main-looper handler, used only to post refreshRunnable.
     */
    private Handler handler;
    /**
     * Tracks window attachment; reloads are scheduled and run only while this is true and the view
     * has a parent.
     */
    private boolean attached;
    private boolean destroyed;
    private boolean paused;
    private BroadcastReceiver screenReceiver;
    /**
     * Last window visibility seen by onWindowVisibilityChanged; it starts at 0, which equals
     * View.VISIBLE.
     */
    private int windowVisibility;
    private AdClientNativeAd nativeAd;
    private AdConfigLoader configLoader;
    /**
     * Set once a loaded ad has been rendered; isLoaded() also requires the native ad itself to
     * report that it is loaded.
     */
    private boolean adLoaded;
    private AdSize adSize;

    public SmartBannerAdView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public SmartBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SmartBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SmartBannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * With XML attributes, the loader's configuration seeds the map, and the adSize attribute is
     * read as an enum constant name such as SMART_BANNER_FULL_WIDTHx50. A missing value or an
     * unknown name is logged and leaves adSize null, so load() later reports a failure.
     */
    private void init(Context context, AttributeSet attr) {
        if (attr != null) {
            this.configLoader = new AdConfigLoader(attr, context, Util.ADS_API_NATIVE, 30);
            this.config.putAll(this.configLoader.getConfiguration());

            String key = null;
            try {
                key = readAttribute(context, attr, ParamsType.SMART_BANNER_AD_SIZE);
                if (key != null && !key.equals("")) {
                    adSize = AdSize.valueOf(key);
                } else {
                    AdClientLog.e("AdClientSDK", "NativeBannerAdView. No value for adSize", null);
                }
            } catch (Exception e) {
                AdClientLog.e("AdClientSDK", "NativeBannerAdView. Cannot parse adSize: " + key, e);
            }
        }

        // The handler and receiver are set up by every constructor, with or without attributes, so
        // each instance needs destroy() to unregister the receiver.
        this.handler = new Handler(Looper.getMainLooper());

        registerScreenReceiver();
    }

    private String readAttribute(Context context, AttributeSet attrs, ParamsType paramsType) {
        // Looks first in the app's own package namespace, then in res-auto.
        String value = attrs.getAttributeValue(getResNamespace(context), paramsType.getCodeField());

        if (value == null) {
            value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", paramsType.getCodeField());
        }

        // A value containing '@' is treated as a reference: the text after its first character is
        // parsed as a numeric resource id and resolved to a string. Any other value, including
        // null, is returned unchanged.
        return (isResourceReference(value)) ? context.getResources().getString(Integer.valueOf(value.substring(1, value.length()))) : value;
    }

    private String getResNamespace(Context c) {
        return "http://schemas.android.com/apk/res/" + c.getPackageName();
    }

    private boolean isResourceReference(String value) {
        return value != null && value.contains("@");
    }


    /**
     * Sets the ad configuration.
     *
     * @param configuration
     */
    public void setConfiguration(HashMap<ParamsType, Object> configuration) {
        this.config = configuration;

        // Builds a fresh loader around the new map; the map is not copied, so later changes the
        // caller makes to it are seen by load()'s checks.
        this.configLoader = new AdConfigLoader(getContext(), Util.ADS_API_NATIVE, 30).applyConfiguration(config);
    }

    /**
     * Sets the amount of banner space the banner fills.
     *
     * @param adSize - Ad size
     */
    public void setAdSize(AdSize adSize) {
        // Takes effect the next time applyAdLayout runs, on a render or a configuration change; an
        // ad already on screen is not resized here.
        this.adSize = adSize;
    }

    /**
     * Get banner ad size.
     *
     * @return Banner ad size
     */
    public AdSize getAdSize() {
        return this.adSize;
    }

    /**
     * Sets the current smart banner ad view listener.
     *
     * @param listener - listener
     */
    public void setListener(SmartBannerAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Begins loading smart banner ad.
     *
     * @param context - context
     */
    public void load(Context context) {
        // The checks run in this order and stop at the first missing item, reporting it through
        // onBannerFailed; without a listener the call simply returns.
        if (adSize == null) {
            if (listener != null) {
                listener.onBannerFailed(SmartBannerAdView.this, "The adSize must be set before load() is called.");
            }
            return;
        }

        // A key mapped to null counts as missing, the same as an absent key.
        if (!config.containsKey(ParamsType.AD_SERVER_URL) || config.get(ParamsType.AD_SERVER_URL) == null) {
            if (listener != null) {
                listener.onBannerFailed(SmartBannerAdView.this, "The AD_SERVER_URL must be set before load() is called.");
            }
            return;
        }

        if (!config.containsKey(ParamsType.AD_PLACEMENT_KEY) || config.get(ParamsType.AD_PLACEMENT_KEY) == null) {
            if (listener != null) {
                listener.onBannerFailed(SmartBannerAdView.this, "The AD_PLACEMENT_KEY must be set before load() is called.");
            }
            return;
        }

        // The holder, binder and renderer are built once per instance, and each listed child view
        // is bound by its id so the native ad can fill it.
        if (renderer == null) {
            viewHolder = new NativeAdView(context);
            ContentViewBinder binder = new ContentViewBinder(viewHolder);
            binder.bindView(AdClientNativeAdBinder.ViewType.TITLE_TEXT_VIEW, viewHolder.getTitleView().getId());
            binder.bindView(AdClientNativeAdBinder.ViewType.DESCRIPTION_TEXT_VIEW, viewHolder.getDescriptionView().getId());
            binder.bindView(AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW, viewHolder.getIconView().getId());
            binder.bindView(AdClientNativeAdBinder.ViewType.CALL_TO_ACTION_VIEW, viewHolder.getCallToActionView().getId());
            binder.bindView(AdClientNativeAdBinder.ViewType.SPONSORED_TEXT_VIEW, viewHolder.getSponsoredLabelView().getId());
            binder.bindView(AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW, viewHolder.getPrivacyIconView().getId());

            renderer = new ContentViewRenderer(binder);
            renderer.setShowImagesAutomatically(true);
        }

        // The native ad is also created only once, so it receives the map as it stands at the
        // first load(); later loads and refreshes reuse it.
        if (nativeAd == null) {
            nativeAd = new AdClientNativeAd(context);
            nativeAd.setConfiguration(context, config);
            nativeAd.setRenderer(renderer);
            nativeAd.setClientNativeAdListener(adListener);
        }

        // Results arrive through adListener below.
        nativeAd.load(context);

    }

    private ClientNativeAdListenerExtended adListener = new ClientNativeAdListenerExtended() {
        @Override
        public void onImpressionAd(AdClientNativeAd adClientNativeAd, boolean byUiThread) {
            if (listener != null) {
                listener.onBannerImpression(SmartBannerAdView.this);
            }
        }

        @Override
        public void onFailedToReceiveAd(AdClientNativeAd adClientNativeAd, String reason, boolean byUiThread) {
            // schedule a reload while the view is alive and attached
            if (!isDestroyed()) {
                // A reload is scheduled only while the view is not destroyed, is attached and has
                // a parent; the listener hears of the failure either way.
                if (attached && getParent() != null) {
                    // The refresh interval is in seconds and falls back to 30 when the ad reports
                    // 0; for example, 45 gives a 45000 ms delay.
                    int refreshInterval = adClientNativeAd.getRefreshInterval() != 0 ? adClientNativeAd.getRefreshInterval() : 30;
                    scheduleRefresh(refreshInterval * 1000);
                }
            }

            if (listener != null) {
                listener.onBannerFailed(SmartBannerAdView.this, reason);
            }

        }

        @Override
        public void onClickedAd(AdClientNativeAd nativeAd, boolean byUiThread) {
            if (listener != null) {
                listener.onBannerClicked(SmartBannerAdView.this);
            }
        }

        @Override
        public void onLoadingAd(AdClientNativeAd nativeAd, String description, boolean byUiThread) {
            // Rendering happens only when the ad reports it is loaded; the listener is told of
            // every loading event regardless.
            if (nativeAd.isAdLoaded()) {
                adLoaded = true;
                renderAd(nativeAd);
            }

            if (listener != null) {
                listener.onBannerLoading(SmartBannerAdView.this, description);
            }
        }

        @Override
        public void onLogState(String description, boolean byUiThread) {
            // intentionally empty
        }

        @Override
        public void onRefreshedAd(AdClientNativeAd nativeAd, String description, boolean byUiThread) {
            if (listener != null) {
                listener.onBannerRefreshed(SmartBannerAdView.this, description);
            }
        }
    };

    /**
     * getContext() must be an Activity, or the cast throws. The ad view is filled, prepared and
     * sized before it replaces the old content, so this group holds at most one child, which
     * onMeasure and onLayout rely on.
     */
    private void renderAd(AdClientNativeAd adClientNativeAd) {
        View adView = adClientNativeAd.getView((Activity) getContext());

        adClientNativeAd.renderView(adView);
        adClientNativeAd.prepareView(adView);

        applyAdLayout(adView);

        removeAllViews();

        addView(adView);
    }

    /**
     * Returns true if ad has finished loading and ad has not been destroyed (and therefore can be displayed).
     *
     * @return true if ad has finished loading and ad has not been destroyed (and therefore can be displayed).
     */
    public boolean isLoaded() {
        // All four conditions must hold; after destroy(), nativeAd is null and destroyed is true,
        // so this returns false.
        return !destroyed && adLoaded && nativeAd != null && nativeAd.isAdLoaded();
    }

    /**
     * Returns true if ad has been destroyed.
     *
     * @return true if ad has been destroyed.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Resume the ad, this should be called on the onResume method of the Activity.
     *
     * @param context
     */
    public void resume(Context context) {
        this.paused = false;
        if (nativeAd != null) {
            nativeAd.resume(context);
        }
    }

    /**
     * Pause the ad, this should be called on the onPause method of the Activity.
     */
    public void pause() {
        this.paused = true;
        if (nativeAd != null) {
            nativeAd.pause();
        }
    }

    /**
     * Destroy the ad, this should be called on the onDestroy method of the Activity.
     */
    public void destroy() {
        // Marks the view destroyed first, so a refresh that is already queued sees the flag and
        // stops. The receiver is then removed, children and holder dropped, pending refreshes
        // cancelled and the ad destroyed.
        this.destroyed = true;
        unregisterScreenReceiver();
        removeAllViews();
        viewHolder = null;
        // Runnables posted with postDelayed carry what 0, so this also removes a pending
        // refreshRunnable.
        handler.removeMessages(0);
        this.listener = null;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    private void registerScreenReceiver() {
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the window is not visible or the intent is null;
                // unlocking maps to screen on, and screen off maps to off.
                if (!VisibilityUtil.isVisible(windowVisibility) || intent == null) return;

                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    onScreenStateChanged(View.SCREEN_STATE_ON);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    onScreenStateChanged(View.SCREEN_STATE_OFF);
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        // The receiver is registered on the view's context, and destroy() unregisters it from that
        // same context.
        getContext().registerReceiver(this.screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example on a second
            // destroy(); that case is logged and ignored.
            getContext().unregisterReceiver(this.screenReceiver);
        } catch (final Exception e) {
            AdClientLog.d("AdClientSDK", "Failed to unregister screen state broadcast receiver (never registered).");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        // Leaving the window cancels a pending refresh; a later failure schedules one again only
        // once the view is reattached.
        handler.removeMessages(0);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only a real change is recorded and dispatched.
        if (VisibilityUtil.hasVisibilityChanged(windowVisibility, visibility)) {
            windowVisibility = visibility;

            dispatchScreenState(windowVisibility);
        }
    }


    private void applyAdLayout(View adView) {
        AdSize adSize = getAdSize();
        if (adSize == null) {
            if (this.listener != null) {
                listener.onBannerFailed(SmartBannerAdView.this, "The adSize must be set.");
            }
            return;
        }

        int width = adSize.getWidthInPixels(getContext());
        int height = adSize.getHeightInPixels(getContext());

        // Layout params are set on the ad view itself, and onMeasure measures the child against
        // them.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        adView.setLayoutParams(lp);

        // The holder also receives the size, so its inner layout can match the new pixel
        // dimensions.
        if (viewHolder != null) {
            viewHolder.setAdSize(adSize);
            viewHolder.updateLayout(getContext(), width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is that of the single measured child, or zero without one, raised to the
        // suggested minimum and then fitted to the parent's specs by resolveSize.
        int wantedWidth = 0;
        int wantedHeight = 0;

        View child = getChildAt(0);

        if (child != null && child.getVisibility() != GONE) {

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            wantedWidth = child.getMeasuredWidth();
            wantedHeight = child.getMeasuredHeight();
        }

        wantedWidth = Math.max(wantedWidth, getSuggestedMinimumWidth());
        wantedHeight = Math.max(wantedHeight, getSuggestedMinimumHeight());

        int widthSize = resolveSize(wantedWidth, widthMeasureSpec);
        int heightSize = resolveSize(wantedHeight, heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);

        if (child == null || child.getVisibility() == GONE) return;

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child: a view 1080 pixels wide with a 960-pixel child gives childLeft 60,
        // and a child larger than the view gets a negative offset.
        int childLeft = ((right - left) - childWidth) / 2;
        int childTop = ((bottom - top) - childHeight) / 2;
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the size after a configuration change, so sizes that depend on orientation or
        // screen height are recomputed.
        View child = getChildAt(0);
        if (child != null) {
            applyAdLayout(child);
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // click listeners set on this view are ignored
    }

    private void dispatchScreenState(int windowVisibility) {
        if (isDestroyed() || !VisibilityUtil.isVisible(windowVisibility)) return;
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when the runnable runs, because the delay may outlast destroy() or
            // detachment.
            if (isDestroyed()) {
                return;
            }

            if (attached && getParent() != null) {
                load(getContext());
            }
        }
    };

    private void scheduleRefresh(long delayMsec) {
        // The same guard as in onFailedToReceiveAd, repeated so that no refresh is posted while
        // detached.
        if (attached && getParent() != null) {
            handler.postDelayed(refreshRunnable, delayMsec);
        }
    }

    /**
     * Callbacks come from the inner adListener and from the precondition checks in load() and
     * applyAdLayout; after destroy() none are delivered, because the listener has been cleared.
     */
    public interface SmartBannerAdViewListener {
        void onBannerLoading(SmartBannerAdView smartBannerAdView, String log);

        void onBannerFailed(SmartBannerAdView smartBannerAdView, String reason);

        void onBannerClicked(SmartBannerAdView smartBannerAdView);

        void onBannerImpression(SmartBannerAdView smartBannerAdView);

        void onBannerRefreshed(SmartBannerAdView smartBannerAdView, String log);
    }
}
