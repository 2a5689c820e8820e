/*
 * Fills the activity's track info fields from the loaded metadata and the item, prepares and
 * refreshes the dialog, shows dialog 2 and logs the event.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio193261 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio193261 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio193261.resetTrackInfo(activity);
		activity.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year become empty strings rather than null; the
		// Shoutcast field is cleared in both cases.
		if(metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio193261.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		Audio193261.refreshTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");		
	}
}
