/*
 * Fills the activity's track-info fields from one item plus its loaded metadata, blanking artist,
 * album and year when the metadata is null, then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.solsarix.bible.luther;

final class
	Audio193331$17 implements MetadataCallback {

	final Audio193331 audio;
	final AudioItem item;
	
	Audio193331$17(Audio193331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void
		onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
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
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;	
		audio.prepareTrackInfo();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
