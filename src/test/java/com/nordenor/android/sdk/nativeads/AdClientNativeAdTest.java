/*
 * Drives AdClientNativeAd, SmartBannerAdView and the video classes end to end against a local
 * AdServer, moving the main looper's clock by hand. Each test builds an ad with ad(), shows it in
 * a fresh activity through loadAndShow, then checks the listener's events, the requests the server
 * counted and the activities started. Robolectric only records started beacon services, so
 * runBeaconServices must run before beacon counts are read. tearDown clears the SDK's static
 * cookie store and Volley fields, so no test sees the previous test's state.
 */
package com.nordenor.android.sdk.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.managers.httpfacade.HttpFacadeURLConnection;
import com.nordenor.android.sdk.nativeads.asset.AssetType;
import com.nordenor.android.sdk.nativeads.view.AdSize;
import com.nordenor.android.sdk.nativeads.view.SmartBannerAdView;
import com.nordenor.android.sdk.stub.AdServer;
import com.nordenor.android.sdk.synchronization.AdClientSynchronizer;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.video.AdClientVideoActivity;
import com.nordenor.android.sdk.video.VideoController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdClientNativeAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test in setUp; a test may swap in one set to fail chosen paths.
     */
    private AdServer server;
    private Activity activity;
    /** What the listener heard, as "event:text". */
    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as "event:text", so heard() can match prefixes such as "failed:".
     */
    private final ClientNativeAdListener listener = new ClientNativeAdListener() {
        public void onLoadingAd(AdClientNativeAd ad, String message, boolean ui) { events.add("loading:" + message); }
        public void onFailedToReceiveAd(AdClientNativeAd ad, String message, boolean ui) { events.add("failed:" + message); }
        public void onImpressionAd(AdClientNativeAd ad, boolean ui) { events.add("impression:"); }
        public void onClickedAd(AdClientNativeAd ad, boolean ui) { events.add("clicked:"); }
        public void onRefreshedAd(AdClientNativeAd ad, String message, boolean ui) { events.add("refreshed:" + message); }
    };
    /** The embedding app's ad layout: every view the binder can name, ids in an app's resource range (the SDK numbers its own views from 1). */
    private final int title = 0x7f0a0001, description = 0x7f0a0002, cta = 0x7f0a0003, sponsored = 0x7f0a0004,
            rating = 0x7f0a0005, icon = 0x7f0a0006, image = 0x7f0a0007, privacy = 0x7f0a0008, media = 0x7f0a0009,
            subtitle = 0x7f0a000a;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        server = new AdServer();
        // setup() takes the activity through create, start and resume, so it can take content
        // views at once.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The SDK's cookie store outlives the test's application: the next request makes a new one.
        Field store = HttpFacadeURLConnection.class.getDeclaredField("cookieStore");
        store.setAccessible(true);
        store.set(null, null);
        // So are Volley's queue and loader, whose deliveries went to this test's main looper.
        for (String name : new String[]{"requestQueue", "imageLoader", "imageCache"}) {
            Field field = VolleyNetworkUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            // A queue is stopped so its threads end; the other fields are only nulled.
            if (field.get(null) instanceof RequestQueue) {
                ((RequestQueue) field.get(null)).stop();
            }
            field.set(null, null);
        }
        server.close();
        // debug is static and some tests set it, so it is reset to keep it from leaking into the
        // next test.
        Configuration.debug = false;
    }

    private AdClientNativeAdRenderer renderer(boolean complete) {
        return renderer(complete, false);
    }

    private AdClientNativeAdRenderer renderer(boolean complete, boolean video) {
        AdClientNativeAdBinder binder = new AdClientNativeAdBinder(0);
        // Only video ads bind the media view, though createAdView adds one to every layout.
        if (video) {
            binder.bindView(AdClientNativeAdBinder.ViewType.MEDIA_VIEW, media);
        }
        binder.bindView(AdClientNativeAdBinder.ViewType.DESCRIPTION_TEXT_VIEW, description);
        binder.bindView(AdClientNativeAdBinder.ViewType.SUBTITLE_TEXT_VIEW, subtitle);
        binder.bindView(AdClientNativeAdBinder.ViewType.SPONSORED_TEXT_VIEW, sponsored);
        binder.bindView(AdClientNativeAdBinder.ViewType.RATING_VIEW, rating);
        // With complete false, title, call to action and images stay unbound, which the SDK
        // rejects before any request (see aLayoutWithoutTheRequiredViewsFailsWithoutARequest).
        if (complete) {
            binder.bindView(AdClientNativeAdBinder.ViewType.TITLE_TEXT_VIEW, title);
            binder.bindView(AdClientNativeAdBinder.ViewType.CALL_TO_ACTION_VIEW, cta);
            binder.bindView(AdClientNativeAdBinder.ViewType.ICON_IMAGE_VIEW, icon);
            binder.bindView(AdClientNativeAdBinder.ViewType.MAIN_IMAGE_VIEW, image);
            binder.bindView(AdClientNativeAdBinder.ViewType.PRIVACY_ICON_IMAGE_VIEW, privacy);
        }
        // Every view is always built, bound or not, so the complete flag only changes which ids
        // the binder knows.
        return new AdClientNativeAdRenderer(binder) {
            @Override
            public View createAdView(Context context, ViewGroup parent) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                AdClientMediaView mediaView = new AdClientMediaView(context);
                mediaView.setId(media);
                // 160x90 px, the size showSurface later reports to the texture listener.
                layout.addView(mediaView, new LinearLayout.LayoutParams(160, 90));
                for (int id : new int[]{title, description, cta, sponsored, subtitle}) {
                    TextView text = new TextView(context);
                    text.setId(id);
                    layout.addView(text, new LinearLayout.LayoutParams(300, 40));
                }
                RatingBar bar = new RatingBar(context);
                bar.setId(rating);
                layout.addView(bar, new LinearLayout.LayoutParams(300, 40));
                for (int id : new int[]{icon, image, privacy}) {
                    ImageView view = new ImageView(context);
                    view.setId(id);
                    layout.addView(view, new LinearLayout.LayoutParams(60, 60));
                }
                // The wrapper puts the ad's views one level below the returned root, so the SDK
                // must find them by id, not as direct children.
                FrameLayout wrapping = new FrameLayout(context);
                wrapping.addView(layout);
                return wrapping;
            }
        };
    }

    private AdClientNativeAd ad(boolean complete, int refreshInterval) {
        HashMap<ParamsType, Object> config = new HashMap<>();
        config.put(ParamsType.AD_SERVER_URL, server.url());
        config.put(ParamsType.AD_PLACEMENT_KEY, "native-1");
        // Most tests pass 0; the refresh test passes 1, and the bounds test checks how the
        // server's value overrides it.
        config.put(ParamsType.REFRESH_INTERVAL, refreshInterval);
        AdClientNativeAd ad = new AdClientNativeAd(activity);
        ad.setConfiguration(activity, config);
        ad.setRenderer(renderer(complete));
        ad.setClientNativeAdListener(listener);
        return ad;
    }

    /** Runs the main looper, its clock 20 ms on each time, until the condition holds; for up to 10 s of real time. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeping between rounds gives Volley's network threads and the server's threads, which
        // the looper clock does not drive, time to deliver results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            advance(20);
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private boolean heard(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private void advance(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due in that
        // span, such as refresh ticks and visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the beacon services started so far, as Robolectric runs a started service. */
    private void runBeaconServices() {
        // Takes each started-service intent once from the shadow's queue and runs it through a
        // real service lifecycle.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(AdClientSynchronizer.class, i).create().startCommand(0, 1);
            // Idles every looper so work the service handed to other loopers finishes before the
            // counts are read.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Loads, then renders into the activity as an embedding app does on onLoadingAd; returns the ad's view. */
    private View loadAndShow(AdClientNativeAd ad) throws InterruptedException {
        ad.load(activity);
        // Rendering waits for onLoadingAd, the point at which the ad has content.
        await(() -> heard("loading:"));
        View view = ad.getView(activity);
        ad.renderView(view);
        ad.prepareView(view);
        // Only a view on screen can be counted as visible, which impressions and refreshes depend
        // on.
        activity.setContentView(view);
        return view;
    }

    /**
     * Registers a fake activity that handles ACTION_VIEW for the scheme. Without one, no handler
     * is found and a click opens nothing (see
     * clickUrlsOpenStoreLinksInTheMarketAndOthersInTheBrowser).
     */
    private void addViewer(String scheme) throws Exception {
        ComponentName viewer = new ComponentName("com.example." + scheme, "com.example.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void loadFillsTheBindersViewsWithImagesThroughVolley() throws Exception {
        AdClientNativeAd ad = ad(true, 0);
        View view = loadAndShow(ad);
        // These values come from the server's first ad, banner id 1001.
        assertEquals("Ad 1001", ((TextView) view.findViewById(title)).getText().toString());
        assertEquals("Description 1001", ((TextView) view.findViewById(description)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(cta)).getText().toString());
        assertEquals("Stand-in", ((TextView) view.findViewById(sponsored)).getText().toString());
        assertEquals(4.5f, ((RatingBar) view.findViewById(rating)).getRating(), 0.01);
        // Images arrive asynchronously through Volley, so the test waits for both bitmaps.
        await(() -> ((ImageView) view.findViewById(icon)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) view.findViewById(image)).getDrawable() instanceof BitmapDrawable);
        // Each image is fetched once, not once per view or per render.
        assertEquals(1, server.count("/icon.png"));
        assertEquals(1, server.count("/image.png"));
        // The configured key is sent under ParamsType's request name, placement_key.
        assertTrue(server.requests.get(0).query.contains("placement_key=native-1"));
        // The response names no privacy policy: the SDK's own policy page stands in.
        assertEquals(AdClientNativeAd.PRIVACY_POLICY_URL, ad.getPrivacyPolicyUrl());
    }

    @Test
    public void impressionAfterHalfVisibleForASecondSendsBeaconsOnce() throws Exception {
        loadAndShow(ad(true, 0));
        // At 600 ms the view is on screen but has not yet been visible for the second an
        // impression needs.
        advance(600);
        assertFalse(heard("impression:"));
        // 1500 ms in total passes the one-second mark with room for the tracker's checks.
        advance(900);
        runBeaconServices();
        assertTrue(heard("impression:"));
        assertEquals(1, server.count("/impression"));
        // Five more visible seconds bring no second beacon and no second listener event.
        advance(5000);
        runBeaconServices();
        assertEquals(1, server.count("/impression"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("impression:")).count());
    }

    @Test
    public void clickOpensTheClickUrlAndSendsClickBeacons() throws Exception {
        addViewer("http");
        View view = loadAndShow(ad(true, 0));
        // A click on a bound text view counts as a click on the ad.
        view.findViewById(title).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The click URL opens unchanged, query included, in the http viewer registered above.
        assertEquals(server.url() + "/landing?b=1001", opened.getDataString());
        runBeaconServices();
        assertEquals(1, server.count("/click"));
        // The listener's click event can come after the beacon, so it is awaited.
        await(() -> heard("clicked:"));
    }

    @Test
    public void aRefreshReplacesTheAdAfterTheInterval() throws Exception {
        // Configured with a refresh interval of 1. After 1.5 s of visibility the impression has
        // fired; another 1.5 s plus waiting must bring the refresh.
        View view = loadAndShow(ad(true, 1));
        advance(1500);
        assertTrue(heard("impression:"));
        advance(1500);
        await(() -> heard("refreshed:"));
        // The view already on screen is refilled in place with the next banner, 1002.
        await(() -> "Ad 1002".equals(((TextView) view.findViewById(title)).getText().toString()));
    }

    @Test
    public void aFailingServerGivesItsMessage() throws Exception {
        // The server answers with this text, which the listener receives as the failure message
        // unchanged.
        server.failure = "No fill";
        AdClientNativeAd ad = ad(true, 0);
        ad.load(activity);
        await(() -> heard("failed:"));
        assertEquals("failed:No fill", events.get(events.size() - 1));
        // After a failure the ad does not count as loaded.
        assertFalse(ad.isAdLoaded());
    }

    @Test
    public void aLayoutWithoutTheRequiredViewsFailsWithoutARequest() throws Exception {
        // title, call to action and images are unbound, so load fails on the layout.
        ad(false, 0).load(activity);
        await(() -> heard("failed:Please check your native ad layout"));
        // The layout is checked before anything goes to the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void testModeShowsATestAdWithoutARequest() throws Exception {
        Configuration.debug = true;
        Configuration.testAdsPercent = 1;
        // With these settings the load yields a locally built test ad; the server sees no native
        // ad request.
        Configuration.testAdsImages = true;
        try {
            AdClientNativeAd ad = ad(true, 0);
            ad.load(activity);
            await(() -> heard("loading:"));
            assertTrue(ad.getTextAsset(AssetType.TITLE_TEXT).startsWith("Test title"));
            assertEquals(0, server.count("/ads-api-native"));
        } finally {
            // Reset in finally so later tests get real ads; debug itself is reset in tearDown.
            Configuration.testAdsPercent = 0;
            Configuration.testAdsImages = false;
        }
    }

    @Test
    public void serverRefreshIntervalsAreBoundedAndNegativeFallsBackToTheConfiguration() throws Exception {
        AdClientNativeAd ad = ad(true, 5);
        // Pairs of {interval from the server, expected getRefreshInterval()} with 5 configured: -1
        // falls back to 5, 0 stays 0, 10 is raised to 30, 45 is kept and 120 is cut to 90.
        int[][] cases = {{-1, 5}, {0, 0}, {10, 30}, {45, 45}, {120, 90}};
        for (int[] c : cases) {
            // Cleared so each round's await waits for that round's own loading event.
            events.clear();
            server.refreshInterval = c[0];
            ad.load(activity);
            await(() -> heard("loading:"));
            assertEquals(c[1], ad.getRefreshInterval());
        }
    }

    @Test
    public void anAdFromAnUnsupportedNetworkIsReportedInTheNextRequest() throws Exception {
        // A network name the SDK does not support: it skips that ad and requests again.
        server.network = "OTHER";
        AdClientNativeAd ad = ad(true, 0);
        ad.load(activity);
        // Waits for both the second request and the ad that request brings.
        await(() -> server.count("/ads-api-native") == 2 && ad.isAdLoaded());
        // The first request has nothing to report.
        assertFalse(server.requests.get(0).query.contains("rpt"));
        // The retry names the skipped banner: rpt is its id, 1001, and rptd is 1.
        assertTrue(server.requests.get(1).query.endsWith("&rpt=1001&rptd=1"));
        // The ad shown is the server's next one.
        assertEquals(1002, ad.getAdData().getBannerId());
    }

    @Test
    public void clickUrlsOpenStoreLinksInTheMarketAndOthersInTheBrowser() throws Exception {
        AdClientNativeAd ad = ad(true, 0);
        String store = "https://play.google.com/store/apps/details?id=com.example.game";
        // No activity handles https yet, so nothing can open the link and false is returned.
        assertFalse(ad.handleClickUrl(activity, store));
        addViewer("https");
        assertTrue(ad.handleClickUrl(activity, store));
        // With only an https viewer, the store link opens unchanged in it.
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        addViewer("market");
        assertTrue(ad.handleClickUrl(activity, store));
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(ad.handleClickUrl(activity, ""));
        // An empty URL and a scheme other than http or https are refused.
        assertFalse(ad.handleClickUrl(activity, "ftp://example.com/file"));
        // A % that is not an escape does not stop the URL opening, and it is passed on unchanged.
        assertTrue(ad.handleClickUrl(activity, "https://example.com/sale?off=50%"));
        assertEquals("https://example.com/sale?off=50%", shadowOf(app).getNextStartedActivity().getDataString());
        // Refusals start nothing: only the three successful calls started activities.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aViewCountsAsVisibleByTheShareOfItsAreaOnScreen() {
        FrameLayout window = new FrameLayout(activity);
        View half = new View(activity);
        window.addView(half, new FrameLayout.LayoutParams(100, 200));
        // A 100x200 view inside a 100x100 content area: exactly half of its area is on screen.
        activity.setContentView(window, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(android.R.id.content);
        VisibilityTracker.VisibilityChecker checker = new VisibilityTracker.VisibilityChecker();
        // 50% visible passes a threshold of 50 and fails 51, so the check is at-least.
        assertTrue(checker.isMostlyVisible(root, half, 50));
        assertFalse(checker.isMostlyVisible(root, half, 51));
        half.setVisibility(View.INVISIBLE);
        // An INVISIBLE view fails even a 1% threshold, whatever its on-screen area.
        assertFalse(checker.isMostlyVisible(root, half, 1));
    }

    @Test
    public void smartBannerLaysTheAdOutAtItsSizeAndReloadsAfterAFailure() throws Exception {
        SmartBannerAdView banner = new SmartBannerAdView(activity);
        banner.setListener(new SmartBannerAdView.SmartBannerAdViewListener() {
            public void onBannerLoading(SmartBannerAdView b, String log) { events.add("loading:" + log); }
            public void onBannerFailed(SmartBannerAdView b, String reason) { events.add("failed:" + reason); }
            public void onBannerClicked(SmartBannerAdView b) { events.add("clicked:"); }
            public void onBannerImpression(SmartBannerAdView b) { events.add("impression:"); }
            public void onBannerRefreshed(SmartBannerAdView b, String log) { events.add("refreshed:" + log); }
        });
        HashMap<ParamsType, Object> config = new HashMap<>();
        // Each load meets one more requirement than the last: first no size, then no server URL,
        // then no placement key. Each fails on the first requirement still missing, and none
        // reaches the server.
        banner.setConfiguration(config);
        banner.load(activity);
        banner.setAdSize(AdSize.BANNER_320x50);
        banner.load(activity);
        config.put(ParamsType.AD_SERVER_URL, server.url());
        banner.load(activity);
        assertEquals(List.of("failed:The adSize must be set before load() is called.",
                "failed:The AD_SERVER_URL must be set before load() is called.",
                "failed:The AD_PLACEMENT_KEY must be set before load() is called."), events);
        assertTrue(server.requests.isEmpty());

        config.put(ParamsType.AD_PLACEMENT_KEY, "banner-1");
        // Put on screen before loading; the banner adds the ad as its child.
        activity.setContentView(banner);
        events.clear();
        banner.load(activity);
        // Loaded means a single child view holding the ad.
        await(() -> heard("loading:") && banner.getChildCount() == 1);
        assertTrue(banner.isLoaded());
        ViewGroup.LayoutParams size = banner.getChildAt(0).getLayoutParams();
        // The child gets exactly the banner size in pixels, for both width and height.
        assertEquals(AdSize.BANNER_320x50.getWidthInPixels(activity), size.width);
        assertEquals(AdSize.BANNER_320x50.getHeightInPixels(activity), size.height);

        server.failure = "No fill";
        // A failed reload keeps the banner reporting the failure text unchanged.
        banner.load(activity);
        await(() -> heard("failed:No fill"));
        server.failure = null;
        // With the failure cleared, advancing 30 s brings a reload: the third request, which ends
        // in a loading event.
        advance(30000);
        await(() -> server.count("/ads-api-native") == 3 && events.get(events.size() - 1).startsWith("loading:"));
    }

    /** A video ad from the stand-in whose media callback the test hears in media. */
    private AdClientNativeAd videoAd(List<String> media) {
        AdClientNativeAd ad = ad(true, 0);
        // Replaces the renderer from ad() with one that also binds the media view.
        ad.setRenderer(renderer(true, true));
        ad.setClientMediaControllerCallback(new ClientMediaControllerCallback() {
            public void onEnterFullscreen() { media.add("fullscreen"); }
            public void onExitFullscreen() { media.add("back"); }
            public void onVideoStart() { media.add("start"); }
            public void onVideoPlay() { media.add("play"); }
            public void onVideoPause() { media.add("pause"); }
            public void onVideoCompleted() { media.add("completed"); }
        });
        return ad;
    }

    /** Makes the texture's surface available, which Robolectric never does; returns the media view. */
    private AdClientMediaView showSurface(View view) {
        AdClientMediaView mediaView = view.findViewById(media);
        // Robolectric never makes the texture available, so the test calls the listener itself
        // with the 160x90 size given in createAdView.
        mediaView.getVideoTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
        return mediaView;
    }

    /** The media view's own parts and mode are private to it: read as the screen would show them. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Reads fields declared on the object's own class only, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Scrolls the ad's view; Robolectric draws nothing, so a layout pass is what runs the pre-draw listeners. */
    private void scroll(View view, int y) {
        // The advance runs the layout pass, and with it the visibility checks, plus whatever those
        // schedule.
        view.scrollTo(0, y);
        view.requestLayout();
        advance(200);
    }

    @Test
    public void theInlineVideoPlaysMutedWhenVisibleUnmutesPausesOutOfSightEndsAndReplays() throws Exception {
        List<String> media = new ArrayList<>();
        AdClientNativeAd ad = videoAd(media);
        View view = loadAndShow(ad);
        AdClientMediaView mediaView = showSurface(view);
        // Before playback begins, the media view shows LOADING.
        assertEquals(AdClientMediaView.DisplayMode.LOADING, field(mediaView, "mode"));
        await(() -> media.contains("play"));
        assertEquals(List.of("start", "play"), media);
        assertEquals(AdClientMediaView.DisplayMode.PLAYING, field(mediaView, "mode"));
        VideoController player = VideoController.getInstance(ad.getId());
        // Reaches through VideoController's player to ExoPlayer's audio renderer to read the
        // volume actually applied.
        MediaCodecAudioRenderer sound = field(field(player, "player"), "audioRenderer");
        // Inline playback starts muted, at volume 0, with the mute control showing the muted icon.
        assertEquals(0f, sound.volume, 0);
        ImageView mute = field(mediaView, "muteControl");
        assertEquals(View.VISIBLE, mute.getVisibility());
        assertSame(field(mediaView, "mutedIcon"), mute.getDrawable());
        // At 1.1 s of playback the progress overlay is showing and reads 2.
        advance(1100);
        assertEquals(View.VISIBLE, ((View) field(mediaView, "progressContainer")).getVisibility());
        assertEquals("2", ((TextView) field(mediaView, "progressText")).getText().toString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Nothing asks for audio focus while the video is muted.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        // Unmuting sets the volume to 1, swaps in the unmuted icon and requests audio focus.
        mute.performClick();
        assertEquals(1f, sound.volume, 0);
        assertSame(field(mediaView, "unmutedIcon"), mute.getDrawable());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        // Scrolled far out of sight, the video pauses. Scrolled back, it plays again, and the
        // tracker marks that as a resume.
        scroll(view, 10000);
        assertEquals("pause", last(media));
        scroll(view, 0);
        await(() -> "play".equals(last(media)));
        assertTrue(ad.getMediaCallback().isResumed());

        await(() -> media.contains("completed"));
        // The playback runs to its end with no other pause.
        assertEquals(List.of("start", "play", "pause", "play", "completed"), media);
        assertTrue(ad.getMediaCallback().isCompleted());
        assertEquals(AdClientMediaView.DisplayMode.FINISHED, field(mediaView, "mode"));
        View play = field(mediaView, "playButton");
        assertEquals(View.VISIBLE, play.getVisibility());
        // When FINISHED, the play button is shown, and tapping it replays the video.
        play.performClick();
        await(() -> "play".equals(last(media)));
        assertEquals(AdClientMediaView.DisplayMode.PLAYING, field(mediaView, "mode"));
    }

    @Test
    public void aTapGoesOnFullscreenFromTheSamePositionWhoseCallToActionClicksTheAdAndBackInline() throws Exception {
        addViewer("http");
        List<String> media = new ArrayList<>();
        AdClientNativeAd ad = videoAd(media);
        View view = loadAndShow(ad);
        AdClientMediaView mediaView = showSurface(view);
        await(() -> media.contains("play"));
        // One second of playback, so there is a position to carry over to fullscreen.
        advance(1000);
        // Tapping the video opens AdClientVideoActivity, passing the ad's id as ARG_OBJECT_ID.
        mediaView.getVideoTextureView().performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AdClientVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ad.getId(), opened.getLongExtra("ARG_OBJECT_ID", 0));
        assertEquals("fullscreen", last(media));

        // The embedding activity pauses as the screen comes up; the player keeps its position.
        ad.pause();
        advance(100);
        VideoController player = VideoController.getInstance(ad.getId());
        long position = player.getCurrentPosition();
        // Pausing keeps the second already played.
        assertTrue(position >= 1000);
        Activity screen = Robolectric.buildActivity(AdClientVideoActivity.class, opened).setup().get();
        ViewGroup fullscreen = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((TextureView) fullscreen.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 0, 0);
        advance(1000);
        // After 1 s of looper time, the player is 500 ms (±50) past the saved position, so
        // fullscreen continued from it rather than restarting.
        assertEquals(position + 500, player.getCurrentPosition(), 50);

        ArrayList<View> cta = new ArrayList<>();
        // Finds the fullscreen call to action by the text of the server's ad, Install.
        fullscreen.findViewsWithText(cta, "Install", View.FIND_VIEWS_WITH_TEXT);
        cta.get(0).performClick();
        advance(100);
        runBeaconServices();
        // A click in fullscreen sends the same click beacon as an inline click.
        assertEquals(1, server.count("/click"));
        await(() -> heard("clicked:"));

        // Back finishes the screen. Resuming the ad inline then reports "back", and playback
        // inline runs to completion.
        screen.onBackPressed();
        advance(100);
        assertTrue(screen.isFinishing());
        ad.resume(activity);
        assertEquals("back", last(media));
        showSurface(view);
        await(() -> media.contains("completed"));
        // Neither ad.pause during fullscreen nor the playback there adds a pause or play event.
        assertEquals(List.of("start", "play", "fullscreen", "back", "completed"), media);
    }

    @Test
    public void aVideoThatFailsToLoadFallsBackToTheMainImage() throws Exception {
        server.close();
        // This server fails /video.mp4, so the video cannot load.
        server = new AdServer("/video.mp4");
        List<String> media = new ArrayList<>();
        AdClientNativeAd ad = videoAd(media);
        AdClientMediaView mediaView = showSurface(loadAndShow(ad));
        await(() -> ad.getMediaCallback().isFailed());
        // On failure the media view switches to IMAGE and shows the main image.
        assertEquals(AdClientMediaView.DisplayMode.IMAGE, field(mediaView, "mode"));
        assertEquals(View.VISIBLE, mediaView.getMainImageView().getVisibility());
        await(() -> mediaView.getMainImageView().getDrawable() instanceof BitmapDrawable);
        // No media callback fires for a video that never started.
        assertTrue(media.isEmpty());
    }

    @Test
    public void theVideoStateTrackerMarksAPlayAfterAPauseResumedUntilCompletedOrFailed() {
        VideoStateTracker tracker = new VideoStateTracker() {
            public void onAdClicked() { }
        };
        // The test calls the tracker's methods directly, with no player involved.
        tracker.onVideoStart();
        tracker.onPlayProgress(10);
        assertTrue(tracker.isPlaying());
        assertFalse(tracker.isResumed());
        tracker.onPauseProgress(40);
        assertFalse(tracker.isPlaying());
        // A play at the position where playback paused marks it resumed as well as playing.
        tracker.onPlayProgress(40);
        assertTrue(tracker.isPlaying() && tracker.isResumed());
        tracker.onVideoCompleted();
        assertTrue(tracker.isCompleted());
        // Completion clears both playing and resumed.
        assertFalse(tracker.isPlaying() || tracker.isResumed());
        tracker.onPlaybackFailed();
        assertTrue(tracker.isFailed());
        // A failure after completion clears completed too: the tracker keeps one final state.
        assertFalse(tracker.isActive() || tracker.isCompleted());
    }

    @Test
    public void aPubnativeAdShowsTheNetworksAssetsAndGoesThroughItsTracking() throws Exception {
        // With debug on, the subtitle shows the network with the banner and placement ids, as
        // checked below.
        Configuration.debug = true;
        server.network = "PUBNATIVE";
        addViewer("http");
        AdClientNativeAd ad = ad(true, 0);
        View view = loadAndShow(ad);
        assertEquals("Network ad 1001", ((TextView) view.findViewById(title)).getText().toString());
        assertEquals("Network description 1001", ((TextView) view.findViewById(description)).getText().toString());
        assertEquals("Get", ((TextView) view.findViewById(cta)).getText().toString());
        assertEquals("[PUBNATIVE]:[bi: 1001]:[pi: 7]", ((TextView) view.findViewById(subtitle)).getText().toString());
        // The rating, like the texts, comes from the network's assets, not the SDK's own.
        assertEquals(4f, ((RatingBar) view.findViewById(rating)).getRating(), 0.01);
        // The network counts its impression at once (the clock held still); the SDK's own follows after its second.
        advance(50);
        // Idles and sleeps without moving the clock, waiting for the network's impression on its
        // own.
        for (int i = 0; i < 500 && !ad.getAdData().getNativeAdWrapper().isImpressionsSentBySupportNetwork(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ad.getAdData().getNativeAdWrapper().isImpressionsSentBySupportNetwork());
        assertEquals(1, server.count("/pn/impression"));
        runBeaconServices();
        // The SDK's own beacon and listener event wait for its full second of visibility.
        assertEquals(0, server.count("/impression"));
        assertFalse(heard("impression:"));
        advance(1500);
        runBeaconServices();
        assertEquals(1, server.count("/impression"));
        advance(5000);
        runBeaconServices();
        // Later visible time sends no second beacon of the SDK's own.
        assertEquals(1, server.count("/impression"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("impression:")).count());

        await(() -> server.count("/pn/icon.png") == 1 && server.count("/pn/banner.png") == 1
                && server.count("/pn/info.png") == 1 && ((ImageView) view.findViewById(image)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) view.findViewById(privacy)).getDrawable() instanceof BitmapDrawable);
        // The privacy icon opens the network's info page.
        view.findViewById(privacy).performClick();
        assertEquals(server.url() + "/pn/info?b=1001", shadowOf(app).getNextStartedActivity().getDataString());

        view.findViewById(cta).performClick();
        // The call to action opens the network's click URL, and only that one activity starts.
        assertEquals(server.url() + "/pn/click?b=1001", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        runBeaconServices();
        // The SDK still sends its own click beacon for a network ad.
        assertEquals(1, server.count("/click"));
        await(() -> heard("clicked:"));

        // After destroy, a click on the call to action opens nothing.
        ad.destroy();
        view.findViewById(cta).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSdksImpressionWaitsForTheNetworksImpression() throws Exception {
        server.network = "PUBNATIVE";
        // The network's impression is delayed by networkViewMs; at 1.5 s neither beacon has gone
        // out and the listener has heard nothing.
        server.networkViewMs = 3000;
        loadAndShow(ad(true, 0));
        advance(1500);
        runBeaconServices();
        assertEquals(0, server.count("/pn/impression") + server.count("/impression"));
        assertFalse(heard("impression:"));
        await(() -> heard("impression:"));
        runBeaconServices();
        List<String> paths = server.requests.stream().map(r -> r.path).collect(Collectors.toList());
        // The network's beacon comes before the SDK's own, and the listener hears the impression
        // once.
        assertTrue(paths.indexOf("/pn/impression") >= 0 && paths.indexOf("/pn/impression") < paths.indexOf("/impression"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("impression:")).count());
    }

    @Test
    public void aNetworkThatFailsToLoadIsReportedAndTheNextAdRequestedWithTheReport() throws Exception {
        server.network = "PUBNATIVE";
        // The network fails to load. Its error reaches onLoadingAd's message together with the
        // banner id, and the next request carries the report.
        server.networkFailure = "No fill";
        AdClientNativeAd ad = ad(true, 0);
        ad.load(activity);
        await(() -> server.count("/ads-api-native") == 2 && ad.isAdLoaded());
        assertTrue(events.contains("loading:[ERROR FROM PUBNATIVE]: [id=1001]: No fill"));
        assertTrue(server.requests.get(1).query.endsWith("&rpt=1001&rptd=1"));
        // The ad shown is the server's next own ad, 1002.
        assertEquals("Ad 1002", ad.getTextAsset(AssetType.TITLE_TEXT));
    }
}
