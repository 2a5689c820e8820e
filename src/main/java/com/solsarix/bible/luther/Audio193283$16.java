package com.solsarix.bible.luther;

 /**
  * Bound to one owner and one item, so each track-info request gets its own listener.
  */
 final class Audio193283$16 implements com.solsarix.bible.luther.MediaCallbacks.Listener
{
	final Audio193283 owner;
	final AudioItem item;

	Audio193283$16(Audio193283 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * This method is called when the MetadataSource is ready to provide
	 * information about the Track.
	 *
	 * @param metadata
	 *            the MetadataSource for the Track
	 */
	@Override
	public final void onSourceReady(MetadataSource metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * This method is called when an error has occurred.
	 *
	 * @param html
	 *            the text that came with the error
	 * @param responseCode
	 *            the code of the error
	 */
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the html; any other error leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = html;
	}
}
