/*
 * An immutable pair with getters; ChapterMessage gives its start times in seconds, while position
 * here is in milliseconds.
 */
package io.flutter.plugins.videoplayer;

/** A chapter of the media: where it starts, in ms, and its title. */
public class Chapter {
    private final long position;
    private final String title;

    public Chapter(long position, String title) {
        this.position = position;
        this.title = title;
    }

    public long getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
