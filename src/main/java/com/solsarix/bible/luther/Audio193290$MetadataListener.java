/*
 * Fills the Audio193290 track-info fields for one item once its metadata has loaded, then shows
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the metadata or are empty when it is null. Dialog 3 is removed and the pending request is
 * cleared first.
 */
package com.solsarix.bible.luther;

final class Audio193290$MetadataListener implements MetadataCallback {
	@SuppressWarnings("hiding")
	final Audio193290 audio;
	final AudioItem item;

	Audio193290$MetadataListener(Audio193290 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void onMetadataLoaded(TrackMetadata md) {
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();

		audio.trackInfoTitle = item.title;
		
		if (md != null) {
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
			
		audio.refreshState();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
