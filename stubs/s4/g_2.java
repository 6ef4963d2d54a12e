/*
 * Each setter stores one string that its getter returns.
 */
package s4;

/** Stand-in for the analytics SDK's CustomerVideoData. */
public class g_2 {
    private String videoId;
    private String videoTitle;
    private String videoSeries;

    public void C(String videoId) {
        this.videoId = videoId;
    }

    public void D(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void E(String videoSeries) {
        this.videoSeries = videoSeries;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoSeries() {
        return videoSeries;
    }
}
