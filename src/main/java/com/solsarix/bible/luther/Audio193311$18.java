/*
 * Runnable that shows dialog 2 with only the item's title and description and blanks every other
 * track-info field. Its analytics label marks it as the error path.
 */
package com.solsarix.bible.luther;

final class Audio193311$18 implements Runnable {
	final Audio193311 owner;
	final AudioItem item;
	
	Audio193311$18(Audio193311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio193311.access$4900(this.owner);
		// This runs before the fields are set, unlike in Audio193311$17, where the same call comes
		// after them.
		Audio193311.access$5100(this.owner);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio193311.access$4700(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
