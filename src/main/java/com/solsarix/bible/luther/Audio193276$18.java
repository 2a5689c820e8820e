/*
 * Shows the track-info dialog with only the item's title and description, every other field empty,
 * after removing dialog 3, and logs the event with an error label instead of a metadata one.
 * Unlike the metadata callback, it calls access$5100 before filling the fields.
 */
package com.solsarix.bible.luther;

final class Audio193276$18 implements Runnable {

	final Audio193276 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio193276.access$4900(owner);
		Audio193276.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193276.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	Audio193276$18(Audio193276 audioactivity, AudioItem audioItem) {
		owner = audioactivity;
		item = audioItem;
	}
}
