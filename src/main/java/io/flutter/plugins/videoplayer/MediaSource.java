/*
 * A plain mutable holder whose fields stay null until assigned.
 */
package io.flutter.plugins.videoplayer;

/** What the background playback notification shows of the media. */
class MediaSource {
    String title;
    String subtitle;
    String description;
    String artworkUrl;
}
