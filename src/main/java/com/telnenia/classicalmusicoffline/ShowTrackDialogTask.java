/*
 * A Runnable that replaces dialog 3 with the track-detail dialog 2 for one item, filling in only
 * its title and description.
 */
package com.telnenia.classicalmusicoffline;

final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackDialogTask(final AudioplayerActivity activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Activity dialog calls need the UI thread, so this must run there; refreshTrackDetail
        // runs here before the fields are assigned.
        activity.removeDialog(3);
        activity.prepareTrackDetail();
        activity.refreshTrackDetail();
        activity.detailTitle = this.item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailNote = "";
        activity.detailDescription = this.item.description;
        activity.applyTrackDetail();
        activity.showingTrackDetail = true;
        activity.showDialog(2);
    }

}
