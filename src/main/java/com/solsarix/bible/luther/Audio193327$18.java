/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and closing
 * the file descriptor; artist, album, year and shoutcast are blanked, and the event is logged
 * under an error label.
 */
package com.solsarix.bible.luther;

final class Audio193327$18 implements Runnable {
	final Audio193327 audio;
	final AudioItem item;

	Audio193327$18(final Audio193327 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.closeFileDescriptor();
		audio.cancelScheduledTask();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoMessageDescriptionHint();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
