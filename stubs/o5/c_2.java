package o5;

import android.app.Activity;

/** Stand-in for the Flutter embedding's ActivityPluginBinding, implemented by the host. */
public interface c_2 {
    /** The host activity. */
    Activity j();

    /** Adds a listener that the host hands its activity results to. */
    void c(v5.m_2 listener);
}
