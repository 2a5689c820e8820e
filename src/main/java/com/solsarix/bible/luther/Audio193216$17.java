package com.solsarix.bible.luther;

final class Audio193216$17 implements MetadataCallback {
	
	Audio193216$17(Audio193216 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	final Audio193216 activity;
	final AudioItem track;
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	
		// Closes dialog 3, fills the track fields, then opens dialog 2.
		activity.removeDialog(3);
		Audio193216.access$4900(activity);

		// Use the track title from the playlist item
		activity.trackTitle = track.title;
		        	
		// Do we have metadata for this track?
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";

		// Add the description from the playlist
		activity.trackDescription = track.description;
		Audio193216.access$4700(activity);
		activity.showingTrackInfo = true;

		Audio193216.access$5100(activity);

		activity.showDialog(2);
		
		Analytics.trackEvent(
				"Audio", 
				"Show Track Info", 
				"MediaMetadata");
	}
}
