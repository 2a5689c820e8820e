/*
 * Fallback when track info cannot be read: closes dialog 3, resets the activity's track fields,
 * fills in only the item's title and description, then shows dialog 2 and logs an analytics event.
 */
package com.solsarix.bible.luther;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio193261 activity;

	TrackInfoErrorRunnable(Audio193261 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio193261.resetTrackInfo(activity);
		// The dialog is refreshed before the fields are set and prepared with them afterwards.
		Audio193261.refreshTrackInfoDialog(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio193261.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
