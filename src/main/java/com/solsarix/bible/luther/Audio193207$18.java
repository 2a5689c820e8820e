package com.solsarix.bible.luther;

// Display the track info without metadata.
final class Audio193207$18 implements Runnable {
	final Audio193207 outer;
	final AudioItem item;

	Audio193207$18(Audio193207 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismiss the wait dialog.
	outer.removeDialog(3);
	outer.acquireWifiLock();

	outer.setControlVisibility();
	outer.infoTitle = item.title;
	outer.infoArtist = "";
	outer.infoAlbum = "";
	outer.infoYear = "";
	outer.infoShoutcast = "";
	outer.infoDescription = item.description;
	outer.formatTrackInfo();

	// Show the main dialog box.
	outer.showingTrackInfo = true;
	outer.showDialog(2);

	// This label marks the fallback path in analytics.
	Analytics.logEvent("Audio", "Show Track Info", 
			"Error (AssetFileDescriptor)");
	}
}
