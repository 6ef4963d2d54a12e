/*
 * Every call and reply travels as a plain map. Message wraps such a map with typed getters that
 * cast on read, so a missing key gives null, and a wrongly typed value throws only when its getter
 * runs. VideoPlayerApi.setup registers one channel handler per method, which wraps the incoming
 * map in the matching message, calls the api and always replies. VideoPlayerFlutterApi sends a
 * message's map the other way through send.
 */
package io.flutter.plugins.videoplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import v5.c_2;

/**
 * The plug-in's channels to Dart. Dart calls VideoPlayerApi.&lt;method&gt; with a map of the
 * message's fields and gets back a map holding "result" (the returned message's fields) or
 * "error"; the plug-in calls VideoPlayerFlutterApi.onFullscreenClosed.
 */
public class Messages {

    /** A message: its fields by name, as they cross the messenger. */
    static class Message {
        /**
         * Used as is, not copied: builders and setters write into it, and toMap hands out this
         * same map.
         */
        final Map<String, Object> fields;

        Message(Map<String, Object> fields) {
            // A null map, as when Dart sends no argument, becomes an empty one, so every getter
            // then returns null instead of throwing.
            this.fields = fields == null ? new HashMap<>() : fields;
        }

        /** Whole numbers may come as Integer or Long. */
        Long number(String key) {
            Object value = fields.get(key);
            // Any Number is accepted and truncated, so 1.5 becomes 1; a non-number throws
            // ClassCastException.
            return value == null ? null : ((Number) value).longValue();
        }

        Double decimal(String key) {
            Object value = fields.get(key);
            // A whole number such as 1 is read as 1.0.
            return value == null ? null : ((Number) value).doubleValue();
        }

        String text(String key) {
            // Cast, not converted: a number under this key throws ClassCastException.
            return (String) fields.get(key);
        }

        public Long getTextureId() {
            return number("textureId");
        }

        Map<String, Object> toMap() {
            return fields;
        }
    }

    public static class TextureMessage extends Message {
        TextureMessage(Map<String, Object> fields) {
            super(fields);
        }

        public static final class Builder {
            /**
             * The null constructor argument gives the builder an empty map to fill.
             */
            private final TextureMessage message = new TextureMessage(null);

            public Builder setTextureId(Long textureId) {
                message.fields.put("textureId", textureId);
                return this;
            }

            public TextureMessage build() {
                return message;
            }
        }
    }

    public static class CreateMessage extends Message {
        CreateMessage(Map<String, Object> fields) {
            super(fields);
        }

        public String getAsset() {
            return text("asset");
        }

        public String getUri() {
            return text("uri");
        }

        public String getPackageName() {
            return text("packageName");
        }

        public String getFormatHint() {
            return text("formatHint");
        }

        @SuppressWarnings("unchecked")
        public Map<String, String> getHttpHeaders() {
            // Unchecked cast: the inner values are not checked to be strings until they are read
            // as strings.
            return (Map<String, String>) fields.get("httpHeaders");
        }
    }

    public static class LoopingMessage extends Message {
        LoopingMessage(Map<String, Object> fields) {
            super(fields);
        }

        public Boolean getIsLooping() {
            return (Boolean) fields.get("isLooping");
        }
    }

    public static class VolumeMessage extends Message {
        VolumeMessage(Map<String, Object> fields) {
            super(fields);
        }

        public Double getVolume() {
            return decimal("volume");
        }
    }

    public static class PlaybackSpeedMessage extends Message {
        PlaybackSpeedMessage(Map<String, Object> fields) {
            super(fields);
        }

        public Double getSpeed() {
            return decimal("speed");
        }
    }

    public static class PositionMessage extends Message {
        PositionMessage(Map<String, Object> fields) {
            super(fields);
        }

        public Long getPosition() {
            return number("position");
        }

        public static final class Builder {
            private final PositionMessage message = new PositionMessage(null);

            public Builder setTextureId(Long textureId) {
                message.fields.put("textureId", textureId);
                return this;
            }

            public Builder setPosition(Long position) {
                message.fields.put("position", position);
                return this;
            }

            public PositionMessage build() {
                return message;
            }
        }
    }

    public static class MixWithOthersMessage extends Message {
        MixWithOthersMessage(Map<String, Object> fields) {
            super(fields);
        }

        public Boolean getMixWithOthers() {
            return (Boolean) fields.get("mixWithOthers");
        }
    }

    /** track is the language tag of a text track. */
    public static class TrackMessage extends Message {
        TrackMessage(Map<String, Object> fields) {
            super(fields);
        }

        public String getTrack() {
            return text("track");
        }
    }

    public static class PictureInPictureMessage extends Message {
        PictureInPictureMessage(Map<String, Object> fields) {
            super(fields);
        }
    }

    public static class PictureInPictureSupportMessage extends Message {
        /**
         * Created with an empty map; setIsSupported adds the only field, so the reply's "result"
         * is {isSupported: ...}.
         */
        PictureInPictureSupportMessage() {
            super(null);
        }

        public void setIsSupported(Boolean isSupported) {
            fields.put("isSupported", isSupported);
        }
    }

    public static class AnalyticsMessage extends Message {
        AnalyticsMessage(Map<String, Object> fields) {
            super(fields);
        }

        public String getEnvironmentKey() {
            return text("environmentKey");
        }

        public String getViewerUserId() {
            return text("viewerUserId");
        }

        public String getVideoId() {
            return text("videoId");
        }

        public String getVideoTitle() {
            return text("videoTitle");
        }

        public String getVideoSeries() {
            return text("videoSeries");
        }
    }

    public static class BackgroundPlaybackMessage extends Message {
        BackgroundPlaybackMessage(Map<String, Object> fields) {
            super(fields);
        }

        public String getTitle() {
            return text("title");
        }

        public String getSubtitle() {
            return text("subtitle");
        }

        public String getDescription() {
            return text("description");
        }

        public String getArtworkUrl() {
            return text("artworkUrl");
        }
    }

    public static class ChapterMessage extends Message {
        ChapterMessage(Map<String, Object> fields) {
            super(fields);
        }

        /** In seconds. */
        public Long getStartTime() {
            return number("startTime");
        }

        public String getTitle() {
            return text("title");
        }
    }

    public static class ChaptersMessage extends Message {
        ChaptersMessage(Map<String, Object> fields) {
            super(fields);
        }

        @SuppressWarnings("unchecked")
        public List<ChapterMessage> getChapters() {
            List<ChapterMessage> chapters = new ArrayList<>();
            // A missing "chapters" key throws NullPointerException here, and each entry must be a
            // map; every call builds new wrappers over the original maps.
            for (Object chapter : (List<Object>) fields.get("chapters")) {
                chapters.add(new ChapterMessage((Map<String, Object>) chapter));
            }
            return chapters;
        }
    }

    public enum FullscreenExitReason {
        ENDED, CLOSED, UNSPECIFIED
    }

    public static class FullscreenClosedMessage extends Message {
        FullscreenClosedMessage() {
            super(null);
        }

        public static final class Builder {
            private final FullscreenClosedMessage message = new FullscreenClosedMessage();

            public Builder setReason(FullscreenExitReason reason) {
                // The enum's name is stored, e.g. ENDED becomes "ENDED"; a null reason throws
                // NullPointerException.
                message.fields.put("reason", reason.name());
                return this;
            }

            public FullscreenClosedMessage build() {
                return message;
            }
        }
    }

    public interface Reply<T> {
        void success(T result);

        void error(Throwable error);
    }

    /** The calls Dart makes, one channel each. */
    public interface VideoPlayerApi {
        void initialize();

        /**
         * create, position and isPictureInPictureSupported are the only calls whose reply carries
         * a non-null "result".
         */
        TextureMessage create(CreateMessage msg);

        void dispose(TextureMessage msg);

        void setLooping(LoopingMessage msg);

        void setVolume(VolumeMessage msg);

        void setPlaybackSpeed(PlaybackSpeedMessage msg);

        void play(TextureMessage msg);

        PositionMessage position(TextureMessage msg);

        void seekTo(PositionMessage msg);

        void pause(TextureMessage msg);

        void setMixWithOthers(MixWithOthersMessage msg);

        void enterFullscreen(TextureMessage msg);

        void exitFullscreen(TextureMessage msg);

        void selectTrack(TrackMessage msg);

        void clearTrack(TextureMessage msg);

        PictureInPictureSupportMessage isPictureInPictureSupported(TextureMessage msg);

        void enterPictureInPicture(PictureInPictureMessage msg);

        void setupAnalytics(AnalyticsMessage msg);

        void setBackgroundPlayback(BackgroundPlaybackMessage msg);

        void setChapters(ChaptersMessage msg);

        void attachSurface(TextureMessage msg);

        /** Registers every call on the messenger; a null api unregisters them. */
        static void setup(c_2 messenger, VideoPlayerApi api) {
            // The table is built even for a null api, because only its keys are needed to remove
            // every channel.
            Map<String, Call> calls = new LinkedHashMap<>();
            // Void methods return null, which the reply carries as "result": null.
            calls.put("initialize", args -> { api.initialize(); return null; });
            calls.put("create", args -> api.create(new CreateMessage(args)));
            calls.put("dispose", args -> { api.dispose(new TextureMessage(args)); return null; });
            calls.put("setLooping", args -> { api.setLooping(new LoopingMessage(args)); return null; });
            calls.put("setVolume", args -> { api.setVolume(new VolumeMessage(args)); return null; });
            calls.put("setPlaybackSpeed", args -> { api.setPlaybackSpeed(new PlaybackSpeedMessage(args)); return null; });
            calls.put("play", args -> { api.play(new TextureMessage(args)); return null; });
            calls.put("position", args -> api.position(new TextureMessage(args)));
            calls.put("seekTo", args -> { api.seekTo(new PositionMessage(args)); return null; });
            calls.put("pause", args -> { api.pause(new TextureMessage(args)); return null; });
            calls.put("setMixWithOthers", args -> { api.setMixWithOthers(new MixWithOthersMessage(args)); return null; });
            calls.put("enterFullscreen", args -> { api.enterFullscreen(new TextureMessage(args)); return null; });
            calls.put("exitFullscreen", args -> { api.exitFullscreen(new TextureMessage(args)); return null; });
            calls.put("selectTrack", args -> { api.selectTrack(new TrackMessage(args)); return null; });
            calls.put("clearTrack", args -> { api.clearTrack(new TextureMessage(args)); return null; });
            calls.put("isPictureInPictureSupported", args -> api.isPictureInPictureSupported(new TextureMessage(args)));
            calls.put("enterPictureInPicture", args -> { api.enterPictureInPicture(new PictureInPictureMessage(args)); return null; });
            calls.put("setupAnalytics", args -> { api.setupAnalytics(new AnalyticsMessage(args)); return null; });
            calls.put("setBackgroundPlayback", args -> { api.setBackgroundPlayback(new BackgroundPlaybackMessage(args)); return null; });
            calls.put("setChapters", args -> { api.setChapters(new ChaptersMessage(args)); return null; });
            calls.put("attachSurface", args -> { api.attachSurface(new TextureMessage(args)); return null; });

            for (Map.Entry<String, Call> call : calls.entrySet()) {
                // With a null api, null is passed as the handler, which PluginHost treats as
                // removing the channel.
                messenger.setMessageHandler("dev.flutter.pigeon.VideoPlayerApi." + call.getKey(), api == null ? null : (message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        @SuppressWarnings("unchecked")
                        Message output = call.getValue().run((Map<String, Object>) message);
                        // The reply holds the output's own field map, not a copy.
                        wrapped.put("result", output == null ? null : output.toMap());
                    } catch (Exception exception) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("code", exception.getClass().getSimpleName());
                        error.put("message", exception.toString());
                        error.put("details", null);
                        wrapped.put("error", error);
                    }
                    // Exactly one reply per message, on the thread that delivered it, whether the
                    // call succeeded or failed.
                    reply.reply(wrapped);
                });
            }
        }
    }

    /**
     * One table entry: wraps the argument map, calls the api and returns its output message, or
     * null for void methods.
     */
    interface Call {
        Message run(Map<String, Object> args);
    }

    /** The calls the plug-in makes to Dart. */
    public static class VideoPlayerFlutterApi {
        private final c_2 messenger;

        public VideoPlayerFlutterApi(c_2 messenger) {
            this.messenger = messenger;
        }

        public void onFullscreenClosed(FullscreenClosedMessage msg, Reply<Void> callback) {
            // Whatever comes back is ignored and callback.success(null) runs; error is never
            // called here.
            messenger.send("dev.flutter.pigeon.VideoPlayerFlutterApi.onFullscreenClosed", msg.toMap(),
                    reply -> callback.success(null));
        }
    }
}
