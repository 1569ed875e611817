package com.telnenia.classicalmusicoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final AudioplayerActivity outer;

    UnableToGetTrackInfoTask(final AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so the toast is not left behind an open dialog.
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
