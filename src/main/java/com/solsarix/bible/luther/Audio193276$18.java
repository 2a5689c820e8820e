package com.solsarix.bible.luther;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio193276$18 implements Runnable {

	final Audio193276 this$0;
	final AudioItem item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio193276.access$4900(this$0);
		Audio193276.access$5100(this$0);
		// Metadata fields are empty strings because none could be read.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio193276.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The label tells this fallback apart from the MediaMetadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	Audio193276$18(Audio193276 audioactivity, AudioItem audioItem) {
		this$0 = audioactivity;
		item = audioItem;
	}
}
