/*
 * Declares the calls a bound client makes on the audio cache: starting, cancelling and requesting
 * downloads of a uri, choosing the current cache file, removing entries, and reading or setting an
 * entry's size, status and downloaded flag. AudioplayerActivity gets it from a ServiceBinder when
 * it binds and calls setCurrentCache before anything else.
 */
package com.telnenia.classicalmusicoffline;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may call.
 */
public interface AudioCacheApi {
    boolean startDownload(String uri);
    void cancelDownload(String uri);
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    String getCacheDirectory();
    /**
     * The activity passes CACHE_FILENAME here right after binding, which is also the name
     * AudioService looks the map up by.
     */
    void setCurrentCache(String filename);
    void mergeAndDelete(String filename);
    boolean deleteFromCache(String uri);
    CacheItem getCacheItem(String uri);
    boolean isTracked(String uri);
    boolean isDownloaded(String uri);
    String getFilePath(String uri);
    String getFileName(String uri);
    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status);
    void setItemSize(String uri, int size);
    void setItemStatus(String uri, CacheItem.CacheItemStatus status);
    void setItemFlag(String uri, boolean flag);
}
