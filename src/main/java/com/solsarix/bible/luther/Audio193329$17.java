package com.solsarix.bible.luther;

final class Audio193329$17 implements MetadataCallback {
	final Audio193329 this$0;
	final AudioItem val$item;

	Audio193329$17(final Audio193329 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);

		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;

		// Null metadata leaves artist, album and year empty rather than keeping values from an
		// earlier track.
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;

		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;

		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
