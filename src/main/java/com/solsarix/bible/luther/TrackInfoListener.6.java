/*
 * Forwards one item's metadata to the owner's showTrackInfo; for error codes -1 and -3 it keeps
 * the message in lastBad7Html and ignores other codes.
 */
package com.solsarix.bible.luther;

final class TrackInfoListener implements MediaCallbacks.Listener {
	final Audio193307 owner;

	final AudioItem item;

	TrackInfoListener(final Audio193307 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata2 trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
    public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			owner.lastBad7Html = message;
		}
	}
}
