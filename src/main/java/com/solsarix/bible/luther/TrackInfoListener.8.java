/*
 * Callback for a track-info lookup on one AudioItem: a result goes to the owner's showTrackInfo
 * together with the item, and an error can only record the stream URL on the owner.
 */
package com.solsarix.bible.luther;

final class TrackInfoListener implements com.solsarix.bible.luther.MediaCallbacks.Listener {
    final Audio193340 owner;
    final AudioItem item;
    TrackInfoListener(Audio193340 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onResult(TrackInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String streamUrl, int error) {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE store the URL on the owner; other errors are
        // ignored.
        if (error == StreamInfoTask.ERROR_NO_PAGE ||
                error == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBadHtml = streamUrl;
        }
    }
}
