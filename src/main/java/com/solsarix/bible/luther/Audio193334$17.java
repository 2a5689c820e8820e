package com.solsarix.bible.luther;

final class Audio193334$17
	implements MetadataCallback
{
	final Audio193334 outer;
	private final AudioItem val$a;

	@Override
	public final void onMetadataLoaded(TrackMetadata bo1)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = val$a.title;
		// If there is no metadata, artist, album and year are blanked instead of showing values
		// from a previous track.
		if (bo1 != null)
		{
			outer.trackInfoArtist = bo1.artist;
			outer.trackInfoAlbum = bo1.album;
			outer.trackInfoYear = bo1.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$a.description;
		// The fields are refreshed before the dialog is prepared and shown.
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio193334$17(final Audio193334 audio, final AudioItem audioitem)
	{
		outer = audio;
		val$a = audioitem;
	}
}
