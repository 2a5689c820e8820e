package com.solsarix.bible.luther;

/**
 * Fallback that shows the track-info dialog with only the item's own title and description.
 */
final class Audio193329$18 implements Runnable {
	final Audio193329 this$0;
	final AudioItem val$item;

	Audio193329$18(final Audio193329 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Artist, album and year are blanked so no values from a previous track remain.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
		                    "Error (AssetFileDescriptor)");
	}
}
