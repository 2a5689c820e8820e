package com.solsarix.bible.luther;

final class TrackInfoListener implements MediaCallbacks.Listener {
	final Audio193342 activity;
	final AudioItem item;

	TrackInfoListener(Audio193342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only these two codes keep the URL; every other error is ignored here.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			activity.lastBadHtml = streamUrl;
		}
	}
	@Override
	public final void onMetadata(TrackMetadata2 m) {
		activity.showTrackInfo(item, m);
	}
}
