package io.flutter.plugins.videoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import e1.c_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import w2.h_2;

import z0.h3_2;

public class VideoPlayerService extends Service {
    private final IBinder binder = new LocalBinder();
    private h_2 notificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSource metadata;
    private Bitmap artwork;
    private e1.a_2 mediaSessionConnector;

    /**
     * Dropping the cached artwork makes the next notification fetch the artwork for the new
     * metadata.
     */
    public void setMetadata(MediaSource metadata) {
        this.metadata = metadata;

        if (this.artwork != null) {
            this.artwork.recycle();
            this.artwork = null;
        }
    }

    /**
     * Cached artwork is dropped, so the new player's notification fetches it again.
     */
    public void updatePlayer(h3_2 player) {
        if (this.artwork != null) {
            this.artwork.recycle();
            this.artwork = null;
        }

        notificationManager.v(player);
        mediaSessionConnector.J(player);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        mediaSession = new MediaSessionCompat(this, "video_session");
        mediaSession.f(true);

        mediaSessionConnector = new e1.a_2(mediaSession);
        // Every queue item gets an empty description.
        mediaSessionConnector.K(new c_2(mediaSession) {
            @Override
            public MediaDescriptionCompat u(h3_2 player, int windowIndex) {
                return new MediaDescriptionCompat.d_2().a();
            }
        });

        h_2.e_2 descriptionAdapter = new h_2.e_2() {
            @Override
            public PendingIntent d(h3_2 player) {
                Intent openAppIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (openAppIntent != null) {
                    // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. With no
                    // launch intent, tapping the notification opens nothing.
                    return PendingIntent.getActivity(
                            VideoPlayerService.this,
                            0,
                            openAppIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );
                }
                return null;
            }

            @Override
            public Bitmap e(h3_2 player, h_2.b_2 callback) {
                // metadata must be set before the notification asks for artwork.
                if (metadata.artworkUrl == null) {
                    return null;
                }

                if (artwork != null) {
                    return artwork;
                }

                // The artwork is downloaded in the background and handed to the callback once ready
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL artworkUri = new URL(metadata.artworkUrl);
                            artwork = BitmapFactory.decodeStream(artworkUri.openConnection().getInputStream());
                            callback.a(artwork);
                        } catch (MalformedURLException exception) {
                            exception.printStackTrace();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                thread.start();
                return null;
            }

            @Override
            public String b(h3_2 player) {
                return metadata.description;
            }

            @Override
            public String a(h3_2 player) {
                return metadata.title;
            }
        };

        notificationManager = new h_2.c_2(this, 1, "playback_channel")
                .d(descriptionAdapter)
                .e(new h_2.g_2() {
                    @Override
                    public void a(int notificationId, Notification notification, boolean ongoing) {
                        Log.d("VideoPlayerService", "Notification posted; ongoing: " + ongoing);

                        // Only an ongoing notification promotes the service to the foreground; the
                        // three-argument form exists from API 29.
                        if (ongoing) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                startForeground(notificationId, notification, 2);
                            } else {
                                startForeground(notificationId, notification);
                            }
                        }
                    }

                    @Override
                    public void b(int notificationId, boolean dismissedByUser) {
                        // Removing the notification stops the service.
                        stopSelf();
                    }
                })
                .c(NotificationResources.channelDescription)
                .b(NotificationResources.channelName)
                .a();

        notificationManager.u(mediaSession.c());
        notificationManager.w(false);
        notificationManager.x(false);
    }

    @Override
    public void onDestroy() {
        // The session is released and the player detached before the base class is destroyed.
        mediaSession.e();
        mediaSessionConnector.J(null);
        notificationManager.v(null);

        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service it is restarted with the last intent redelivered.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Binding within the same process hands out the service instance directly.
     */
    public class LocalBinder extends Binder {
        VideoPlayerService getService() {
            return VideoPlayerService.this;
        }
    }
}
