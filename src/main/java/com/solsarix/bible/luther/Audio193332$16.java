/*
 * Forwards stream metadata for one AudioItem to the owner's showTrackInfo; a missing-page or
 * bad-page error records the failing URL in the owner's lastBadHtml.
 */
package com.solsarix.bible.luther;

final class Audio193332$16 implements MediaCallbacks.Listener {
	
	final Audio193332 owner;
	final AudioItem item;
	
	Audio193332$16(Audio193332 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this.owner.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String url, int type) {
		// Other error types are ignored.
		if ((type == StreamInfoTask.ERROR_NO_PAGE) || (type == StreamInfoTask.ERROR_BAD_PAGE)) {
			this.owner.lastBadHtml = url;
		}
	}
}
