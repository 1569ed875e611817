/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * fetched; it must run on the UI thread.
 */
package com.telnenia.classicalmusicoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final AudioplayerActivity activity;

    UnableToGetTrackInfoTask(final AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
