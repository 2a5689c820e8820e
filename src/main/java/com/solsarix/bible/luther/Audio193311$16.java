package com.solsarix.bible.luther;

final class Audio193311$16 implements MediaCallbacks.Listener {
	final Audio193311 this$0;
	final AudioItem val$item;
	
	Audio193311$16(Audio193311 Audio193311, AudioItem audioItem) {
		this.this$0 = Audio193311;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata2) {
		Audio193311.access$3100(this.this$0, val$item, trackMetadata2);
	}
	
	@Override
	public final void onResponse(String string, int i) {
		// Only codes -1 and -3 keep the response text; other codes leave lastBadHtml unchanged.
		if (i == -1 || i == -3) {
			this.this$0.lastBadHtml = string;
		}
	}
}
