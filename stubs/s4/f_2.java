/*
 * Holds three strings; each setter stores one, each getter returns it.
 */
package s4;

/** Stand-in for the analytics SDK's CustomerPlayerData. */
public class f_2 {
    private String environmentKey;
    private String playerName;
    private String viewerUserId;

    /** The environment key that reports go to. */
    public void y(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public void z(String playerName) {
        this.playerName = playerName;
    }

    public void A(String viewerUserId) {
        this.viewerUserId = viewerUserId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getViewerUserId() {
        return viewerUserId;
    }
}
