/*
 * Copies LiveLabel's styleable array and indices out of the generated R class into public
 * constants.
 */
package io.flutter.plugins.videoplayer;

/** Styleable attribute IDs of LiveLabel. */
public final class StyleableAttrs {
    public static final int[] liveLabel = R.styleable.LiveLabel;
    public static final int liveLabelIsLive = R.styleable.LiveLabel_isLive;
    public static final int liveLabelText = R.styleable.LiveLabel_text;
}
