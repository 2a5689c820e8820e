/*
 * Listener for one AudioItem on an Audio193251 screen: a result passes the media info to
 * showTrackInfo, and errors with code -3 or -1 store the given text in lastBad7Html.
 */
package com.solsarix.bible.luther;

final class Audio193251$16
	implements MediaCallbacks.Listener
{

	
	final Audio193251 audio;
	final AudioItem item;

	Audio193251$16(Audio193251 audio1, AudioItem audioitem1)
	{
		super();
		audio = audio1;
		item = audioitem1;
	}

	@Override
	public final void onResult(MediaInfo mediaInfo)
	{
		audio.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Keep the text that came with codes -3 and -1
		if (code == -3) {
			audio.lastBad7Html = streamUrl;
		}
		
		// Any other code is ignored and leaves lastBad7Html as it was.
		if (code == -1) {
			audio.lastBad7Html = streamUrl;
		}

	}
}
