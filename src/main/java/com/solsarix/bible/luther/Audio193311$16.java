package com.solsarix.bible.luther;

final class Audio193311$16 implements MediaCallbacks.Listener {
	final Audio193311 owner;
	final AudioItem item;
	
	Audio193311$16(Audio193311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata2) {
		Audio193311.access$3100(this.owner, item, trackMetadata2);
	}
	
	@Override
	public final void onResponse(String string, int i) {
		// Only codes -1 and -3 keep the response text; other codes leave lastBadHtml unchanged.
		if (i == -1 || i == -3) {
			this.owner.lastBadHtml = string;
		}
	}
}
