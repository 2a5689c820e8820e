/*
 * A callback that shows track info once the metadata has loaded. It removes dialog 3, fills the
 * owner's fields from the item and the metadata, shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio193307 owner;

	final AudioItem item;

	TrackInfoMetadataCallback(final Audio193307 audio,
			final AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio193307.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with blank artist, album and year.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193307.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio193307.access$5100(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
