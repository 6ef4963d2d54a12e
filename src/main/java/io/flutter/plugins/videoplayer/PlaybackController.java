/*
 * Wraps one ExoPlayer drawing into one Flutter texture and reports its state to Dart. The
 * constructor picks a data source factory, builds the media source through buildMediaSource, ties
 * the channel's listen and cancel to the sink's delegate, and registers a state listener before
 * prepare starts loading. That listener, setBuffering and the send methods share the isInitialized
 * and isBuffering flags and all pass their maps through eventSink. Playback calls go straight to
 * the player, and dispose releases analytics, texture, channel, surface and player.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import s4.e_2;
import v5.d_2;

/**
 * One ExoPlayer for one Flutter texture. Its events go to Dart on the texture's event channel,
 * queued in a BufferingEventSink until Dart listens.
 */
class PlaybackController {
    private final ExoPlayer player;
    private final Surface surface;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final d_2 eventChannel;
    /**
     * Created with the controller, so events raised while Dart has cancelled are held too, not
     * only those raised before the first listen.
     */
    private final BufferingEventSink eventSink = new BufferingEventSink();
    /**
     * Holds whatever list setChapters last passed in, by reference, and starts empty; this class
     * only stores and returns it.
     */
    private ArrayList<Chapter> chapters = new ArrayList<>();
    /**
     * Stays null until setupAnalytics runs; dispose releases only the instance held here.
     */
    private MuxStatsExoPlayer analytics;
    /**
     * Lets the initialized event go out on the first STATE_READY only, not again when looping or a
     * seek makes the player ready once more.
     */
    private boolean isInitialized = false;
    /**
     * The last buffering state sent; setBuffering compares against it, so bufferingStart and
     * bufferingEnd alternate and never repeat.
     */
    private boolean isBuffering = false;

    PlaybackController(Context context, d_2 eventChannel, TextureRegistry.SurfaceTextureEntry textureEntry,
                       String dataSource, String formatHint, Map<String, String> httpHeaders,
                       VideoPlayerOptions options, DataSource.Factory mediaOptions) {
        this.eventChannel = eventChannel;
        this.textureEntry = textureEntry;
        player = new ExoPlayer.Builder(context).build();

        Uri uri = Uri.parse(dataSource);
        // A factory handed in by the caller wins outright, and httpHeaders are then not used.
        DataSource.Factory dataSourceFactory = mediaOptions;
        if (dataSourceFactory == null) {
            String scheme = uri.getScheme();
            // The scheme test is exact, so only lowercase http and https get the HTTP factory,
            // which sends httpHeaders with every request and follows redirects between the two;
            // any other scheme, or none, uses DefaultDataSource.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                dataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(httpHeaders);
            } else {
                dataSourceFactory = new DefaultDataSource.Factory(context);
            }
        }
        // An unknown format hint throws IllegalStateException here, so the constructor fails
        // before the channel handler is set.
        player.setMediaSource(buildMediaSource(uri, formatHint, dataSourceFactory));

        // A listen sets the sink's delegate, so queued events are delivered; a cancel sets it to
        // null, so later events queue until the next listen.
        eventChannel.setStreamHandler(new d_2.StreamHandler() {
            @Override
            public void onListen(Object arguments, d_2.b_2 events) {
                eventSink.setDelegate(events);
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink.setDelegate(null);
            }
        });

        surface = new Surface(textureEntry.surfaceTexture());
        player.setVideoSurface(surface);
        // The second argument is ExoPlayer's handleAudioFocus, so mixWithOthers turns focus
        // handling off; it is read only here, at construction.
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                !options.mixWithOthers);

        // Added before prepare, so the first move out of STATE_IDLE into buffering is seen.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    setBuffering(true);
                    // Every buffering report also sends the buffered range, even when
                    // bufferingStart was already sent for this stretch.
                    sendBufferingUpdate();
                } else if (state == Player.STATE_READY) {
                    setBuffering(false);
                    if (!isInitialized) {
                        isInitialized = true;
                        sendInitialized();
                    }
                } else if (state == Player.STATE_ENDED) {
                    setBuffering(false);
                    eventSink.a(event("completed"));
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                setBuffering(false);
                // Buffering is ended first, so an error during loading follows a bufferingEnd; the
                // error's text goes into the message and the details stay null.
                eventSink.b("VideoError", "Video player had error " + error, null);
            }
        });
        player.prepare();
    }

    /** The format hint (ss, dash, hls, other) picks the media source; without one, the URI does. */
    static com.google.android.exoplayer2.source.MediaSource buildMediaSource(Uri uri, String formatHint,
            DataSource.Factory dataSourceFactory) {
        // A null hint defers to Util.inferContentType, which reads the URI: a path ending in .m3u8
        // gives CONTENT_TYPE_HLS. Any unknown hint becomes -1.
        int type;
        if (formatHint == null) {
            type = Util.inferContentType(uri);
        } else {
            switch (formatHint) {
                case "ss":
                    type = C.CONTENT_TYPE_SS;
                    break;
                case "dash":
                    type = C.CONTENT_TYPE_DASH;
                    break;
                case "hls":
                    type = C.CONTENT_TYPE_HLS;
                    break;
                case "other":
                    type = C.CONTENT_TYPE_OTHER;
                    break;
                default:
                    type = -1;
            }
        }
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // SmoothStreaming and DASH use the factory twice, once for the chunk source and once for
        // the manifest; -1, or any other inferred type, throws, for example "Unsupported type:
        // -1".
        switch (type) {
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                        .createMediaSource(mediaItem);
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                        .createMediaSource(mediaItem);
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Each event is a fresh mutable map with its name under "event", so callers can add their own
     * keys before sending it.
     */
    private static Map<String, Object> event(String name) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", name);
        return event;
    }

    private void setBuffering(boolean buffering) {
        if (isBuffering != buffering) {
            isBuffering = buffering;
            eventSink.a(event(buffering ? "bufferingStart" : "bufferingEnd"));
        }
    }

    private void sendInitialized() {
        Map<String, Object> event = event("initialized");
        // Duration is in milliseconds and is read once, at the first ready state.
        event.put("duration", player.getDuration());
        Format video = player.getVideoFormat();
        // Width and height fall back to 0 when the player has no video format.
        event.put("width", video == null ? 0 : video.width);
        event.put("height", video == null ? 0 : video.height);
        eventSink.a(event);
    }

    void sendBufferingUpdate() {
        Map<String, Object> event = event("bufferingUpdate");
        // Sent as a single range from 0 to the buffered position, in list-of-ranges form: a 30000
        // ms buffer gives values=[[0, 30000]].
        event.put("values", Collections.singletonList(Arrays.asList(0L, player.getBufferedPosition())));
        eventSink.a(event);
    }

    void play() {
        player.setPlayWhenReady(true);
    }

    void pause() {
        player.setPlayWhenReady(false);
    }

    void seekTo(int location) {
        player.seekTo(location);
    }

    long getPosition() {
        return player.getCurrentPosition();
    }

    void setVolume(double value) {
        player.setVolume((float) value);
    }

    void setLooping(boolean value) {
        player.setRepeatMode(value ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    void setPlaybackSpeed(double value) {
        player.setPlaybackParameters(new PlaybackParameters((float) value));
    }

    ExoPlayer getPlayer() {
        return player;
    }

    void setChapters(ArrayList<Chapter> chapters) {
        this.chapters = chapters;
    }

    ArrayList<Chapter> getChapters() {
        return chapters;
    }

    /** Prefers the text track of this language tag; null clears the choice. */
    void selectTrack(String track) {
        // Builds on the current parameters, so all other track settings stay and only the
        // preferred text language changes.
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(track).build());
    }

    /**
     * Only reports the mode to Dart; the player itself is not touched.
     */
    void setPictureInPictureMode(boolean inPictureInPicture) {
        Map<String, Object> event = event("pictureInPictureModeChanged");
        event.put("isInPictureInPictureMode", inPictureInPicture);
        eventSink.a(event);
    }

    void setupAnalytics(Context context, e_2 customerData) {
        analytics = new MuxStatsExoPlayer(context, player, customerData);
    }

    void dispose() {
        // Analytics is released first, while the player it watches is still alive; clearing the
        // stream handler then detaches Dart from this controller's channel.
        if (analytics != null) {
            analytics.release();
        }
        textureEntry.release();
        eventChannel.setStreamHandler(null);
        surface.release();
        player.release();
    }
}
