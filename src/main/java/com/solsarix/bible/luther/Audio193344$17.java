package com.solsarix.bible.luther;

/**
 * Replaces dialog 3 with dialog 2, which shows track info built from media metadata.
 */
final class MetadataInfoCallback implements MetadataCallback {

	final Audio193344 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio193344.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank instead of failing.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank, because this path never has stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193344.updateTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		Audio193344.hideTrackInfoDetails(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	MetadataInfoCallback(Audio193344 audio193344, AudioItem audioitem) {
		owner = audio193344;
		item = audioitem;
	}
}
