/*
 * Keeps the entries of one named audio cache in an in-memory AudioCacheMap, downloads items into
 * it, and saves and loads it, working as both a started and a bound Android service. Callers act
 * through onStartCommand actions or the AudioCacheApi methods. The real work runs in the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, whose results
 * come back as local broadcasts to the four inner receivers registered in onCreate. Those
 * receivers update item statuses and the download counter behind the foreground notification, then
 * re-broadcast service-level events to in-process listeners. Maps reach the saver and loader
 * through a static name-to-map table, and lastChangeTime compared with lastSaveTime decides when a
 * save is due.
 */
package com.telnenia.classicalmusicoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide table from cache file name to map, used to hand maps between this service and
     * the saver and loader, since their intents carry only the name. It is created on the first
     * putCacheMap call with a non-empty name and stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is in cacheMap; empty until setCurrentCache runs. It is
     * sent to the downloader as EXTRA_AUDIO_CACHE_FILENAME, so download results can be told apart
     * as belonging to this cache or another.
     */
    private String currentFilename = "";
    /**
     * A name whose load waits for the running save to end; the saver receiver starts that load on
     * any outcome of the save and then clears this field.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight, or empty when no save is running. It blocks a second save under
     * the same name and filters out saver results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. startLoader skips a name equal to it, and loader
     * results for other names are ignored, except in merge-and-delete mode.
     */
    private String loadingFilename;
    /**
     * Downloads this service is waiting on: one is added per download() start and one is removed
     * when a counted download ends. When it reaches zero, the pending save runs and the foreground
     * notification is removed; it is clamped so it never goes below zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is in progress as far as this service knows. Every path that removes the
     * last URI resets the set to null, so isQueued has to allow for null.
     */
    private Set<String> queuedUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener, called after each status broadcast when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Turns a map's delete outcome into a DELETED broadcast, or an ERROR broadcast with a
     * formatted message. It is attached to every map this service creates or adopts.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleteResult(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built when the instance is created; onCreate keeps it unless it is null or the EMPTY map,
     * and attaches the status broadcaster.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    /**
     * Attached as statusListener to every map this service makes current, so that each status
     * change marks the cache as changed and is announced. It publishes the status as its enum
     * name, together with the URI.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
			// Stamping the time here is what makes hasUnsavedChanges true after any status change,
			// for example from 1000 to 1005 when lastSaveTime is 1000.
			lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Counts one download and shows the notification in the foreground. Each call uses the same
     * id, so one notification stands for all downloads and later calls only replace its content.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Stores the map under a name, or removes the entry when the map is null; a null or empty name
     * does nothing. The ConcurrentHashMap lets the table be read from other threads.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }
    /**
     * Sets the boolean "notfound_" plus the name to true in this service's private preferences.
     * mergeAndDelete reads that flag and does not start a load for a name that carries it. apply()
     * writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND +filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Stores the map in the static table before starting the saver, because the saver intent
     * carries only the name. A save already running under the same name makes this call do
     * nothing. saveStartTime is taken before the start: with a start at 1000 and a change at 1005,
     * SAVED later sets lastSaveTime to 1000, and since 1005 > 1000 the cache still counts as
     * changed.
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0) {
            if (cacheToSave != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheToSave);
                    saverIntent.putExtra(AudioCacheSaverReceiver.EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat calls startForegroundService on API 26 and later and
                    // startService below that.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }
    /**
     * Makes the map stored under the name current. When none is stored, a new empty map is made
     * current and stored, and a load is started; the loader's LOADED result then calls this again.
     * When a map exists, the listeners are attached to it, and if collectUrlsToMerge is set and it
     * differs from the current map, it takes in the current map through mergeFrom before replacing
     * it.
     */
    private void switchCache(String filename, boolean collectUrlsToMerge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            // Create a new empty cache
            newCacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            newCacheMap.statusListener = statusBroadcaster;
            cacheMap = newCacheMap;
            putCacheMap(filename, cacheMap);
            // Start loading the cache content
            startLoader(filename);
        } else {
            // An adopted map may still carry the listeners of an earlier service instance, or none
            // at all, so both are set again.
            newCacheMap.fileDeleteListener = fileDeleteListener;
            newCacheMap.statusListener = statusBroadcaster;
            if (collectUrlsToMerge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }
    /**
     * All three are millisecond times. Only a SAVED result for the name being saved moves
     * lastSaveTime forward, to the time that save started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set only by startSaver, just before the saver starts.
     */
    private long saveStartTime;
    /**
     * Writes the current map under currentFilename when anything changed since the last successful
     * save. With an empty currentFilename, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }
// ************ Receivers ************
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        static final String BROADCAST_SAVED = "com.telnenia.classicalmusicoffline.AudioCacheSaver.broadcast.SAVED";
        private static final String BROADCAST_CANCELLED = "com.telnenia.classicalmusicoffline.AudioCacheSaver.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.telnenia.classicalmusicoffline.AudioCacheSaver.broadcast.ERROR";
        // Constants
        private static final String EXTRA_FILENAME = "com.telnenia.classicalmusicoffline.extra.FILENAME";
        /**
         * Handles the saver's results. A result counts only when its name matches savingFilename;
         * results for other names are stale and are dropped. Every counted outcome clears
         * savingFilename and starts a waiting load, but only SAVED moves lastSaveTime and sends
         * the service-level SAVED broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the start time rather than now, so changes made while the save ran
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load that was held back until this save ended starts now; clearing the
                    // field afterwards keeps it from starting twice.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime where it was, so the changes stay unsaved
                // and the next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // As with a cancelled save, an error keeps the changes unsaved; the error
                // broadcast carries no message.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the loader's results, either for a normal load of the current cache or for
     * merge-and-delete of another cache file. The loaded map is read from the static table under
     * the loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String BROADCAST_LOADED = "com.telnenia.classicalmusicoffline.AudioCacheLoader.broadcast.LOADED";
        static final String BROADCAST_FILE_NOT_FOUND = "com.telnenia.classicalmusicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        private final static String BROADCAST_CANCELLED = "com.telnenia.classicalmusicoffline.AudioCacheLoader.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.telnenia.classicalmusicoffline.AudioCacheLoader.broadcast.ERROR";
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode: cache file B is merged while A is current. B's stored map takes
                    // in A's map and becomes current, stored under A. B's file is then deleted, B
                    // is marked not found and its table entry is removed. lastChangeTime is
                    // stamped so that the next save writes the merged result under A.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge file into current and delete file
                        if (!filename.equals(currentFilename)) {
                            // Nothing happens when no map is stored under the name, for example
                            // when the loader stored none.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                // Merge into current cache map (if it's different)
                                newCacheMap.fileDeleteListener = fileDeleteListener;
                                newCacheMap.statusListener = statusBroadcaster;
                                if (newCacheMap != cacheMap && cacheMap != null) {
                                    newCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newCacheMap;
                                // When currentFilename is empty, putCacheMap ignores the name, so
                                // the merged map stays current but is not stored in the table.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file itself lives.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete goes through FileDeleteTask and its result is
                                    // ignored, so a failed delete does not stop the merge.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result of deleting the merged file is not used
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Marking the file not found keeps later mergeAndDelete calls from
                                // loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.putCacheMap(filename, null);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Switch to the loaded cache
                        if (filename.equals(currentFilename)) {
                            // A normal load is applied only if its name is still current. Passing
                            // true carries the current map's entries, such as the empty
                            // placeholder made by switchCache and anything tracked since, into the
                            // loaded map.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the running load's cancellation is announced; others are stale.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is just remembered, so it is not tried again. In
                // normal mode only the running load reports an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if (BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are dropped without a broadcast or any state change.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Starts the loader for a name unless a load of that name is already in flight; an empty or
     * null name does nothing. It takes over a matching pending name, so the saver receiver does
     * not start the same load again.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }
    /**
     * Handles the downloader's results. Each result carries the cache name that was current when
     * its download started, and it is applied to cacheMap when that name is still current or the
     * URI is tracked in cacheMap. DOWNLOADED results for other cache files are also passed to
     * AudioCacheUpdater so that their own file records them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String BROADCAST_DOWNLOADING = "com.telnenia.classicalmusicoffline.FileDownloader.broadcast.DOWNLOADING";
        static final String BROADCAST_DOWNLOADED = "com.telnenia.classicalmusicoffline.FileDownloader.broadcast.DOWNLOADED";
        static final String BROADCAST_PROGRESS = "com.telnenia.classicalmusicoffline.FileDownloader.broadcast.PROGRESS";
        static final String BROADCAST_CANCELLED = "com.telnenia.classicalmusicoffline.FileDownloader.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.telnenia.classicalmusicoffline.FileDownloader.broadcast.ERROR";
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False whenever the broadcast has no cache name, which leaves only the isTracked
            // check.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            if (BROADCAST_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marking the URI here means its later end is counted against
                        // activeDownloads, even when the DOWNLOADING broadcast came from another
                        // cache file.
                        markQueued(uri);
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, uri);
                        broadcast.putExtra(EXTRA_TO_PATH, filePath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (BROADCAST_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets the flag that isDownloaded and deleteFromCache rely on;
                        // deleteFromCache clears it again.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // An autoplay request is honoured by sending the caller's PendingIntent;
                        // if the caller has already cancelled it, the send is skipped without
                        // error.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent intentToPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentToPlay != null) {
                                try {
                                    intentToPlay.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                        // Worked out before the URI leaves queuedUrls, because removing it first
                        // would make isQueued false and the end would never be counted.
                        boolean counted = isCurrent || isQueued(uri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        // Only downloads this service counted reduce the counter. At zero, the
                        // changes are saved if there are any and stopForeground(true) removes the
                        // notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the result was applied above. It asks AudioCacheUpdater
                    // to record the file in the cache file it belongs to; the updater's result
                    // reaches AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Let the updater record the downloaded file in the cache file it belongs to
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed by the updater, so an incomplete result is
                        // not forwarded.
                        if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty() || filePath == null || filePath.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, the autoplay ones
                            // included; the next three lines then set the keys the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, uri);
                        updaterIntent.putExtra(EXTRA_PATH, filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if (BROADCAST_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        // Byte counts arrive as longs and are cast to int, because setProgress
                        // takes ints.
                        long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path segment of the target file.
                        String msgToShow = path != null ? getFileNameFromPath(path) : "";
                        Notification notification = getNotificationBuilder().setContentText(msgToShow).setProgress((int) total, (int) downloaded, false).build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a new one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        // A cancel is kept as a status on the item; the item stays tracked.
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                        // Here the URI leaves queuedUrls only when the end is counted, the same
                        // order as in DOWNLOADED, so isQueued is read first.
                        boolean counted = isCurrent || isQueued(uri);
                        if (counted) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                        // A message from the downloader is put in EXTRA_FILE of the ERROR
                        // broadcast. broadcastErrorMessage instead puts the URI there and the
                        // message in EXTRA_ERROR_MESSAGE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // Error ends are counted the same way as cancels, so a failed download
                        // still releases the foreground notification.
                        boolean counted = isCurrent || isQueued(uri);
                        if (counted) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the AudioCacheUpdater's results for downloads recorded in other cache files. These
     * are keyed by EXTRA_KEY rather than EXTRA_FROM_URI, and cacheMap is left unchanged. A URI
     * still in queuedUrls is uncounted on any outcome, the same way as in the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        static final String BROADCAST_SAVED		= "com.telnenia.classicalmusicoffline.AudioCacheUpdater.broadcast.SAVED";
        private final static String BROADCAST_CANCELLED	= "com.telnenia.classicalmusicoffline.AudioCacheUpdater.broadcast.CANCELLED";
        static final String BROADCAST_ERROR		= "com.telnenia.classicalmusicoffline.AudioCacheUpdater.broadcast.ERROR";
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_SAVED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra(EXTRA_PATH);
                    // The forwarded autoplay extras are honoured once the updater has recorded the
                    // file.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentToPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentToPlay != null) {
                            try {
                                intentToPlay.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // DOWNLOADED is announced either way; only a URI this service still counts
                    // reduces activeDownloads.
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The download was not counted here, for example when the downloader's
                        // DOWNLOADED already removed it from queuedUrls.
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    // A cancel or error from the updater sends no broadcast; it only releases the
                    // count.
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
// ************ Receivers end ************
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on first use and reused afterwards. Callers change its content text and
        // progress on the shared instance, and download() resets the text to empty for each new
        // download. The channel id refers to the channel created in onCreate on API 26 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns the part after the last '/', or else after the last '\\', or else the whole path;
     * null gives "". For example "/music/a/song.mp3" gives "song.mp3" and "C:\\x\\b.mp3" gives
     * "b.mp3". For "a/b\\c" the '/' is found first, so the result is "b\\c", and a trailing
     * separator gives "".
     */
    static String getFileNameFromPath(String filePath) {
        String msgToShow;
        if (filePath == null) {
            msgToShow = "";
        } else {
            msgToShow = filePath;
            int m = filePath.lastIndexOf('/');
            if (m < 0) {
                m = filePath.lastIndexOf('\\');
            }
            if (m >= 0) {
                msgToShow = filePath.substring(m +1);
            }
        }
        return msgToShow;
    }
    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * The ArraySet is made on first use; adding a URI that is already there changes nothing.
     */
    private void markQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }
    /**
     * Both times start at 0, so nothing counts as changed before the first status change. The
     * strict comparison means a change in the same millisecond as the save start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * These helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only in-process
     * receivers whose filters include that category get them.
     */
    void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already present, in place of starting a download.
     */
    void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * An error with no detail: EXTRA_FILE is empty and there is no EXTRA_ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The message goes in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
     */
    void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a normal load has been switched in, and after a merge-and-delete has completed.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration uses it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sets up the notification channel, makes sure a usable current map exists with the status
     * broadcaster attached, and registers each receiver once. The receivers have to be registered
     * before any save, load or download result can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, not the service, is given so that NetworkUtils does not keep
        // this instance alive.
        NetworkUtils.setContext(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Low importance with secret lock-screen visibility keeps download progress quiet and
        // hidden on the lock screen.
        final int importance = NotificationManager.IMPORTANCE_LOW;
        final int lockScreenVisibility = Notification.VISIBILITY_SECRET;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that, the builder's channel id has
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel.
			String description = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, description, importance);
			mChannel.setLockscreenVisibility(lockScreenVisibility);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
        // The field initialiser normally provides the map already; this covers null and the shared
        // EMPTY map, which must not be written to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
            filter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saver_filter = new IntentFilter(AudioCacheSaverReceiver.BROADCAST_SAVED);
            saver_filter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
            saver_filter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saver_filter);
                // Clearing the name here means no stale save can block the first save or match a
                // result.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loader_filter = new IntentFilter(AudioCacheLoaderReceiver.BROADCAST_LOADED);
            loader_filter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
            loader_filter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
            loader_filter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loader_filter);
                loadingFilename = "";
            }
        }
        // The updater receiver keeps no in-flight name, so there is nothing to reset.
        if (updaterReceiver == null) {
            IntentFilter updater_filter = new IntentFilter(AudioCacheUpdaterReceiver.BROADCAST_SAVED);
            updater_filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
            updater_filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updater_filter);
            }
        }
    }
    /**
     * The receivers are unregistered first, so that no late result touches cacheMap after it is
     * dropped. savingFilename is cleared before the last save, so a save already running under the
     * same name does not block it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver puts the map in the static table, so the saver can still read it after this
        // service lets go of it.
        saveIfChanged();
        // The listeners are detached because the map may outlive the service in the static table
        // and must not call back into the destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    /**
     * Defers to Service only; removing the task does not trigger a save here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Defers to Service only; the map is kept.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given.
     * DOWNLOAD and DELETE go to the same methods as the bound API.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, a save is skipped when nothing changed; without it,
            // the map is written anyway.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !hasUnsavedChanges()) {
                // Nothing to do
            } else {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A missing autoplay extra gives a null PendingIntent, which download() accepts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(uri);
        }
        // If the system kills the service, it is not recreated to redeliver these commands.
        return START_NOT_STICKY;
    }
    /**
     * Returning true makes the system call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Enable reuse of the bound service
        return true;
    }
    /**
     * Each bind gets a new ServiceBinder exposing this service through AudioCacheApi.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheApi>(this);
    }
// ********************** Bound Service public interface ********************** //
    @Override
	public boolean startDownload(String uri) {
		// A plain download: no overwrite and no autoplay.
		return download(uri, false, false, null);
	}
    /**
     * Only asks the downloader to cancel. The CANCELLED status and the count release come later
     * through FileDownloaderReceiver, so nothing changes here.
     */
    @Override
	public void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null) {
                if (uri.length() > 0) {
                    CacheItem.CacheItemStatus st = cacheMap.getStatus(uri);
                    // Items in any other status have no download to cancel, so the call is
                    // ignored.
                    if (st == CacheItem.CacheItemStatus.QUEUED || st == CacheItem.CacheItemStatus.DOWNLOADING) {
                        // Ask the downloader to cancel the download
                        Intent cancelIntent = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        // Sends the current cache name so the downloader can match the cancel to
                        // the download it started under that name.
                        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        startService(cancelIntent);
                    }
                }
            }
        }
    }
    /**
     * Returns true when the URI is already queued, when a download was started, or when the file
     * is already in the cache. It returns false for a null or empty URI, when there is no map, or
     * when there is no network connection. A download starts when overwrite is set, when the map
     * does not mark the item downloaded, or when its file is missing on disk.
     */
    @Override
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (!isQueued(uri)) {
            if (cacheMap != null && uri != null && uri.length() > 0) {
                if (overwrite || !cacheMap.isDownloaded(uri) || !(new File(cacheMap.getFilePath(uri))).exists()) {
                    if (NetworkUtils.isConnected()) {
                        // Setting QUEUED first stamps lastChangeTime through the status
                        // broadcaster, so the new item will be saved.
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
                        // Create directory for saved files
                        (new File(cacheMap.getDirectory())).mkdirs();
                        // The item gets a temporary path before the intent is built, and the
                        // target path is then read back from the map.
                        String path = cacheMap.getTempPath(uri);
                        cacheMap.setPath(uri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_AUDIO);
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // Overwriting is decided only here, so the downloader is never asked to
                        // overwrite.
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> extraMimeTypes = new ArrayList<>();
                        extraMimeTypes.add(MIME_TYPE_HTML);
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, extraMimeTypes);
                        // The text is cleared so that the last file's name from an earlier
                        // progress update is not shown for the new download.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        showForegroundNotification(notification);
                        // The counter is raised before the downloader starts, so a result that
                        // arrives quickly still finds the download counted.
                        startService(intent);
                        // A second download() for the same URI now returns true without starting
                        // another download.
                        markQueued(uri);
                    } else {
                        return false;
                    }
                } else {
                    // The file is already there, no need to download again
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    // The item is set to READY and the existing path is announced; no download
                    // runs and activeDownloads is unchanged.
                    broadcastAlreadyInCache(uri, cacheMap.getFilePath(uri));
                }
                return true;
            }
        } else {
            // The file has been queued for download already
            return true;
        }
        return false;
	}
    /**
     * Empty once onDestroy has dropped the map.
     */
    @Override
	public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
    /**
     * A name equal to the current one does nothing. If a current name exists, its map is stored
     * and saved under that name and then the switch runs without merging. If no name has been set
     * yet, the switch merges, so items tracked before any cache was named carry over. With no map
     * at all, the switch runs without merging.
     */
    @Override
	public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }
    /**
     * Safe to call with a null set or a null URI; both give false.
     */
    boolean isQueued(String uri) {
        return queuedUrls != null && uri != null && queuedUrls.contains(uri);
    }
    /**
     * Starts a load in merge mode for another cache file; the loader receiver does the merge when
     * LOADED arrives. Names marked not found and the current name are skipped. loadingFilename is
     * not set, so this neither blocks nor is blocked by a normal load.
     */
    @Override
	public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean(PREF_NOT_FOUND + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
	}
    /**
     * Returns true whenever the map marks the URI downloaded, even if its path is empty or the
     * file is already gone, and false otherwise. An existing file is deleted through
     * FileDeleteTask and the item is reset in the callback; a missing file is reset at once, with
     * no broadcast.
     */
    @Override
	public boolean deleteFromCache(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    // Here success only means that the file exists; the actual delete result comes
                    // back later through onResult.
                    boolean success = (new File(path)).exists();
                    if (success) {
                        // The map of this call, since onDestroy may null cacheMap before the
                        // delete ends
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                            @Override
                            public void onResult(boolean result) {
                                // On success the flag is cleared and the status set to READY, so
                                // the item stays tracked and can be downloaded again.
                                if (result) {
                                    map.setFlag(uri, false);
                                    map.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // Missing file - just reset status and flag
                        cacheMap.setFlag(uri, false);
                        // A missing file only resets the item; no DELETED broadcast is sent.
                        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
	/**
	 * When the service has been destroyed, CacheItem.empty() is returned.
	 */
	@Override
    public CacheItem getCacheItem(String uri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }
    /**
     * This and the getters below give false or "" once the map is gone.
     */
    @Override
    public boolean isTracked(String uri) {
	    if (cacheMap != null) {
	        return cacheMap.isTracked(uri);
        }
	    return false;
    }
    @Override
    public boolean isDownloaded(String uri) {
	    if (cacheMap != null) {
	        return cacheMap.isDownloaded(uri);
        }
	    return false;
    }
    @Override
    public String getFilePath(String uri) {
        String filePath;
	    if (cacheMap != null) {
	        filePath = cacheMap.getFilePath(uri);
        } else {
	        filePath = "";
        }
        return filePath;
    }
    @Override
    public String getFileName(String uri) {
        String fileName;
        if (cacheMap != null) {
            fileName = cacheMap.getFileName(uri);
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * This and the setters below do nothing once the map is gone. Status changes still pass
     * through the map's status listener, so they count as changes and are broadcast.
     */
    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    // ********************** Bound Service public interface - End ********************** //

    static final String CHANNEL_ID                  = "audio_cache";
    /**
     * Name of the private preferences file that holds the not-found flags.
     */
    private static final String PREFS_NAME                  = "AudioCacheService";
    /**
     * Prefix joined with a cache file name to form the not-found flag key.
     */
    private static final String PREF_NOT_FOUND              = "notfound_";
    /**
     * Sent as the downloader's Accept header.
     */
    private static final String ACCEPT_AUDIO                = "audio/*";
    /**
     * Listed as an unacceptable type for downloads.
     */
    private static final String MIME_TYPE_HTML              = "text/html";

    // ************ Service intent Actions ************
    static final String ACTION_SAVE_CACHE 			= "com.telnenia.classicalmusicoffline.AudioCache.action.SAVE_CACHE";
    /**
     * These action strings are what onStartCommand dispatches on.
     */
    private static final String ACTION_LOAD_CACHE 			= "com.telnenia.classicalmusicoffline.AudioCache.action.LOAD_CACHE";
    static final String ACTION_START 		= "com.telnenia.classicalmusicoffline.AudioCache.action.START";
    private static final String ACTION_SET_ITEM 		= "com.telnenia.classicalmusicoffline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD 	= "com.telnenia.classicalmusicoffline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE 		= "com.telnenia.classicalmusicoffline.AudioCache.action.DELETE";

    /**
     * Handled by FileDownloader, not by this service.
     */
    static final String ACTION_CANCEL_DOWNLOAD      = "com.telnenia.classicalmusicoffline.FileDownloader.action.CANCEL";
    /**
     * Handled by AudioCacheUpdater for downloads recorded in other cache files.
     */
    static final String ACTION_SET_DOWNLOADED       = "com.telnenia.classicalmusicoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

	// ************ Service intent Extras ************

    static final String EXTRA_FROM_URI				= "com.telnenia.classicalmusicoffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH				= "com.telnenia.classicalmusicoffline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER			= "com.telnenia.classicalmusicoffline.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telnenia.classicalmusicoffline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Key of the URI in the updater request and in its result broadcasts.
     */
    static final String EXTRA_KEY		            = "com.telnenia.classicalmusicoffline.extra.KEY";
    static final String EXTRA_PATH		            = "com.telnenia.classicalmusicoffline.extra.PATH";
    /**
     * Carries a URI, an error message or "", depending on which broadcast it is in.
     */
    private static final String EXTRA_FILE				    = "com.telnenia.classicalmusicoffline.extra.FILE";
    static final String EXTRA_FILENAME				= "com.telnenia.classicalmusicoffline.extra.FILENAME";
    /**
     * Public so that other components can ask for a save only when something changed.
     */
    public  static final String EXTRA_ONLY_IF_CHANGED		= "com.telnenia.classicalmusicoffline.extra.ONLY_IF_CHANGED";
    /**
     * Marks a loader request and its results as merge-and-delete rather than a normal load.
     */
    static final String EXTRA_MERGE_AND_DELETE      = "com.telnenia.classicalmusicoffline.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE				= "com.telnenia.classicalmusicoffline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY				= "com.telnenia.classicalmusicoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT		= "com.telnenia.classicalmusicoffline.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES		= "com.telnenia.classicalmusicoffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES			= "com.telnenia.classicalmusicoffline.extra.TOTAL_BYTES";
    /**
     * The status travels as the enum constant's name.
     */
    private static final String EXTRA_STATUS			    = "com.telnenia.classicalmusicoffline.extra.STATUS";
    static final String EXTRA_ERROR_MESSAGE			= "com.telnenia.classicalmusicoffline.extra.ERROR_MESSAGE";
    /**
     * Current time in milliseconds, attached to download and cancel requests.
     */
    static final String EXTRA_TIMESTAMP			    = "com.telnenia.classicalmusicoffline.extra.TIMESTAMP";
    /**
     * Passed through the downloader and back, so that each result names the cache file its
     * download belongs to.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME  = "com.telnenia.classicalmusicoffline.extra.AUDIO_CACHE_FILENAME";

    // ************ Service intent Extras End ************

    // ************ Broadcasts ************
    static final String BROADCAST_STATUS_CHANGE     = "com.telnenia.classicalmusicoffline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * These service-level actions differ from the inner receivers' action strings, so the
     * service's own receivers never pick up what it re-broadcasts.
     */
    static final String BROADCAST_SAVED				= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.SAVED";
    static final String BROADCAST_ALREADY_IN_CACHE	= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED		    = "com.telnenia.classicalmusicoffline.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ERROR				= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.ERROR";
    static final String BROADCAST_DOWNLOADING		= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED		= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_LOADED			= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.LOADED";
    static final String BROADCAST_CANCELLED			= "com.telnenia.classicalmusicoffline.AudioCache.broadcast.CANCELLED";
}
