/*
 * Binds one proposed AudioItem to its activity: error statuses from the metadata reader record the
 * stream URL on the activity, and metadata results are shown as track info for that item.
 */
package com.solsarix.bible.luther;

final class Audio193329$16 implements MetadataReader.Listener {
	final Audio193329 owner;
	final AudioItem proposedItem;

	Audio193329$16(final Audio193329 activity, final AudioItem item) {
		this.owner = activity;
		this.proposedItem = item;
	}

	@Override
	public final void onStatus(final String streamUrl, final int code) {
		// Only status codes -3 and -1 store the streamUrl in lastBad7Html; other codes are
		// ignored.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			this.owner.lastBad7Html = streamUrl;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata2 info) {
		this.owner.showTrackInfo(this.proposedItem, info);
	}
}
