package v5;

import android.content.Intent;

/** Stand-in for Flutter's PluginRegistry.ActivityResultListener. */
public interface m_2 {
    /** Returns true when the result was handled. */
    boolean a(int requestCode, int resultCode, Intent data);
}
