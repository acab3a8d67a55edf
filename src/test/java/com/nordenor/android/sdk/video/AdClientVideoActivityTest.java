/*
 * Drives AdClientVideoActivity under Robolectric against a local AdServer, taking one ad video
 * through loading, a pause in the background, resuming, an install click, the end, a replay and
 * closing. It checks the broadcasts the screen sends and counts how often the server was asked for
 * the file. open launches the screen through its static start method and fires the
 * texture-available callback by hand. playVideo then alternates two kinds of step: clock advances,
 * which move playback forward, and await loops, which wait for loader and proxy work that runs in
 * real time. Two tests run that walk through the default player and the MediaPlayer, and two drive
 * failed loads into the error path.
 */
package com.nordenor.android.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.stub.AdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdClientVideoActivityTest {
    /**
     * Prefix of the full broadcast action names; broadcast() adds the short name to it.
     */
    private static final String SDK = "com.nordenor.android.sdk.";

    @After
    public void resetConfiguration() {
        // Configuration's flags are static and outlive a test, so both are reset after each test
        // to keep the MediaPlayer tests from leaking into the next one.
        Configuration.debug = false;
        Configuration.preferMediaPlayer = false;
    }

    /** Idles the main looper, without moving its clock, until done holds: the loader and proxy threads take real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds of real time, before the final
        // assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unlike await, this moves the main looper's clock forward by ms and runs every task due by
     * then, which is what advances the playback position.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the first match only. get(0) throws when no view carries the text, so a missing
     * control fails the test right here.
     */
    private static View find(View screen, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, text, flags);
        return found.get(0);
    }

    /** The last broadcast of the action, checked to carry the id. */
    private static Intent broadcast(String action, long id) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // reduce((a, b) -> b) keeps the last matching intent, and get() throws if the action was
        // never broadcast. An absent extra reads as 0, which no test id equals.
        Intent last = sent.stream().filter(i -> (SDK + action).equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(id, last.getLongExtra("ARG_OBJECT_ID", 0));
        return last;
    }

    /** Starts the screen as the SDK does and makes its texture's surface available, which Robolectric's window never does. */
    private static ActivityController<AdClientVideoActivity> open(long id, String url) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        AdClientVideoActivity.start(host, id, url, "Install now");
        // The Intent that start() built is taken back from the host and replayed into a fresh
        // controller, which is driven through create, start and resume.
        ActivityController<AdClientVideoActivity> screen = Robolectric.buildActivity(AdClientVideoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // The TextureView is expected to be the first child of the screen's root view.
        TextureView texture = (TextureView) ((ViewGroup) content(screen.get())).getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        return screen;
    }

    /**
     * The screen's root view is the first child of the content frame.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the screen's job on the video at /video{id}.mp4; returns how often the ad server was asked for it. */
    private static int playVideo(long id) throws Exception {
        // The request count is read inside the try block, before try-with-resources closes the
        // server.
        try (AdServer server = new AdServer()) {
            String path = "/video" + id + ".mp4";
            ActivityController<AdClientVideoActivity> controller = open(id, server.url() + path);
            Activity activity = controller.get();
            View screen = content(activity);
            View loading = find(screen, "Loading", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Loading is visible right after setup, before any data has arrived.
            assertEquals(View.VISIBLE, loading.getVisibility());

            advance(500);
            await(() -> loading.getVisibility() == View.GONE);
            advance(1000);
            ProgressBar progress = (ProgressBar) find(screen, "Progress", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(AdServer.VIDEO_MS, progress.getMax());
            // After one second of play, the bar's maximum equals the served video's length and its
            // progress lies in [1000, 1050). The upper slack absorbs the few milliseconds that
            // view work adds to the clock.
            assertTrue(progress.getProgress() >= 1000 && progress.getProgress() < 1050);

            // The screen goes to the background at about 1000 of 3000 ms, 34 % rounded up (view work
            // moves Robolectric's clock a few ms), lets the player go, and comes back paused; the
            // play control resumes from there.
            controller.pause();
            // The delta of 1 accepts any position from 33 to 35.
            assertEquals(34, broadcast("ACTION_ON_VIDEO_PAUSE", id).getIntExtra("ARG_POSITION", -1), 1);
            // The pause lets the player go, so the test waits until this id's shared controller is
            // no longer prepared before resuming.
            await(() -> !VideoController.getInstance(id).isPrepared());
            controller.resume();
            // The resumed screen shows Play; clicking it reloads the video and continues from the
            // stored position.
            View play = find(screen, "Play", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            play.performClick();
            await(() -> play.getVisibility() == View.GONE && loading.getVisibility() == View.GONE);
            // START reports the same 34 % that the pause reported, which shows playback resumed
            // instead of restarting.
            assertEquals(34, broadcast("ACTION_ON_VIDEO_START", id).getIntExtra("ARG_POSITION", -1), 1);

            // The install button is found by the label given to start(). Its click is checked only
            // through a PERFORM_CLICK broadcast for this id.
            find(screen, "Install now", View.FIND_VIEWS_WITH_TEXT).performClick();
            broadcast("ACTION_PERFORM_CLICK", id);

            // Two more seconds cover the remaining 2000 of 3000 ms, so the video ends: the control
            // becomes Replay and END reports 100 %.
            advance(2000);
            assertEquals("Replay", play.getContentDescription());
            assertEquals(100, broadcast("ACTION_ON_VIDEO_END", id).getIntExtra("ARG_POSITION", -1));

            // The replay is the third play. Only the first play is expected to reach the server,
            // so the cache must serve this one.
            play.performClick();
            await(() -> play.getVisibility() == View.GONE && loading.getVisibility() == View.GONE);

            find(screen, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
            await(activity::isFinishing);
            // Counts only requests for this path; the callers expect 1 for the default player and
            // 0 for the MediaPlayer.
            return server.count(path);
        }
    }

    @Test
    public void screenPlaysPausesResumesEndsReplaysFromTheCacheAndCloses() throws Exception {
        // Played three times (first, after the pause, after the end); only the first reaches the ad server.
        assertEquals(1, playVideo(601));
    }

    @Test
    public void screenRunsTheSameThroughTheMediaPlayer() throws Exception {
        Configuration.debug = true;
        // Switches playback to the MediaPlayer for this test only; resetConfiguration clears both
        // flags afterwards.
        Configuration.preferMediaPlayer = true;
        // Robolectric's MediaPlayer reads no data: it is told the length of the video the ad server
        // serves, and the ad server is never asked, as it would be by the ExoPlayer stand-in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AdServer.VIDEO_MS, 0));
        assertEquals(0, playVideo(602));
    }

    @Test
    public void unplayableUrlEndsInTheErrorPathAndBackClosesTheScreen() throws Exception {
        // The server is built with /gone.mp4 as an argument, and the test expects loading from
        // that path to fail.
        try (AdServer server = new AdServer("/gone.mp4")) {
            Activity activity = open(603, server.url() + "/gone.mp4").get();
            TextureView texture = (TextureView) ((ViewGroup) content(activity)).getChildAt(0);
            advance(500);
            // The failed load drops the surface listener, so no later surface restarts the player.
            await(() -> texture.getSurfaceTextureListener() == null);
            // The error is read from the controller shared under this id, not from the views.
            assertTrue(VideoController.getInstance(603).isError());
            // In the error state, back finishes the screen at once, with no await needed.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void missingUrlEndsInTheErrorPathAndCloseFinishesTheScreen() throws Exception {
        // A null url also reaches the error path, with no server involved.
        Activity activity = open(604, null).get();
        TextureView texture = (TextureView) ((ViewGroup) content(activity)).getChildAt(0);
        advance(500);
        await(() -> texture.getSurfaceTextureListener() == null);
        assertTrue(VideoController.getInstance(604).isError());
        find(content(activity), "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertTrue(activity.isFinishing());
    }
}
