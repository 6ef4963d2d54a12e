/*
 * Holds two fixed Android string resource IDs, assigned once in a static initializer.
 */
package io.flutter.plugins.videoplayer;

/** String resource IDs. */
public final class StringResources {
    public static final int channelDescription;
    public static final int channelName;

    static {
        channelDescription = 2131820670;
        channelName = 2131820671;
    }
}
