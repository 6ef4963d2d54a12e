package io.flutter.plugin.platform;

/** Stand-in for Flutter's PlatformViewRegistry, implemented by the host. */
public interface PlatformViewRegistry {
    /** Registers a factory for a view type; returns false when the type is taken. */
    boolean a(String viewTypeId, l_2 factory);
}
