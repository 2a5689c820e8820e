package com.solsarix.bible.luther;

final class Audio193304$16 implements MediaCallbacks.Listener {
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message; other codes are ignored.
		if(i != -3)
		{
			if(i == -1)
			{
				activity.lastBadTrackInfoHtml = s;
				return;
			}
		} else
		{
			activity.lastBadTrackInfoHtml = s;
			return;
		}
	}

	@Override
	public final void onTrackMetadata(TrackMetadata2 metadata2)
	{
		activity.locationAndCreateButtonsFromTrackInfo(mediaItem, metadata2);
	}

	Audio193304$16(Audio193304 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.mediaItem = audioItem;
	}
	
	final Audio193304 activity;
	final AudioItem mediaItem;
}
