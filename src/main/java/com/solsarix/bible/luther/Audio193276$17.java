package com.solsarix.bible.luther;

/**
 * Fills the track info fields from retrieved metadata and shows the info dialog.
 */
final class Audio193276$17 implements MetadataCallback {

	final Audio193276 this$0;
	final AudioItem item;
	
	Audio193276$17(Audio193276 audioactivity, AudioItem audioItem) {
		this$0 = audioactivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio193276.access$4900(this$0);
		this$0.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, not null.
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio193276.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio193276.access$5100(this$0);
		this$0.showDialog(2);
		// The label tells this source apart from the AssetFileDescriptor fallback.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");		
	}

}
