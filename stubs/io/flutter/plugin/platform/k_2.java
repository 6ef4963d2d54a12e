package io.flutter.plugin.platform;

import android.view.View;

/** Stand-in for Flutter's PlatformView: an Android view shown inside the Flutter UI. */
public interface k_2 {
    View e();

    /** Called when the view is disposed. */
    void a();
}
