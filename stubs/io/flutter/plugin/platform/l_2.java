package io.flutter.plugin.platform;

import android.content.Context;

/** Stand-in for Flutter's PlatformViewFactory: makes a platform view for a Dart widget. */
public abstract class l_2 {
    /**
     * The codec is ignored, and there is no getCreateArgsCodec().
     */
    public l_2(v5.r_2 createArgsCodec) {
    }

    /** args are the decoded creation parameters. */
    public abstract k_2 a(Context context, int viewId, Object args);
}
