package com.solsarix.bible.luther;

/**
 * Listener for track metadata results.
 */

final class Audio193209$16 implements MediaCallbacks.Listener
{
	/**
	 * Passes results on to the outer activity and keeps the HTML only for blocking errors.
	 */
	Audio193209$16(Audio193209 c, AudioItem item)
	{
		this.outer = c;
		this.item = item;
	}

	final Audio193209 outer;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata2 result)
	{
		Audio193209.access$3100(outer, item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the HTML; any other error is dropped here.
		boolean IsBlockingError =
		  (-3 == errorCode ||
		    -1 == errorCode);

		// Remember the HTML only for these error codes.
		if (IsBlockingError)
			outer.lastBadHtml = html;
	}
}
