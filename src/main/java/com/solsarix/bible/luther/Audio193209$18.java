package com.solsarix.bible.luther;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio193209$18 implements Runnable
{
	/**
	 * Fallback when metadata can't be read: the same dialog, with only the title and description.
	 */
	Audio193209$18(Audio193209 d, AudioItem item)
	{
		this.outer = d;
		this.item = item;
	}

	final Audio193209 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Replace the loading dialog (3) with the track info dialog (2).
		outer.removeDialog(3);
		Audio193209.access$4900(outer);
		Audio193209.access$5100(outer);

		outer.trackInfoTitle = item.title;
		// Cleared so values from a previous track don't show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio193209.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// Labelled apart from the metadata path in Audio193209$17.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
