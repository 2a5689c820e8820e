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
        owner.handleTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String badHtml, int error) {
        // Only error codes -3 and -1 store the returned HTML on the owner; other errors are
        // ignored.
        if (error == -3 ||
                error == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
