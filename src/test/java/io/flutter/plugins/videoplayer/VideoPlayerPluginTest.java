/*
 * Exercises the video player plug-in end to end under Robolectric. PluginHost attaches the
 * plug-in, routes method calls through host.call and records printed lines in host.lines, while
 * MediaServer serves the example assets over local HTTP. Method calls answer with a map holding
 * either result or error, and a player's event lines print only after host.listen. Where the
 * plug-in keeps state private, tests read it by reflection.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The plug-in's calls through its host, as Flutter joins it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    MediaServer server;
    PluginHost host;

    @Before
    public void start() throws Exception {
        // Port 0 is passed, and create builds every URL from server.port() rather than from a
        // fixed number.
        server = new MediaServer(new File("examples/assets/flutter_assets"), 0);
        host = new PluginHost();
    }

    @After
    public void stop() {
        // Tests that detach the host themselves set it to null, so it is not detached twice.
        if (host != null) {
            host.detach();
        }
        server.stop();
    }

    /**
     * Reads alternating keys and values, so map("a", 1, "b", 2) gives {a=1, b=2} and map() gives
     * an empty map; an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> texture(long id) {
        return map("textureId", id);
    }

    /** Creates a player of the clip, or of the live stream, that Dart listens to. */
    long create(boolean live) {
        // The live stream is given the hls hint and the clip the other hint, so the choice of
        // media source does not rest on URI inference.
        Map<?, ?> reply = (Map<?, ?>) host.call("create", map("uri", "http://127.0.0.1:" + server.port()
                + (live ? "/live.m3u8" : "/assets/clip.mp4"), "formatHint", live ? "hls" : "other", "httpHeaders", map()));
        long id = (Long) ((Map<?, ?>) reply.get("result")).get("textureId");
        // Listening at once means each event of this player prints as soon as it is raised.
        host.listen(id);
        return id;
    }

    ExoPlayer player(long id) {
        // Reads the plug-in's private players field, keyed by texture id; for an unknown id get
        // returns null and getPlayer throws NullPointerException.
        LongSparseArray<PlaybackController> players = ReflectionHelpers.getField(host.plugin, "players");
        return players.get(id).getPlayer();
    }

    static boolean showsLive(LiveLabel label) {
        int live = label.getContext().getColor(ColorResources.colorLive);
        // PorterDuffColorFilter equality compares color and mode, so this holds only while the
        // label's left drawable is tinted with colorLive in SRC_IN.
        return new PorterDuffColorFilter(live, PorterDuff.Mode.SRC_IN).equals(label.button.getCompoundDrawables()[0].getColorFilter());
    }

    boolean printed(String line) {
        // Matches whole lines only, so the expected text must include the prefix and the map in
        // its printed order.
        return host.lines.contains(line);
    }

    @Test
    public void attachingRegistersEveryCallAndDetachingRemovesThem() {
        // initialize answers with a null result; after detach nothing answers, so the call returns
        // null.
        assertEquals(map("result", null), host.call("initialize", null));
        assertTrue(host.viewFactories.containsKey("PlayerView"));
        host.detach();
        assertNull(host.call("initialize", null));
        host = null;
    }

    @Test
    public void aCallForAnUnknownTextureComesBackAsAnError() {
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) host.call("play", texture(7))).get("error");
        // Texture 7 was never created; the call fails, and the error code is the exception's
        // simple class name.
        assertEquals("NullPointerException", error.get("code"));
    }

    @Test
    public void createsNetworkAndAssetPlayersWhoseEventsWaitForDart() throws Exception {
        // Three players, one over HTTP with a header and two from assets (the last from another
        // package), get ids 0, 1 and 2.
        host.call("create", map("uri", "http://127.0.0.1:" + server.port() + "/assets/clip.mp4",
                "formatHint", "other", "httpHeaders", map("X-Demo", "sample")));
        host.call("create", map("asset", "assets/clip.mp4"));
        host.call("create", map("asset", "assets/clip.mp4", "packageName", "sample_media"));
        host.idle(1000);
        // The header reaches the server, which logs its name as X-demo.
        assertTrue(server.requests.contains("GET /assets/clip.mp4 X-demo=sample"));
        // Nothing prints before listening, because events wait in the sink; after each listen the
        // queued bufferingStart and initialized lines appear.
        assertEquals(0, host.lines.stream().filter(line -> line.startsWith("event")).count());
        for (long id = 0; id < 3; id++) {
            host.listen(id);
            assertTrue(printed("event " + id + " {event=bufferingStart}"));
            // The clip lasts 30000 ms and reports width and height as 0; the key order follows
            // HashMap iteration.
            assertTrue(printed("event " + id + " {duration=30000, width=0, event=initialized, height=0}"));
        }
    }

    @Test
    public void aMediaErrorReachesDartAsAnErrorEvent() throws Exception {
        // With no format hint the type is inferred from the .mp4 path, and the missing file shows
        // up as a player error.
        Map<?, ?> reply = (Map<?, ?>) host.call("create", map("uri", "file:///missing.mp4", "httpHeaders", map()));
        long id = (Long) ((Map<?, ?>) reply.get("result")).get("textureId");
        host.listen(id);
        host.idle(10000);
        assertTrue(host.lines.stream().anyMatch(line -> line.startsWith("event " + id + " [VideoError, Video player had error")));
        // The player never becomes ready, so no initialized event is ever sent.
        assertFalse(host.lines.stream().anyMatch(line -> line.startsWith("event " + id + " {duration=")));
    }

    @Test
    public void eventsWaitWhileDartHasCancelledAndDisposeClosesTheirChannel() throws Exception {
        long id = create(false);
        // Each player's event channel name ends in its texture id.
        String channel = "flutter.io/videoPlayer/videoEvents" + id;
        // A raw cancel message clears the sink's delegate, so the initialized event raised during
        // idle waits for the next listen.
        host.handlers.get(channel).onMessage("cancel", reply -> { });
        host.idle(1000);
        assertFalse(host.lines.stream().anyMatch(line -> line.startsWith("event " + id + " {duration=")));
        host.listen(id);
        assertTrue(printed("event " + id + " {duration=30000, width=0, event=initialized, height=0}"));
        host.call("dispose", texture(id));
        // Dispose clears the stream handler, which removes the channel's entry from host.handlers.
        assertFalse(host.handlers.containsKey(channel));
    }

    @Test
    public void playbackCallsDriveThePlayer() throws Exception {
        long id = create(false);
        host.idle(1000);
        host.call("setVolume", map("textureId", id, "volume", 0.5));
        host.call("setLooping", map("textureId", id, "isLooping", true));
        host.call("setPlaybackSpeed", map("textureId", id, "speed", 2.0));
        // setMixWithOthers takes no texture id and is not checked against this player.
        host.call("setMixWithOthers", map("mixWithOthers", true));
        ExoPlayer player = player(id);
        assertEquals(0.5f, player.getVolume(), 0);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertEquals(2f, player.getPlaybackParameters().speed, 0);

        host.call("play", texture(id));
        host.idle(1000);
        assertTrue(player.isPlaying());
        host.call("pause", texture(id));
        host.call("seekTo", map("textureId", id, "position", 12000));
        host.idle(100);
        assertFalse(player.getPlayWhenReady());
        // The seek target comes back from position as a long, 12000L.
        assertEquals(map("result", map("textureId", id, "position", 12000L)), host.call("position", texture(id)));
        // A bufferingUpdate of [[0, 30000]] shows the whole 30000 ms clip buffered.
        assertTrue(printed("event " + id + " {values=[[0, 30000]], event=bufferingUpdate}"));
    }

    @Test
    public void disposeDropsOnePlayerAndInitializeAll() {
        long first = create(false);
        long second = create(false);
        host.call("dispose", texture(first));
        // After dispose the texture is unknown and calls on it return an error, while the other
        // player still answers; initialize then drops every remaining player.
        assertTrue(((Map<?, ?>) host.call("position", texture(first))).containsKey("error"));
        assertTrue(((Map<?, ?>) host.call("position", texture(second))).containsKey("result"));
        host.call("initialize", null);
        assertTrue(((Map<?, ?>) host.call("position", texture(second))).containsKey("error"));
    }

    @Test
    public void selectsAndClearsTheTextTrack() {
        long id = create(false);
        host.call("selectTrack", map("textureId", id, "track", "en"));
        assertEquals(Arrays.asList("en"), player(id).getTrackSelectionParameters().preferredTextLanguages);
        host.call("clearTrack", texture(id));
        // After clearTrack the player has no preferred text language.
        assertTrue(player(id).getTrackSelectionParameters().preferredTextLanguages.isEmpty());
    }

    @Test
    public void analyticsWatchesThePlayerUntilDisposed() throws Exception {
        long id = create(false);
        host.call("setupAnalytics", map("textureId", id, "environmentKey", "env-key", "viewerUserId", "viewer",
                "videoId", "video-1", "videoTitle", "Sample", "videoSeries", "Samples"));
        host.call("play", texture(id));
        host.idle(500);
        host.call("dispose", texture(id));
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("Analytics").forEach(log -> logs.add(log.msg));
        // Logs under the Analytics tag carry the environment key and the video id, and the last
        // one is "released", written when dispose releases analytics.
        assertTrue(logs.stream().anyMatch(log -> log.startsWith("event") && log.contains("env=env-key") && log.contains("video=video-1")));
        assertEquals("released", logs.get(logs.size() - 1));
    }

    @Test
    public void thePlayerViewShowsThePlayersVideo() {
        long id = create(false);
        View view = host.view((int) id);
        // A registered SurfaceHolder callback shows that the view's surface has been handed to a
        // player.
        assertFalse(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void fullscreenClosesWithItsReason() throws Exception {
        long id = create(false);
        host.idle(1000);
        host.call("enterFullscreen", texture(id));
        PlayerActivity closed = (PlayerActivity) host.top();
        // The fullscreen activity drives the same ExoPlayer instance as the texture, not a copy.
        assertEquals(player(id), closed.playbackController.getPlayer());
        host.back();
        // Each way of leaving gives its own reason: back gives CLOSED, exitFullscreen gives
        // UNSPECIFIED and reaching the end gives ENDED.
        assertTrue(printed("dart onFullscreenClosed {reason=CLOSED}"));

        host.call("enterFullscreen", texture(id));
        host.call("exitFullscreen", texture(id));
        assertTrue(printed("dart onFullscreenClosed {reason=UNSPECIFIED}"));

        host.call("enterFullscreen", texture(id));
        // Seeking to 29000 ms of the 30000 ms clip lets two seconds of playing reach the end.
        host.call("seekTo", map("textureId", id, "position", 29000));
        host.call("play", texture(id));
        host.idle(2000);
        assertTrue(printed("finished PlayerActivity with result -2"));
        assertTrue(printed("dart onFullscreenClosed {reason=ENDED}"));
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
        // The finished activity has detached its PlayerView from the player.
        assertNull(closed.playerView.getPlayer());
        assertFalse(host.plugin.a(1, -1, null));
    }

    @Test
    public void theScreenShowsChaptersAndFollowsThem() throws Exception {
        long id = create(false);
        host.idle(1000);
        // Start times are given in seconds, and the control view marks them in milliseconds: 5, 10
        // and 20 become 5000, 10000 and 20000.
        host.call("setChapters", map("textureId", id, "chapters", Arrays.asList(map("startTime", 5, "title", "A"),
                map("startTime", 10, "title", "B"), map("startTime", 20, "title", "C"))));
        host.call("enterFullscreen", texture(id));
        PlayerActivity screen = (PlayerActivity) host.top();
        assertEquals(View.VISIBLE, screen.chapterButton.getVisibility());
        assertEquals(View.VISIBLE, screen.vodView.getVisibility());
        assertEquals(View.GONE, screen.liveLabel.getVisibility());
        assertTrue(Arrays.equals(new long[] {5000, 10000, 20000},
                ReflectionHelpers.getField(screen.controlView, "extraAdGroupTimesMs")));

        screen.chapterButton.performClick();
        PopupWindow popup = ReflectionHelpers.getField(screen.controlView, "settingsWindow");
        assertTrue(popup.isShowing());
        RecyclerView list = (RecyclerView) popup.getContentView();
        // The popup's list is measured and laid out by hand, because
        // findViewHolderForAdapterPosition returns null for items that have not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertFalse(popup.isShowing());
        // Picking the third chapter closes the popup and seeks to that chapter's start, 20000 ms.
        assertEquals(20000, player(id).getCurrentPosition());

        host.call("play", texture(id));
        host.idle(1000);
        assertEquals("C", screen.titleView.getText().toString());
        TimeBar.OnScrubListener scrub = screen.chapterTracker;
        scrub.onScrubStart(screen.timeBar, 0);
        // While scrubbing, the title follows the chapter that holds the position: 12000 lies in B,
        // which runs from 10000 to 20000, and 6000 lies in A; 1000 comes before every chapter and
        // leaves the title unchanged.
        scrub.onScrubMove(screen.timeBar, 12000);
        assertEquals("B", screen.titleView.getText().toString());
        scrub.onScrubMove(screen.timeBar, 1000);
        assertEquals("B", screen.titleView.getText().toString());
        scrub.onScrubMove(screen.timeBar, 6000);
        assertEquals("A", screen.titleView.getText().toString());

        host.background();
        // Going to the background pauses and coming back resumes, but only when the player was
        // playing; after an explicit pause it stays paused.
        assertFalse(player(id).getPlayWhenReady());
        host.foreground();
        assertTrue(player(id).getPlayWhenReady());
        host.call("pause", texture(id));
        host.background();
        host.foreground();
        assertFalse(player(id).getPlayWhenReady());
    }

    @Test
    public void theLiveLabelFollowsTheLiveEdge() throws Exception {
        long id = create(true);
        host.idle(2000);
        host.call("enterFullscreen", texture(id));
        PlayerActivity screen = (PlayerActivity) host.top();
        LiveLabel label = (LiveLabel) screen.liveLabel;
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.GONE, screen.vodView.getVisibility());
        // A live stream shows the label and hides the chapter view and the seek controls; the seek
        // controls appear after six seconds of playing.
        assertEquals(View.GONE, screen.findViewById(ViewIds.seekControls).getVisibility());

        host.call("play", texture(id));
        host.idle(6000);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.seekControls).getVisibility());
        host.call("seekTo", map("textureId", id, "position", 0));
        host.idle(4500);
        // At position 0 the label is not tinted live; after the label is clicked, the live tint
        // comes back.
        assertFalse(showsLive(label));
        label.button.performClick();
        host.idle(4500);
        assertTrue(showsLive(label));
    }

    @Test
    public void pictureInPictureIsEnteredAndItsEndNoticed() throws Exception {
        long id = create(false);
        assertEquals(map("result", map("isSupported", true)), host.call("isPictureInPictureSupported", texture(id)));
        ShadowActivity activity = shadowOf(host.top());
        host.call("enterPictureInPicture", texture(id));
        assertTrue(printed("event " + id + " {isInPictureInPictureMode=true, event=pictureInPictureModeChanged}"));
        // Turning the flag off for 50 ms and back on before the check sends no false event, so
        // only a lasting exit is reported.
        ReflectionHelpers.setField(activity, "isInPictureInPictureMode", false);
        host.idle(50);
        ReflectionHelpers.setField(activity, "isInPictureInPictureMode", true);
        host.idle(300);
        assertFalse(printed("event " + id + " {isInPictureInPictureMode=false, event=pictureInPictureModeChanged}"));
        host.leavePictureInPicture();
        host.idle(300);
        assertTrue(printed("event " + id + " {isInPictureInPictureMode=false, event=pictureInPictureModeChanged}"));

        // Support is read again on every call, so removing the system feature turns the answer to
        // false.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertEquals(map("result", map("isSupported", false)), host.call("isPictureInPictureSupported", texture(id)));
    }

    @Test
    public void backgroundPlaybackNeedsAPlayerAndMetadata() throws Exception {
        long id = create(false);
        host.background();
        host.idle(1500);
        host.foreground();
        // Without metadata, going to the background binds no service.
        assertFalse(printed("service bound"));

        host.call("setBackgroundPlayback", map("textureId", id, "title", "Clip", "description", "A clip",
                "artworkUrl", "http://127.0.0.1:" + server.port() + "/assets/artwork.png"));
        host.background();
        host.idle(1500);
        assertTrue(printed("service bound"));
        // With a title, description and artwork URL the service binds and the printed notification
        // carries all three; returning to the foreground unbinds it.
        assertTrue(printed("notification Clip / A clip / artwork"));
        host.foreground();
        assertTrue(printed("service unbound"));

        // A call with only the texture id clears the metadata, so the next trip to the background
        // does not bind again and the count stays at one.
        host.call("setBackgroundPlayback", texture(id));
        host.background();
        host.idle(1500);
        assertEquals(1, host.lines.stream().filter("service bound"::equals).count());
    }

    @Test
    public void detachingReleasesBackgroundPlayback() throws Exception {
        long id = create(false);
        host.call("setBackgroundPlayback", map("textureId", id, "title", "Clip"));
        host.background();
        host.idle(1500);
        assertTrue(printed("service bound"));
        host.detach();
        // Detaching unbinds the service connection and stops VideoPlayerService.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals(VideoPlayerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        host = null;
    }

    @Test
    public void theFormatHintOrTheUriPicksTheMediaSource() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        Uri uri = Uri.parse("http://127.0.0.1/media");
        assertTrue(PlaybackController.buildMediaSource(uri, "ss", factory) instanceof SsMediaSource);
        assertTrue(PlaybackController.buildMediaSource(uri, "dash", factory) instanceof DashMediaSource);
        assertTrue(PlaybackController.buildMediaSource(uri, "hls", factory) instanceof HlsMediaSource);
        assertTrue(PlaybackController.buildMediaSource(uri, "other", factory) instanceof ProgressiveMediaSource);
        // With no hint, a .m3u8 path is enough to get HLS.
        assertTrue(PlaybackController.buildMediaSource(Uri.parse("http://127.0.0.1/a.m3u8"), null, factory) instanceof HlsMediaSource);
    }

    @Test
    public void theEventSinkQueuesUntilDartListensAndDropsAllAfterTheEnd() {
        List<Object> received = new ArrayList<>();
        BufferingEventSink sink = new BufferingEventSink();
        sink.a("first");
        sink.b("code", "message", null);
        // An error and the end are queued like events, but after the end every call is dropped:
        // "late" before a delegate is set and "after end" once one is.
        sink.c();
        sink.a("late");
        sink.setDelegate(new v5.d_2.b_2() {
            @Override
            public void a(Object event) {
                received.add(event);
            }

            @Override
            public void b(String code, String message, Object details) {
                received.add(code);
            }

            @Override
            public void c() {
                received.add("end");
            }
        });
        sink.a("after end");
        // On setDelegate the queue replays in order, one delegate call per queued item.
        assertEquals(Arrays.asList("first", "code", "end"), received);
    }
}
