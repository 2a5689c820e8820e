/*
 * Fills the owner's track-info fields from the loaded metadata, using blanks for artist, album and
 * year when the metadata is null. It then removes dialog 3, shows dialog 2 and logs the page view.
 */
package com.solsarix.bible.luther;

final class Audio193241$17 implements MetadataCallback {
	final Audio193241 owner;
	final AudioItem item;

	Audio193241$17(final Audio193241 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Invoked when metadata is obtained from media file. The metadata may be null.
	 * 
	 * @param metadata
	 */
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.setContentLayout();
		owner.trackInfoTitle = item.title;

		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, with or without metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.loadContentAd();
		owner.showDialog(2);
		Analytics.trackPageLoad("Audio", "Show Track Info", "MediaMetadata");
	}
}
