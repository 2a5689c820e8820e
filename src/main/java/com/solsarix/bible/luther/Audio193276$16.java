/*
 * Passes metadata fetched for one audio item to its owner for display, and stores a URL as the
 * owner's last bad URL only when the fetch reports status -3 or -1, ignoring any other code.
 */
package com.solsarix.bible.luther;

final class Audio193276$16 implements MetadataFetcher.MediaMetadataCallback {

	final Audio193276 owner;
	final AudioItem item;

	Audio193276$16(Audio193276 audioactivity, AudioItem audioItem) {
		owner = audioactivity;
		item = audioItem;
	}

	@Override
	public final void displayTrackMetadata(StreamMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void displayBadUrl(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
