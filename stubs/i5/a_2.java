package i5;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Stand-in for Flutter's FlutterInjector: the shared instance and its asset loader. */
public final class a_2 {
    private static final a_2 instance = new a_2();
    private final FlutterLoader loader = new FlutterLoader();

    public static a_2 e() {
        return instance;
    }

    public FlutterLoader c() {
        return loader;
    }
}
