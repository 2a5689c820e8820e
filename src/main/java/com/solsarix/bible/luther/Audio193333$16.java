package com.solsarix.bible.luther;

/**
 * Receives the metadata lookup result for one AudioItem and passes it to the owning Audio193333.
 */
final class Audio193333$16
	implements MediaCallbacks.Listener
{
	Audio193333$16(Audio193333 audio193333, AudioItem audioitem)
	{
		super();
		
		this$0 = audio193333;
		item = audioitem;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata2 track2)
	{
		Audio193333.access$3100(this$0, item, track2);
		return;
	}
	
	@Override
	public final void onResult(String result, int skipMsecs)
	{
		// The result is kept only for skipMsecs -3 or -1. Other values are ignored.
		if (skipMsecs == -3 || skipMsecs == -1)
		{
			this$0.lastBadHtml = result;
		}
		return;
	}

	final Audio193333 this$0;
	final AudioItem item;
	
}
