package com.telnenia.classicalmusicoffline;

final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    ShowTrackDialogTask(final AudioplayerActivity outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the detail dialog without track info: only the title and description come
        // from the item, and the other fields are blanked.
        outer.removeDialog(3);
        outer.prepareTrackDetail();
        outer.refreshTrackDetail();
        outer.detailTitle = this.item.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailGenre = "";
        outer.detailNote = "";
        outer.detailDescription = this.item.description;
        outer.applyTrackDetail();
        outer.showingTrackDetail = true;
        outer.showDialog(2);
    }

}
