/*
 * Passes track metadata for one audio item to the owner's showTrackInfo and, for two page error
 * codes, stores the stream URL in the owner's errorMessage.
 */
package com.solsarix.bible.luther;

final class Audio193338$16
	implements MediaCallbacks.Listener
{
	final AudioItem item;
	final Audio193338 owner;
	
	@Override
	final public void onMetadata(TrackMetadata2 metadata)
	{
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	final public void onError(String streamUrl, int errorCode)
	{
		// Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the URL; other codes are ignored.
		if((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE))
		{
			owner.errorMessage = streamUrl;
		}
	}
	
	Audio193338$16(Audio193338 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
