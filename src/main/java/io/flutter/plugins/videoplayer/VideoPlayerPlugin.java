/*
 * Bridges calls from the Dart side of the video plugin to native players. Each create request
 * makes a PlaybackController tied to a new texture entry and stores it in players under that
 * texture id, and most later calls look the controller up by the id in their message. The plugin
 * installs itself as the VideoPlayerApi handler on attach to the engine, and on detach it clears
 * that handler and disposes every player, the background player manager and any picture-in-picture
 * polling. Fullscreen hands the controller to PlayerActivity through the PlayerHolder singleton
 * and starts it with request code 0, and the result for that code becomes a fullscreen-closed
 * event sent back through eventApi.
 */
package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.k_2;
import io.flutter.plugin.platform.l_2;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import s4.e_2;
import s4.f_2;
import s4.g_2;

import v5.m_2;
import v5.r_2;

public class VideoPlayerPlugin implements n5.a_2, Messages.VideoPlayerApi, o5.a_2, m_2 {
    private static final String TAG = "VideoPlayerPlugin";
    /**
     * Live controllers keyed by texture id. An entry is added in create and removed in dispose or
     * disposeAllPlayers, and a lookup for an unknown id returns null.
     */
    private final LongSparseArray<PlaybackController> players = new LongSparseArray<>();
    /**
     * A single instance passed to every controller that create builds, which setMixWithOthers
     * changes in place.
     */
    private final VideoPlayerOptions options = new VideoPlayerOptions();
    private com.google.android.exoplayer2.upstream.DataSource.Factory mediaOptions;
    private BackgroundPlayerManager backgroundPlayerManager;
    private Messages.VideoPlayerFlutterApi eventApi;
    private VideoPlayerPlugin.PluginBindings bindings;
    private Activity activity;
    /**
     * These two fields are set together by schedulePipExitCheck and cleared together by
     * cancelPipExitCheck. checkPipExit reposts the same runnable, so polling goes on until the
     * activity leaves picture-in-picture.
     */
    private Runnable pipExitRunnable;
    private Handler pipHandler;

    /**
     * The check runs on the calling thread's looper, from API 24 up only; below that, leaving
     * picture-in-picture is never detected here. The activity enters picture-in-picture
     * asynchronously, so the first check also waits 100 ms.
     */
    private void schedulePipExitCheck(PlaybackController controller) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            pipHandler = new Handler();
            pipExitRunnable = () -> checkPipExit(controller);
            pipHandler.postDelayed(pipExitRunnable, 100);
        }
    }

    private void cancelPipExitCheck() {
        if (pipHandler != null) {
            // Passing null removes every pending callback and message on this handler, including a
            // reposted check, so no checkPipExit runs after a cancel.
            pipHandler.removeCallbacksAndMessages(null);
            pipHandler = null;
        }
        pipExitRunnable = null;
    }

    /**
     * Disposes each controller by index before clear drops them all. It runs on initialize and on
     * plugin teardown.
     */
    private void disposeAllPlayers() {
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).dispose();
        }
        players.clear();
    }

    /**
     * Polls every 100 ms while the activity stays in picture-in-picture. The first check that
     * finds the activity out of that mode tells the controller and then stops the polling.
     */
    private void checkPipExit(PlaybackController controller) {
        if (activity.isInPictureInPictureMode()) {
            pipHandler.postDelayed(pipExitRunnable, 100);
        } else {
            controller.setPictureInPictureMode(false);
            cancelPipExitCheck();
        }
    }

    /**
     * Releases everything the plugin owns: each player, the background player manager and any
     * pending picture-in-picture check.
     */
    public void disposePlugin() {
        disposeAllPlayers();
        backgroundPlayerManager.dispose();
        cancelPipExitCheck();
    }

    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the code enterFullscreen uses, is handled. Any other code returns
        // false without sending an event.
        if (requestCode != 0) {
            return false;
        }

        Messages.FullscreenExitReason reason;

        // RESULT_OK maps to CLOSED and -2 maps to ENDED. Any other code, RESULT_CANCELED included,
        // maps to UNSPECIFIED.
        switch (resultCode) {
            // -2 is the result code for playback that has ended
            case -2:
                reason = Messages.FullscreenExitReason.ENDED;
                break;
            case Activity.RESULT_OK:
                reason = Messages.FullscreenExitReason.CLOSED;
                break;
            default:
                reason = Messages.FullscreenExitReason.UNSPECIFIED;
        }

        Messages.FullscreenClosedMessage args = new Messages.FullscreenClosedMessage.Builder().setReason(reason).build();
        // Both reply callbacks are empty, so neither a failure nor a success on the Dart side has
        // any effect here.
        eventApi.onFullscreenClosed(args, new Messages.Reply<Void>() {
            @Override
            public void error(Throwable throwable) {}

            @Override
            public void success(Void result) {}
        });

        return true;
    }

    @Override
    public void initialize() {
        // Resets the plugin by disposing every existing player and emptying the map.
        disposeAllPlayers();
    }

    @Override
    public void enterFullscreen(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        // The controller reaches PlayerActivity through the PlayerHolder singleton, not through
        // the intent. exitFullscreen later checks against this same holder.
        PlayerHolder.getInstance().setPlaybackController(controller);
        Intent intent = new Intent(activity, PlayerActivity.class);
        // Request code 0 is the code that a(...) matches in order to report how fullscreen ended.
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public void exitFullscreen(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        // Only the controller currently held for fullscreen can close it. A call with a different
        // texture id does nothing.
        if (PlayerHolder.getInstance().getPlaybackController() != controller) {
            return;
        }
        // finishActivity(0) finishes any activity this activity started with request code 0, which
        // here is the fullscreen PlayerActivity.
        activity.finishActivity(0);
    }

    @Override
    public void setLooping(Messages.LoopingMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        controller.setLooping(arg.getIsLooping());
    }

    @Override
    public Messages.PositionMessage position(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        // The position is read before the buffering update is requested. Every position query
        // therefore also makes the controller send a buffering update.
        Messages.PositionMessage reply = new Messages.PositionMessage.Builder()
                .setPosition(controller.getPosition()).setTextureId(msg.getTextureId()).build();
        controller.sendBufferingUpdate();
        return reply;
    }

    @Override
    public void selectTrack(Messages.TrackMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        controller.selectTrack(arg.getTrack());
    }

    @Override
    public Messages.PictureInPictureSupportMessage isPictureInPictureSupported(Messages.TextureMessage msg) {
        // Requires API 26 or later, an attached activity and the picture-in-picture system
        // feature. On API 25, for example, the result is false and activity is never touched. The
        // texture id in msg is not used.
        boolean supported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                activity != null &&
                activity.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);

        Messages.PictureInPictureSupportMessage reply = new Messages.PictureInPictureSupportMessage();
        reply.setIsSupported(supported);
        return reply;
    }

    @Override
    public void dispose(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        controller.dispose();
        // The entry is removed after dispose, so the map never holds a disposed controller.
        players.remove(msg.getTextureId());
    }

    @Override
    public void setupAnalytics(Messages.AnalyticsMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        // Values from the message, plus one fixed player-name string, are copied into two objects.
        // Both objects are then put into a third, which goes to the controller together with the
        // application context.
        f_2 playerData = new f_2();
        playerData.y(arg.getEnvironmentKey());
        playerData.z("Example Android Player");
        playerData.A(arg.getViewerUserId());
        g_2 videoData = new g_2();
        videoData.C(arg.getVideoId().toString());
        videoData.E(arg.getVideoSeries().toString());
        videoData.D(arg.getVideoTitle());
        e_2 customerData = new e_2();
        customerData.t(playerData);
        customerData.u(videoData);
        controller.setupAnalytics(bindings.applicationContext, customerData);
    }

    @Override
    public void setBackgroundPlayback(Messages.BackgroundPlaybackMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        // A null title means stop: the manager is unbound and the rest of the message is ignored.
        if (arg.getTitle() == null) {
            backgroundPlayerManager.unbind();
            return;
        }

        MediaSource mediaSource = new MediaSource();
        mediaSource.artworkUrl = arg.getArtworkUrl();
        mediaSource.subtitle = arg.getSubtitle();
        mediaSource.title = arg.getTitle();
        mediaSource.description = arg.getDescription();

        // The metadata is set first, then the player of this texture's controller.
        backgroundPlayerManager.setMediaSource(mediaSource);
        backgroundPlayerManager.setPlayer(controller.getPlayer());
    }

    @Override
    public Messages.TextureMessage create(Messages.CreateMessage generatorArg) {
        TextureRegistry.SurfaceTextureEntry textureEntry = bindings.textureRegistry.c();
        // Each player gets its own event channel, named by appending the texture id. For example,
        // texture 3 uses flutter.io/videoPlayer/videoEvents3.
        v5.d_2 eventChannel = new v5.d_2(bindings.binaryMessenger, "flutter.io/videoPlayer/videoEvents" + textureEntry.id());

        PlaybackController controller;

        // An asset takes precedence over a URI. When an asset is set, the URI, format hint and
        // headers from the message are ignored.
        if (generatorArg.getAsset() != null) {
            String assetLookupKey;
            if (generatorArg.getPackageName() != null) {
                assetLookupKey = bindings.packageAssetKeyLookup.getLookupKey(generatorArg.getAsset(), generatorArg.getPackageName());
            } else {
                assetLookupKey = bindings.assetKeyLookup.getLookupKey(generatorArg.getAsset());
            }
            controller = new PlaybackController(
                    bindings.applicationContext,
                    eventChannel,
                    textureEntry,
                    "asset:///" + assetLookupKey,
                    null,
                    new HashMap<>(),
                    options,
                    null
            );
        } else {
            Map<String, String> headers = generatorArg.getHttpHeaders();
            // Only the presence of an X-Local header matters, not its value. With the header, the
            // controller gets the mediaOptions factory; without it, the controller gets null.
            boolean useHls = headers.get("X-Local") != null;
            controller = new PlaybackController(
                    bindings.applicationContext,
                    eventChannel,
                    textureEntry,
                    generatorArg.getUri(),
                    generatorArg.getFormatHint(),
                    headers,
                    options,
                    useHls ? mediaOptions : null
            );
        }

        // The texture id is both the map key and the id returned to Dart, so later messages reach
        // this controller through it.
        players.put(textureEntry.id(), controller);
        return new Messages.TextureMessage.Builder().setTextureId(textureEntry.id()).build();
    }

    @Override
    public void setVolume(Messages.VolumeMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        controller.setVolume(arg.getVolume());
    }

    @Override
    public void setMixWithOthers(Messages.MixWithOthersMessage arg) {
        // Only changes the shared options object; no controller is looked up.
        options.mixWithOthers = arg.getMixWithOthers();
    }

    @Override
    public void onAttachedToActivity(o5.c_2 binding) {
        // The activity is kept for the fullscreen and picture-in-picture calls.
        activity = binding.j();
        binding.c(this);
    }

    @Override
    public void onAttachedToEngine(n5.a_2.b_2 binding) {
        i5.a_2 loader = i5.a_2.e();
        // The two asset lookups are method references on the loader, matching the one-argument and
        // two-argument lookup interfaces.
        bindings = new VideoPlayerPlugin.PluginBindings(binding.a(), binding.b(),
                loader.c()::i, loader.c()::j, binding.d());

        bindings.register(this, binding.b());
        backgroundPlayerManager = new BackgroundPlayerManager(bindings.applicationContext);
        eventApi = new Messages.VideoPlayerFlutterApi(bindings.binaryMessenger);
        // The factory that builds PlayerPlatformView is passed in under the name PlayerView.
        binding.c().a("PlayerView", new PlayerViewFactory());
    }

    @Override
    public void onDetachedFromEngine(n5.a_2.b_2 binding) {
        if (bindings == null) {
            Log.wtf(TAG, "Detached from the engine before registering to it.");
        }
        // The handler is cleared on the messenger from this binding. bindings is then dropped
        // before disposePlugin runs.
        bindings.unregister(binding.b());
        bindings = null;
        disposePlugin();
    }

    @Override
    public void seekTo(Messages.PositionMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        // The position is narrowed with intValue, so a value above Integer.MAX_VALUE keeps only
        // its low 32 bits.
        controller.seekTo(arg.getPosition().intValue());
    }

    @Override
    public void play(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        controller.play();
    }

    @Override
    public void setChapters(Messages.ChaptersMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());

        List<Messages.ChapterMessage> inputChapters = arg.getChapters();
        ArrayList<Chapter> chapters = new ArrayList<>();

        for (Messages.ChapterMessage inputChapter : inputChapters) {
            // Each start time is multiplied by 1000, so 90 becomes 90000. The chapters keep the
            // order they arrive in.
            Chapter chapter = new Chapter(inputChapter.getStartTime() * 1000, inputChapter.getTitle());
            chapters.add(chapter);
        }

        controller.setChapters(chapters);
    }

    @Override
    public void clearTrack(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        // Clearing a track is done as a track selection of null.
        controller.selectTrack(null);
    }

    @Override
    public void setPlaybackSpeed(Messages.PlaybackSpeedMessage arg) {
        PlaybackController controller = players.get(arg.getTextureId());
        controller.setPlaybackSpeed(arg.getSpeed());
    }

    @Override
    public void enterPictureInPicture(Messages.PictureInPictureMessage arg) {
        // Below API 26 the call does nothing, not even the controller lookup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PlaybackController controller = players.get(arg.getTextureId());
            // The activity enters picture-in-picture with default parameters before the controller
            // is told. Polling then starts, so the mode is cleared once the activity leaves
            // picture-in-picture.
            activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
            controller.setPictureInPictureMode(true);
            schedulePipExitCheck(controller);
        }
    }

    @Override
    public void pause(Messages.TextureMessage msg) {
        PlaybackController controller = players.get(msg.getTextureId());
        controller.pause();
    }

    /**
     * Empty; the video surface is set in PlayerPlatformView instead.
     */
    @Override
    public void attachSurface(Messages.TextureMessage msg) {
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(o5.c_2 binding) {
    }

    /**
     * Matches the two-argument lookup taken from the loader in onAttachedToEngine.
     */
    private interface PackageAssetKeyLookup {
        String getLookupKey(String asset, String packageName);
    }

    /**
     * Matches the one-argument lookup taken from the loader in onAttachedToEngine.
     */
    private interface AssetKeyLookup {
        String getLookupKey(String asset);
    }

    /**
     * Holds what the engine binding supplies. It is created in onAttachedToEngine and set to null
     * on detach, and create and setupAnalytics read it, so they need an attached engine.
     */
    private static final class PluginBindings {
        final Context applicationContext;
        final v5.c_2 binaryMessenger;
        final AssetKeyLookup assetKeyLookup;
        final PackageAssetKeyLookup packageAssetKeyLookup;
        final TextureRegistry textureRegistry;

        PluginBindings(Context applicationContext,
                       v5.c_2 binaryMessenger,
                       AssetKeyLookup assetKeyLookup,
                       PackageAssetKeyLookup packageAssetKeyLookup,
                       TextureRegistry textureRegistry) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            this.assetKeyLookup = assetKeyLookup;
            this.packageAssetKeyLookup = packageAssetKeyLookup;
            this.textureRegistry = textureRegistry;
        }

        void register(VideoPlayerPlugin plugin, v5.c_2 messenger) {
            // Passing the plugin installs it as the VideoPlayerApi handler; unregister passes null
            // to the same setup call.
            Messages.VideoPlayerApi.setup(messenger, plugin);
        }

        void unregister(v5.c_2 messenger) {
            Messages.VideoPlayerApi.setup(messenger, null);
        }
    }

    /**
     * Shows a player's video in a SurfaceView. The texture id in the creation params picks the
     * controller, and that controller's player is pointed at the new surface view.
     */
    class PlayerPlatformView implements k_2 {
        private final SurfaceView surfaceView;

        PlayerPlatformView(Context context,
                           int viewId,
                           Map<String, Object> creationParams) {
            // creationParams must hold an Integer under textureId. The lookup widens it to long
            // and expects a controller to exist for that id.
            Integer textureId = (Integer) creationParams.get("textureId");
            PlaybackController controller = players.get(textureId);

            surfaceView = new SurfaceView(context);
            controller.getPlayer().setVideoSurfaceView(surfaceView);
        }

        @Override
        public View e() {
            return surfaceView;
        }

        @Override
        public void a() {
        }
    }

    class PlayerViewFactory extends l_2 {

        PlayerViewFactory() {
            super(r_2.a);
        }

        @Override
        public k_2 a(Context context, int viewId, Object args) {
            // args must be a Map that carries a textureId entry for PlayerPlatformView.
            Map<String, Object> creationParams = (Map<String, Object>) args;
            return new PlayerPlatformView(context, viewId, creationParams);
        }
    }
}
