package s4;

/** Stand-in for the analytics SDK's CustomerData: the player and video data to report with. */
public class e_2 {
    private f_2 playerData;
    private g_2 videoData;

    public void t(f_2 playerData) {
        this.playerData = playerData;
    }

    public void u(g_2 videoData) {
        this.videoData = videoData;
    }

    public f_2 getCustomerPlayerData() {
        return playerData;
    }

    public g_2 getCustomerVideoData() {
        return videoData;
    }
}
