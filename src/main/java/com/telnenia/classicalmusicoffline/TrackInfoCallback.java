package com.telnenia.classicalmusicoffline;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoCallback(final AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. With no track info, artist, album and
		// genre are cleared rather than left from the previous track.
		outer.removeDialog(3);
		outer.prepareTrackDetail();
		outer.detailTitle = item.title;
		if (info != null) {
			outer.detailArtist = info.artist;
			outer.detailAlbum = info.album;
			outer.detailGenre = info.genre;
		} else {
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailGenre = "";
		}

		outer.detailNote = "";
		outer.detailDescription = item.description;
		// Every detail field must be set before applyTrackDetail runs.
		outer.applyTrackDetail();
		outer.showingTrackDetail = true;
		outer.refreshTrackDetail();
		outer.showDialog(2);
	}
}
