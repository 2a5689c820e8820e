package com.solsarix.bible.luther;

/**
 * Listener for one item's metadata lookup.
 */
final class Audio193192$16 implements TrackMetadataLoader.Listener {
    final Audio193192 owner;
    final /* synthetic */ AudioItem val$item;
    
    Audio193192$16(final Audio193192 owner, final AudioItem val$item){
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void onSuccess(final TrackMetadata2 metadata2) {
        Audio193192.access$3100(this.owner, this.val$item, metadata2);
    }
    
    @Override
    public final void onFailure(final String s, final int n) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml. Other codes are dropped.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
