package com.solsarix.bible.luther;

/**
 * Set the Track Info display with only the basic track values, when no metadata could be read.
 */
final class Audio193297$18 implements Runnable
{
	final Audio193297	audio;
	final AudioItem		item;
	
	Audio193297$18(Audio193297 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Close the "Loading..." dialog.
		audio.removeDialog(3);
		
		// Clear the previous playback info.
		Audio193297.clearPreviousTrackInfo(audio);
		
		// Show only the basic info from the audio item.
		Audio193297.updateTrackInfoDisplay(audio);
		// Fields with no source here are set to empty strings, as in the null-metadata branch of
		// the metadata callback.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio193297.prepareTrackInfoView(audio);

		audio.showingTrackInfo = true;
		// Show the Track Info dialog.
		audio.showDialog(2);
		
		// The analytics label keeps this fallback separate from the metadata path.
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
