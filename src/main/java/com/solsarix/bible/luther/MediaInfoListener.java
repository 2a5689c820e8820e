package com.solsarix.bible.luther;

/**
 * Receives the media metadata of a track, or the error that occurred while reading it.
 */
final class MediaInfoListener implements MediaCallbacks.Listener {

    final Audio193339 owner;
    final AudioItem item;

    MediaInfoListener(Audio193339 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String streamUrl, int code) {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE record the URL; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBad7Html = streamUrl;
        }
    }

}
