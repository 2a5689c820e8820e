/*
 * Fills Audio193218's track-info fields when metadata arrives for an AudioItem, taking title and
 * description from the item and artist, album and year from the metadata. It then updates the
 * views, prepares and shows dialog 2, and logs an analytics event for the MediaMetadata path.
 */
package com.solsarix.bible.luther;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio193218 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio193218 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings instead of being read from the null object.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
