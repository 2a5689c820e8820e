/*
 * Forwards a finished metadata read to the owner's showTrackInfo for the item, and keeps messages
 * with code -3 or -1 in lastBad7Html.
 */
package com.solsarix.bible.luther;

final class TrackInfoListener implements
        MetadataReader.Listener {

    final Audio193292 owner;
    final AudioItem item;

    TrackInfoListener(final Audio193292 owner,
                      AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataRead(MetadataResult metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMessage(String message, final int code) {
        // Messages with any other code are dropped.
        if ((code == -3)||(code == -1)) {
            owner.lastBad7Html = message;
        }
    }

}
