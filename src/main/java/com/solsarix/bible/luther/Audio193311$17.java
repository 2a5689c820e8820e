/*
 * Callback for one AudioItem: when metadata arrives, it fills the owner's track-info fields, marks
 * track info as showing, shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193311$17 implements MetadataCallback {
	final Audio193311 owner;
	final AudioItem item;
	
	Audio193311$17(Audio193311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio193311.access$4900(this.owner);
		this.owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values left from an earlier track are
		// not shown.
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
		this.owner.trackInfoDescription = item.description;
		Audio193311.access$4700(this.owner);
		this.owner.showingTrackInfo = true;
		Audio193311.access$5100(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
