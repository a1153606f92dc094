/*
 * Runs each request on the IntentService's worker thread. It reads FILENAME, takes the map parked
 * under that name from AudioCacheService, writes it to that file in the private files, and answers
 * with one local broadcast whose action ends in SAVED or ERROR. The service goes to the foreground
 * before handling, and startForeground and answer are shared with AudioCacheUpdater.
 */
package com.mivorio.dev794332.app1024037;

import android.app.IntentService;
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
 * Writes the map parked under FILENAME to that file in the app's private files, then broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the base class queues the intent, so the foreground notification is up
        // as soon as the service starts. A service started with startForegroundService must do
        // this promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app1024037.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // If no map is parked under the name, nothing is written and the answer is ERROR.
        if (map != null) {
            try {
                // save writes a .tmp file and renames it, so a failed save leaves the old file
                // whole.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, "com.mivorio.dev794332.app1024037.AudioCacheSaver.broadcast." + result, intent);
    }

    /** Shows the cache notification of a service started with startForegroundService. */
    static void startForeground(Service service) {
        String channelId = "audio_cache";
        // Notification channels exist only from Android O, and there a notification must name one,
        // so the channel is made before it is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The saver and the updater use the same notification id, so they share one ongoing
        // notification rather than stacking two.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    /** Answers the cache service with a local broadcast that carries the request's extras. */
    static void answer(Context context, String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category an intent carries
        // has to be in the filter for a match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver gets back whatever it sent, such
        // as FILENAME.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
