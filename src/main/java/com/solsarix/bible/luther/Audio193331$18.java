/*
 * Shows track info for one item from its own title and description only, with all metadata fields
 * blank, replacing dialog 3 with dialog 2 and logging the event as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class 
	Audio193331$18 implements Runnable {

	final Audio193331 audio;
	final AudioItem item;
	
	Audio193331$18(Audio193331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfo();								
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";					
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;	
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");	
	}
}
