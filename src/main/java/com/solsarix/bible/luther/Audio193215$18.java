/*
 * Fills the track info for one item with only its title and description, leaving artist, album,
 * year and shoutcast empty. It then shows dialog 2 and logs the Error (AssetFileDescriptor) event.
 */
package com.solsarix.bible.luther;

final class Audio193215$18 implements Runnable
{

	final Audio193215 activity;
	final AudioItem item;

	Audio193215$18(Audio193215 activity, AudioItem item)
	{
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio193215.access$4900(activity);
		Audio193215.access$5100(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio193215.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info",
		"Error (AssetFileDescriptor)");
	}

}
