/*
 * Callback that receives the tags read for one track.
 */
package com.telnenia.classicalmusicoffline;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
