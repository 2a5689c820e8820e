package com.solsarix.bible.luther;

final class Audio193311$18 implements Runnable {
	final Audio193311 this$0;
	final AudioItem val$item;
	
	Audio193311$18(Audio193311 Audio193311, AudioItem audioItem) {
		this.this$0 = Audio193311;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio193311.access$4900(this.this$0);
		Audio193311.access$5100(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Audio193311.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
