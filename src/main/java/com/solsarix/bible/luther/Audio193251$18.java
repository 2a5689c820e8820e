/*
 * Fallback run when track info could not be read from the file: it closes dialog 3, ends the
 * pending request and opens dialog 2 with only the item's title and description, all other fields
 * blank, then logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.solsarix.bible.luther;

final class Audio193251$18
	implements Runnable
{

	final Audio193251 audio;
	final AudioItem item;

	Audio193251$18(Audio193251 audio1, AudioItem audioitem1)
	{
		super();
		audio = audio1;
		item = audioitem1;
	}

	@Override
	public final void run()
	{
			audio.removeDialog(3);
			
			audio.finishTrackInfoRequest();
			audio.updatePlayPauseButtons();

		    audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
	        
			audio.applyShuffleIcon();
			
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
