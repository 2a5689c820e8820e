/*
 * Fills the owner's track-info fields from the loaded metadata and the audio item, then shows
 * dialog 2 in place of dialog 3 and records an analytics event. Title and description always come
 * from the item; artist, album and year come from the metadata, or are empty when it is null, and
 * the Shoutcast field is always cleared.
 */
package com.solsarix.bible.luther;

final class Audio193276$17 implements MetadataCallback {

	final Audio193276 owner;
	final AudioItem item;
	
	Audio193276$17(Audio193276 audioactivity, AudioItem audioItem) {
		owner = audioactivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio193276.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193276.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio193276.access$5100(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");		
	}

}
