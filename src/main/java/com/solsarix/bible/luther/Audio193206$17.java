/*
 * When track metadata arrives, dismisses dialog 3, fills the activity's track-info fields from the
 * item and the metadata, binds them and shows dialog 2.
 */
package com.solsarix.bible.luther;

final class Audio193206$17 implements MetadataCallback {
	final Audio193206 activity;
	final AudioItem item;
	
	Audio193206$17(Audio193206 audio6UiClass, AudioItem dataItem) {
		activity = audio6UiClass;
		item = dataItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		final TrackMetadata finalMetadata = metadata;
		
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are set to empty strings, so no values from an
		// earlier track stay visible.
		if (finalMetadata != null) {
			activity.trackInfoArtist = finalMetadata.artist;
			activity.trackInfoAlbum = finalMetadata.album;
			activity.trackInfoYear = finalMetadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		
		activity.showingTrackInfo = true;
		// The layout is refreshed after the fields are bound, just before the dialog is shown.
		activity.refreshTrackInfoLayout();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
