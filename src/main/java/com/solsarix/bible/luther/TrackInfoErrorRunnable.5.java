/*
 * Shows track info built from the AudioItem alone when its file could not be read: dialog 3 is
 * removed, artist, album, year and stream fields are blanked, dialog 2 is shown, and an analytics
 * event is logged.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio193342 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio193342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
