/*
 * Fallback that shows dialog 2 for an AudioItem without metadata: it removes dialog 3, takes title
 * and description from the item, clears the other track fields and logs the event under an error
 * label.
 */
package com.solsarix.bible.luther;

final class Audio193285$18 implements Runnable {
    final Audio193285 owner;

    final AudioItem item;
    Audio193285$18(final Audio193285 owner, final AudioItem item) {
		this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio193285.access$4900(owner);
		Audio193285.access$5100(owner);
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audio193285.access$4700(owner);
		owner.showingTrackInfo = true;	    			
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
