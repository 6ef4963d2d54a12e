/*
 * Copies view IDs from the generated R class into public constants, so other code, such as the
 * plug-in test's findViewById(ViewIds.seekControls), can refer to layout views by a fixed name.
 */
package io.flutter.plugins.videoplayer;

/** View resource IDs. */
public final class ViewIds {
    public static final int playerView = R.id.player_view;
    /**
     * exo_controller and exo_progress are the IDs the ExoPlayer UI library uses for its control
     * view and time bar.
     */
    public static final int controlView = R.id.exo_controller;
    public static final int timeBar = R.id.exo_progress;
    public static final int title = R.id.title;
    public static final int vodView = R.id.vod_view;
    public static final int chapterButton = R.id.chapter_button;
    public static final int chapterContainer = R.id.chapter_container;
    public static final int liveLabel = R.id.live_label;
    public static final int seekControls = R.id.seek_controls;
    public static final int chapterItemTitle = R.id.chapter_title;
    public static final int chapterItemIndicator = R.id.chapter_indicator;
    public static final int chapterItemTime = R.id.chapter_time;
    public static final int liveLabelButton = R.id.live_label_button;
}
