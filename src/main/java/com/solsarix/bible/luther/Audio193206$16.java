package com.solsarix.bible.luther;

final class Audio193206$16 implements MediaCallbacks.Listener {
	final Audio193206 activity;
	final AudioItem item;
	
	Audio193206$16(Audio193206 audio6UiClass, AudioItem dataItem) {
		activity = audio6UiClass;
		item = dataItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		final TrackMetadata2 finalMetadata = metadata;
		activity.showTrackInfo(item, finalMetadata);
	}
	
	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL. Other codes leave lastBad7Html
		// unchanged.
		if (errorCode == -3
				|| errorCode == -1) {
			activity.lastBad7Html = streamUrl;
		}
	}
}
