/*
 * Callback that fills the activity's track-info fields from the item and the loaded metadata,
 * binds and refreshes the views, then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193287$17 implements MetadataCallback {
	private final Audio193287 activity;
	private final AudioItem item;

	Audio193287$17(Audio193287 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);

		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of failing, so the dialog still
		// shows the item's title and description.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfo();

		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();

		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
