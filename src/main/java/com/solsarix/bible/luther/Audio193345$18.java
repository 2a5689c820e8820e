package com.solsarix.bible.luther;

/**
 * Error fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio193345$18 implements Runnable {
	@SuppressWarnings("hiding")
	final AudioItem item;
	final Audio193345 activity;

	Audio193345$18(final Audio193345 ai, final AudioItem item) {
		super();	//	redundant - Object() is always called implicitly
		this.activity = ai;	//	reference to the outer activity
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);	//	track info loading dialog
		this.activity.finishTrackInfoRequest();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackTitle = this.item.title;
		// Cleared so values from an earlier track are not shown.
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.formatTrackInfo();
		this.activity.showTrackInfo = true;
		this.activity.showDialog(2);	//	track info dialog
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
