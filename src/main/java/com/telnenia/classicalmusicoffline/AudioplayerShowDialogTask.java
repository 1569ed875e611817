package com.telnenia.classicalmusicoffline;

/**
 * Shows dialog 2 with only the item's title and path. Unlike the callback, access$5500 runs here
 * before the info fields are filled.
 */
final class AudioplayerShowDialogTask implements Runnable {

    final Audioplayer_1609474236_f92ca881da activity;
    final AudioItem item;

    AudioplayerShowDialogTask(Audioplayer_1609474236_f92ca881da activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audioplayer_1609474236_f92ca881da.access$5300(activity);

        Audioplayer_1609474236_f92ca881da.access$5500(activity);

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;

        Audioplayer_1609474236_f92ca881da.access$5100(activity);

        activity.showTrackInfo = true;

        activity.showDialog(2);
    }
}
