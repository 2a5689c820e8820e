package com.solsarix.bible.luther;

/**
* Receives the result of a track metadata request for an audio item.
*/
final class Audio193345$16 implements MediaCallbacks.Listener {
	final AudioItem item;
	final Audio193345 activity;

	Audio193345$16(final Audio193345 ai, final AudioItem item) {
		super();	//	redundant - Object() is always called implicitly
		this.activity = ai;	//	reference to the outer activity
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		this.activity.handleTrackMetadata(this.item, metadata);
	}

	@Override
	public final void onStatus(String mp3Url, int retrying) {
		// Only retrying values -3 and -1 store the URL on the activity. Any other value is
		// ignored.
		if (retrying == -3 || retrying == -1) {
			this.activity.trackUrl = mp3Url;
		}
	}

}
