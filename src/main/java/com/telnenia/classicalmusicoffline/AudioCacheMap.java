/*
 * Keeps a bounded, access-ordered index of cache entries keyed by uri, backed by a LinkedHashMap
 * whose eviction hook deletes the evicted entry's downloaded file. The setters go through track,
 * which creates a missing entry, so setting anything on an unknown uri starts tracking it and may
 * evict the least recently used one. write and read use the same binary layout, so a map written
 * by the saver or updater can be rebuilt by the loader. Status changes are reported to
 * statusListener, and file deletions caused by eviction to fileDeleteListener.
 */
package com.telnenia.classicalmusicoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem for each uri, least recently used first. Past the capacity the
 * least recently used item is dropped and its downloaded file deleted. The saver and loader use
 * it off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleteResult(String uri, String filePath, boolean success);
    }

    /**
     * With capacity 0 every insert evicts the entry just added, so EMPTY stays empty; the setters
     * still return an item, but it is not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called only when setStatus really changes a status, and only after the map's lock is
     * released.
     */
    public StatusListener statusListener;
    public FileDeleteListener fileDeleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
        // The third argument true makes the map access-ordered: every get or put moves the entry
        // to the end, so iteration runs from least to most recently used. Even reads such as
        // isDownloaded count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. With capacity 2, tracking a third uri
                // makes the size 3, so the first entry in access order is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an item flagged as downloaded and with a known path has a file to delete.
                // The entry is dropped from the index either way.
                if (item.flag && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    // Read through the outer field, so a listener assigned after construction is
                    // still used.
                    FileDeleteListener listener = AudioCacheMap.this.fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleteResult(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Copies every item of other into this map, where other's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held, this map's first. putAll stores other's CacheItem objects
        // themselves, so later changes made through either map show in both. The merged entries
        // become the most recent, in other's order, and may evict this map's older entries and
        // their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An empty item for an uri that is not tracked.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A fresh item that is not stored, so changing it does not start tracking the uri.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        // The update happens under the lock, but the listener is called after it is released.
        boolean changed;
        synchronized (this) {
            CacheItem item = track(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        // Sets the flag only. The path must also be set, or eviction will not delete the file.
        track(uri).flag = flag;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).flag;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public String getFileName(String uri) {
        // For a uri ending in /b.mp3 this gives b.mp3. A uri with no path segment gives an empty
        // name.
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    public synchronized void setPath(String uri, String path) {
        track(uri).path = path;
    }

    /**
     * Where a download of uri is written: the file name in the cache directory.
     */
    public String getTempPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getAbsolutePath();
    }

    public String getDirectory() {
        // The shared public Music directory on external storage, the same for every map and not
        // private to the app.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public synchronized void setSize(String uri, int size) {
        track(uri).size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    /**
     * Callers must hold the lock. Inserting a new uri can evict the least recently used entry, and
     * delete its file, before this returns.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The cache file, private to the app: the item count, then uri, path, size, status and flag of
     * each item, least recently used first.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException for a string longer than 65535 bytes when
                // encoded, which ends the write with an IOException.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                // The status is stored by name, so reordering the enum keeps old files readable,
                // but renaming a constant makes read fail.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flag);
            }
        } finally {
            out.close();
        }
    }

    public synchronized void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // Fields are read in the order write wrote them. Entries come back in least-to-most
            // recent order, so the access order is restored. A file holding more entries than the
            // capacity evicts the first ones read and deletes their flagged files.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = track(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                try {
                    // An unknown status name becomes an IOException. Entries read before it stay
                    // in this map.
                    item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.flag = in.readBoolean();
            }
        } finally {
            in.close();
        }
    }
}
