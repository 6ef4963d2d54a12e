/*
 * Keeps a player running in the background behind a media notification and a media session.
 * onCreate builds the session, its connector and a PlayerNotificationManager whose adapter reads
 * the current metadata and the cached artwork. Clients bind through LocalBinder and then call
 * setMetadata and updatePlayer; metadata must be set before the notification asks for content,
 * because the adapter reads it without a null check. When the notification is posted as ongoing,
 * the service moves to the foreground; when it is cancelled, the service stops itself. Artwork is
 * downloaded on a separate thread, cached under the service's monitor, and dropped whenever the
 * metadata or the player changes.
 */
package io.flutter.plugins.videoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import com.google.android.exoplayer2.Player;

public class VideoPlayerService extends Service {
    private final IBinder binder = new LocalBinder();
    private PlayerNotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    /**
     * Read by the notification adapter on each refresh. The download thread compares it by
     * identity under the monitor.
     */
    private MediaSource metadata;
    /**
     * Cached large icon for the current metadata. Null means it has not been fetched yet, or a
     * download is still running.
     */
    private Bitmap artwork;
    private MediaSessionConnector mediaSessionConnector;

    /**
     * Dropping the cached artwork makes the next notification fetch the artwork for the new
     * metadata; a download still running for the old metadata is then dropped.
     */
    public synchronized void setMetadata(MediaSource metadata) {
        this.metadata = metadata;

        if (this.artwork != null) {
            this.artwork.recycle();
            this.artwork = null;
        }
    }

    /**
     * Also drops the cached artwork, so the next notification fetches it again. It then points
     * both the notification manager and the session connector at the new player.
     */
    public synchronized void updatePlayer(Player player) {
        if (this.artwork != null) {
            this.artwork.recycle();
            this.artwork = null;
        }

        notificationManager.setPlayer(player);
        mediaSessionConnector.setPlayer(player);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        mediaSession = new MediaSessionCompat(this, "video_session");
        mediaSession.setActive(true);

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The queue navigator returns an empty description for every window.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return new MediaDescriptionCompat.Builder().build();
            }
        });

        PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                // Tapping the notification opens the app's launch activity. When there is no
                // launch intent, null is returned and the notification gets no content intent.
                Intent openAppIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (openAppIntent != null) {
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
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                // With no artwork URL there is no icon and no download.
                if (metadata.artworkUrl == null) {
                    return null;
                }

                if (artwork != null) {
                    return artwork;
                }

                // The artwork is downloaded in the background and handed to the callback once ready,
                // unless the metadata has changed meanwhile.
                MediaSource requested = metadata;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // MalformedURLException is a subtype of IOException. Either one is
                            // only printed, and artwork stays null, so a later refresh starts the
                            // download again.
                            URL artworkUri = new URL(requested.artworkUrl);
                            Bitmap bitmap;
                            try (InputStream stream = artworkUri.openConnection().getInputStream()) {
                                bitmap = BitmapFactory.decodeStream(stream);
                            }
                            synchronized (VideoPlayerService.this) {
                                // A late result for old metadata is not stored. For example, if
                                // setMetadata ran during the download, requested no longer equals
                                // metadata and the bitmap is neither cached nor passed to the
                                // callback.
                                if (requested == metadata) {
                                    artwork = bitmap;
                                    callback.onBitmap(artwork);
                                }
                            }
                        } catch (MalformedURLException exception) {
                            exception.printStackTrace();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                thread.start();
                // Null is returned for now; the icon arrives later through the callback.
                return null;
            }

            @Override
            public String getCurrentContentText(Player player) {
                return metadata.description;
            }

            @Override
            public String getCurrentContentTitle(Player player) {
                return metadata.title;
            }
        };

        notificationManager = new PlayerNotificationManager.Builder(this, 1, "playback_channel")
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        Log.d("VideoPlayerService", "Notification posted; ongoing: " + ongoing);

                        // Only an ongoing notification moves the service to the foreground. From
                        // API 29 on, the media-playback foreground service type is passed.
                        if (ongoing) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                            } else {
                                startForeground(notificationId, notification);
                            }
                        }
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // The service stops whenever the notification is cancelled, whether the
                        // user dismissed it or not.
                        stopSelf();
                    }
                })
                .setChannelDescriptionResourceId(StringResources.channelDescription)
                .setChannelNameResourceId(StringResources.channelName)
                .build();

        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // The notification shows neither a next action nor a previous action.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
    }

    @Override
    public void onDestroy() {
        // The session is released first. Then the connector and the notification manager drop
        // their player, and the cached artwork is recycled.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        notificationManager.setPlayer(null);

        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // the service is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Returns this service instance directly to a bound client, which works only within the same
     * process.
     */
    public class LocalBinder extends Binder {
        VideoPlayerService getService() {
            return VideoPlayerService.this;
        }
    }
}
