/*
 * Receives media callbacks for one track: metadata is passed on to showTrackInfo, and an error
 * with code -3 or -1 keeps its message in lastBadTrackInfoHtml.
 */
package com.solsarix.bible.luther;

final class Audio193306$16 implements MediaCallbacks.Listener {

	Audio193306$16(Audio193306 audioActivity, AudioItem audioItem)
	{
		this.audio = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String msg, int code) {
		if (code == -3 || code == -1) {
			audio.lastBadTrackInfoHtml = msg;
		}
	}
	
	final Audio193306 audio;
	final AudioItem item;
}
