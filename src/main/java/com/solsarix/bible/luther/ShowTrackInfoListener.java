package com.solsarix.bible.luther;

final class ShowTrackInfoListener implements MediaCallbacks.Listener {

    final Audio193211 audio;
    final AudioItem item;

    ShowTrackInfoListener(Audio193211 bibleAudio, AudioItem item) {
        this.audio = bibleAudio;
        this.item = item;
    }

    // Show the track info
    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep their message; other errors are ignored and leave errorMessage
     * unchanged.
     */
    @Override
    public final void onError(String what, int status) {
        // Keep the message for error codes -3 and -1
        if (status == -3 || status == -1)
        {
            audio.errorMessage = what;
        }
    }
}
