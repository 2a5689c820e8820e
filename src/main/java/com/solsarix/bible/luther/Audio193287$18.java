/*
 * Runnable for when track info cannot be read: it removes dialog 3, fills only the item's title
 * and description, blanks the other fields, shows dialog 2 and logs the error case to analytics.
 */
package com.solsarix.bible.luther;

final class Audio193287$18 implements Runnable {
	private final Audio193287 activity;
	private final AudioItem item;

	Audio193287$18(Audio193287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.resetTrackInfo();
		// Views are refreshed from the reset state before the new fields are bound.
		activity.updateTrackInfoViews();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfo();

		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
