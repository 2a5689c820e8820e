package com.solsarix.bible.luther;

/**
 * Listener that receives the stream information of a track.
 */
final class Audio193297$16 implements StreamInfoTask.Listener
{
	final Audio193297	audio;
	final AudioItem item;
	
	Audio193297$16(Audio193297 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata2 streamInfo)
	{
		// Display handling is left to Audio193297; this listener only forwards the item and its
		// stream info.
		Audio193297.showTrackInfo(audio, item, streamInfo);
	}

	/**
	 * Any other error code leaves errorMessage unchanged, including a message kept from earlier.
	 */
	@Override
	public final void onError(String s, int i)
	{
		// Keep the message only for the error codes -3 and -1.
		if (i == -3
			|| i == -1)
			audio.errorMessage = s;
	}
}
