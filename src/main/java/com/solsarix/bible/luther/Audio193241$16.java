package com.solsarix.bible.luther;

/**
 * Callback that receives track metadata for an audio item.
 */
final class Audio193241$16 implements MediaCallbacks.Listener {
	final Audio193241 owner;
	final AudioItem item;

	Audio193241$16(final Audio193241 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Invoked when metadata is obtained from media file.
	 * 
	 * @param metadata
	 */
	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		// The item captured at construction is passed along, so the info shown matches the
		// request.
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Invoked when errors occur during metadata retrieval.
	 * 
	 * @param message
	 * @param status
	 */
	@Override
	public final void onError(final String message, final int status) {
		// keep the message for these two statuses
		if (status == -3 || status == -1) {
			// Errors with other statuses are dropped. Each matching error overwrites the
			// previously kept message.
			owner.lastBad7Html = message;
		}
	}
}
