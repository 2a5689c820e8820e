/*
 * A callback that fills the activity's track-info fields for one item when its metadata arrives,
 * then shows dialog 2 and logs the event to Analytics.
 */
package com.solsarix.bible.luther;

final class Audio193215$17 implements MetadataCallback
{

	final Audio193215 activity;
	final AudioItem item;

	Audio193215$17(Audio193215 activity, AudioItem item)
	{
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		Audio193215.access$4900(activity);

		activity.trackInfoTitle = item.title;

		// Null metadata still shows the dialog, using the item's title and description with an
		// empty artist, album and year.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio193215.access$4700(activity);
		activity.showingTrackInfo = true;
		Audio193215.access$5100(activity);
		activity.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info",
		"MediaMetadata");
	}

}
