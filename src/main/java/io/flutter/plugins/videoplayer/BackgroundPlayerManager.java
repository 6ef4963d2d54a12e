/*
 * Keeps playback going through a bound VideoPlayerService while the whole app is in the
 * background. The manager observes the process lifecycle: when the app stops, it binds the service
 * if a player and a media source are both set, and the connection callback hands the service that
 * player and its metadata. When the app starts again, it unbinds and detaches the player.
 * setPlayer and setMediaSource store their values and also forward them to a service that is
 * already connected, so they work before or after binding.
 */
package io.flutter.plugins.videoplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.exoplayer2.ExoPlayer;

class BackgroundPlayerManager implements LifecycleObserver{
    private final Context context;
    private ExoPlayer player;
    VideoPlayerService service;
    private MediaSource mediaSource;
    /** True from bindService until unbindService, even before the service has connected. */
    private boolean bound;

    public BackgroundPlayerManager(Context context){
        this.context = context;

        // Registers for process-wide start and stop events rather than per-activity ones; dispose
        // removes the observer again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            VideoPlayerService.LocalBinder localBinder = (VideoPlayerService.LocalBinder) binder;
            service = localBinder.getService();
            // The player and media source are read when the connection arrives, not when binding
            // began, so values set in between through setPlayer or setMediaSource still reach the
            // service.
            service.updatePlayer(player);
            service.setMetadata(mediaSource);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    /**
     * Clearing mediaSource first means the next move to the background will not bind until
     * setMediaSource is called again. Unbinding happens only when the service is already
     * connected.
     */
    public void unbind(){
        mediaSource = null;
        if(service != null){
            context.unbindService(serviceConnection);
            bound = false;
            service = null;
        }
    }

    public void dispose(){
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

        // The service is stopped as well as unbound, and only when a connection exists.
        if(service != null){
            context.unbindService(serviceConnection);

            Intent intent = new Intent(context, VideoPlayerService.class);
            context.stopService(intent);
        }
    }

    public void setMediaSource(MediaSource mediaSource){
        this.mediaSource = mediaSource;

        if(service == null)
            return;
        service.setMetadata(mediaSource);
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;

        if (service != null){
            service.updatePlayer(player);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // The service needs both values; with either one missing, the app goes to the background
        // without binding.
        if(player == null || mediaSource == null)
            return;

        Intent intent = new Intent(context, VideoPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and bound records whether the
        // request was accepted before onServiceConnected has run.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // The player is detached from the service before the reference is dropped, so the service
        // keeps no player after the app returns. A binding that has not connected yet is unbound
        // too, so it never connects.
        if (bound){
            context.unbindService(serviceConnection);
            bound = false;
        }
        if (service != null){
            service.updatePlayer( null);
            service = null;
        }
    }
}
