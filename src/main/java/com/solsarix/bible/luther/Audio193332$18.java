package com.solsarix.bible.luther;

final class Audio193332$18 implements Runnable {
	
	final Audio193332 this$0;
	final AudioItem val$item;
	
	Audio193332$18(Audio193332 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		
		this.this$0.stopLoadingState();
		
		// Unlike Audio193332$17, the dialog is prepared before the fields are filled. Only title
		// and description are available on this path.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		
		// The label records that track info was shown without metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
