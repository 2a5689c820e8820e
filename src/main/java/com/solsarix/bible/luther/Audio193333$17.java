package com.solsarix.bible.luther;

final class Audio193333$17
	implements MetadataCallback
{
	
	Audio193333$17(Audio193333 audio193333, AudioItem audioitem)
	{
		super();
		
		this$0 = audio193333;
		item = audioitem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		Audio193333.access$4900(this$0);
		this$0.trackInfoTitle = item.title;

		// Metadata can be null
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
		}

        this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;
		Audio193333.access$4700(this$0);
		this$0.showingTrackInfo = true;
		Audio193333.access$5100(this$0);
		this$0.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio193333 this$0;
	final AudioItem item;
	
}
