/*
 * Passes a track request's result on to handleTrackResult together with the item it was made for.
 */
package com.telnenia.classicalmusicoffline;

final class TrackLoadCallback implements TrackRequest.Callback {

	final AudioplayerActivity activity;
	final AudioItem item;

	TrackLoadCallback(final
			AudioplayerActivity activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		activity.handleTrackResult(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message on the activity; any other code is dropped here
		// without effect.
		switch (code) {
		case -3:
		case -1:
			activity.errorMessage = message;
			break;
		}
	}
}
