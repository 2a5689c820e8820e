/*
 * Receives the outcome of a metadata load for one audio item. On success it hands the item and the
 * metadata to the owner's showTrackInfo; on failure it may store the stream URL on the owner.
 */
package com.solsarix.bible.luther;

final class Audio193188$16 implements TrackMetadataLoader.Listener {
    final Audio193188 owner;
    final AudioItem item;
    
    Audio193188$16(final Audio193188 owner, final AudioItem item){
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(final TrackMetadata2 metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onFailure(final String streamUrl, final int code) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = streamUrl;
        }
    }
}
