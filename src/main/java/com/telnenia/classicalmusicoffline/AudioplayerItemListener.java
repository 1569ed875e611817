/*
 * Passes a track request's result for one item to the activity's handleTrackResult, and keeps the
 * error message only for codes -3 and -1.
 */
package com.telnenia.classicalmusicoffline;

final class AudioplayerItemListener implements TrackRequest.Callback {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerItemListener(AudioplayerActivity activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        activity.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Other codes are dropped with no effect.
        if ((error == -3) || (error == -1)) {
            activity.errorMessage = message;
        }
    }
}
