/*
 * When metadata for an item has loaded, removes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193329$17 implements MetadataCallback {
	final Audio193329 owner;
	final AudioItem item;

	Audio193329$17(final Audio193329 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		this.owner.removeDialog(3);

		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;

		// Title and description always come from the item; a null result blanks artist, album and
		// year instead.
		if (trackMetadata != null) {
			this.owner.trackInfoArtist = trackMetadata.artist;
			this.owner.trackInfoAlbum = trackMetadata.album;
			this.owner.trackInfoYear = trackMetadata.year;

		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoFields();
		this.owner.showingTrackInfo = true;

		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
