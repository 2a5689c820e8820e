/*
 * A listener bound to one audio item: a metadata result goes to the activity's showTrackInfo for
 * that item, while status codes -3 or -1 store the failing URL in lastBadHtml, and any other code
 * is ignored.
 */
package com.solsarix.bible.luther;

final class Audio193215$16 implements MediaCallbacks.Listener
{

	final Audio193215 activity;
	final AudioItem item;

	Audio193215$16(Audio193215 activity, AudioItem item)
	{
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(MediaInfo metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		if (statusCode == -3)
		{
			activity.lastBadHtml = url;
		}
		else if (statusCode == -1)
		{
			activity.lastBadHtml = url;
		}
	}

}
