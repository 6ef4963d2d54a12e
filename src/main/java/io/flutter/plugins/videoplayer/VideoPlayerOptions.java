package io.flutter.plugins.videoplayer;

/** Options shared by every player of the plug-in. */
class VideoPlayerOptions {
    /** When true, a player plays along with other apps' audio instead of taking audio focus. */
    public boolean mixWithOthers;
}
