/*
 * Holds a mutable cache entry that AudioCacheMap changes in place under its own lock; a new item
 * has no path, size 0, READY status and is not yet downloaded.
 */
package com.telnenia.classicalmusicoffline;

/**
 * One cached uri: where its file is, how big it is, where its download stands, and whether the
 * file has been downloaded (flag).
 */
public class CacheItem {
    public enum CacheItemStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    /**
     * An empty path means no file is known, and eviction then deletes nothing.
     */
    public String path = "";
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
