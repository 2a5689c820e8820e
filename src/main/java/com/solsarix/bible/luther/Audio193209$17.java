package com.solsarix.bible.luther;

/**
 * Shows the track info dialog filled from the loaded metadata.
 */
final class Audio193209$17 implements MetadataCallback
{
	/**
	 * Callback for a metadata lookup. The item supplies the title and description; the metadata
	 * supplies the rest.
	 */
	Audio193209$17(Audio193209 d, AudioItem item)
	{
		this.outer = d;
		this.item = item;
	}

	final Audio193209 outer;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata meta)
	{
		// Replace the loading dialog (3) with the track info dialog (2).
		outer.removeDialog(3);
		Audio193209.access$4900(outer);

		outer.trackInfoTitle = item.title;
		// With no metadata the fields get empty strings rather than null, so the dialog shows
		// blanks.
		if (meta != null)
		{
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared for a track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio193209.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio193209.access$5100(outer);
		// Every trackInfo field is filled before the dialog is shown, so it reads current values.
		outer.showDialog(2);
		// The last label tells this path apart from the one in Audio193209$18.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
