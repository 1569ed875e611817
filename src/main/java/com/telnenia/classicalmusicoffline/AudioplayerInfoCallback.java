/*
 * Takes the track info for one item, removes dialog 3, fills the activity's detail fields and
 * shows dialog 2. The fields are written between prepareTrackDetail and applyTrackDetail, and
 * showingTrackDetail is set before refreshTrackDetail runs.
 */
package com.telnenia.classicalmusicoffline;

final class AudioplayerInfoCallback implements TrackInfoListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerInfoCallback(AudioplayerActivity activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        activity.removeDialog(3);

        activity.prepareTrackDetail();

        activity.detailTitle = item.title;

        // A null result still shows the dialog, with empty artist, album and genre; the title and
        // path always come from the item.
        if (trackDetails != null) {
            activity.detailArtist = trackDetails.artist;
            activity.detailAlbum = trackDetails.album;
            activity.detailGenre = trackDetails.genre;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
        }

        activity.detailNote = "";
        activity.detailDescription = item.path;

        activity.applyTrackDetail();

        activity.showingTrackDetail = true;

        activity.refreshTrackDetail();

        activity.showDialog(2);
    }
}
