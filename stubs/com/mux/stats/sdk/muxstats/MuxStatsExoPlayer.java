package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import s4.e_2;

/**
 * Stand-in for the analytics SDK's player monitor. It watches an ExoPlayer and, where the SDK
 * would send each player event to its servers, logs it (tag "Analytics") with the environment key,
 * player name, viewer and video. It stops on release.
 */
public class MuxStatsExoPlayer {
    private final ExoPlayer player;
    private final Player.Listener listener;

    public MuxStatsExoPlayer(Context context, ExoPlayer player, e_2 customerData) {
        this.player = player;
        String data = "env=" + customerData.getCustomerPlayerData().getEnvironmentKey()
                + " player=" + customerData.getCustomerPlayerData().getPlayerName()
                + " viewer=" + customerData.getCustomerPlayerData().getViewerUserId()
                + " video=" + customerData.getCustomerVideoData().getVideoId()
                + " title=" + customerData.getCustomerVideoData().getVideoTitle()
                + " series=" + customerData.getCustomerVideoData().getVideoSeries();
        listener = new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                for (int i = 0; i < events.size(); i++) {
                    Log.i("Analytics", "event " + events.get(i) + " " + data);
                }
            }
        };
        player.addListener(listener);
        Log.i("Analytics", "watching " + data);
    }

    public void release() {
        player.removeListener(listener);
        Log.i("Analytics", "released");
    }
}
