/*
 * Passes stream metadata for one AudioItem straight to Audio193218.showTrackInfo. An error with
 * code -3 or -1 stores its description in lastInvalidInfoHtml, and other codes are ignored.
 */
package com.solsarix.bible.luther;

final class TrackInfoStreamListener implements MediaCallbacks.Listener {
	final Audio193218 audio;
	final AudioItem item;

	TrackInfoStreamListener(final Audio193218 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata2 trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(final String errorDescription, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastInvalidInfoHtml = errorDescription;
		}
	}
}
