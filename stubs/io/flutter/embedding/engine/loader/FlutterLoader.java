package io.flutter.embedding.engine.loader;

/** Stand-in for Flutter's FlutterLoader: where a Flutter app's assets lie in the APK's assets. */
public class FlutterLoader {
    /** The lookup key of an app asset. */
    public String i(String asset) {
        // The folder is fixed here, while Flutter reads it from the app's metadata.
        return "flutter_assets/" + asset;
    }

    /** The lookup key of an asset of a Dart package. */
    public String j(String asset, String packageName) {
        return i("packages/" + packageName + "/" + asset);
    }
}
