/*
 * Listens for the metadata request of one AudioItem: a result is passed to the activity's
 * showTrackInfo, and for two page errors the failing url is kept on the activity.
 */
package com.solsarix.bible.luther;

final class
	Audio193331$16 implements MediaCallbacks.Listener {

	final Audio193331 audio;
	final AudioItem item;
	
	Audio193331$16(Audio193331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void
		onMetadata(TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}		
	
	@Override
	public final void
		onError(String url, int errorCode) {
		// Remember the url for these two error codes.
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE
				|| errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			audio.lastBadTrackHtml = url;
		}
	}
}
