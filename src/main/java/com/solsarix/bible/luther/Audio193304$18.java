/*
 * Shows the track-info dialog with only the audio item's title and description, blanking artist,
 * album, year and shoutcast, and logs the event under an error label.
 */
package com.solsarix.bible.luther;

final class Audio193304$18 implements java.lang.Runnable {
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.restoreState();
		activity.overrideReturnToMainScreen();
		// Same sequence as the metadata path, but nothing comes from metadata here.
		activity.trackInfoTitle = mediaItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = mediaItem.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio193304$18(Audio193304 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.mediaItem = audioItem;
	}
	
	final Audio193304 activity;
	final AudioItem mediaItem;
}
