/*
 * Callback that runs once an AudioItem's metadata has loaded. It closes dialog 3, refills the
 * activity's track-info fields from the item and metadata, opens dialog 2, then logs an analytics
 * event.
 */
package com.solsarix.bible.luther;

final class Audio193334$17
	implements MetadataCallback
{
	final Audio193334 outer;
	private final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description shown.
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio193334$17(final Audio193334 audio, final AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}
}
