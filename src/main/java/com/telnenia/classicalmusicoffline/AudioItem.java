/*
 * Holds one track's fixed fields: the activity shows title and description, and path serves as the
 * cache key and the playback source.
 */
package com.telnenia.classicalmusicoffline;

/**
 * A track of a playlist; path is the track's URL.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String typeCode;

    public AudioItem(String title, String description, String path, String typeCode) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.typeCode = typeCode;
    }
}
