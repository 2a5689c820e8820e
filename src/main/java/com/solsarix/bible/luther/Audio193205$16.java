package com.solsarix.bible.luther;

final class Audio193205$16 implements MediaCallbacks.Listener {
    final Audio193205 owner;
    final AudioItem item;
    
    Audio193205$16(Audio193205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        this.owner.showTrackInfo(this.item, metadata);
        return;
    }
    
    /**
     * Only codes -3 and -1 keep the stream URL, in lastBadHtml. Any other code is ignored without
     * informing the user.
     */
    @Override
    public final void onError(String streamUrl, int errorCode) {
        if (errorCode == -3) {
            this.owner.lastBadHtml = streamUrl;
        } else {
            if (errorCode == -1) {
                this.owner.lastBadHtml = streamUrl;
            }
            
        }
        return;
    }
    
}
