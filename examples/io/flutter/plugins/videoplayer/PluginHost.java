/*
 * The constructor builds the host activity, enables picture-in-picture and prepares a bindable
 * VideoPlayerService. It then attaches the plug-in, which registers its channel handlers through
 * setMessageHandler and its view factories through the binding. The driver calls call, listen,
 * view, idle and the lifecycle methods. Each of these ends in android(), which compares
 * Robolectric's records of started and finished activities, service bindings and notifications
 * with what was already seen, and acts on the difference.
 */
package io.flutter.plugins.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import io.flutter.plugin.platform.l_2;
import io.flutter.view.TextureRegistry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import v5.c_2;
import v5.m_2;

/**
 * The start's host, under Robolectric: it plays the Flutter engine (messenger, textures, platform
 * views, the activity binding), Android (activities, the process lifecycle, binding the service,
 * notifications) and the Dart side (calls, listening, replies) around VideoPlayerPlugin, and
 * prints what crosses, a line each.
 */
public class PluginHost implements c_2 {
    /**
     * Every printed line in order, kept alongside stdout.
     */
    public final List<String> lines = new ArrayList<>();
    /**
     * Channel name to the handler the plug-in registered; a null handler removes the entry, so
     * later calls on that channel find nothing.
     */
    final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    final Map<String, l_2> viewFactories = new HashMap<>();
    /**
     * Listeners the plug-in added through the activity binding; android() calls each one when
     * PlayerActivity finishes.
     */
    final List<m_2> resultListeners = new ArrayList<>();
    /**
     * Texts already printed: android() rescans every posted notification on each step, so each
     * distinct title/text/artwork line appears once.
     */
    final Set<String> notifications = new HashSet<>();
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<HostActivity> host;
    final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
    final n5.a_2.b_2 binding;
    /**
     * The PlayerActivity that the plug-in started for a result, or null while the host activity is
     * on top.
     */
    ActivityController<PlayerActivity> screen;
    int screenRequest;
    ServiceController<VideoPlayerService> service;
    /**
     * bound and unbound count the connections already reported; android() reports at most one more
     * of each per pass when Robolectric's lists have grown past them.
     */
    int bound;
    int unbound;
    /**
     * Texture ids count up from 0 in creation order, so the first texture created has id 0.
     */
    long nextTextureId;

    /** The Flutter activity: it finishes the activities that it started when the plug-in asks. */
    public static class HostActivity extends Activity {
        /**
         * Request code of the last finishActivity call, or null; it is only recorded here, and
         * android() clears it and finishes the screen.
         */
        Integer finishRequest;

        @Override
        public void finishActivity(int requestCode) {
            finishRequest = requestCode;
        }
    }

    public PluginHost() {
        // Sets up the process lifecycle owner before any activity is built, so it sees the host
        // activity's lifecycle from the start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        host = Robolectric.buildActivity(HostActivity.class).setup();
        // Robolectric reports no such system feature unless it is set, so picture-in-picture is
        // marked as present here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Done before attaching, so any bindService the plug-in makes from then on resolves to
        // this service's binder.
        prepareService();
        // The registration lambda stores a factory under its name and returns true only when that
        // name was not taken yet.
        binding = new n5.a_2.b_2(app, this, (name, factory) -> viewFactories.put(name, factory) == null,
                this::createTexture);
        plugin.onAttachedToEngine(binding);
        // j() hands out the host activity, and c(...) collects the listeners that android() later
        // calls with results.
        plugin.onAttachedToActivity(new o5.c_2() {
            @Override
            public Activity j() {
                return host.get();
            }

            @Override
            public void c(m_2 listener) {
                resultListeners.add(listener);
            }
        });
    }

    private TextureRegistry.SurfaceTextureEntry createTexture() {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(0);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    /** Android creates the service when it is bound; its binder is ready before that. */
    private void prepareService() {
        // The controller is kept so android() can destroy this instance on unbind and prepare a
        // new one.
        service = Robolectric.buildService(VideoPlayerService.class).create();
        Intent intent = new Intent(app, VideoPlayerService.class);
        // Robolectric answers bindService for this intent with this component and the binder of
        // the created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VideoPlayerService.class), service.get().onBind(intent));
    }

    void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        String prefix = "flutter.io/videoPlayer/videoEvents";
        // Event channels are the prefix plus a texture id, so
        // "flutter.io/videoPlayer/videoEvents3" prints as "event 3 ..."; any other channel prints
        // only its part after the last dot, e.g. "dart onFullscreenClosed ...".
        print(channel.startsWith(prefix) ? "event " + channel.substring(prefix.length()) + " " + message
                : "dart " + channel.substring(channel.lastIndexOf('.') + 1) + " " + message);
        if (callback != null) {
            // Every send is answered at once with null, whatever was sent.
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart calls VideoPlayerApi.method; returns the reply, or null when nothing answers. */
    public Object call(String method, Map<String, Object> args) {
        // Messages.VideoPlayerApi.setup registers each call under this prefix plus its method
        // name.
        BinaryMessageHandler handler = handlers.get("dev.flutter.pigeon.VideoPlayerApi." + method);
        Object[] reply = {null};
        if (handler != null) {
            // The handlers from Messages reply before onMessage returns, so reply[0] already holds
            // the map with "result" or "error" when it is printed.
            handler.onMessage(args, result -> reply[0] = result);
        }
        print("call " + method + " " + args + " -> " + (handler == null ? "no handler" : reply[0]));
        // Lets activity starts, bindings and notifications caused by the call show up before the
        // next step.
        android();
        return reply[0];
    }

    /** Dart listens to a player's events. */
    public void listen(long textureId) {
        // Throws a NullPointerException when no event channel is registered for that texture id;
        // the reply to listen is ignored.
        handlers.get("flutter.io/videoPlayer/videoEvents" + textureId).onMessage("listen", reply -> { });
    }

    /** Dart shows a PlayerView platform view for a player. */
    public View view(int textureId) {
        View view = viewFactories.get("PlayerView").a(host.get(), textureId, Collections.singletonMap("textureId", textureId)).e();
        // The view becomes the host's whole content, so a later screenshot of the host shows it.
        host.get().setContentView(view);
        print("view " + textureId + " " + view.getClass().getSimpleName());
        return view;
    }

    /** Time passes; the loopers run. Loading threads get a fifth of that time for real. */
    public void idle(long ms) throws InterruptedException {
        // Each pass advances the main looper's clock by 10 ms while sleeping 2 ms for real;
        // idle(1000) runs 100 passes and about 200 ms of wall time.
        for (long time = 0; time < ms; time += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Live background loopers are drained too, and then the main looper again, so anything
            // they posted back runs in the same pass.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            android();
        }
    }

    public Activity top() {
        return screen != null ? screen.get() : host.get();
    }

    public void back() {
        print("back");
        // The press goes to whichever activity is on top; if that finishes PlayerActivity,
        // android() tears it down.
        top().onBackPressed();
        android();
    }

    public void background() {
        print("background");
        (screen != null ? screen : host).pause().stop();
        android();
    }

    public void foreground() {
        print("foreground");
        (screen != null ? screen : host).restart().resume();
        android();
    }

    public void leavePictureInPicture() {
        print("pip-exit");
        // Robolectric keeps the picture-in-picture flag in a private shadow field, so it is
        // cleared by reflection.
        ReflectionHelpers.setField(shadowOf(host.get()), "isInPictureInPictureMode", false);
        android();
    }

    public void screenshot(String file) throws IOException {
        View view = top().getWindow().getDecorView();
        // The decor view must already have a size; createBitmap throws when width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot " + file);
    }

    /** The engine detaches the plug-in and the app closes. */
    public void detach() {
        // The plug-in is detached before any activity is destroyed, and the screen goes before the
        // host.
        plugin.onDetachedFromEngine(binding);
        print("detached");
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        host.pause().stop().destroy();
    }

    /** What Android does after each step: activities, service binding, notifications. */
    void android() {
        // Robolectric records startActivityForResult calls on the host instead of starting
        // anything; this takes the next recorded one and builds it as the PlayerActivity on top.
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        if (started != null) {
            // The host pauses before the new screen is set up and stops after it, in Android's
            // usual order.
            host.pause();
            screen = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
            screenRequest = started.requestCode;
            host.stop();
            print("started " + started.intent.getComponent().getShortClassName());
        }
        // A finishActivity request finishes the screen whatever its request code was.
        if (screen != null && host.get().finishRequest != null) {
            host.get().finishRequest = null;
            screen.get().finish();
        }
        // The screen pauses, the host comes back, then the screen stops and is destroyed, as when
        // Android returns from an activity; listeners get the saved request code, the result code
        // and null data last.
        if (screen != null && screen.get().isFinishing()) {
            int resultCode = shadowOf(screen.get()).getResultCode();
            screen.pause();
            host.restart().resume();
            screen.stop().destroy();
            screen = null;
            print("finished PlayerActivity with result " + resultCode);
            for (m_2 listener : resultListeners) {
                listener.a(screenRequest, resultCode, null);
            }
        }
        if (shadowOf(app).getBoundServiceConnections().size() > bound) {
            bound++;
            print("service bound");
        }
        if (shadowOf(app).getUnboundServiceConnections().size() > unbound) {
            unbound++;
            // An unbound service is destroyed and a fresh one prepared, so the next bind gets a
            // new instance.
            service.destroy();
            prepareService();
            print("service unbound");
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Printed as e.g. "notification Title / Text / artwork", the last part only when a
            // large icon is set.
            String text = "notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notification.getLargeIcon() != null ? " / artwork" : "");
            if (notifications.add(text)) {
                print(text);
            }
        }
    }
}
