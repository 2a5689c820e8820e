/*
 * Receives loaded metadata for one AudioItem, removes dialog 3, closes the file descriptor, fills
 * the track-info fields on Audio193327 from the item and metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193327$17 implements
		MetadataCallback {
	final Audio193327 audio;
	final AudioItem item;

	Audio193327$17(final Audio193327 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.closeFileDescriptor();
		audio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track are never
		// shown.
		if (null != metadata) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoMessageDescriptionHint();
		audio.showingTrackInfo = true;
		audio.cancelScheduledTask();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
