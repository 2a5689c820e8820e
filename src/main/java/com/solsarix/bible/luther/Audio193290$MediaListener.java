package com.solsarix.bible.luther;

/**
 * Hands metadata for the item given at construction to Audio193290.showTrackInfo.
 */
final class Audio193290$MediaListener implements MediaCallbacks.Listener {
	@SuppressWarnings("hiding")
	final Audio193290 audio;
	final AudioItem item;

	Audio193290$MediaListener(Audio193290 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void onMetadata(TrackMetadata2 md) {
		audio.showTrackInfo(item, md);
	}

	@Override public final void onError(String streamUrl, int code) {
		// Only codes -3 and -1 record streamUrl; all other codes are ignored.
		if (code == -3 || code == -1) {
			audio.lastBad7Html = streamUrl;
		}
	}
}
