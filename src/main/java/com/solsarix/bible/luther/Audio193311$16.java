/*
 * Listener bound to a single AudioItem: metadata goes to the owner's showTrackInfo, and bad-page
 * or no-page errors record the stream URL in lastBadHtml.
 */
package com.solsarix.bible.luther;

final class Audio193311$16 implements MediaCallbacks.Listener {
	final Audio193311 owner;
	final AudioItem item;
	
	Audio193311$16(Audio193311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata2) {
		this.owner.showTrackInfo(item, trackMetadata2);
	}
	
	@Override
	public final void onError(String streamUrl, int code) {
		// Other error codes are ignored.
		if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_NO_PAGE) {
			this.owner.lastBadHtml = streamUrl;
		}
	}
}
