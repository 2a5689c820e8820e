/*
 * Runnable fallback that opens the track-info dialog for one AudioItem using only its title and
 * description, clearing the other fields, and logs an asset file descriptor error.
 */
package com.solsarix.bible.luther;

final class Audio193334$18
	implements Runnable
{
	final Audio193334 outer;
	private final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike the metadata callback, this calls prepareTrackInfoDialog before the fields are
		// filled and refreshed.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio193334$18(final Audio193334 audio, final AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}
}
