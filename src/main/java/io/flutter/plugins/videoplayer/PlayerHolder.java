/*
 * A process-wide singleton that hands a PlaybackController from whoever sets it to PlayerActivity,
 * which reads it in onCreate. The field starts as null and holds only the last value set.
 */
package io.flutter.plugins.videoplayer;

public class PlayerHolder {
    public static final PlayerHolder instance = new PlayerHolder();

    public static PlayerHolder getInstance() {
        return instance;
    }

    PlaybackController playbackController;

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public void setPlaybackController(PlaybackController playbackController) {
        this.playbackController = playbackController;
    }

    private PlayerHolder() {
    }
}
