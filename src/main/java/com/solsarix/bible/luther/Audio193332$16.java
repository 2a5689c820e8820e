package com.solsarix.bible.luther;

final class Audio193332$16 implements MediaCallbacks.Listener {
	
	final Audio193332 this$0;
	final AudioItem val$item;
	
	Audio193332$16(Audio193332 paramAudio, AudioItem paramAudioItem) {
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this.this$0.showTrackInfo(this.val$item, metadata);
	}
	
	@Override
	public final void onError(String url, int type) {
		// Only error types -3 and -1 record the URL; all other types are ignored.
		if ((type == -3) || (type == -1)) {
			this.this$0.lastBadHtml = url;
		}
	}
}
