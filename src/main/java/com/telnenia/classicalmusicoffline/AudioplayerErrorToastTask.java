/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast;
 * run needs a thread with a Looper, as Toast requires.
 */
package com.telnenia.classicalmusicoffline;

import android.widget.Toast;

final class AudioplayerErrorToastTask implements Runnable {

    final AudioplayerActivity activity;

    AudioplayerErrorToastTask(AudioplayerActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
