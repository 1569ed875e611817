/*
 * Runs as a foreground IntentService that marks one uri as downloaded in a cache file other than
 * the current one. It prefers the map AudioCacheService has registered under that name, otherwise
 * it reads the file, or starts empty if the file was never saved. It sets the uri's path, flag and
 * status, writes the whole map back, and broadcasts SAVED or ERROR.
 */
package com.telnenia.classicalmusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ACTION_SET_DOWNLOADED: records EXTRA_KEY as downloaded at EXTRA_PATH in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The result
 * broadcast carries the extras it was started with. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_ERROR;
        try {
            // The map registered under the name is the newest state of that file
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Built without listeners, so evictions caused here delete files silently.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A failure other than a missing file skips the update and the write, and
                    // leads to ERROR.
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Never saved: the item goes into a new file
                }
            }
            map.setPath(uri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            // The flag is set before the status, so a status listener on a registered map already
            // sees the item as downloaded when it is called.
            map.setFlag(uri, true);
            map.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
            // Writes every entry of the map, not just this one, so a registered map saves all its
            // pending changes too.
            map.write(this, filename);
            action = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.resultOf(action, intent));
    }
}
