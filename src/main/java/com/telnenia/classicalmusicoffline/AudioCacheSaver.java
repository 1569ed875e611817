/*
 * Runs as a foreground IntentService that saves one registered cache map per request. It looks up
 * the map AudioCacheService holds under EXTRA_FILENAME, writes it to the private file of the same
 * name, and broadcasts SAVED, or ERROR when no map is registered or the write fails. The broadcast
 * carries the request's extras. AudioCacheUpdater reuses its notification id and foreground
 * notification.
 */
package com.telnenia.classicalmusicoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Another id than AudioCacheService's download notification, so that stopping this service
     * leaves that notification up.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache service in the foreground, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // Only an icon and a service category are set. The channel must already exist for the
        // notification to show on newer Android versions.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled. A service started in the
        // foreground must call startForeground soon after starting, or the system stops it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_ERROR;
        // Null when nothing is registered under the name. The file is then left untouched and
        // ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // write holds the map's lock, so changes made on other threads wait until the file
                // is complete.
                map.write(this, filename);
                action = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.resultOf(action, intent));
    }
}
