/*
 * Handles a StreamInfoTask result for one AudioItem by showing its track info; a no-page or
 * bad-page error stores the returned HTML on Audio193327.
 */
package com.solsarix.bible.luther;

final class Audio193327$16 implements StreamInfoTask.Listener {
	final Audio193327 audio;
	final AudioItem item;

	Audio193327$16(final Audio193327 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onItemResolved(final TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public void onResolveError(final String html, final int errorNumber) {
		// Other error numbers leave lastBadHtml unchanged.
		if (errorNumber == StreamInfoTask.ERROR_NO_PAGE || errorNumber == StreamInfoTask.ERROR_BAD_PAGE) {
			audio.lastBadHtml = html;
		}
	}
}
