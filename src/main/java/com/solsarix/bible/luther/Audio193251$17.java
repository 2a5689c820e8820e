/*
 * Fills the track-info fields of an Audio193251 screen once metadata for one AudioItem arrives,
 * then opens the track-info dialog. The title and description come from the item; artist, album
 * and year come from the metadata, or are blank when it is null. Dialog 3 is removed before dialog
 * 2 is shown.
 */
package com.solsarix.bible.luther;

final class Audio193251$17
	implements MetadataCallback
{

	final Audio193251 audio;
	final AudioItem item;

	Audio193251$17(Audio193251 audio1, AudioItem audioitem1)
	{
		super();
		audio = audio1;
		item = audioitem1;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
			audio.removeDialog(3);
			audio.finishTrackInfoRequest();
			audio.trackInfoTitle = item.title;
			if (trackmetadata != null) {
				audio.trackInfoArtist = trackmetadata.artist;
				audio.trackInfoAlbum = trackmetadata.album;
				audio.trackInfoYear = trackmetadata.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.applyShuffleIcon();
			// Set before showDialog so the dialog sees that track info is being shown.
			audio.showingTrackInfo = true;
			audio.updatePlayPauseButtons();
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
