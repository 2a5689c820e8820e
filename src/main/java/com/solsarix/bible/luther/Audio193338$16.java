package com.solsarix.bible.luther;

final class Audio193338$16
	implements MediaCallbacks.Listener
{
	final AudioItem item;
	final Audio193338 owner;
	
	@Override
	final public void onMetadata(TrackMetadata2 metadata)
	{
		Audio193338.access$3100(owner, item, metadata);
	}
	
	@Override
	final public void onError(String message, int errorCode)
	{
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if((errorCode == -3) || (errorCode == -1))
		{
			owner.errorMessage = message;
		}
	}
	
	Audio193338$16(Audio193338 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
