/*
 * Callback told the new cache status of the item for a URI.
 */
package com.telnenia.classicalmusicoffline;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
