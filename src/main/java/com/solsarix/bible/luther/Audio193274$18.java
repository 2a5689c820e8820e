/*
 * Runnable that shows dialog 2 for one item with only its title and description, blanking artist,
 * album, year and Shoutcast, and logs the event under an AssetFileDescriptor error label.
 */
package com.solsarix.bible.luther;

final class Audio193274$18 implements Runnable {
	final Audio193274 audio;
	final AudioItem item;
	
	Audio193274$18(Audio193274 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Here the view is refreshed before the fields are set, whereas the metadata callback
		// refreshes after setting them.
		audio.refreshTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
