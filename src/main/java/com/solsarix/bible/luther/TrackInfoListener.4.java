/*
 * Relays media callbacks to the activity: metadata opens its track info for the item, and errors
 * with code -3 or -1 store their value in lastBad7Html.
 */
package com.solsarix.bible.luther;

final class TrackInfoListener implements MediaCallbacks.Listener {
	final AudioItem item;
	final Audio193261 activity;

	TrackInfoListener(Audio193261 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String value, int code) {
		if(code == -3 || code == -1) {
			this.activity.lastBad7Html = value;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		this.activity.showTrackInfo(item, metadata);
	}
}
