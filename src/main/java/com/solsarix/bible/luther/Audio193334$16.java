/*
 * Media metadata listener bound to one Audio193334 and one AudioItem. Received metadata goes to
 * showTrackInfo for that item, and a missing or bad page error stores the failing URL in the
 * activity's lastBadHtml.
 */
package com.solsarix.bible.luther;

final class Audio193334$16
	implements MediaCallbacks.Listener
{
	final Audio193334 outer;
	private final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata2 metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String shoutcastUrl, int errorCode)
	{
		// Only ERROR_NO_PAGE and ERROR_BAD_PAGE record the URL; other errors are ignored here.
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE
			|| errorCode == StreamInfoTask.ERROR_BAD_PAGE)
			outer.lastBadHtml = shoutcastUrl;
	}

	Audio193334$16(final Audio193334 audio, final AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}
}
