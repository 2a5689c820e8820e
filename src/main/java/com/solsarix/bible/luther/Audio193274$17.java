/*
 * Metadata callback that fills the Audio193274 track-info fields for one item and shows dialog 2.
 * Title and description come from the item; artist, album and year come from the metadata, or are
 * blank when it is null.
 */
package com.solsarix.bible.luther;

final class Audio193274$17 implements MetadataCallback {
	final Audio193274 audio;
	final AudioItem item;
	
	Audio193274$17(Audio193274 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if(trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is blanked whether or not metadata arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
		// The event is logged only after the dialog has been shown.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
