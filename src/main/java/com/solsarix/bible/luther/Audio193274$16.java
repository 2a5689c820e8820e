/*
 * Listener tied to one Audio193274 and item: metadata is shown through showTrackInfo, and an error
 * with code -3 or -1 keeps its message in lastBad7Html.
 */
package com.solsarix.bible.luther;

final class Audio193274$16 implements com.solsarix.bible.luther.MediaCallbacks.Listener {
	final Audio193274 audio;
	final AudioItem item;
	
	Audio193274$16(Audio193274 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int i) {
		if(i == -3 || i == -1)
			audio.lastBad7Html = s;
	}
}
