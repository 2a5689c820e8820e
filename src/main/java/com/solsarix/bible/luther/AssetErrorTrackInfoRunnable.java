/*
 * Fills the track-info fields of an Audio193218 from the AudioItem alone, blanking artist, album,
 * year and shoutcast. It then shows dialog 2 after removing dialog 3 and logs an analytics event
 * marking the asset-error path.
 */
package com.solsarix.bible.luther;

final class AssetErrorTrackInfoRunnable implements Runnable {
	final Audio193218 audio;
	final AudioItem item;

	AssetErrorTrackInfoRunnable(final Audio193218 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.sendEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
