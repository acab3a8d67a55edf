/*
 * Unit-tests the video layer beneath the screen: the MessageQueue that posts player commands to
 * the main looper, VideoController's ended and error flags, its player lifecycle, audio focus and
 * timer, and the factory's choice of player. RecordingPlayer logs every call as a string, so the
 * queue tests can compare call order with a plain list. The controller tests each take a distinct
 * id from VideoController.getInstance. Where they need Robolectric's MediaPlayer to report a 3000
 * ms length, they switch Configuration to the MediaPlayer path. They step the main looper by hand
 * so that queued messages run at known points.
 */
package com.nordenor.android.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.video.messaging.MessageQueue;
import com.nordenor.android.sdk.video.messaging.messages.PauseMessage;
import com.nordenor.android.sdk.video.messaging.messages.PlayMessage;
import com.nordenor.android.sdk.video.messaging.messages.PrepareMessage;
import com.nordenor.android.sdk.video.messaging.messages.ReleaseMessage;
import com.nordenor.android.sdk.video.messaging.messages.SeekMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {

    /** Records the calls the messages make on it. */
    private static class RecordingPlayer extends BaseVideoPlayer {
        /**
         * Each entry is the method name followed by its arguments, so one list captures both order
         * and values.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void prepare(String sourceUrl, String userAgent) { calls.add("prepare " + sourceUrl + " " + userAgent); }
        @Override public void release() { calls.add("release"); }
        @Override public void play() { calls.add("play"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void seekTo(long msec) { calls.add("seek " + msec); }
        /**
         * Position and duration are fixed values; only the recorded commands matter to these
         * tests.
         */
        @Override public long getCurrentPosition() { return 0; }
        @Override public long getDuration() { return -1; }
        @Override public void setSurface(Surface surface) { }
        @Override public void removeSurface() { }
        @Override public void applyAudioVolume() { }
        @Override public void setVolume(float vol) { }
    }

    @After
    public void resetConfiguration() {
        Configuration.debug = false;
        Configuration.preferMediaPlayer = false;
    }

    @Test
    public void queueRunsEachMessageOnItsPlayerInOrderOnePerPost() {
        RecordingPlayer player = new RecordingPlayer();
        MessageQueue queue = new MessageQueue();
        queue.enqueue(new PrepareMessage(player, "http://v", "ua"));
        queue.enqueue(new SeekMessage(player, 1500));
        queue.enqueue(new PlayMessage(player));
        queue.enqueue(new PauseMessage(player));
        queue.enqueue(new ReleaseMessage(player));
        // enqueue only posts messages; nothing runs until the main looper does.
        assertTrue(player.calls.isEmpty());

        // runOneTask runs exactly one posted task. Seeing only the prepare call shows that each
        // message is its own post, not one batch.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Collections.singletonList("prepare http://v ua"), player.calls);
        // idle runs the remaining messages in the order they were enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("prepare http://v ua", "seek 1500", "play", "pause", "release"), player.calls);
    }

    @Test
    public void releasedQueueDropsWhatIsPendingAndTakesNothingMore() {
        RecordingPlayer player = new RecordingPlayer();
        MessageQueue queue = new MessageQueue();
        queue.enqueue(new PlayMessage(player));
        queue.enqueue(new PauseMessage(player));
        // release drops both pending posts, and the seek enqueued after it is ignored, so idling
        // leaves the list empty.
        queue.release();
        queue.enqueue(new SeekMessage(player, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.calls.isEmpty());
    }

    @Test
    public void endedAndErrorOutliveTheNextIdleOnlyAndEndedCountsWithin50MsOfTheEnd() {
        VideoController controller = VideoController.getInstance(501);
        controller.onPlayerStateChanged(PlayerState.ENDED);
        // Ended survives one IDLE after ENDED, while PREPARING clears it.
        controller.onPlayerStateChanged(PlayerState.IDLE);
        assertTrue(controller.isEnded());
        controller.onPlayerStateChanged(PlayerState.PREPARING);
        assertFalse(controller.isEnded());

        // ERROR follows the same rule: it survives the IDLE and is cleared by STARTED.
        controller.onPlayerStateChanged(PlayerState.ERROR);
        controller.onPlayerStateChanged(PlayerState.IDLE);
        assertTrue(controller.isError());
        controller.onPlayerStateChanged(PlayerState.STARTED);
        assertFalse(controller.isError());

        // A 3 s media on the media player (Robolectric's), sought to 60 and then 40 ms before its end.
        Configuration.debug = true;
        Configuration.preferMediaPlayer = true;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = VideoController.getInstance(502);
        // Robolectric's MediaPlayer never fetches the url; idling runs the prepare message.
        controller.prepare(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/v.mp4", "ua");
        shadowOf(Looper.getMainLooper()).idle();
        // Seeking to 2940 leaves 60 ms, more than 50, so the video is not ended; 2960 leaves 40,
        // within 50, so it counts as ended.
        controller.seekTo(2940);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isEnded());
        controller.seekTo(2960);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isEnded());
    }

    @Test
    public void aNewPrepareReleasesTheEarlierPlayerAndPreparesItsOwnFocusIsAskedAgainAfterAReleaseAndDestroyStopsTheTimer() throws Exception {
        Configuration.debug = true;
        Configuration.preferMediaPlayer = true;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        VideoController controller = VideoController.getInstance(503);
        controller.prepare(app, "http://127.0.0.1:9/a.mp4", "ua");
        shadowOf(Looper.getMainLooper()).idle();
        // player is private, so reflection keeps the instance the first prepare built, to check
        // its state after the second prepare.
        Field player = VideoController.class.getDeclaredField("player");
        player.setAccessible(true);
        BaseVideoPlayer first = (BaseVideoPlayer) player.get(controller);
        assertEquals(PlayerState.PREPARED, first.getState());
        controller.prepare(app, "http://127.0.0.1:9/b.mp4", "ua");
        shadowOf(Looper.getMainLooper()).idle();
        // The second prepare left the first player IDLE, while the controller is prepared again
        // with its new player.
        assertEquals(PlayerState.IDLE, first.getState());
        assertTrue(controller.isPrepared());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        controller.setAudioFocus(true);
        // The request object given to AudioManager is kept, so its identity can be compared after
        // the release.
        Object asked = shadowOf(audio).getLastAudioFocusRequest();
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
        controller.prepare(app, "http://127.0.0.1:9/b.mp4", "ua");
        controller.setAudioFocus(true);
        // A different request object after release and a new prepare shows focus was asked for
        // again rather than reused.
        assertNotSame(asked, shadowOf(audio).getLastAudioFocusRequest());

        shadowOf(Looper.getMainLooper()).idle();
        controller.play();
        // 200 ms of playback give the controller's periodic timer time to schedule its next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next task time of zero means nothing is left scheduled on the main looper, so destroy
        // removed the timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aReleaseWhileTheExoPlayerLoadsStopsIt() throws Exception {
        // The socket is bound and listening but never accepted or answered, so the ExoPlayer load
        // stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            VideoController controller = VideoController.getInstance(504);
            controller.prepare(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + silent.getLocalPort() + "/v.mp4", "ua");
            shadowOf(Looper.getMainLooper()).idle();
            // Released in the middle of the load; the test takes -1 from getCurrentPosition as the
            // sign that loading stopped.
            controller.release();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(-1, controller.getCurrentPosition());
        }
    }

    @Test
    public void factoryFallsBackToTheMediaPlayerWhenBuildingExoPlayerWrapperThrows() {
        // With default flags and a real context, the factory builds the ExoPlayerWrapper.
        assertTrue(VideoPlayerFactory.createPlayer(RuntimeEnvironment.getApplication()) instanceof ExoPlayerWrapper);
        // Without a context the ExoPlayerWrapper constructor throws.
        assertTrue(VideoPlayerFactory.createPlayer(null) instanceof MediaPlayerWrapper);
    }
}
