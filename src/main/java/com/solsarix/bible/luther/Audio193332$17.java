package com.solsarix.bible.luther;

final class Audio193332$17 implements MetadataCallback {
	
	final Audio193332 this$0;
	final AudioItem val$item;
	
	Audio193332$17(Audio193332 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata meta)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		this.this$0.removeDialog(3);
		
		this.this$0.stopLoadingState();
		
		this.this$0.trackInfoTitle = this.val$item.title;
		
		// Null metadata gives empty strings rather than nulls, so the views show blank fields.
		if (meta != null) {
			this.this$0.trackInfoArtist = meta.artist;
			this.this$0.trackInfoAlbum = meta.album;
			this.this$0.trackInfoYear = meta.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// The views are refreshed before the dialog is shown, so it opens with this item's values.
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
		
		// The "MediaMetadata" label separates this path from the error fallback in Audio193332$18.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
