/*
 * Listener that fills the activity's track-detail fields from the fetched TrackInfo and swaps
 * dialog 3 for dialog 2.
 */
package com.telnenia.classicalmusicoffline;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioplayerActivity activity;
	final AudioItem item;

	TrackInfoCallback(final AudioplayerActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.prepareTrackDetail();
		activity.detailTitle = item.title;
		// A null info blanks artist, album and genre, so values left from an earlier track are not
		// shown.
		if (info != null) {
			activity.detailArtist = info.artist;
			activity.detailAlbum = info.album;
			activity.detailGenre = info.genre;
		} else {
			activity.detailArtist = "";
			activity.detailAlbum = "";
			activity.detailGenre = "";
		}

		activity.detailNote = "";
		activity.detailDescription = item.description;
		activity.applyTrackDetail();
		activity.showingTrackDetail = true;
		activity.refreshTrackDetail();
		activity.showDialog(2);
	}
}
