/*
 * Runs MediaMetadataRetriever on a background thread to read a track's artist, album and genre,
 * then reports on the main thread through Callback. doInBackground records any error in fields
 * that onPostExecute reads afterwards, so the error always reaches the callback before the result.
 * One request object runs once, as AsyncTask requires.
 */
package com.telnenia.classicalmusicoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's tags off the main thread, from its cached file or its URL. The callback gets
 * onError first when the source can't be opened (-1) or holds no audio (-3), then always
 * onResult, with null on failure.
 */
final class TrackRequest extends AsyncTask<Void, Void, TrackResult> {
    interface Callback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    /**
     * A URL starting with http: or https:, or otherwise a local file path.
     */
    private final String source;
    private final Callback callback;
    /**
     * Set only in doInBackground just before it returns null; errorCode stays 0 on success, which
     * is how onPostExecute knows to skip onError.
     */
    private String errorMessage;
    private int errorCode;

    TrackRequest(String source, Callback callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs go through the overload that takes request headers, here an empty map; plain
            // paths use the single-string form.
            if (source.startsWith("http:") || source.startsWith("https:")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            // A missing HAS_AUDIO value is taken as no audio and reported as code -3, with the
            // source as the message.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null) {
                errorMessage = source;
                errorCode = -3;
                return null;
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // With all three tags missing the result is a TrackResult holding null, not a null
            // result, so no error is reported.
            if (artist == null && album == null && genre == null) {
                return new TrackResult(null);
            }
            return new TrackResult(new TrackInfo(artist, album, genre));
        } catch (RuntimeException e) {
            errorMessage = e.toString();
            errorCode = -1;
            return null;
        } finally {
            // Release errors are swallowed so they cannot replace the value already being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // onError comes first, and onResult runs either way, with null after an error.
        if (errorCode != 0) {
            callback.onError(errorMessage, errorCode);
        }
        callback.onResult(result);
    }
}
