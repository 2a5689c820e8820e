/*
 * Receives loaded metadata for one AudioItem and shows it. Dialog 3 is removed, and the title and
 * description come from the item. Artist, album and year come from the metadata, or are blank when
 * it is null. Dialog 2 is then shown and an analytics event is logged.
 */
package com.solsarix.bible.luther;

final class TrackMetadataListener implements MetadataCallback {
	
	final Audio193342 activity;
	final AudioItem item;

	TrackMetadataListener(Audio193342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata m) {
		
		activity.removeDialog(3);
			
		activity.resetTrackInfo();
		
		activity.trackTitle = item.title;
		
		if (m != null) {
			
			activity.trackArtist = m.artist;			
			activity.trackAlbum = m.album;			
			activity.trackYear = m.year;

		} else {
			
			activity.trackArtist = "";			
			activity.trackAlbum = "";			
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		activity.updateTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
