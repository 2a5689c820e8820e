/*
 * Fallback when metadata cannot be read: removes dialog 3, shows dialog 2 with only the item's
 * title and description, blanks the other fields and logs an error-labelled analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193329$18 implements Runnable {
	final Audio193329 owner;
	final AudioItem item;

	Audio193329$18(final Audio193329 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoFields();
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
		                    "Error (AssetFileDescriptor)");
	}
}
