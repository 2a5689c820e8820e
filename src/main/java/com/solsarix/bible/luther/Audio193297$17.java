package com.solsarix.bible.luther;

/**
 * Set the Track Info display with the metadata, or without it if it is {@code null}.
 */
final class Audio193297$17 implements MetadataCallback
{
	final Audio193297	audio;
	final AudioItem		item;
	
	Audio193297$17(Audio193297 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		// Clear the previous playback info.
		Audio193297.clearPreviousTrackInfo(audio);
		
		audio.trackTitle = item.title;
		// Null metadata sets artist, album and year to empty strings, not null.
		if (metadata != null)
		{
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackYear = metadata.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// All fields are assigned before prepareTrackInfoView and updateTrackInfoDisplay, and
		// showingTrackInfo before the display update.
		Audio193297.prepareTrackInfoView(audio);
		
		audio.showingTrackInfo = true;
		Audio193297.updateTrackInfoDisplay(audio);
		
		// Show the Track Info dialog.
		audio.showDialog(2);
		
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
