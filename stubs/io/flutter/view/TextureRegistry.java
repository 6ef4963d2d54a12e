package io.flutter.view;

import android.graphics.SurfaceTexture;

/** Stand-in for Flutter's TextureRegistry, implemented by the host. */
public interface TextureRegistry {
    /** Creates a texture that Flutter shows by its id. */
    SurfaceTextureEntry c();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
