package com.solsarix.bible.luther;

/**
 * Receives the metadata of a track and passes it on to the player activity.
 */
final class Audio193207$16 implements MediaCallbacks.Listener {
	final Audio193207 outer;
	final AudioItem                item;

	Audio193207$16(Audio193207 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		// Forwards the metadata together with the item this listener was created for.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only error codes -3 and -1 record the stream URL. Every other code is ignored.
		if (errorCode == -3 ||
				errorCode == -1)
			outer.lastBadHtml = streamUrl;

	}
}
