/*
 * Listener tied to one activity and audio item: received metadata goes to showTrackInfo for that
 * item, and error HTML is kept on the activity for two error ids.
 */
package com.solsarix.bible.luther;

final class Audio193287$16 implements MediaCallbacks.Listener {
	private final Audio193287 activity;
	private final AudioItem item;

	Audio193287$16(Audio193287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorHtml, int errorId) {
		// Any other error id is ignored.
		if (errorId == -3 || errorId == -1) {
			activity.lastBad7Html = errorHtml;
		}
	}
	
}
