package com.telnenia.classicalmusicoffline;

/**
 * Removes dialog 3 and shows dialog 2 with the track details for this item.
 */
final class AudioplayerInfoCallback implements TrackInfoCallback {

    final Audioplayer_1609474236_f92ca881da activity;
    final AudioItem item;

    AudioplayerInfoCallback(Audioplayer_1609474236_f92ca881da activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        activity.removeDialog(3);

        Audioplayer_1609474236_f92ca881da.access$5300(activity);

        activity.infoTitle = item.title;

        // A null result still shows the dialog, with empty artist, album and genre.
        if (trackDetails != null) {
            activity.infoArtist = trackDetails.artist;
            activity.infoAlbum = trackDetails.album;
            activity.infoGenre = trackDetails.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        // The comment is always cleared, even when details are present.
        activity.infoComment = "";
        activity.infoPath = item.path;

        Audioplayer_1609474236_f92ca881da.access$5100(activity);

        activity.showTrackInfo = true;

        Audioplayer_1609474236_f92ca881da.access$5500(activity);

        activity.showDialog(2);
    }
}
