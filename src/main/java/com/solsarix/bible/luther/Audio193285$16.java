/*
 * Passes media callbacks for one AudioItem to its Audio193285 owner: metadata goes to
 * showTrackInfo, while error codes -3 and -1 only store the HTML in lastInvalidInfoHtml.
 */
package com.solsarix.bible.luther;

final class Audio193285$16 implements MediaCallbacks.Listener {

	final Audio193285 owner;
    final AudioItem item;
    
	Audio193285$16(final Audio193285 owner, final AudioItem item) {
		this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int error) {
		if (error == -3 || error == -1) {
			owner.lastInvalidInfoHtml = html;
  		}
	}
}
