/*
 * Robolectric tests of AudioCacheService through the AudioCacheApi its binder hands out: downloads
 * from a local TestServer, HTTP and type errors, cancels, deletes, saves, loads, merges and the
 * in-memory LRU map. Each test starts the service on a fresh Host with a.cache as the current
 * cache and records every local broadcast the service sends. host.run drives the queued work and
 * returns the intents started meanwhile, which the tests search. Assertions then check item
 * status, files on disk, broadcast actions and what was written to cache files.
 */
package com.telnenia.classicalmusicoffline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Host host;
    private TestServer server;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Filled by the receiver registered in startCacheService in arrival order; tests index it, and
     * its actions, by position.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        startCacheService();
        api.setCurrentCache("a.cache");
        host.run();
        // Clearing after the initial run drops the broadcasts from that first load, so each test
        // sees only its own.
        broadcasts.clear();
    }

    /** As in a new process. */
    @SuppressWarnings("unchecked")
    private void startCacheService() throws Exception {
        // Replaces host, service and api, so after a second call the test talks only to the new
        // service and its empty in-memory state.
        host = new Host();
        service = host.service(AudioCacheService.class);
        // onBind gets a null intent, and the cast relies on the binder being a ServiceBinder of
        // AudioCacheApi.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(null)).getService();
        // The filter covers every action the tests check, including the downloader's progress
        // action.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.FileDownloaderReceiver.BROADCAST_PROGRESS}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with the local manager of host.app, so only broadcasts sent through
        // LocalBroadcastManager reach the list.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Compares the component's class name, so every intent in started must name a component.
     */
    private static boolean startedAny(List<Intent> started, Class<?> type) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a cache file into a separate map with capacity 10 and no removal listener, showing
     * what is on disk rather than what the service holds in memory.
     */
    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(host.app, filename);
        return map;
    }

    @Test
    public void downloadsWithProgressInTheForegroundThenAutoplays() throws Exception {
        String uri = server.url("/track.ogg");
        // The PendingIntent starts AudioService with ACTION_PLAY; the test later finds that start
        // among the intents host.run returns.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        assertTrue(api.download(uri, false, true, PendingIntent.getService(host.app, 0, play, 0)));
        // Before host.run nothing has been fetched, and the item only waits as QUEUED.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, api.getCacheItem(uri).status);
        // The foreground notification is up as soon as download returns, before any byte arrives.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        List<Intent> started = host.run();

        // The file takes the URL's last path segment inside the cache directory: /track.ogg
        // becomes cacheDir/track.ogg.
        File file = new File(api.getFilePath(uri));
        assertEquals(new File(api.getCacheDirectory(), "track.ogg"), file);
        assertEquals(TestServer.SIZE, file.length());
        assertTrue(api.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, api.getCacheItem(uri).status);
        // Takes the first progress broadcast; its total-bytes extra must equal the size the server
        // sent.
        Intent progress = broadcasts.get(actions().indexOf(AudioCacheService.FileDownloaderReceiver.BROADCAST_PROGRESS));
        assertEquals(TestServer.SIZE, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(startedAny(started, AudioService.class));
        // Once the queue is empty the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The download changed the cache, so going idle saved it
        assertTrue(readCacheFile("a.cache").isDownloaded(uri));

        // A second download finds the file there
        broadcasts.clear();
        // With the file present, no FileDownloader starts and the first reply is ALREADY_IN_CACHE,
        // even with a null PendingIntent.
        assertTrue(api.download(uri, false, false, null));
        assertFalse(startedAny(host.run(), FileDownloader.class));
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, actions().get(0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesToDownloadWhenNotConnected() {
        goOffline();
        assertFalse(api.download(server.url("/track.ogg"), false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what NetworkUtils.isConnected reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void reportsHttpErrorsAndRefusedMimeTypes() throws Exception {
        // The two URLs fail differently: the assertions expect a 404 for the first and a refused
        // text/html type for the second.
        String missing = server.url("/missing.ogg");
        String page = server.url("/page.html");
        api.startDownload(missing);
        api.startDownload(page);
        host.run();
        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(missing).status);
        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(page).status);
        assertFalse(api.isDownloaded(page));
        // A refused download leaves no file at its path.
        assertFalse(new File(api.getFilePath(page)).exists());
        List<String> messages = new ArrayList<>();
        // Collects the FILE extra of each broadcast in order; the error for the URL started first
        // arrives first.
        for (Intent intent : broadcasts) {
            messages.add(intent.getStringExtra("com.telnenia.classicalmusicoffline.extra.FILE"));
        }
        assertTrue(messages.toString(), messages.get(0).contains("404"));
        assertTrue(messages.toString(), messages.get(1).contains("text/html"));
    }

    @Test
    public void cancelsARunningAndAQueuedDownload() throws Exception {
        // A path under /slow/ is held by the server until release is counted down, so this
        // download is still running when the cancels arrive.
        String running = server.url("/slow/running.ogg");
        String queued = server.url("/queued.ogg");
        api.startDownload(running);
        api.startDownload(queued);
        // The queued download is cancelled before it starts, and the running one while its
        // response is held.
        api.cancelDownload(queued);
        api.cancelDownload(running);
        host.deliver(new ArrayList<>());
        // Only now does the slow response continue, after both cancels are in.
        server.release.countDown();
        host.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, api.getCacheItem(running).status);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, api.getCacheItem(queued).status);
        // Neither cancelled download leaves a file, not even the partial one.
        assertFalse(new File(api.getFilePath(running)).exists());
        assertFalse(new File(api.getFilePath(queued)).exists());
        // A cancel does not reach a later request
        api.startDownload(queued);
        host.run();
        assertTrue(api.isDownloaded(queued));
    }

    @Test
    public void deletesADownloadedFileOfflineAndAfterTheServiceStops() throws Exception {
        String uri = server.url("/track.ogg");
        String other = server.url("/other.ogg");
        api.startDownload(uri);
        api.startDownload(other);
        host.run();
        String path = api.getFilePath(uri);
        goOffline();
        // Deleting needs no network: the call returns true, and the file goes once host.run
        // processes the request.
        assertTrue(api.deleteFromCache(uri));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DELETED));

        // The delete ends after the service has stopped and still reaches the cache it was made in
        assertTrue(api.deleteFromCache(other));
        // The service is destroyed while the delete is pending; the check reads a.cache from disk,
        // so the delete must also have been saved there.
        service.onDestroy();
        host.run();
        assertFalse(readCacheFile("a.cache").isDownloaded(other));
    }

    /**
     * Builds a save request for the current cache; with onlyIfChanged true the service skips the
     * save when nothing changed since the last one.
     */
    private Intent saveIntent(boolean onlyIfChanged) {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        return save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, onlyIfChanged);
    }

    @Test
    public void savesOnlyWhatChangedAndOneSaveOfANameAtATime() throws Exception {
        // Changes the cache with an item of size 7 in ERROR, so the first save has something to
        // write.
        api.setItemSizeAndStatus("http://x/a.ogg", 7, CacheItem.CacheItemStatus.ERROR);
        host.app.startService(saveIntent(true));
        // Two save requests made before anything runs must start only one AudioCacheSaver.
        host.app.startService(saveIntent(true));
        List<Intent> started = host.run();
        assertEquals(1, started.stream().filter(i -> i.getComponent().getClassName().equals(AudioCacheSaver.class.getName())).count());
        assertEquals(7, readCacheFile("a.cache").getItem("http://x/a.ogg").size);
        assertTrue(actions().contains(AudioCacheService.BROADCAST_SAVED));

        // Nothing changed since that save, so onlyIfChanged true starts no saver, while false
        // forces one.
        host.app.startService(saveIntent(true));
        assertFalse(startedAny(host.run(), AudioCacheSaver.class));
        host.app.startService(saveIntent(false));
        assertTrue(startedAny(host.run(), AudioCacheSaver.class));
    }

    @Test
    public void loadsACacheFileKeepingWhatChangedWhileLoading() throws Exception {
        api.setItemFlag("http://x/saved.ogg", true);
        host.app.startService(saveIntent(false));
        // Writes a.cache holding the flagged item before the restart.
        host.run();

        // After the restart the new map is empty until the load queued by setCurrentCache runs.
        startCacheService();
        api.setCurrentCache("a.cache");
        // Changed before the load runs; the load must keep this item rather than overwrite it with
        // the file's contents.
        api.setItemSize("http://x/new.ogg", 3);
        assertFalse(api.isTracked("http://x/saved.ogg"));
        host.run();
        assertTrue(api.isDownloaded("http://x/saved.ogg"));
        assertEquals(3, api.getCacheItem("http://x/new.ogg").size);
        // The file name comes from the URL's last segment, as with downloads.
        assertEquals("new.ogg", api.getFileName("http://x/new.ogg"));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_LOADED));

        // A load of a file that is not current does not block a later load of it
        api.setCurrentCache("b.cache");
        host.run();
        // A load of a.cache while b.cache is current; both identical requests must start an
        // AudioCacheLoader, so the first leaves nothing behind that blocks the second.
        Intent load = new Intent("com.telnenia.classicalmusicoffline.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache");
        host.app.startService(load);
        assertTrue(startedAny(host.run(), AudioCacheLoader.class));
        host.app.startService(load);
        assertTrue(startedAny(host.run(), AudioCacheLoader.class));
    }

    @Test
    public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
        // Flagged while a.cache is current; it must reach a.cache on disk, when the switch to
        // b.cache happens, for the merge to find it.
        api.setItemFlag("http://x/other.ogg", true);
        api.setCurrentCache("b.cache");
        host.run();
        api.setItemFlag("http://x/mine.ogg", true);

        // Merges a.cache into the current b.cache map and deletes the file, so items from both end
        // up downloaded.
        api.mergeAndDelete("a.cache");
        host.run();
        assertTrue(api.isDownloaded("http://x/other.ogg"));
        assertTrue(api.isDownloaded("http://x/mine.ogg"));
        assertFalse(host.app.getFileStreamPath("a.cache").exists());
        // With the file gone, a second merge starts no loader.
        api.mergeAndDelete("a.cache");
        assertFalse(startedAny(host.run(), AudioCacheLoader.class));
    }

    @Test
    public void recordsADownloadInItsCacheFileOnceAnotherIsCurrent() throws Exception {
        String uri = server.url("/slow/track.ogg");
        api.startDownload(uri);
        host.deliver(new ArrayList<>());
        // The current cache changes while the held download that belongs to a.cache is still
        // running.
        api.setCurrentCache("b.cache");
        server.release.countDown();
        List<Intent> started = host.run();
        // The finished download is written into a.cache by an AudioCacheUpdater and never enters
        // b.cache's map.
        assertTrue(startedAny(started, AudioCacheUpdater.class));
        assertFalse(api.isTracked(uri));
        assertTrue(readCacheFile("a.cache").isDownloaded(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that logs each reported uri and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = File.createTempFile("old", ".ogg");
        // Only old has a path, backed by a real temporary file.
        map.setPath("old", file.getPath());
        map.setFlag("old", true);
        map.setFlag("kept", true);
        // Trace: after old and kept, this read makes old the most recent; adding new then evicts
        // kept, and adding newest evicts old, last used before new.
        map.getItem("old");
        map.setFlag("new", true);
        assertFalse(map.isTracked("kept"));
        map.setFlag("newest", true);
        assertFalse(map.isTracked("old"));
        assertFalse(file.exists());
        // success is true because the temporary file existed and was deleted; kept's eviction adds
        // no entry.
        assertEquals("[old true]", deleted.toString());
    }
}
