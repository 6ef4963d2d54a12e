/*
 * Holds fixed layout resource IDs, used for the player screen, each chapter row and the live label
 * view.
 */
package io.flutter.plugins.videoplayer;

/** Layout resource IDs. */
public final class LayoutResources {
    public static final int playerLayout;
    public static final int chapterItemLayout;
    public static final int liveLabelLayout;

    static {
        playerLayout = 2131558428;
        chapterItemLayout = 2131558448;
        liveLabelLayout = 2131558457;
    }
}
