/*
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * empty. Unlike the metadata path, it refreshes the layout before binding.
 */
package com.solsarix.bible.luther;

final class Audio193206$18 implements Runnable {
	final Audio193206 activity;
	final AudioItem item;
	
	Audio193206$18(Audio193206 audio6UiClass, AudioItem dataItem) {
		activity = audio6UiClass;
		item = dataItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.refreshTrackInfoLayout();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
