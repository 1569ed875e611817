/*
 * Runs on IntentService's worker thread, one request at a time. It builds a fresh map at the
 * default cache size, fills it from the named private file and registers it with AudioCacheService
 * only when the whole read succeeded. It then always sends one local broadcast, LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the request's extras.
 */
package com.telnenia.classicalmusicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file EXTRA_FILENAME into a new AudioCacheMap and registers it
 * under that name. Each broadcast carries the request's extras, EXTRA_MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_ERROR;
        try {
            // No delete listener is set, so files that the capacity evicts while reading are
            // deleted without anyone being told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(this, filename);
            // Reached only after read returned, so a map left half filled by a failed read is
            // never registered.
            AudioCacheService.putCacheMap(filename, map);
            action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // A missing file gets its own action, separate from a damaged one.
            action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            // Any other read failure, including an unknown status name, keeps the ERROR action.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.resultOf(action, intent));
    }
}
