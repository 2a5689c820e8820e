package com.solsarix.bible.luther;

final class Audio193216$18 implements Runnable {
	
	Audio193216$18(Audio193216 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	final Audio193216 activity;
	final AudioItem track;
	
	/**
	 * This is the fallback when stream metadata can't be read. It gives the same display as the
	 * metadata path, but artist, album, year and shoutcast are empty.
	 */
	@Override
	public final void run() {

		activity.removeDialog(3);
		Audio193216.access$4900(activity);
		Audio193216.access$5100(activity);

		// Use the track title from the playlist item
		activity.trackTitle = track.title;
		
		// Can't grab metadata from the stream so set empty metadata values
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";

		// Add the description from the playlist
		activity.trackDescription = track.description;
		Audio193216.access$4700(activity);
		activity.showingTrackInfo = true;

		activity.showDialog(2);


		Analytics.trackEvent(
				"Audio", 
				"Show Track Info", 
				"Error (AssetFileDescriptor)");
	}
}
