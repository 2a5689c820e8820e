package com.solsarix.bible.luther;

/**
 * Passes stream track info to Audio193344 for display.
 */
final class TrackInfoStreamListener implements StreamInfoTask.Listener {

	final Audio193344 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackMetadata2 track) {
		Audio193344.showTrackInfo(owner, item, track);
	}

	@Override
	public final void onError(String trackHtml, int errorCode) {
		// Only error codes -3 and -1 record the track HTML on the owner. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastInvalidTrackHtml = trackHtml;
		}
	}

	TrackInfoStreamListener(Audio193344 audio193344, AudioItem audioitem) {
		owner = audio193344;
		item = audioitem;
	}
}
