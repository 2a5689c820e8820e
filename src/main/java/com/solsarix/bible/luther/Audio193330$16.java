package com.solsarix.bible.luther;

/**
 * Bound to one item, so metadata is applied to the track it was requested for.
 */
final class Audio193330$16 implements MetadataReader.Listener {
	final Audio193330 audio;
	final AudioItem item;

	Audio193330$16(Audio193330 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		audio.setMetadata(item, metadata);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only these two codes record the message; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			audio.metadataError = errorMsg;
	}
}
