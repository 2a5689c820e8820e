package com.solsarix.bible.luther;

final class Audio193299$16
implements MetadataRetriever.Listener {
    final /* synthetic */ Audio193299 audio;
    final /* synthetic */ AudioItem audioItem;

    Audio193299$16(Audio193299 audio193299, AudioItem audioItem) {
        this.audio = audio193299;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata2 trackMetadata) {
        Audio193299.access$3100(this.audio, this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep the message in metadataError. Every other code is
        // dropped without effect.
        if (code == -3 || code == -1) {
            this.audio.metadataError = message;
        }
    }
}
