package com.solsarix.bible.luther;

/**
 * Shows dialog 2 with only the item's title and description when no track details could be read.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio193344 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio193344.clearTrackInfo(owner);
		Audio193344.hideTrackInfoDetails(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio193344.updateTrackInfoDisplay(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	TrackInfoErrorRunnable(Audio193344 audio193344, AudioItem audioitem) {
		owner = audio193344;
		item = audioitem;
	}
}
