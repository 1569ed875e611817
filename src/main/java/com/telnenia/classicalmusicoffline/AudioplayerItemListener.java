package com.telnenia.classicalmusicoffline;

/**
 * Hands fetched metadata to the activity for this item.
 */
final class AudioplayerItemListener implements MetadataFetcher.Listener {

    final Audioplayer_1609474236_f92ca881da activity;
    final AudioItem item;

    AudioplayerItemListener(Audioplayer_1609474236_f92ca881da activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(FetchedMetadata driveMetadata) {
        Audioplayer_1609474236_f92ca881da.access$3300(activity, item, driveMetadata);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -1 and -3 record the message; every other code is ignored.
        if ((error == -3) || (error == -1)) {
            activity.metadataError = message;
        }
    }
}
