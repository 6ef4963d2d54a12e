/*
 * Holds two fixed Android color resource IDs, which LiveLabel reads for its idle and live tints.
 */
package io.flutter.plugins.videoplayer;

/** Color resource IDs. */
public final class ColorResources {
    public static final int colorIdle;
    public static final int colorLive;

    static {
        colorIdle = 2131099731;
        colorLive = 2131099732;
    }
}
