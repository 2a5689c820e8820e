/*
 * A Runnable for when track info could not be obtained from the file. It fills the owner's fields
 * with only the item's title and description, blanks the rest, replaces dialog 3 with dialog 2 and
 * logs an error event.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio193307 owner;

	final AudioItem item;

	TrackInfoErrorRunnable(final Audio193307 audio, final AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio193307.access$4900(owner);
		Audio193307.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193307.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
