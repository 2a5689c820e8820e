package com.solsarix.bible.luther;

final class Audio193333$18
	implements Runnable
{
	Audio193333$18(Audio193333 audio193333, AudioItem audioitem)
	{
		super();
		this$0 = audio193333;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio193333.access$4900(this$0);
		Audio193333.access$5100(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio193333.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio193333 this$0;
	final AudioItem item;
	
}
