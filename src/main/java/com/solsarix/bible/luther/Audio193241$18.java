/*
 * Shows the track-info dialog after dialog 3 is removed, filled only from the item's title and
 * description with all other fields blank. It logs the view as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class Audio193241$18 implements Runnable {
	final Audio193241 owner;
	final AudioItem item;

	Audio193241$18(final Audio193241 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove the progress dialog
		owner.removeDialog(3);

		// repopulate dialog with only available info
		owner.setContentLayout();
		// The content ad is loaded here before the fields are filled, unlike the metadata
		// callback.
		owner.loadContentAd();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackPageLoad("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
