/*
 * Wraps a TrackRequest outcome so a readable file with no tags (null trackInfo) differs from a
 * failed read (null result).
 */
package com.telnenia.classicalmusicoffline;

/**
 * What a TrackRequest read; trackInfo is null when the file has no tags.
 */
public class TrackResult {
    public final TrackInfo trackInfo;

    public TrackResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
