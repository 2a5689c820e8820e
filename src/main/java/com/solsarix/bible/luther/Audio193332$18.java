/*
 * Fallback for when track metadata could not be read: closes dialog 3, ends the loading state and
 * shows dialog 2 with only the item's title and description, the other fields blank, then logs the
 * error as an analytics event.
 */
package com.solsarix.bible.luther;

final class Audio193332$18 implements Runnable {
	
	final Audio193332 owner;
	final AudioItem item;
	
	Audio193332$18(Audio193332 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		
		this.owner.stopLoadingState();
		
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
