/*
 * When track metadata has loaded, closes dialog 3, ends the loading state, fills the owner's
 * track-info fields from the item and the metadata, refreshes the views and shows dialog 2, then
 * logs an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193332$17 implements MetadataCallback {
	
	final Audio193332 owner;
	final AudioItem item;
	
	Audio193332$17(Audio193332 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata meta)
	{
		this.owner.removeDialog(3);
		
		this.owner.stopLoadingState();
		
		this.owner.trackInfoTitle = this.item.title;
		
		if (meta != null) {
			this.owner.trackInfoArtist = meta.artist;
			this.owner.trackInfoAlbum = meta.album;
			this.owner.trackInfoYear = meta.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
