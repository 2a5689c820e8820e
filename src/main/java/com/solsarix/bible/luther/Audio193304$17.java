/*
 * Fills the activity's track-info fields from one audio item and its loaded metadata, then shows
 * dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193304$17 implements MetadataCallback {
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.restoreState();
		activity.trackInfoTitle = mediaItem.title;
		// Without metadata, artist, album and year are blanked so values from an earlier track do
		// not show.
		if(null != metadata) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = mediaItem.description;
		// Applied only after every field is set.
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.overrideReturnToMainScreen();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio193304$17(Audio193304 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.mediaItem = audioItem;
	}
	
	final Audio193304 activity;
	final AudioItem mediaItem;
}
