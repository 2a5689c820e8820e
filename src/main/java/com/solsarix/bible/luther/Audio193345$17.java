package com.solsarix.bible.luther;

/**
 * Fills the track info fields from the metadata and shows the track info dialog.
 */
final class Audio193345$17 implements MetadataCallback {
	@SuppressWarnings("hiding")
	final AudioItem item;
	final Audio193345 activity;

	Audio193345$17(final Audio193345 ai, final AudioItem item) {
		super();	//	redundant - Object() is always called implicitly
		this.activity = ai;	//	reference to the outer activity
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);	//	track info loading dialog
		this.activity.finishTrackInfoRequest();
		this.activity.trackTitle = this.item.title;
		// Null metadata clears artist, album and genre, so values from an earlier track are not
		// shown.
		if (metadata != null) {
			this.activity.trackArtist = metadata.artist;
			this.activity.trackAlbum = metadata.album;
			this.activity.trackGenre = metadata.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.formatTrackInfo();
		this.activity.showTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);	//	track info dialog
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
