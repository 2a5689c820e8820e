/*
 * Fallback that fills the track info from the item alone, with empty artist, album, year and
 * Shoutcast fields, then shows dialog 2. Unlike the metadata path, it calls refreshState before
 * setting showingTrackInfo.
 */
package com.solsarix.bible.luther;

final class Audio193290$TrackInfoFallback implements Runnable {
	@SuppressWarnings("hiding")
	final Audio193290 audio;
	final AudioItem item;

	Audio193290$TrackInfoFallback(Audio193290 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.refreshState();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
