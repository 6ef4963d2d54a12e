package io.flutter.plugins.videoplayer;

/** String resource IDs. */
public final class StringResources {
    /**
     * Fixed resource IDs used as given; they must match the packaged strings.
     */
    public static final int firstString;
    public static final int secondString;

    static {
        firstString = 2131820670;
        secondString = 2131820671;
    }
}
