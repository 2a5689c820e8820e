package com.solsarix.bible.luther;

/**
 * Metadata listener for the proposed item, bound to its activity.
 */
final class Audio193329$16 implements MetadataReader.Listener {
	final Audio193329 this$0;
	final AudioItem val$proposedItem;

	Audio193329$16(final Audio193329 activity, final AudioItem item) {
		this.this$0 = activity;
		this.val$proposedItem = item;
	}

	@Override
	public final void onStatus(final String parameter, final int message) {
		// Only status codes -3 and -1 store the parameter in lastBad7Html; other codes are
		// ignored.
		if (message == -3 || message == -1) {
			this.this$0.lastBad7Html = parameter;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata2 parameter) {
		this.this$0.showTrackInfo(this.val$proposedItem, parameter);
	}
}
