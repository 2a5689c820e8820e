/*
 * Forwards media callbacks for one track to its Audio193198 owner. Metadata goes to showTrackInfo
 * together with the stored item. An error with code -1 or -3 stores the url in the owner's
 * lastBad7Html, and other codes are ignored.
 */
package com.solsarix.bible.luther;

/** A MediaCallbacks.Listener implementation that calls methods of an Audio193198 instance */
final class TrackInfoListener implements MediaCallbacks.Listener {
    
    TrackInfoListener (Audio193198 owner, AudioItem item) {
        this.item = item;
        this.owner = owner;
    }
    
    @Override
    public final void onMetadata (TrackMetadata2 metadata) {
        owner.showTrackInfo (item, metadata);
    }
    
    @Override
    public final void onError (String url, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBad7Html = url;
        }
    } 

    private final AudioItem item;
    private final Audio193198 owner;
}
