package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under a cache file name to that file of
 * the app's files folder and broadcasts the result. It is started as a foreground service, so it
 * shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    // Broadcast intent actions sent by this class.
    private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app223581.AudioCacheSaver.broadcast.ERROR";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app223581.extra.FILENAME";

    // The channel AudioCacheService creates for its download notification.
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    // Set when the service is stopped before a save has written the file.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a "saving" notification, as a service started with
     * startForegroundService must do soon after each start.
     */
    static void showForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // Nothing is registered under the name, so there is nothing to save.
                broadcast(BROADCAST_ERROR, fileName);
            } else if (cancelled) {
                broadcast(BROADCAST_CANCELLED, fileName);
            } else {
                AudioCacheMap.save(this, fileName, map);
                broadcast(BROADCAST_SAVED, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName);
        } finally {
            stopForeground(true);
        }
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
