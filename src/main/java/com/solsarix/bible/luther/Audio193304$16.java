/*
 * Listener for one audio item that passes track metadata to the activity's showTrackInfo and
 * stores the stream URL on the activity for error codes -1 and -3.
 */
package com.solsarix.bible.luther;

final class Audio193304$16 implements MediaCallbacks.Listener {
	
	@Override
	public final void onError(String streamUrl, int code)
	{
		// Codes -3 and -1 both record the URL; any other code is ignored.
		if(code != -3)
		{
			if(code == -1)
			{
				activity.lastBadTrackInfoHtml = streamUrl;
				return;
			}
		} else
		{
			activity.lastBadTrackInfoHtml = streamUrl;
			return;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata)
	{
		activity.showTrackInfo(mediaItem, metadata);
	}

	Audio193304$16(Audio193304 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.mediaItem = audioItem;
	}
	
	final Audio193304 activity;
	final AudioItem mediaItem;
}
