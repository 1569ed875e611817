package com.telnenia.classicalmusicoffline;

/**
 * Shows dialog 2 with only the item's title and path. Unlike the callback, refreshTrackDetail runs here
 * before the info fields are filled.
 */
final class AudioplayerShowDialogTask implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerShowDialogTask(AudioplayerActivity activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.prepareTrackDetail();

        activity.refreshTrackDetail();

        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailNote = "";
        activity.detailDescription = item.path;

        activity.applyTrackDetail();

        activity.showingTrackDetail = true;

        activity.showDialog(2);
    }
}
