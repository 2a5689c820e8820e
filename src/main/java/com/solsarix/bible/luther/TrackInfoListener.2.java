package com.solsarix.bible.luther;

final class TrackInfoListener implements MediaCallbacks.Listener {

    final Audio193201 audio;
    final AudioItem item;

    TrackInfoListener(Audio193201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 record the stream URL in lastBadHtml. Any other error is ignored.
        if (code == -3
                || code == -1) {
            audio.lastBadHtml = streamUrl;
        }
    }
}
