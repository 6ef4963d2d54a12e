package n5;

import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/**
 * Stand-in for the Flutter embedding's FlutterPlugin: what the engine calls on a plug-in. The
 * binding hands over what the engine owns (here built by the start example).
 */
public interface a_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);

    /** Stand-in for FlutterPlugin.FlutterPluginBinding. */
    class b_2 {
        private final Context context;
        private final v5.c_2 messenger;
        private final PlatformViewRegistry platformViewRegistry;
        private final TextureRegistry textureRegistry;

        /**
         * Only four parts are held, while Flutter's binding also gives the engine and its assets.
         */
        public b_2(Context context, v5.c_2 messenger, PlatformViewRegistry platformViewRegistry,
                   TextureRegistry textureRegistry) {
            this.context = context;
            this.messenger = messenger;
            this.platformViewRegistry = platformViewRegistry;
            this.textureRegistry = textureRegistry;
        }

        /** The application context. */
        public Context a() {
            return context;
        }

        public v5.c_2 b() {
            return messenger;
        }

        public PlatformViewRegistry c() {
            return platformViewRegistry;
        }

        public TextureRegistry d() {
            return textureRegistry;
        }
    }
}
